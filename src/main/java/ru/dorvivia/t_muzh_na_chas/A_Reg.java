/*
 * Collects a ten-digit phone number, a city and a master or client role, has the user confirm them
 * in a dialog, then sends a JSON "sms" command with a newly generated six-digit code to a server
 * over a plain socket. onCreate loads saved values from Pref and the DB_PREF table and may open
 * permission dialog 23. The city comes back from A_Top_City through onActivityResult. A role
 * button checks the input and opens dialog 4, whose Next calls reg(); reg() starts MyClientTask,
 * and onPostExecute hands the reply to answer(). FLAG_DIALOG, second_reg and OPERATOR are fields
 * shared between dialog creation, click handling and the request.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class A_Reg extends Activity implements android.view.View.OnClickListener {
	
	/**
	 * Starts invisible and is only shown once a city is known, either restored in onCreate or
	 * returned by A_Top_City.
	 */
	TextView etCity;
	ImageView img_top_city;
	EditText etPhone;
	ProgressBar progress_reg;
	Button btn_master, btn_client;
	
	/**
	 * Registration data gathered across onCreate, onActivityResult and onClick. answer() persists
	 * it only after the server replies "Ok".
	 */
	String A_First_TYPE, A_First_CITY, A_First_REGION, A_First_REGION_CODE, A_First_PHONE, A_First_IP_CLIENT, A_First_IP_SERVER;
	/**
	 * The six-digit code generated by reg(). Each call to reg(), including every retry, replaces
	 * it.
	 */
	long A_First_CODE;
	
	// Всплывающий ЕКРАН (Dialog)
	ImageView img_dialog;
	/**
	 * These view references are reassigned every time onCreateDialog builds a dialog, so they
	 * always point at the most recently created one.
	 */
	TextView tv_dialog_title, tv_dialog_text;
	Button dialog_btn_cansel, dialog_btn_next;
	// Какой ЕКРАН (Dialog) сейчас показан
	int FLAG_DIALOG; // FLAG_DIALOG = 4 - "Подтвердите номер и город"
					 // FLAG_DIALOG = 23 - "Выдать разрешение"
	
	Context ctx;
	/**
	 * Used both as the socket port in MyClientTask and as an extra passed to A_Top_City.
	 */
	int PORT_SERVER = 15000;
	/**
	 * Starts at 1 so the OPERATOR>0 check in onClick passes. reg() then overwrites it from
	 * second_reg and TYPE_REG, and that value is sent and stored.
	 */
	int OPERATOR = 1;
	int repeat = 0; // счётчик повторных отправок на сервер
	
	// тип регистрации из PREF (1 и 2 задают second_reg в диалоге 4)
	int TYPE_REG;

	// second_reg из PREF; значение 2 сбрасывается в 0
	int second_reg;
	
	View view;
	Hide_KeyBoard hide;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_reg);
		ctx = this;

		progress_reg = (ProgressBar) findViewById(R.id.progress_reg);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etCity = (TextView) findViewById(R.id.etCity); etCity.setVisibility(View.INVISIBLE);
		btn_master = (Button) findViewById(R.id.btn_master);
		btn_client = (Button) findViewById(R.id.btn_client);
		btn_master.setOnClickListener(this);
		btn_client.setOnClickListener(this);
		img_top_city = (ImageView) findViewById(R.id.img_top_city);
		img_top_city.setOnClickListener(this);	
				
		// заносим в переменные данные из PREF
		A_First_PHONE = Pref.getInstance(ctx).getPHONE();
		A_First_IP_CLIENT = Pref.getInstance(ctx).getIP_CLIENT();
		// Читаем в БД
		Cursor c = new DBUse(ctx, "DB_PREF").DB_READ_CURSOR("select * from "+"DB_PREF", null);
		// If DB_PREF has no rows, the three fields keep whatever value they already had. The
		// cursor is closed in either case.
		if(c != null) { if (c.moveToFirst()) {
		A_First_CITY = c.getString(c.getColumnIndexOrThrow("city"));
		A_First_REGION_CODE = c.getString(c.getColumnIndexOrThrow("region_code"));
		A_First_TYPE = c.getString(c.getColumnIndexOrThrow("type"));
		} c.close(); }
		
		TYPE_REG = Pref.getInstance(ctx).getTYPE_REG();
		second_reg = Pref.getInstance(ctx).getSecond_Reg();
		// A stored value of 2 is cleared to 0 and written back, so later launches read 0.
		if (second_reg == 2) { second_reg = 0; Pref.getInstance(ctx).setSecond_Reg(second_reg); }
		// Проверяем - заполнена регистрационная форма или нет
		if((second_reg == 1 || second_reg == 3) && !A_First_CITY.isEmpty() && !A_First_PHONE.isEmpty()) { 
		etPhone.setText(A_First_PHONE);
		etCity.setText(A_First_CITY);
		etCity.setVisibility(View.VISIBLE); }
		
		// Показать ЕКРАН "Необходимо разрешение ..." 23 - "Выдать разрешение"
		if (TYPE_REG < 1) {
		// Runtime permission checks only apply from API 23. Older devices grant READ_PHONE_STATE
		// at install, so dialog 23 is skipped there.
		if(Build.VERSION.SDK_INT >= 23) {	
		if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) { showDialog(23); }	
		} }
		
		view = findViewById(R.id.lay_a_reg);
		// Keeps a reference to the root layout so Hide_KeyBoard can work with it. Both references
		// are cleared in onDestroy.
		hide = new Hide_KeyBoard(getApplicationContext(), this, view);
		
	}

	@Override
	protected void onDestroy() {
		if (view != null) { view = null; }
		if (hide != null) { hide = null; }
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {	
		// The server address is re-read on every click, so a changed Pref value takes effect on
		// the next send.
		A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
		
		if(v.getId()==R.id.img_top_city) {
			Intent intent = new Intent(this,
					A_Top_City.class);
			intent.putExtra("PORT_SERVER", PORT_SERVER);
			// Request code 1, but onActivityResult does not check the code. Any returned intent is
			// treated as a city choice.
			startActivityForResult(intent, 1);
		} // Выбор города
		
		//  * - Проверка 'phone' на равенство = 10 + [0] = 9
		
		if (v.getId() == R.id.btn_master || v.getId() == R.id.btn_client) {	
			String pho = etPhone.getText().toString();
			// Records the first non-digit character, quoted for the error toast. For example,
			// "91234x5678" gives phoSign "'x'" and the loop stops there.
			boolean phoNumber_Negative = false; String phoSign = "";
			// char[] - преобразование телефона
			char[] phoChar = pho.toCharArray();
			
			//  * - Проверка 'phone' на недопустимые символы
			String sNumber = "0123456789"; char c; boolean b = false;
		    for (int i = 0; i < pho.length(); i++) {
		      	c = phoChar[i]; b = sNumber.contains(String.valueOf(c));
		    	if (!b) { phoNumber_Negative = !b; phoSign = "'"+String.valueOf(c)+"'"; break; }
		    }
			
		    // Accepts a number of exactly ten characters starting with '9' (the dialog shows it
		    // after +7), plus a city text longer than one character.
		    if (	etPhone.getText().length()==10 &&
	    			etCity.getText().length()>1 &&
	    			OPERATOR>0 && phoChar[0]=='9' ) {
		    	A_First_PHONE = etPhone.getText().toString(); 
		    	
		    	// The typed or displayed city is used only when no city was loaded or chosen
		    	// earlier.
		    	if(A_First_CITY.isEmpty() && !etCity.getText().toString().isEmpty()) { 
		    		A_First_CITY = etCity.getText().toString(); }
		    	
		    	// проверка на пробел в начале или в конце строки города и на точку в ней
		    	int zn = A_First_CITY.indexOf(".");
		    	char zn_first = A_First_CITY.charAt(0);
		    	char zn_last = A_First_CITY.charAt(A_First_CITY.length()-1);
		    	
		    /////////////////////////////////////////////////////////////////////////////////////////////////////  Начало	    	
		    if ((zn_first != ' ') && (zn_last != ' ') && (zn <= 0)) { // 'ifPROB'
		    if (!phoNumber_Negative) {
			        // Only the type is set here. The number is shown for confirmation, and nothing
			        // is sent until Next is pressed in dialog 4.
			        if(v.getId()==R.id.btn_master) { A_First_TYPE = "master"; showDialog(4); } // Подтвердите номер и город
			        if(v.getId()==R.id.btn_client) { A_First_TYPE = "client"; showDialog(4); } // Подтвердите номер и город
			    } else { 
			    	CustomToast.makeText(A_Reg.this, 
			    			"Номер содержит недопустимый символ "+phoSign, Toast.LENGTH_LONG, "error").show(); }
		    } else { 
		    	CustomToast.makeText(A_Reg.this, "Удалите лишний пробел или точку в названии города", Toast.LENGTH_LONG, "error").show(); }
		    ////////////////////////////////////////////////////////////////////////////////////////////////////// 'ifPROB'
			    
		    } else { 
		    	CustomToast.makeText(A_Reg.this, "Проверьте правильность ввода номера и города", 
		    			Toast.LENGTH_SHORT, "error").show(); }
			
		} // Регистрация
		
		// При разрешении (23) или подтверждении номера (4), нажать кнопку "Далее"
    	if (v.getId() == R.id.dialog_btn_next) {
    		// removeDialog discards the cached dialog, so the next showDialog calls onCreateDialog
    		// again, which resets FLAG_DIALOG and the texts.
    		if(FLAG_DIALOG == 23) { removeDialog(23); GRANTED(); }
    		// reg() runs before the dialog is removed, so second_reg has already been adjusted by
    		// onCreateDialog(4) when OPERATOR is chosen.
    		if(FLAG_DIALOG == 4) { reg(); removeDialog(4); }
		} // при нажатии ДАЛЕЕ
    	// При запросе (23) выйти из регистрации в ручную
    	if (v.getId() == R.id.dialog_btn_cansel) {
    		if(FLAG_DIALOG == 4) { removeDialog(4); }
    		if(FLAG_DIALOG == 23) { removeDialog(23); finish(); }
    	} // при нажатии ВЫХОД
    	
	} // onClick
	
	//
	// Работа с другими окнами
	//
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// Returning without a result, as with Back, gives a null intent, and the current city is
		// kept.
		if (intent == null) return;
		String str_name_top_city = intent.getStringExtra("name_top_city");
		String str_name_region = intent.getStringExtra("name_region");
		String str_name_region_code = intent.getStringExtra("name_region_code");
		
		// The chosen name is upper-cased with the device locale before display and storage.
		A_First_CITY = str_name_top_city.toUpperCase(Locale.getDefault());
		A_First_REGION = str_name_region;
		A_First_REGION_CODE = str_name_region_code;
		
		etCity.setText(A_First_CITY);
		
		// Проверяем полученный результат
		if(!A_First_CITY.isEmpty() && !A_First_REGION.isEmpty() && !A_First_REGION_CODE.isEmpty()) {
		etCity.setVisibility(View.VISIBLE);
		//
		// Запись в БД
		//
		new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("city", A_First_CITY, 0);		
		Pref.getInstance(ctx).setREGION(A_First_REGION);
		new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("region_code", A_First_REGION_CODE, 0);
		} else { etCity.setVisibility(View.INVISIBLE); }
		
	}
	
	public void GRANTED() {
		if(Build.VERSION.SDK_INT >= 23) {	
		if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
		// Request code 1. The result is not handled here; reg() later re-checks the permission
		// through GRANTED_EXIT.
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.READ_PHONE_STATE }, 1); } }}
	
	// Разрешение
	public int GRANTED_EXIT() {
		// Returns 1 only when TYPE_REG < 1, the API is 23 or higher, and READ_PHONE_STATE is not
		// granted. Otherwise it returns 0 and registration may proceed.
		int i = 0;
		if (TYPE_REG < 1) {
		if(Build.VERSION.SDK_INT >= 23) {
		if ((checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED)) { i = 1; } }}
		return i; }
	
	//
	// Регистрация в СЕРВЕРЕ
	//
	private void reg() {
	if (GRANTED_EXIT() == 0) { // проверка на ВЫХОД
		// nextInt(999999) yields 0..999998. The loop redraws until the value is at least 100000,
		// so the code always falls in 100000..999998.
		SecureRandom rnd = new SecureRandom(); long sms_code;
		while((sms_code = rnd.nextInt(999999)) < 100000);
		A_First_CODE = sms_code; // 6 числительных
		JSONObject newJSONObject = new JSONObject();
		try {
	    newJSONObject.put("command", "sms");
	    newJSONObject.put("phone", A_First_PHONE);
	    newJSONObject.put("ip_client", A_First_IP_CLIENT);
	    newJSONObject.put("city", A_First_CITY);
	    newJSONObject.put("type", A_First_TYPE);
	    newJSONObject.put("code", A_First_CODE);
		// OPERATOR выбирается по 'second_reg' и 'TYPE_REG'
		if (second_reg == 0) { OPERATOR = 1; }
		if (second_reg == 1) { OPERATOR = 0; }
		if (second_reg == 3) { OPERATOR = 2; }
		if (TYPE_REG == 1) { OPERATOR = 0; }
		newJSONObject.put("operator", OPERATOR);
		send_to_server(newJSONObject.toString());	
		} catch (JSONException e) { }
	} else {
		CustomToast.makeText(A_Reg.this, 
				"Отказ в регистрации! Вы не предоставили доступ к вызовам.", 
				Toast.LENGTH_SHORT, "error").show();
		// Sleeps 300 ms on the UI thread before closing this screen.
		try { TimeUnit.MILLISECONDS.sleep(300);
		} catch (InterruptedException p) { }
		finish();		
	}}
	//
	// Теперь пересылаем строку на Сервер и получаем ответ через AsyncTask
	//
	private void send_to_server(String str_myJson) {
		MyClientTask myClientTask = new MyClientTask(A_First_IP_SERVER, PORT_SERVER, str_myJson);
		myClientTask.execute();
		// The progress bar is hidden again in onPostExecute.
		progress_reg.setVisibility(View.VISIBLE);
	} 
	//
	// AsyncTask !!!
	//
	public class MyClientTask extends AsyncTask<Void, Void, String> {
		 
		/**
		 * One task per send, holding the target address, port and JSON text. The retry counter
		 * lives in the activity field repeat, so it survives across the tasks that reg() creates.
		 */
		String dstAddress;
		int dstPort;
		String response = "";
		String msgToServer;
		 
		MyClientTask(String addr, int port, String str_myJson){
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
				// пересылаем СТРОКУ (на входе, на выходе)
				dataOutputStream = new DataOutputStream(
						socket.getOutputStream());			
				dataInputStream = new DataInputStream(
						socket.getInputStream());
				
				if (msgToServer != null) { // это идет В СЕРВЕР (JSON)
					// writeUTF sends a two-byte length prefix followed by modified UTF-8, so the
					// server must read with the same framing. The reply is read the same way with
					// readUTF.
					dataOutputStream.writeUTF(msgToServer); // это идет В СЕРВЕР (JSON)
					dataOutputStream.flush();
				}
				
				response = dataInputStream.readUTF(); // это идет ИЗ СЕРВЕРА
			
				} catch (UnknownHostException e) {
					// This catch must stay before the IOException one because UnknownHostException
					// is a subclass of it. The text set here reaches answer(), which ignores
					// anything but "Ok".
					response = "UnknownHostException: " + e.toString();
				} catch (IOException e) {
					// repeat runs 0..5 here, giving up to six retries spaced 2 s apart. On the
					// seventh consecutive I/O failure the No_Connection screen opens instead.
					if (repeat <= 5) {
					try {
					// Повтор отправки на сервер
				 	repeat++;
				 	try {
					TimeUnit.MILLISECONDS.sleep(2000);
					} catch (InterruptedException p) { }
				 	// Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so
				 	// the progress bar stays up and repeat is not reset. reg() on the UI thread
				 	// then builds a new request with a new code.
				 	cancel(true); // A_Task: Задание отменено
				 	runOnUiThread(() -> reg());
				 	
					} catch (Exception p) {
						cancel(true); // A_Task: Задание отменено
						// Passes the page name and the unsent JSON to No_Connection.
						Intent intent = new Intent(A_Reg.this, No_Connection.class);
						intent.putExtra("name_page", "A_Reg->send_to_server(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
					}
					} else {
					Intent intent = new Intent(A_Reg.this, No_Connection.class);
						intent.putExtra("name_page", "A_Reg->send_to_server(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
					}
				} finally {
					if (socket != null) {
					try { socket.close();
					} catch (IOException e) { }
					}
					if (dataOutputStream != null) {
					try { dataOutputStream.close();
					} catch (IOException e) { }
					}
					if (dataInputStream != null) {
					try { dataInputStream.close();
					} catch (IOException e) { }
					}	
			}
			return response;		
			}
		 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This reads the task's response field, which is the same string doInBackground
			// returned.
			answer(response);
			progress_reg.setVisibility(View.INVISIBLE);
			// Clearing the counter lets the next send start with a full set of retries.
			repeat = 0;
		}
	} // AsyncTask ====================================================================

	// ответ от сервера: при "Ok" сохраняем данные и переходим к подтверждению
	public void answer(String str_answer) {
	    	
		Intent intent;
	    	
	    	// Only the exact reply "Ok" moves on. Any other reply, including exception text,
	    	// leaves the user on this screen with the progress bar hidden.
	    	if(str_answer != null) {
	    	if(str_answer.equals("Ok")) {
	    		
	    	intent = new Intent(this, A_Confirm_Reg.class);
	    	// Saves the phone, type, city, region code, generated code and operator before opening
	    	// A_Confirm_Reg, then closes this screen.
	    	Pref.getInstance(ctx).setPHONE(A_First_PHONE);
	    	//
	    	// Запись в БД
	    	//
	    	new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("type", A_First_TYPE, 0);
	    	new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("city", A_First_CITY, 0);
	    	new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("region_code", A_First_REGION_CODE, 0);
	    	Pref.getInstance(ctx).setCODE(A_First_CODE);
	    	Pref.getInstance(ctx).setOPERATOR(OPERATOR);
	    	startActivity(intent);
	    	finish();		
	    	}
	    	}
	
	} // ответ от сервера


    //////////////////////////////////////////////////////////////////////////
    //
    // ВСПЛЫВАЮЩИЕ ОКНА
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
    // Records which dialog is showing so onClick can tell the shared Next and Cancel buttons
    // apart.
    if (id==4) { FLAG_DIALOG = 4; // Подтвердите номер, ЕКРАН
            // Получаем номер телефона
    		if (A_First_PHONE == null || A_First_PHONE.isEmpty()) { 
    		// при регистрации
    		A_First_PHONE = etPhone.getText().toString(); }
    		// Formats the phone with dashes. For example, "9123456789" becomes "-9123456789", then
    		// "-912-3456789", then "-912-345-6789", shown as "+7-912-345-6789".
    		StringBuilder phoStr = new StringBuilder(A_First_PHONE);
    		phoStr.insert(0, "-");
    		phoStr.insert(4, "-");
    		phoStr.insert(8, "-");
    		
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    		View layout = inflater.inflate(R.layout.dialog_custom_msg, null);
    		img_dialog = (ImageView) layout.findViewById(R.id.img_dialog);
    		img_dialog.setImageResource(R.drawable.small_client);
    		dialog_btn_cansel = (Button) layout.findViewById(R.id.dialog_btn_cansel);
    		dialog_btn_cansel.setOnClickListener(this);
    		dialog_btn_cansel.setText("Назад");
    		dialog_btn_next = (Button) layout.findViewById(R.id.dialog_btn_next);
    		dialog_btn_next.setOnClickListener(this);
    		dialog_btn_next.setText("Далее");
    		tv_dialog_title = (TextView) layout.findViewById(R.id.tv_dialog_title);
    		tv_dialog_title.setText("Внимание!\n"
    				+ "Проверьте Ваш номер: +7" + phoStr);
    		tv_dialog_text = (TextView) layout.findViewById(R.id.tv_dialog_text);
    		
    		// Dialog creation is where TYPE_REG overrides second_reg, and reg() relies on that
    		// value. The text below tells the user to expect either a call or an SMS.
    		if (TYPE_REG == 1) { second_reg = 1; }
    		if (TYPE_REG == 2) { second_reg = 3; }
    		
    		if (second_reg == 0) { // ожидать ЗВОНОК
    		tv_dialog_text.setText( "Это приложение и Ваш номер должны быть на одном "
    				+ "устройстве!!!"+
    		"\nЕсли это так и номер указан верно, нажмите \"Далее\" и "+
    		"ожидайте ЗВОНОК от нашего робота.\nЕсли нет - нажмите \"Назад\".");
    		} else if (second_reg == 1) { // ожидать SMS
    		tv_dialog_text.setText( "Это приложение и Ваш номер должны быть на одном "
    				+ "устройстве!!!"+
    		"\nЕсли это так и номер указан верно, нажмите \"Далее\" и "+
    		"ожидайте SMS от нашего робота.\nЕсли нет - нажмите \"Назад\".");
    		} else if (second_reg == 3) {	
    		tv_dialog_text.setText( "Это приложение и Ваш номер должны быть на одном "
    				+ "устройстве!!!"+ // ожидать ЗВОНОК
    		"\nЕсли это так и номер указан верно, нажмите \"Далее\" и "+
    		"ожидайте ЗВОНОК от нашего робота.\nЕсли нет - нажмите \"Назад\".");
    		}
    		
    		AlertDialog.Builder adb1 = new AlertDialog.Builder(this) ;
    		adb1.setView(layout);
    		// Not cancelable, so the dialog only closes through its own Назад and Далее buttons.
    		adb1.setCancelable(false);
    		return adb1.create();
    }
    // Explains why the next system prompt asks for call access. Next requests it through
    // GRANTED(), and Выход closes the activity.
    if (id==23) { FLAG_DIALOG = 23; // запрос разрешения, ЕКРАН
    	        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    			View layout = inflater.inflate(R.layout.dialog_custom_msg, null);
    			img_dialog = (ImageView) layout.findViewById(R.id.img_dialog);
    			img_dialog.setImageResource(R.drawable.small_client);
    			dialog_btn_cansel = (Button) layout.findViewById(R.id.dialog_btn_cansel);
    			dialog_btn_cansel.setOnClickListener(this);
    			dialog_btn_cansel.setText("Выход");
    			dialog_btn_next = (Button) layout.findViewById(R.id.dialog_btn_next);
    			dialog_btn_next.setOnClickListener(this);
    			dialog_btn_next.setText("Далее");
    			tv_dialog_title = (TextView) layout.findViewById(R.id.tv_dialog_title);
    			tv_dialog_title.setText("Внимание");
    			tv_dialog_text = (TextView) layout.findViewById(R.id.tv_dialog_text);
    			tv_dialog_text.setText("В следующем окне появится запрос "
    					+ "на предоставление доступа к вызовам. "+
    					"Он необходим, чтобы наш робот дозвонился и предоставил код регистрации."
    					+ " Без доступа-регистрация будет невозможна.");
    			AlertDialog.Builder adb2 = new AlertDialog.Builder(this) ;
    			adb2.setView(layout);
    			adb2.setCancelable(false);
    			return adb2.create();
    }
            // Any other id falls back to the Activity default.
            return super.onCreateDialog(id);
    }	
    
}
