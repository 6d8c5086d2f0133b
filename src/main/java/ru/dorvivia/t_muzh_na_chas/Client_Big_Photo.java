/*
 * Shows one image full screen, chosen by the extras it was started with. An id_photo below 5
 * indexes the shared work-photo list of Client_Choose_Master. An id_photo of 5 instead shows the
 * avatar at index id from one of four shared master lists, picked by master_check_profil. The
 * screen reads those static lists directly, so they must already be filled when it starts.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Client_Big_Photo extends Activity implements View.OnClickListener{

	Intent intent;
	ImageView img_big_photo,img_big_back;
	Bitmap photo;
	int id_photo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_big_photo);

		img_big_photo = (ImageView)findViewById(R.id.img_big_photo);

		img_big_back = (ImageView)findViewById(R.id.img_big_back);
		img_big_back.setOnClickListener(this);

		intent = getIntent();
		// Missing extras default to 0, which selects the first work photo, or the first master in
		// the Client_Choose list.
		int id = intent.getIntExtra("id",0);
		int master_check_profil = intent.getIntExtra("master_check_profil",0);
		id_photo = intent.getIntExtra("id_photo",0);


		if(id_photo<5){
			photo = BitmapFactory.decodeByteArray(Client_Choose_Master.box_pic.get(id_photo).pic,
					0, Client_Choose_Master.box_pic.get(id_photo).pic.length);

			img_big_photo.setImageBitmap(photo);
		}

		// With id_photo 5 and a master_check_profil outside 0 to 3, photo stays null and the image
		// view is cleared. An id_photo above 5 sets no image at all.
		if(id_photo==5) {


			if(master_check_profil==0) {
				photo = BitmapFactory.decodeByteArray(Client_Choose.box_master.get(id).avatar,
						0, Client_Choose.box_master.get(id).avatar.length);
			}
			if(master_check_profil==1) {
				photo = BitmapFactory.decodeByteArray(Master_Check_Profil.box_master.get(id).avatar,
						0, Master_Check_Profil.box_master.get(id).avatar.length);
			}
			if(master_check_profil==2) {
				photo = BitmapFactory.decodeByteArray(Read_MSG_Client.box_master.get(id).avatar,
						0, Read_MSG_Client.box_master.get(id).avatar.length);
			}
			if(master_check_profil==3) {
				photo = BitmapFactory.decodeByteArray(Client_Order_Choose.box_master.get(id).avatar,
						0, Client_Order_Choose.box_master.get(id).avatar.length);
			}


			img_big_photo.setImageBitmap(photo);
		}


	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.img_big_back:
				finish();
				break;
		}
	}
}
