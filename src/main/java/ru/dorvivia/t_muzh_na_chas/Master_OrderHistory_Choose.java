/*
 * Shows one completed order's service name, description, address and date/time. The order is
 * picked by the position extra from Master_OrderHistory's static list. If that list is empty when
 * the screen starts, it first reloads the same status 1 rows from SQLite so the lookup has data.
 * Tapping the location icon or label opens Map_Google with the displayed address text.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Master_OrderHistory_Choose extends Activity implements View.OnClickListener {

	ImageView img_order_m_choose_back_h, img_location_h;
	
	TextView tv_title_order_m_choose_h,
	tv_order_what_m_h,
	tv_order_where_m_h,
	tv_order_when_m_h,
	tv_location_h;
	

	/**
	 * Both fields fall back to 0 when the launching intent carries no such extra.
	 */
	int position=0, status=0;
	
	Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_orderhistory_choose);

		intent = getIntent();
		position = intent.getIntExtra("position", 0);
		status = intent.getIntExtra("status", 0);
		
		img_order_m_choose_back_h = (ImageView) findViewById(R.id.img_order_m_choose_back_h);
		img_order_m_choose_back_h.setOnClickListener(this);
		
		img_location_h = (ImageView) findViewById(R.id.img_location_h);
		img_location_h.setOnClickListener(this);

		// The reload must happen before the get(position) calls below. It uses the history
		// screen's query, so a position chosen there maps to the same row as long as the table
		// hasn't changed.
		if(Master_OrderHistory.order_box_h.size() == 0){
			GET_ORDERS_HISTORY();
		}
		
		tv_title_order_m_choose_h = (TextView) findViewById(R.id.tv_title_order_m_choose_h);
		// All four text fields read the same entry, so position must lie in 0..size-1 of the
		// shared list.
		tv_title_order_m_choose_h.setText(Master_OrderHistory.order_box_h.get(position).service_name);
		
		tv_order_what_m_h = (TextView) findViewById(R.id.tv_order_what_m_h);
		tv_order_what_m_h.setText(Master_OrderHistory.order_box_h.get(position).detali_text);
		
		tv_order_where_m_h = (TextView) findViewById(R.id.tv_order_where_m_h);
		tv_order_where_m_h.setText(Master_OrderHistory.order_box_h.get(position).detali_address);
		
		tv_order_when_m_h = (TextView) findViewById(R.id.tv_order_when_m_h);
		tv_order_when_m_h.setText(Master_OrderHistory.order_box_h.get(position).detali_date_time);
		
		tv_location_h = (TextView) findViewById(R.id.tv_location_h);
		tv_location_h.setOnClickListener(this);
				
	}

	@Override
	public void onClick(View v) {
		if (v.getId()== R.id.img_order_m_choose_back_h ) { finish(); }
		
		// The address label and the map icon start identical Map_Google intents. The address comes
		// from the TextView, so it is exactly the text shown for this order, possibly empty.
		if (v.getId()== R.id.tv_location_h ) { 
			Intent intent = new Intent(this,Map_Google.class);
				intent.putExtra("address_on_map", tv_order_where_m_h.getText().toString());
			startActivity(intent); 
		}
		
		if (v.getId()== R.id.img_location_h ) { 
			Intent intent = new Intent(this,Map_Google.class);
				intent.putExtra("address_on_map", tv_order_where_m_h.getText().toString());
			startActivity(intent); 
		}
		
	}
	
	/**
	 * Same load as in Master_OrderHistory, but it fills that class's static list and sets no
	 * adapter, since this screen has no list.
	 */
	private void GET_ORDERS_HISTORY() {
		
		SQLiteDatabase db_o;		
		DBHelper dbh = new DBHelper(this);
		try { db_o = dbh.getWritableDatabase();
		} catch (SQLiteException ex) { db_o = dbh.getReadableDatabase(); }
		
		Master_OrderHistory.order_box_h.clear();
		// This filter must stay identical to the history screen's query, or positions would point
		// at different orders.
		Cursor cur_o = db_o.rawQuery("select * from Master_Order where status=1", null);
		if (cur_o != null) {
			if (cur_o.moveToFirst()) {
				
				do{			
					Master_OrderHistory.order_box_h.add(new MasterOrderBox(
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
		db_o.close();
		dbh.close();
	}

}
