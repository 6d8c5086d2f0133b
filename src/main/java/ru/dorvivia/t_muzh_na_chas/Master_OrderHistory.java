/*
 * Lists the master's completed orders. On creation it loads every Master_Order row with status 1
 * from the local SQLite database into a static list. It binds that list to the ListView through
 * MasterOrderBoxAdapter. A tap opens Master_OrderHistory_Choose with only the row's position, and
 * that screen indexes into the same static list. A question-mark icon opens an information dialog
 * that is built in onCreateDialog and closed by its single button.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Master_OrderHistory extends Activity implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener{

	ImageView img_order_history_m_back, img_vopros_h;

	/**
	 * Shared with Master_OrderHistory_Choose, which reads entries by list position and refills
	 * this list itself when it finds it empty.
	 */
	static ArrayList<MasterOrderBox> order_box_h = new ArrayList<MasterOrderBox>();
	static MasterOrderBoxAdapter order_adapter_h;
	ListView list_order_history_m;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_orderhistory);
		
		img_order_history_m_back = (ImageView) findViewById(R.id.img_order_history_m_back);
		img_order_history_m_back.setOnClickListener(this);
		
		img_vopros_h = (ImageView) findViewById(R.id.img_vopros_h);
		img_vopros_h.setOnClickListener(this);
		
		list_order_history_m = (ListView) findViewById(R.id.list_order_history_m);
		list_order_history_m.setOnItemClickListener(this);
		
		GET_ORDERS_HISTORY();
	}
	
	/**
	 * Rebuilds order_box_h from scratch and sets a fresh adapter on each call, so it must run
	 * after list_order_history_m has been found in onCreate.
	 */
	private void GET_ORDERS_HISTORY() {
		
		SQLiteDatabase db_o;		
		DBHelper dbh = new DBHelper(this);
		// If the database can't be opened for writing, this falls back to a read-only handle,
		// which is enough because the query below only reads.
		try { db_o = dbh.getWritableDatabase();
		} catch (SQLiteException ex) { db_o = dbh.getReadableDatabase(); }
		
		// Cleared first so that repeated calls don't append duplicate orders to the shared list.
		order_box_h.clear();
		Cursor cur_o = db_o.rawQuery("select * from Master_Order where status=1", null);
		if (cur_o != null) {
			// moveToFirst returns false on an empty result, so the list stays empty and the
			// ListView shows no rows.
			if (cur_o.moveToFirst()) {
				
				do{			
					// getColumnIndexOrThrow throws IllegalArgumentException if any of these eleven
					// columns is missing from the result.
					order_box_h.add(new MasterOrderBox(
							cur_o.getInt(cur_o.getColumnIndexOrThrow("_id")),
							cur_o.getString(cur_o.getColumnIndexOrThrow("service_name")),
							cur_o.getInt(cur_o.getColumnIndexOrThrow("id_REG_clienta")),
							cur_o.getString(cur_o.getColumnIndexOrThrow("phone_clienta")),
							cur_o.getString(cur_o.getColumnIndexOrThrow("date_order")),
							cur_o.getString(cur_o.getColumnIndexOrThrow("detali_address")),
							cur_o.getString(cur_o.getColumnIndexOrThrow("detali_date_time")),
							cur_o.getString(cur_o.getColumnIndexOrThrow("detali_text")),
							cur_o.getInt(cur_o.getColumnIndexOrThrow("id_Order")),
							cur_o.getInt(cur_o.getColumnIndexOrThrow("status")),
							cur_o.getString(cur_o.getColumnIndexOrThrow("bbb"))));
					
				} while (cur_o.moveToNext());
				
			} 
			cur_o.close();
		}
		// Closed only after the cursor has been fully copied into MasterOrderBox objects, so the
		// adapter depends on no open cursor.
		db_o.close();
		dbh.close();
		order_adapter_h = new MasterOrderBoxAdapter(this, order_box_h);
		list_order_history_m.setAdapter(order_adapter_h);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3) {
		
		// Only the row index is passed, and the detail screen looks the order up in order_box_h,
		// so indices must match the list as bound here. Status 1 matches the query's filter.
		Intent intent = new Intent(this,Master_OrderHistory_Choose.class);
			 intent.putExtra("position", position);
			 intent.putExtra("status", 1);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId()== R.id.img_order_history_m_back ) { finish(); }
		
		// вопросик
		if (v.getId()== R.id.img_vopros_h ) { showDialog(29); }
		// The dialog's button uses this same listener, set in onCreateDialog. removeDialog
		// dismisses dialog 29 and discards it, so the next showDialog builds it again.
		if (v.getId()== R.id.dialog_btn_next) { removeDialog(29); } 

	}
	
	Button dialog_btn_cansel, dialog_btn_next;
	TextView tv_dialog_text, tv_dialog_title;
	ImageView img_dialog;
	/**
	 * The framework calls this the first time showDialog runs with a given id. Any id other than
	 * 29 falls through to the default implementation.
	 */
	protected Dialog onCreateDialog(int id) {

		switch (id) {

		case 29:  
			LayoutInflater inflater_y = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View customView_y = inflater_y.inflate(R.layout.dialog_custom_msg,null);	
		img_dialog = (ImageView)customView_y.findViewById(R.id.img_dialog);
		img_dialog.setImageResource(R.drawable.small_client);
		
		 dialog_btn_cansel = (Button)customView_y.findViewById(R.id.dialog_btn_cansel);
		 // INVISIBLE rather than GONE keeps the cancel button's space in the layout, while only
		 // the confirm button can be pressed.
		 dialog_btn_cansel.setVisibility(View.INVISIBLE);

		 dialog_btn_next = (Button)customView_y.findViewById(R.id.dialog_btn_next);
		 dialog_btn_next.setOnClickListener(this);
		 dialog_btn_next.setText("Понятно");

		 tv_dialog_title = (TextView)customView_y.findViewById(R.id.tv_dialog_title);
			tv_dialog_title.setText("Информация!");
			
		 tv_dialog_text = (TextView)customView_y.findViewById(R.id.tv_dialog_text);
		tv_dialog_text.setText("В это меню перемещаются только те заказы (Персональные и Общие), " +
				"которые Вы отметили как выполненные в меню \"Текущие заказы\".\n" +
				"У данных заказов номер телефона Клиента не отображается, " +
				"остается только адрес, если он был задан Клиентом изначально.");
		
		
		AlertDialog.Builder adb_y = new AlertDialog.Builder(this);
			adb_y.setView(customView_y);
			// Not cancelable, so the back key and outside touches don't close it, and the confirm
			// button is the only way out.
			adb_y.setCancelable(false);
		return adb_y.create();
		}
		return super.onCreateDialog(id);
		};

}
