/*
 * Shows the details of one past order, picked by the "position" extra from the shared list
 * Client_OrderHistory.order_box_h: service name, master, what, where and when each go into their
 * own TextView. The back image is the only view wired to onClick, and tapping it closes the
 * screen.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Client_OrderHistory_Choose extends Activity implements View.OnClickListener {

	ImageView img_order_c_choose_back_h;
	TextView tv_title_order_c_choose_h, tv_order_c_fio_mastera_h,
			tv_order_what_h, tv_order_where_h, tv_order_when_h;
	
	Intent intent;
	/**
	 * Index into Client_OrderHistory.order_box_h. It is set once in onCreate and read by every
	 * setText below.
	 */
	int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_orderhistory_choose);
		intent = getIntent();
		// A missing extra falls back to 0, so every field below shows the first order. An empty
		// order_box_h (the app process was killed and this screen restored) closes the screen, and
		// the history list behind it loads the orders anew.
		position = intent.getIntExtra("position", 0);
		if (position >= Client_OrderHistory.order_box_h.size()) {
			finish();
			return;
		}

		// Views are looked up only after the bounds check, so a closed screen never calls
		// get(position) on a list that is too short.
		img_order_c_choose_back_h = (ImageView) findViewById(R.id.img_order_c_choose_back_h);
		img_order_c_choose_back_h.setOnClickListener(this);

		tv_title_order_c_choose_h = (TextView) findViewById(R.id.tv_title_order_c_choose_h);
		tv_title_order_c_choose_h
				.setText(Client_OrderHistory.order_box_h.get(position).service_name);

		tv_order_c_fio_mastera_h = (TextView) findViewById(R.id.tv_order_c_fio_mastera_h);
		tv_order_c_fio_mastera_h
				.setText(Client_OrderHistory.order_box_h.get(position).fio_mastera);

		tv_order_what_h = (TextView) findViewById(R.id.tv_order_what_h);
		tv_order_what_h
				.setText(Client_OrderHistory.order_box_h.get(position).detali_text);

		tv_order_where_h = (TextView) findViewById(R.id.tv_order_where_h);
		tv_order_where_h
				.setText(Client_OrderHistory.order_box_h.get(position).detali_address);

		tv_order_when_h = (TextView) findViewById(R.id.tv_order_when_h);
		tv_order_when_h
				.setText(Client_OrderHistory.order_box_h.get(position).detali_date_time);
		
	}

	@Override
	public void onClick(View v) {

		// Only img_order_c_choose_back_h is registered with this listener, so no other id reaches
		// this check.
		if (v.getId() == R.id.img_order_c_choose_back_h) {
			finish();
		}

	}
}
