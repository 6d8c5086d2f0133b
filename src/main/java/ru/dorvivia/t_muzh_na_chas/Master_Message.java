/*
 * Lists the stored master messages and deletes them from the MASTER_Message table. onStart calls
 * read_from_bd_message_Master, which rebuilds list_msg in reverse read order, records its size in
 * COUNT and installs a new adapter; each delete path reloads through the same method. Bulk
 * deletion from confirmation dialog 18 keeps rows whose _id is at most 2. Deletion of one row from
 * the context menu keeps the last two list positions. Both paths delete through DELETE_ONE_MSG,
 * and tapping a row opens Read_MSG with that row's _id.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Master_Message extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	ImageView img_message_m, img_delete_msg_m;
	ListView lv_message_m;
	
	ArrayList<MessageMaster> list_msg = new ArrayList<MessageMaster>();
	MessageMasterAdapter msg_adapter;
	
	/**
	 * Size of list_msg after the latest load; the context menu compares it with the pressed
	 * position to spare the last two entries.
	 */
	int COUNT;//Для контекстного меню
	
	ImageView img_dialog;
	Button dialog_btn_cansel,dialog_btn_next;
	TextView tv_dialog_title,tv_dialog_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_message);
		
		img_message_m = (ImageView)findViewById(R.id.img_message_m);
		img_message_m.setOnClickListener(this);
		img_delete_msg_m = (ImageView)findViewById(R.id.img_delete_msg_m);
		img_delete_msg_m.setOnClickListener(this);
		
		lv_message_m = (ListView)findViewById(R.id.lv_message_m);
		lv_message_m.setOnItemClickListener(this);
		registerForContextMenu(lv_message_m);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	read_from_bd_message_Master();
	}
	
	private void read_from_bd_message_Master() {
		// Cleared first because list_msg is reused across reloads; without this every reload would
		// append duplicate rows.
		list_msg.clear();//очищаем лист

		DBHelper dbHelper = new DBHelper(this);
	    // подключаемся к БД
	    SQLiteDatabase sdb = null;
	    // Falls back to a readable database when a writable one cannot be opened.
	    try { sdb = dbHelper.getWritableDatabase();
	        }catch(SQLiteException ex) {sdb = dbHelper.getReadableDatabase();}

	    
		int i,_id;
		String date, msg_title;
		int flag;
		int srt = 0;
		// The query has no ORDER BY, so the list order follows whatever order the cursor returns
		// rows in.
		Cursor cursor = sdb.rawQuery("select * from MASTER_Message;", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					i = cursor.getColumnIndexOrThrow("_id");
					_id = cursor.getInt(i);

					i = cursor.getColumnIndexOrThrow("date");
					date = cursor.getString(i);
					
					i = cursor.getColumnIndexOrThrow("msg_title");
					msg_title = cursor.getString(i);
					
					i = cursor.getColumnIndexOrThrow("flag");
					flag = cursor.getInt(i);

					// srt counts rows in read order, so with three rows the first read gets 1 and
					// the last gets 3; inserting at index 0 then puts the last-read row at
					// position 0.
					srt++;
					list_msg.add(0, new MessageMaster(srt, _id, date, msg_title, flag));
				} while (cursor.moveToNext());// Move to the next row--продолжаем эту
				// хрень пока не дойдем до последнего
			}
			cursor.close();
		}
			
		COUNT = list_msg.size();
		msg_adapter = new MessageMasterAdapter(this, list_msg);
		lv_message_m.setAdapter(msg_adapter);
		
		sdb.close();
		dbHelper.close();
		
	}
		
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.img_message_m){
			finish();
		}
		if (v.getId() == R.id.img_delete_msg_m){
			showDialog(18);
		}
		if (v.getId() == R.id.dialog_btn_cansel){
			removeDialog(18);
		}
		// Deletes before removing the dialog; removeDialog also discards the cached dialog, so the
		// next showDialog(18) builds it again.
		if (v.getId() == R.id.dialog_btn_next){
			DELETE_ALL_MSG_WITHOUT2();
			removeDialog(18);
		}
	}
	
	
	/**
	 * Walks every _id in the table and deletes those above 2, so rows 1 and 2 survive whatever
	 * their list position. It then reloads the list while this method's own connection is still
	 * open.
	 */
	private void DELETE_ALL_MSG_WITHOUT2() {
		DBHelper dbHelper = new DBHelper(this);
	    // подключаемся к БД
	    SQLiteDatabase sdb = null;
	    try { sdb = dbHelper.getWritableDatabase();
	        }catch(SQLiteException ex) {sdb = dbHelper.getReadableDatabase();}

	    int _id;
	    int i;
	    Cursor cursor = sdb.rawQuery("select _id from MASTER_Message;", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					i = cursor.getColumnIndexOrThrow("_id");
					_id = cursor.getInt(i);
					if (_id>2){
					DELETE_ONE_MSG(sdb, _id);}
				} while (cursor.moveToNext());// Move to the next row--продолжаем эту
				// хрень пока не дойдем до последнего
			}
			cursor.close();
		}
		
		read_from_bd_message_Master();
		
		sdb.close();
		dbHelper.close();
		
	}
	
	
	private void DELETE_one_MSG_from_MENU(int _id) {
		DBHelper dbHelper = new DBHelper(this);
	    // подключаемся к БД
	    SQLiteDatabase sdb = null;
	    try { sdb = dbHelper.getWritableDatabase();
	        }catch(SQLiteException ex) {sdb = dbHelper.getReadableDatabase();}

	    DELETE_ONE_MSG(sdb, _id);
				
		sdb.close();
		dbHelper.close();
		
		read_from_bd_message_Master();
	}
	
	/**
	 * Deletes one row by _id inside a transaction. If anything throws, an open transaction is
	 * ended, the thread waits 400 ms and the delete is tried once more outside the try, so a
	 * second failure reaches the caller.
	 */
	private void DELETE_ONE_MSG(SQLiteDatabase sdb, int _id) {
		try {
    		sdb.beginTransaction();
    		sdb.delete("MASTER_Message", 
    				"_id=?", 
    				new String[] {Integer.toString(_id)});
    		sdb.setTransactionSuccessful();
    		sdb.endTransaction();
        } catch (Exception e) {
        	if (sdb.inTransaction()) sdb.endTransaction();
        	try {TimeUnit.MILLISECONDS.sleep(400);} catch (InterruptedException ex){}
        	sdb.beginTransaction();
    		sdb.delete("MASTER_Message", 
    				"_id=?", 
    				new String[] {Integer.toString(_id)});
    		sdb.setTransactionSuccessful();
    		sdb.endTransaction(); 
        }
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent read_msg = new Intent(Master_Message.this,
				Read_MSG.class);
		// position indexes list_msg directly, which matches the adapter because both are built
		// from the same list.
		read_msg.putExtra("id", list_msg.get(position)._id);
		startActivity(read_msg);
	}
	
	
	@Override
    protected Dialog onCreateDialog(int id) {
        if (id == 18) {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.dialog_custom_msg, null);
            
            // настраиваем диалоговое окно
            img_dialog = (ImageView)view.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);
            
            dialog_btn_cansel = (Button)view.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_next = (Button)view.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Да, удалить");
            
            tv_dialog_title = (TextView)view.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");
            tv_dialog_text = (TextView)view.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Будут удалены все записи," +
                        " кроме первых двух.\nПродолжить удаление?");
            
            // создаем AlertDialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(view);
            dialog.setCancelable(false);
            return dialog.create();
        }
        return super.onCreateDialog(id);
    }
	
	
	/*Контекстное меню*/
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // Item id 1 is the value onContextItemSelected checks for.
	    menu.add(0, 1, 0, "Удалить запись");
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId()==1) {
        	AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        	// Positions count from the top of the reversed list, so with COUNT 5, positions 0 to 2
        	// can be deleted (5-2=3>2). Positions 3 and 4, the first two rows read, get a warning
        	// toast instead.
        	if ((COUNT-acmi.position)>2) {
        		DELETE_one_MSG_from_MENU(list_msg.get(acmi.position)._id);
        	} else {
        		CustomToast.makeText(this, 
            			"Данную запись не предполагалось удалять", Toast.LENGTH_LONG, "warning").show();
        	}
            return true;
        }
        return super.onContextItemSelected(item);
    }
	
}
