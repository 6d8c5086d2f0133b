/*
 * Displays a picture stored as Base64 text in the MASTER_Profil table. The column name comes from
 * the photo_name extra. The text is decoded to bytes, the bytes to a Bitmap, and the result is
 * shown in look_photo. The back icon closes the screen.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

public class Master_Photo extends Activity implements View.OnClickListener{
	
	Bitmap photo;
	byte[] bArray;
	ImageView look_photo, img_photo_back;
	
	String strBase64;

    DBHelper dbh;
	SQLiteDatabase db;
	ContentValues cv;
	Cursor cur;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_photo);
		
		look_photo = (ImageView) findViewById(R.id.look_photo);
		
		img_photo_back = (ImageView) findViewById(R.id.img_photo_back);
		img_photo_back.setOnClickListener(this);
		
	Intent intent = getIntent();
	String Key = intent.getStringExtra("photo_name"); 
		
		
  // получаем Base64 из БД и переводим в картинку
  dbh = new DBHelper(this);
  try { db = dbh.getWritableDatabase(); }
  catch(SQLiteException ex){ db = dbh.getReadableDatabase(); }
  cv = new ContentValues();
	       
	// The column name is joined into the SQL text, so photo_name must name an existing column of
	// MASTER_Profil, or rawQuery throws.
	cur = db.rawQuery("select M."+Key+" from MASTER_Profil as M", null);

	if (cur != null) { if ( cur.moveToFirst() ) {
	 // With several rows the loop keeps the last row's value, and with no rows strBase64 stays
	 // null.
	 do{ strBase64 = cur.getString( cur.getColumnIndexOrThrow(Key) ); }
	 while (cur.moveToNext()); }
	 cur.close(); }

	// A null or malformed Base64 string makes decode throw, and the catch leaves the image view
	// unchanged. Bytes that aren't a decodable image make decodeByteArray return null, so no
	// picture is shown.
	try{
    bArray = Base64.decode(strBase64, Base64.DEFAULT);
    photo = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
    look_photo.setImageBitmap(photo);
    }
    catch(Exception e){}
	
	db.close();
    dbh.close();
	
	}
	@Override
	public void onClick(View v) {
		if (v.getId()== R.id.img_photo_back ) { finish(); }
	}
	
}
