/*
 * Lets a client place an order for a home-service job and sends it to the server. It handles
 * either a personal order to a master the client chose from the search list, or an order to every
 * master of a service in the client's city. onCreate fills the order fields from Pref, from the
 * DB_PREF row and from the intent extras. The click, picker and address-screen handlers then
 * complete the form. SEND_ORDER builds a new_order JSON request that MyClientTask sends over a
 * socket on a background thread, retrying after connection failures. answer reads the reply as the
 * server's order number, and a positive number is stored as a row in Client_Order before the
 * screen closes.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Форма заказа: личный заказ выбранному мастеру (из Client_Choose_Master, extra "id" - индекс в
 * Client_Choose.box_master) или заказ всем мастерам услуги и города (из Client_Main, extras
 * "service_id" и "dlg_rbtn"). Заказ уходит на сервер командой new_order, ответ - номер заказа на
 * сервере, и заказ записывается в Client_Order.
 */
public class Client_Vizov_Mastera extends Activity implements View.OnClickListener {

	ImageView img_client_detali_back, img_admin_insert;
	TextView tv_01_client_vizov, tv_for_client, tv_client_address, tv_client_data, tv_client_time;
	EditText ed_client_detali;
	Button btn_client_order;
	View view;
	Hide_KeyBoard hide;
	Context ctx;
	Intent intent;

	Services services = new Services();
	/**
	 * Read once in onCreate and sent unchanged with every attempt; COMPANY_NAME comes from the
	 * DB_PREF column ddd.
	 */
	String A_First_PHONE, A_First_IP_SERVER, A_First_CITY, A_First_REGION_CODE, COMPANY_NAME;
	String ORDER_TYPE, service_name, fio_mastera, cost;
	/**
	 * own_id_REG is the user's own id from DB_PREF; id_REG_mastera is -1 for an order to all
	 * masters.
	 */
	int own_id_REG, id_REG_mastera, service_id;
	/**
	 * address starts empty, so the order button refuses to send until Client_Address returns an
	 * address or the admin-insert icon fills one in.
	 */
	String address = "", address_city = "", address_street = "", address_house = "";
	String date_order, detali_date_time;
	int myYear, myMonth, myDay, myHour, myMinute;
	/**
	 * repeat lives on the activity rather than on a task, so it counts failed attempts across the
	 * fresh MyClientTask that each retry creates.
	 */
	int PORT_SERVER = 15051, repeat = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_vizov_mastera);
		ctx = this;

		img_client_detali_back = (ImageView) findViewById(R.id.img_client_detali_back);
		img_client_detali_back.setOnClickListener(this);
		img_admin_insert = (ImageView) findViewById(R.id.img_admin_insert);
		img_admin_insert.setOnClickListener(this);
		tv_01_client_vizov = (TextView) findViewById(R.id.tv_01_client_vizov);
		tv_for_client = (TextView) findViewById(R.id.tv_for_client);
		tv_client_address = (TextView) findViewById(R.id.tv_client_address);
		tv_client_address.setOnClickListener(this);
		tv_client_data = (TextView) findViewById(R.id.tv_client_data);
		tv_client_data.setOnClickListener(this);
		tv_client_time = (TextView) findViewById(R.id.tv_client_time);
		tv_client_time.setOnClickListener(this);
		ed_client_detali = (EditText) findViewById(R.id.ed_client_detali);
		btn_client_order = (Button) findViewById(R.id.btn_client_order);
		btn_client_order.setOnClickListener(this);

		A_First_PHONE = Pref.getInstance(ctx).getPHONE();
		A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
		// "1" - личный заказ, "2" - всем мастерам; записан в Client_Main при выборе в диалоге 17
		ORDER_TYPE = Pref.getInstance(ctx).getORDER_TYPE();

		DBUse db_pref = new DBUse(ctx, "DB_PREF");
		// The DB_PREF column id_REG is declared integer not null default 0, so before registration
		// this parses "0".
		own_id_REG = Integer.parseInt(db_pref.DB_READ_PREF("id_REG"));
		A_First_CITY = db_pref.DB_READ_PREF("city");
		A_First_REGION_CODE = db_pref.DB_READ_PREF("region_code");
		COMPANY_NAME = db_pref.DB_READ_PREF("ddd");

		intent = getIntent();
		if (intent.getIntExtra("dlg_rbtn", 0) == 2) {
			// заказ всем мастерам услуги: мастер появится, когда клиент его примет
			service_id = intent.getIntExtra("service_id", 0);
			// service_id comes from the "service_id" extra, defaulting to 0, and is used directly
			// as an index into the service-name array.
			service_name = services.services[service_id];
			id_REG_mastera = -1;
			fio_mastera = "Мастер ещё не выбран";
			cost = "0";
		} else {
			// личный заказ мастеру из списка поиска
			ClientGetMaster master = Client_Choose.box_master.get(intent.getIntExtra("id", 0));
			service_name = master.service_master;
			// For a personal order the service index is recovered from the master's service name,
			// so the index and the name sent to the server match.
			service_id = services.getId(service_name);
			id_REG_mastera = master.id_master;
			fio_mastera = master.surname_master + " " + master.name_master + " " + master.otch_master;
			cost = master.cost_master;
		}
		tv_01_client_vizov.setText(service_name + ": " + fio_mastera);
		tv_for_client.setText(A_First_PHONE);

		// The current moment seeds the date and time pickers; only the date view gets preset text
		// here, taken from Pref.
		Calendar c = Calendar.getInstance();
		myYear = c.get(Calendar.YEAR);
		myMonth = c.get(Calendar.MONTH);
		myDay = c.get(Calendar.DAY_OF_MONTH);
		myHour = c.get(Calendar.HOUR_OF_DAY);
		myMinute = c.get(Calendar.MINUTE);
		tv_client_data.setText(Pref.getInstance(ctx).getDate_ddMMyyyy());

		// вставка скопированного сообщения администратора - только для администратора компании
		if (COMPANY_NAME == null || COMPANY_NAME.isEmpty()) {
			img_admin_insert.setVisibility(View.INVISIBLE);
		} else {
			img_admin_insert.setVisibility(View.VISIBLE);
		}

		view = findViewById(R.id.lay_client_vizov);
		hide = new Hide_KeyBoard(getApplicationContext(), this, view);
	}

	@Override
	protected void onDestroy() {
		if (view != null) {
			view = null;
		}
		if (hide != null) {
			hide = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_client_detali_back) {
			finish();
		}

		if (v.getId() == R.id.tv_client_address) {
			Intent intent = new Intent(this, Client_Address.class);
			intent.putExtra("address_city", address_city);
			intent.putExtra("address_street", address_street);
			intent.putExtra("address_house", address_house);
			startActivityForResult(intent, 1);
		}

		if (v.getId() == R.id.tv_client_data) {
			showDialog(11);
		}

		if (v.getId() == R.id.tv_client_time) {
			showDialog(12);
		}

		// данные, скопированные в Read_MSG_Client из сообщения администратору
		if (v.getId() == R.id.img_admin_insert) {
			tv_for_client.setText(Pref.getInstance(ctx).getCLIENT_PHONE());
			address = Pref.getInstance(ctx).getCLIENT_ADRESS();
			tv_client_address.setText(address);
			ed_client_detali.setText(Pref.getInstance(ctx).getCLIENT_MSG());
		}

		if (v.getId() == R.id.btn_client_order) {
			// For an order to all masters id_REG_mastera is -1, so this only blocks a personal
			// order to the user's own id. The checks run in order and show only the first failing
			// one.
			if (own_id_REG == id_REG_mastera) { //Самому себе нельзя заказывать
				CustomToast.makeText(this, "Вы не можете делать заказ самому себе.", Toast.LENGTH_SHORT, "error").show();
			} else if (address.isEmpty()) {
				CustomToast.makeText(this, "Укажите адрес", Toast.LENGTH_SHORT, "warning").show();
			} else if (ed_client_detali.getText().toString().trim().isEmpty()) {
				CustomToast.makeText(this, "Опишите, что нужно сделать", Toast.LENGTH_SHORT, "warning").show();
			} else {
				// The button stays disabled until answer either closes the screen or re-enables it
				// after a failure, so a double tap cannot send two orders.
				btn_client_order.setEnabled(false);
				SEND_ORDER();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the address screen's request code 1 with RESULT_OK and data updates the fields; a
		// cancelled address screen keeps the previous address.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			address = data.getStringExtra("address");
			address_city = data.getStringExtra("address_city");
			address_street = data.getStringExtra("address_street");
			address_house = data.getStringExtra("address_house");
			tv_client_address.setText(address);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls onCreateDialog only the first time for each id and reuses the dialog
		// afterwards, so the onCreate values seed each picker only once.
		if (id == 11) {
			return new DatePickerDialog(this, myCallBack_date, myYear, myMonth, myDay);
		}
		if (id == 12) {
			return new TimePickerDialog(this, myCallBack_time, myHour, myMinute, true);
		}
		return super.onCreateDialog(id);
	}

	DatePickerDialog.OnDateSetListener myCallBack_date = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			myYear = year;
			myMonth = monthOfYear;
			myDay = dayOfMonth;
			// Day and month are zero-padded and the month is shifted from 0-based. For example,
			// dayOfMonth 7 and monthOfYear 8 give "07.09." followed by the year.
			tv_client_data.setText((myDay > 9 ? "" : "0") + myDay + "." + (myMonth + 1 > 9 ? "" : "0") + (myMonth + 1) + "." + myYear);
		}
	};

	TimePickerDialog.OnTimeSetListener myCallBack_time = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			myHour = hourOfDay;
			myMinute = minute;
			// In 24-hour form with zero-padding, hour 9 and minute 5 display as "09:05".
			tv_client_time.setText((myHour > 9 ? "" : "0") + myHour + ":" + (myMinute > 9 ? "" : "0") + myMinute);
		}
	};

	private void SEND_ORDER() {
		// Each retry calls SEND_ORDER again, so date_order and the detail fields are read fresh on
		// every attempt.
		date_order = Pref.getInstance(ctx).getDate();
		// trim drops the separating space when either the date or the time view is empty.
		detali_date_time = (tv_client_data.getText() + " " + tv_client_time.getText()).trim();
		JSONObject myJson = new JSONObject();
		try {
			myJson.put("command", "new_order");
			myJson.put("phone", A_First_PHONE);
			myJson.put("id_REG_clienta", own_id_REG);
			myJson.put("phone_clienta", tv_for_client.getText().toString());
			myJson.put("order_type", ORDER_TYPE);
			myJson.put("id_REG_mastera", id_REG_mastera);
			myJson.put("service_id", service_id);
			myJson.put("service_name", service_name);
			myJson.put("city", A_First_CITY);
			myJson.put("region_code", A_First_REGION_CODE);
			if (COMPANY_NAME != null && !COMPANY_NAME.isEmpty()) {
				myJson.put("company_name", COMPANY_NAME);
			} else {
				myJson.put("company_name", "0");
			}
			myJson.put("date_order", date_order);
			myJson.put("detali_address", address);
			myJson.put("detali_date_time", detali_date_time);
			myJson.put("detali_text", ed_client_detali.getText().toString());
			myJson.put("version", getResources().getText(R.string.version).toString());

			// A new task is built for every attempt, because an AsyncTask can be executed only
			// once.
			MyClientTask myClientTask = new MyClientTask(A_First_IP_SERVER, PORT_SERVER, myJson.toString());
			myClientTask.execute();
		} catch (JSONException e) {
		}
	}

	/**
	 * Makes one request and reads one reply per connection. writeUTF prefixes the text with its
	 * two-byte encoded length, so a message is limited to 65535 encoded bytes, and readUTF expects
	 * a reply framed the same way.
	 */
	public class MyClientTask extends AsyncTask<Void, Void, String> {
		String dstAddress, msgToServer;
		int dstPort;
		String response = "";

		MyClientTask(String addr, int port, String str_myJson) {
			dstAddress = addr;
			dstPort = port;
			msgToServer = str_myJson;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			try {
				socket = new Socket(dstAddress, dstPort);
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());
				if (msgToServer != null) {
					dataOutputStream.writeUTF(msgToServer);
					dataOutputStream.flush();
				}
				response = dataInputStream.readUTF();
			} catch (UnknownHostException e) {
			} catch (IOException e) {
				// повторяем запрос не более 6 раз, затем показываем экран отсутствия связи
				if (repeat <= 5) {
					repeat++;
					try {
						TimeUnit.MILLISECONDS.sleep(2000);
					} catch (InterruptedException e1) {
					}
					// Cancelling makes AsyncTask skip onPostExecute for this attempt, so answer is
					// not called and repeat keeps its count while the new attempt runs.
					this.cancel(true);
					SEND_ORDER();
				} else {
					// This task is not cancelled, so onPostExecute still runs with an empty
					// response. answer then re-enables the button and shows the failure toast
					// beneath No_Connection.
					Intent intent = new Intent(Client_Vizov_Mastera.this, No_Connection.class);
					intent.putExtra("name_page", "Client_Vizov_Mastera->SEND_ORDER()");
					intent.putExtra("msgToServer", msgToServer);
					startActivity(intent);
				}
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				if (dataOutputStream != null) {
					try {
						dataOutputStream.close();
					} catch (IOException e) {
					}
				}
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Resetting the counter here gives the next press of the button the full set of
			// retries.
			repeat = 0;
			answer(response);
		}
	}

	// ответ сервера - номер заказа на сервере
	private void answer(String res) {
		int id_Order = 0;
		try {
			// A reply that is not a number, including the empty string left after a failure, stays
			// 0 and counts as not sent.
			id_Order = Integer.parseInt(res);
		} catch (NumberFormatException e) {
		}
		if (id_Order > 0) {
			// The row reuses the fields from the last send; detali_text is read again from the
			// EditText, and bbb stores ORDER_TYPE ("1" or "2").
			ContentValues cv = new ContentValues();
			cv.put("service_name", service_name);
			cv.put("id_REG_mastera", id_REG_mastera);
			cv.put("fio_mastera", fio_mastera);
			cv.put("cost", cost);
			cv.put("date_order", date_order);
			cv.put("detali_address", address);
			cv.put("detali_date_time", detali_date_time);
			cv.put("detali_text", ed_client_detali.getText().toString());
			cv.put("id_Order", id_Order);
			cv.put("history", 0);
			cv.put("bbb", ORDER_TYPE);
			new DBUse(this, "Client_Order").DB_Insert(cv, 0);

			CustomToast.makeText(this, "Заказ №" + id_Order + " отправлен. Он появится в меню \"Текущие заказы\".", Toast.LENGTH_LONG, "information").show();
			finish();
		} else {
			btn_client_order.setEnabled(true);
			CustomToast.makeText(this, "Заказ не отправлен, повторите попытку позже", Toast.LENGTH_LONG, "error").show();
		}
	}
}
