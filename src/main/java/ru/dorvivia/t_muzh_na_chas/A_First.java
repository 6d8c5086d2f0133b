package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class A_First extends Activity implements View.OnClickListener {

	ImageView img_first_exit;
	TextView textView2, textView3;
	EditText editText1;
	Button btn_first;
	CheckBox check_agreement;

	String PHONE = "", REGION_CODE = "", CITY = "", IP_SERVER = "", TYPE;
	int id_REG = 0;
	String IP_CLIENT = "";
	long CODE = 0;
	GetIP getIP = new GetIP();
	Socket socket = null;
	DataOutputStream dataOutputStream = null;
	DataInputStream dataInputStream = null;
	MyClientTask myClientTask;
	int PORT_SERVER = 15000;
	Context ctx;

	int flag_type_reg = 0;

	TextView tv_dialog_title, tv_dialog_text;
	ImageView img_dialog;
	Button dialog_btn_cansel, dialog_btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_first);
		ctx = this;

		img_first_exit = (ImageView) findViewById(R.id.img_first_exit);
		img_first_exit.setOnClickListener(this);

		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		editText1 = (EditText) findViewById(R.id.editText1);

		btn_first = (Button) findViewById(R.id.btn_first);
		btn_first.setOnClickListener(this);

		check_agreement = (CheckBox) findViewById(R.id.check_agreement);

		HIDE_SHOW(1); //показываем все элементы
		//IPWiFi
		IP_CLIENT = getIP.getIpAddress();
		if (IP_CLIENT.equals("0.0.0.0")) {
			//пробуем получить IP через WifiManager
			try {
				WifiManager wifiMgr = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				int ip = wifiInfo.getIpAddress();
				// WifiInfo packs the address with the first octet in the lowest byte, so we shift
				// right. Example: ip = 0x0100A8C0 prints as 192.168.0.1.
				IP_CLIENT = String.format("%d.%d.%d.%d", (ip & 0xff),
						(ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff))
						+ ", SDK=" + Build.VERSION.SDK_INT;
			} catch (Exception e) {
			}
		}

		// This uses contains, not equals, because the WifiManager branch appends ", SDK=..." to
		// the address. An equals check would miss a failed Wi-Fi lookup.
		if (IP_CLIENT.contains("0.0.0.0")) {
			IP_CLIENT = getIP.getIp2();
		}

		//добавим версию в IP_CLIENT
		IP_CLIENT = IP_CLIENT
				+ ", ver=" + getResources().getText(R.string.version).toString();

		Pref.getInstance(ctx).setIP_CLIENT(IP_CLIENT); //забиваем IP клиента инфой

		// A positive Second_Reg value is reset to 0 on every start of this screen.
		if (Pref.getInstance(ctx).getSecond_Reg() > 0) {
			Pref.getInstance(ctx).setSecond_Reg(0);
		}

		inspection_reg();

	} //onCreate


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	//Кнопки
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.img_first_exit) {
			//=== Создадим запрос рекламы ====
			finish();
			YandexAdInterstitial yandexAdInterstitial = new YandexAdInterstitial(this);
			//========================================

		} //img_first_exit
		//======================================================================
		if (v.getId() == R.id.btn_first) { //Проверка принятия лицензионного соглашения
			if (check_agreement.isChecked() == true) {
				// A value of 1 sends onPostExecute to answerTYPE_REG. It also stops an IOException
				// from opening No_Connection.
				flag_type_reg = 1; //узнаем какая регистрация
				GET_TYPE_REG(); //узнаем тип регистрации
			} else { //спросим принимаете ли соглашение
				CustomToast.makeText(A_First.this,
						"Для продолжения Вы должны принять соглашение",
						Toast.LENGTH_SHORT, "warning").show();
			}
		} //btn_first (ОК)

		//ЯМастер
		if (v.getId() == R.id.dialog_btn_cansel) {
			// The id must match the one used in showDialog and onCreateDialog.
			removeDialog(31); //закрываем диалог
			TYPE = "master";

			//запись в настройки
			DBUse dbPref = new DBUse(ctx, "DB_PREF");
			// The stored "type" is what inspection_reg reads on the next launch to skip dialog 31.
			dbPref.DB_EDIT_PREF("type", TYPE, 0); //ОБЯЗАТЕЛЬНО
			Intent i = new Intent(this, Master_Main.class);
			startActivity(i);

			//Создание экземпляра для работы с уведомлениями
			try {
				NetReceiveMSG receiver = new NetReceiveMSG(getApplicationContext(), null);
			} catch (Exception e) {
			}
			finish();
		}
		//ЯКлиент
		if (v.getId() == R.id.dialog_btn_next) {
			removeDialog(31); //закрываем диалог
			TYPE = "client";
			DBUse dbPref = new DBUse(ctx, "DB_PREF"); //запись в настройки
			// This is the same write as for the master profile. Without it the choice dialog
			// appears again on the next start.
			dbPref.DB_EDIT_PREF("type", TYPE, 0); //ОБЯЗАТЕЛЬНО
			Intent i = new Intent(this, Client_Main.class);
			startActivity(i);
			//Создание экземпляра для работы с уведомлениями
			try {
				NetReceiveMSG receiver = new NetReceiveMSG(getApplicationContext(), null);
			} catch (Exception e) {
			}
			finish();
		}


	} //Кнопки


	//Проверка регистрации
	private void inspection_reg() {
		int REG = Pref.getInstance(ctx).getREG();
		// The Call value is cleared before any connection check starts.
		Pref.getInstance(ctx).setCall(0);
		DBUse dbUse = new DBUse(ctx, "DB_PREF"); //подключаемся к БД Pref
		TYPE = dbUse.DB_READ_PREF("type");

		// REG 0 means registration is not done yet. Check_Connect gets mode 0 and the current,
		// possibly empty, REGION_CODE and id_REG.
		if (REG == 0) { //регистрация не пройдена
			new Check_Connect(A_First.this, null, 0, //0 - для REG
					TYPE, REGION_CODE, id_REG);
		}

		// REG 1 means registration is done. Stored settings are loaded before Check_Connect gets
		// mode 1.
		if (REG == 1) { //регистрация пройдена
			HIDE_SHOW(0);

			DBUse dbPref = new DBUse(ctx, "DB_PREF");
			REGION_CODE = dbPref.DB_READ_PREF("region_code");

			dbPref = new DBUse(ctx, "DB_PREF"); //ОБЯЗАТЕЛЬНО!!!!!
			CITY = dbPref.DB_READ_PREF("city");

			IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();

			dbPref = new DBUse(ctx, "DB_PREF");
			// This throws NumberFormatException if the stored id_REG is empty or not a number.
			id_REG = Integer.parseInt(dbPref.DB_READ_PREF("id_REG"));

			PHONE = Pref.getInstance(ctx).getPHONE();
			CODE = Pref.getInstance(ctx).getCODE();

			// профиль (client или master) еще не выбран
			if (!TYPE.equals("client") && !TYPE.equals("master")) {
				// Dialog 31 cannot be cancelled, so it is left only through the "Я Мастер" or "Я
				// Клиент" buttons.
				showDialog(31); //закрывается или на Master или на Client
				HIDE_SHOW(0);
			} else { //профиль выбран
				new Check_Connect(A_First.this, null, 1,
						TYPE, REGION_CODE, id_REG);
			}
		} //if REG
	}

	//===== Метод видимости/невидимости элементов  =======
	private void HIDE_SHOW(int s) {
		//Показать элементы
		if (s == 1) {
			btn_first.setVisibility(View.VISIBLE);
			check_agreement.setVisibility(View.VISIBLE);
			textView2.setVisibility(View.VISIBLE);
			textView3.setVisibility(View.VISIBLE);
			editText1.setVisibility(View.VISIBLE);
		}
		//Скрыть элементы
		if (s == 0) {
			// The hidden views still take up layout space, so the screen does not reflow.
			btn_first.setVisibility(View.INVISIBLE);
			check_agreement.setVisibility(View.INVISIBLE);
			textView2.setVisibility(View.INVISIBLE);
			textView3.setVisibility(View.INVISIBLE);
			editText1.setVisibility(View.INVISIBLE);
		}
	}


	//Отправляем на сервер по сокету =========================
	private void send_to_server(String str_myJson) {
		// The server address is read from Pref at send time, not from the IP_SERVER field.
		myClientTask = new MyClientTask(Pref.getInstance(ctx).getIP_SERVER(), PORT_SERVER, str_myJson);
		myClientTask.execute();
	}

	//Поток обмена данными с сервером /////////////////////////////
	public class MyClientTask extends AsyncTask<Void, Void, String> {

		String dstAddress;
		int dstPort;
		String response = "";
		String msgToServer;


		MyClientTask(String addr, int port, String msgTo) {
			dstAddress = addr;
			dstPort = port;
			msgToServer = msgTo;
		}


		@Override
		protected String doInBackground(Void... arg0) {
			// These are activity fields, reset here so that the finally block closes only what
			// this run opened.
			socket = null;
			dataOutputStream = null;
			dataInputStream = null;
			try {
				socket = new Socket(dstAddress, dstPort);
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());

				if (msgToServer != null) {
					// writeUTF sends a 2-byte length and then modified UTF-8, so the message must
					// fit in 65535 bytes. The server answers with the same framing, which readUTF
					// expects.
					dataOutputStream.writeUTF(msgToServer);
					dataOutputStream.flush();
				} //if
				//ждем ответа
				response = dataInputStream.readUTF();
			} catch (UnknownHostException e) {
				// The reply becomes this error text. In the type-registration path it fails JSON
				// parsing in answerTYPE_REG, so A_Reg is not opened and a toast says the server is
				// not available.
				response = "UnknownHostException: " + e.toString();
			} catch (IOException e) {
				// On IOException the response stays "". With flag 1, answerTYPE_REG then skips
				// parsing and still opens A_Reg.
				if (flag_type_reg == 0) {
					//Переходим на форму ... просьба проверить соединение
					Intent intent = new Intent(A_First.this, No_Connection.class);
					intent.putExtra("name_page", "A_First->send_to_server(String str_myJson)");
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
			} //finally

			return response;

		} //doInBackground


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (flag_type_reg == 0) {
				// This passes the task's own response field, which holds the same value as s.
				answer(response); //обработка ответа
			} else {
				try {
					answerTYPE_REG(response);
				} catch (JSONException e) {
					CustomToast.makeText(A_First.this, "Сервер временно не доступен, попробуйте не много позже.", Toast.LENGTH_SHORT, "error").show();
				}
			}
		}


	} //MyClientTask ------

	//ответ от сервера
	public void answer(String response) {
		if (response != null) {
			// REGION_CODE is updated even with an empty reply, but only a non-empty code is saved.
			REGION_CODE = response;
			if (!response.isEmpty()) {
				//запишем код региона в настройки
				DBUse dbPref = new DBUse(ctx, "DB_PREF"); //подключаемся к БД Pref
				dbPref.DB_EDIT_PREF("region_code", REGION_CODE, 0); //ОБЯЗАТЕЛЬНО
			}
		}

	}


	//Проверяем заполненность таблицы MASTER_Profil
	public int IS_PROFIL_EXISTS() {
		int count_record = 0;
		DBHelper dbHelper = new DBHelper(A_First.this);
		SQLiteDatabase db;
		try {
			// If the database cannot be opened for writing, it falls back to read-only. A count
			// query needs only read access.
			db = dbHelper.getWritableDatabase(); // открываем для записи
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();// открываем для чтения
		}
		String selectQuery = "select count(*) as count_ from MASTER_Profil;";
		Cursor c = db.rawQuery(selectQuery, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// count(*) always returns one row. The value is 0 when the table is empty.
				count_record = c.getInt(c.getColumnIndexOrThrow("count_"));
			}
			c.close();
		}
		// Both the database and the helper are closed before returning, so no handle stays open
		// after the count.
		db.close();
		dbHelper.close();
		return count_record;
	} //IS_PROFIL_EXISTS


	//******** создаем диалог *********
	@Override
	protected Dialog onCreateDialog(int id) {

		// This is the only dialog built here. Other ids go to the default handler.
		if (id == 31) {

			LayoutInflater li_dialog = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialog_view = li_dialog.inflate(R.layout.dialog_custom_msg, null);

			img_dialog = (ImageView) dialog_view.findViewById(R.id.img_dialog);
			img_dialog.setImageResource(R.drawable.small_client);

			// Both buttons use this activity as their listener. onClick tells them apart by view
			// id.
			dialog_btn_cansel = (Button) dialog_view.findViewById(R.id.dialog_btn_cansel);
			dialog_btn_cansel.setOnClickListener(this);
			dialog_btn_cansel.setText("Я Мастер");

			dialog_btn_next = (Button) dialog_view.findViewById(R.id.dialog_btn_next);
			dialog_btn_next.setOnClickListener(this);
			dialog_btn_next.setText("Я Клиент");

			tv_dialog_title = (TextView) dialog_view.findViewById(R.id.tv_dialog_title);
			tv_dialog_title.setText("Напоминание");

			tv_dialog_text = (TextView) dialog_view.findViewById(R.id.tv_dialog_text);
			tv_dialog_text.setText("Профиль можно сменить в любой момент через основное меню, " +
					"кнопка \"Сменить профиль\".\n\nПросьба подтвердить выбранный Вами профиль");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialog_view); //присоединяем разметку к диалогу
			builder.setCancelable(false); //CANCEL - отключена!
			return builder.create();

		}

		return super.onCreateDialog(id);

	} //CREATE_DIALOG


	//*********** Узнаем тип регистрации *********
	private void GET_TYPE_REG() {
		JSONObject jStartData = new JSONObject();
		try {
			jStartData.put("command", "get_type_reg");
			// The SDK value sent comes from a string resource, not from Build.VERSION.
			jStartData.put("sdk_int", getResources().getText(R.string.SDK_INT_settings).toString()); //SDK_INT
			jStartData.put("ver", getResources().getText(R.string.version).toString()) ; //версия приложения

			///отправляем на сервер по сокету =========================
			send_to_server(jStartData.toString());

		} catch (JSONException i) {
		}
	}

	//********** ответ от сервера о типе регистрации ****************
	public void answerTYPE_REG(String response) throws JSONException {
		if (response != null) {
			if (!response.isEmpty()) {
				JSONObject jdata = new JSONObject(response);
				// getInt and getString throw if a key is missing. The exception skips the Pref
				// writes and the move to A_Reg, and onPostExecute shows a toast.
				int type_reg = jdata.getInt("TYPE_REG");
				String rob_phone = jdata.getString("ROBOT_PHONE");

				Pref.getInstance(ctx).setTYPE_REG(type_reg); //забиваем тип регистрации
				Pref.getInstance(ctx).setROBOT_PHONE(rob_phone); //забиваем телефон робота
			}
		}
		//переходим дальше в регистрацию
		Intent i = new Intent(this, A_Reg.class );
		startActivity(i);
		finish();
	}


} //A_First
