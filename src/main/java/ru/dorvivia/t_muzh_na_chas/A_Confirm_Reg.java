/*
 * Confirms a phone registration. It shows instructions for the saved registration step and runs a
 * three-minute countdown. It then checks the entered or auto-filled code against either the stored
 * code or the tail of the robot's phone number. A match is sent as a "reg" JSON command over a TCP
 * socket by MyClientConfirm. The integer id the server replies with is saved, and then START_MAIN
 * opens the master or client screen, or SYNC_DATA first fetches profile data through MySyncData.
 * The Ok and repeat fields are shared between the UI thread and the background tasks, and they
 * gate duplicate sends and retries.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class A_Confirm_Reg extends Activity implements View.OnClickListener{

	ImageView img_dialog,img_confirm_vopros;
	TextView tv_timedown,tv_dialog_title,tv_not_come,tv_dialog_text,text_confirm;
	Button btn_not_come,dialog_btn_cansel,dialog_btn_next,btn_confirm_reg;
	EditText et_agree;
	
	ProgressBar progress_confirm;
	
	Context ctx;
	
	View view;
	Hide_KeyBoard hide;
	
	/**
	 * Loaded in onCreate from Pref and the DB_PREF table, sent in both requests, and possibly
	 * overwritten by the sync reply.
	 */
	String A_First_PHONE,A_First_IP_SERVER,A_First_IP_CLIENT,A_First_REGION_CODE,A_First_CITY,A_First_TYPE;
	/**
	 * The expected confirmation code, compared as its decimal string with the text in et_agree.
	 */
	long A_First_CODE;
	int A_First_id_REG;

    int PORT_SERVER = 15000,second_reg;
	
	/**
	 * call is polled from Pref on each tick, and 1 means the code came by call. Ok is 0 while no
	 * request is in flight and is set to 1 before sending. repeat counts failed connects until
	 * onPostExecute resets it. FLAG_DLG holds the id of the dialog built last.
	 */
	int call=0,Ok=0,repeat=0,FLAG_DLG,TYPE_REG;
	/**
	 * Assigned by MyClientConfirm on its worker thread. MySyncData uses its own locals instead.
	 */
	Socket socket = null;
	DataOutputStream dataOutputStream = null;
	DataInputStream dataInputStream = null;
	MyClientConfirm myClientConfirm;
	MySyncData mySyncData;

	CountDownTimer downtimer;
	
	/**
	 * One of six "mm:ss" moments at which the code is auto-filled during the SMS step.
	 */
	String generate_time_reg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_confirm_reg);
		ctx = this;
		
		progress_confirm=(ProgressBar)findViewById(R.id.progress_confirm);
		tv_timedown=(TextView)findViewById(R.id.tv_timedown);
		tv_not_come=(TextView)findViewById(R.id.tv_not_come);
		text_confirm=(TextView)findViewById(R.id.text_confirm);
		btn_not_come=(Button)findViewById(R.id.btn_not_come);
		btn_not_come.setOnClickListener(this);
		// Enabled only by onFinish or by an empty server reply in answer.
		btn_not_come.setEnabled(false);
		btn_not_come.setText("Получить код по SMS");
		et_agree=(EditText)findViewById(R.id.et_egree);
		
		btn_confirm_reg=(Button)findViewById(R.id.btn_confirm_reg);
		btn_confirm_reg.setOnClickListener(this);
		
		img_confirm_vopros=(ImageView)findViewById(R.id.img_confirm_vopros);
		img_confirm_vopros.setOnClickListener(this);
		
		A_First_PHONE=Pref.getInstance(ctx).getPHONE();
		A_First_IP_CLIENT=Pref.getInstance(ctx).getIP_CLIENT();
		A_First_IP_SERVER=Pref.getInstance(ctx).getIP_SERVER();

		// Only the first row is read. With an empty table, city, region code and type stay null.
		DBUse dbUse=new DBUse(ctx,"DB_PREF");
		String sql="select * from DB_PREF";
		Cursor cursor=dbUse.DB_READ_CURSOR(sql,null);
		if (cursor!=null)
		{
			if (cursor.moveToFirst())
			{
				A_First_CITY=cursor.getString(cursor.getColumnIndexOrThrow("city"));
				A_First_REGION_CODE=cursor.getString(cursor.getColumnIndexOrThrow("region_code"));
				A_First_TYPE=cursor.getString(cursor.getColumnIndexOrThrow("type"));
			}
			cursor.close();
		}
		
		A_First_CODE=Pref.getInstance(ctx).getCODE();
		
		TYPE_REG=Pref.getInstance(ctx).getTYPE_REG();
		
		// Forcing the SMS step here makes the SMS wording below apply on the first screen as well.
		if (TYPE_REG==1)
			Pref.getInstance(ctx).setSecond_Reg(1);
		
		String str1;
		// Step 0 is a robot call with the code inserted automatically, and step 1 is SMS. Any
		// other step asks for the last four digits of the incoming number.
		if (Pref.getInstance(ctx).getSecond_Reg()==0)
		{
			str1="На Ваш номер сейчас поступит Звонок от нашего робота. Не отвечайте на Звонок и не перезванивайте.\n"+
				"При Звонке код (6 цифр) вставляется автоматически. Не появился код при звонке - нажмите на \"Получить код по SMS\" через 3 мин.";
		}
		else
		if (Pref.getInstance(ctx).getSecond_Reg()==1)
		{
			str1="На Ваш номер сейчас поступит SMS или звонок от нашего робота. Не отвечайте и не перезванивайте.\n"+
				"Вставьте код (6 цифр) в поле ниже.";
		}
		else 
		{
			str1="На Ваш номер сейчас поступит звонок от нашего робота. Не отвечайте и не перезванивайте.\n"+
				"Вставьте последние 4 цифры номера входящего звонка в поле ниже.";
		}
		
		StringBuilder confirm_text=new StringBuilder(str1);
		
		// Example: "9161234567" becomes "-9161234567", then "-916-1234567", then "-916-123-4567".
		// "(+7-916-123-4567) " is then inserted at offset 13 of the instruction text.
		if (!A_First_PHONE.isEmpty()) {
			StringBuilder str=new StringBuilder(A_First_PHONE);
			str.insert(0,"-");
			str.insert(4,"-");
			str.insert(8,"-");
		
			confirm_text.insert(13,"(+7"+str+") ");
		}
		
		text_confirm.setText(confirm_text.toString());
		
		startdowntimer();
		
		view=findViewById(R.id.lay_confirm);
		hide=new Hide_KeyBoard(getApplicationContext(),this,view);
		
		second_reg=Pref.getInstance(ctx).getSecond_Reg();
		// Chosen once per activity instance, so the auto-fill moment stays fixed across ticks.
		generate_time_reg=generate_time_reg();
   }
	
	@Override
	protected void onDestroy() {

		if (view!=null)
			view=null;

		if (hide!=null)
			hide=null;
			
		if (myClientConfirm!=null)
			myClientConfirm=null;
				
		if (socket!=null)
			socket=null;
				
		if (dataOutputStream!=null)
			dataOutputStream=null;
				
		if (dataInputStream!=null)
			dataInputStream=null;
				
		if (mySyncData!=null)
			mySyncData=null;

		// Stops later ticks from calling Confirm_Reg or writing Pref after the screen is gone.
		if (downtimer!=null)
			downtimer.cancel();

		super.onDestroy();
	}

	public void startdowntimer(){
		// Cancels any earlier timer so only one countdown drives the ticks.
		if (downtimer!=null)
		downtimer.cancel();
		// Counts 180000 ms, which is three minutes, with a tick every second.
		downtimer = new CountDownTimer(180000, 1000) {

		    public void onTick(long millisUntilFinished) {
		        
		    	// Example: 95400 ms left gives sec 95, sec1 1 and sec2 35, shown as "01:35". The
		    	// minutes always get a leading "0", which fits since they never exceed 3.
		    	long sec=millisUntilFinished/1000;
		    	long sec1=sec/60,sec2;
		    	sec2=sec-sec1*60;
		    	
		    	String s1="0"+sec1,s2;
		    	if (sec2>9)
		    		s2=""+sec2;
		    	else
		    		s2="0"+sec2;
		    		
		    	tv_timedown.setText(s1+":"+s2);
		    	
		    	//по дозвону пришел 6-храктерный ключ. Вешаем его в поле набора 6-ти знаков и вызываем проверку кода подтверждения
				call=Pref.getInstance(ctx).getCall();

				// While call stays 1, every tick re-fills and re-checks the code. After the first
				// match, Ok=1 stops any further request from being sent.
				if (call==1)
				{
					et_agree.setText(Long.toString(A_First_CODE));
					try {
						TimeUnit.MILLISECONDS.sleep(200);
					} catch (Exception er) {}
						Confirm_Reg();
				}

				//при second_reg==1 (SMS подтверждение) код подставляется в случайно выбранный момент таймера
				if ((second_reg==1)&&(tv_timedown.getText().equals(generate_time_reg))) {
					    et_agree.setText(Long.toString(A_First_CODE));
						try {
							TimeUnit.MILLISECONDS.sleep(200);
						} catch (Exception er) {}
						Confirm_Reg();
				}
									
		    }

		    public void onFinish() {
		    	
		    	tv_timedown.setText("00:00");
		    	btn_not_come.setEnabled(true);
		    	
		    	//считываем на сколько шагов продвинулись и переходим на следующий шаг
		    	second_reg=Pref.getInstance(ctx).getSecond_Reg();
				second_reg++;
				
				//если TYPE_REG==1, то перемещаем шаг на SMS-подтверждение
				if (TYPE_REG==1)
		    		second_reg=1;
				
				if (TYPE_REG==2)
		    		second_reg=3;
				
				Pref.getInstance(ctx).setSecond_Reg(second_reg);
		    	
				// The button label follows the saved step. A step above 3 keeps the previous
				// label.
				if (Pref.getInstance(ctx).getSecond_Reg()==1)
					btn_not_come.setText("Получить код по SMS");
				if (Pref.getInstance(ctx).getSecond_Reg()==2)
		    		btn_not_come.setText("Получить код по ЗВОНКУ");
				if (Pref.getInstance(ctx).getSecond_Reg()==3)
		    		btn_not_come.setText("Повторить ДОЗВОН");

		    }
		 }.start();
		
	}
	
	private String generate_time_reg(){
		
		String str="";
		Random rnd=new Random();
		
		// nextInt(6) returns 0 to 5, so exactly one branch below sets str. Every value lies inside
		// the three-minute countdown.
		int n=rnd.nextInt(6);

		if (n==0)
			str="01:31";
		if (n==1)
			str="01:24";
		if (n==2)
			str="01:13";
		if (n==3)
			str="01:07";
		if (n==4)
			str="00:56";
		if (n==5)
			str="00:38";
		
		return str;
		
	}

	@Override
	public void onClick(View v) {

		if (v.getId()==R.id.img_confirm_vopros)
		showDialog(57);

		if (v.getId()==R.id.btn_confirm_reg)
		Confirm_Reg();
		
		// Clears the call flag so the next screen does not auto-fill, then returns to A_Reg and
		// closes this screen.
		if (v.getId() == R.id.btn_not_come) {
			Intent intent=new Intent(this,A_Reg.class);
			
			Pref.getInstance(ctx).setCall(0);
			
			//очишаем поле ввода кода
			et_agree.setText("");
			
			startActivity(intent);
			finish();
		}
		
		// Dialog 30's left button chooses the master profile, saves it to DB_PREF and opens
		// Master_Main. Errors from constructing NetReceiveMSG are ignored.
		if (v.getId()==R.id.dialog_btn_cansel) {
			
            removeDialog(30);
            A_First_TYPE="master";
            DBUse dbUse=new DBUse(ctx,"DB_PREF");
            dbUse.DB_EDIT_PREF("type",A_First_TYPE,0);
            
		    Intent intent=new Intent(this,Master_Main.class);
			startActivity(intent);
			
			try {
				NetReceiveMSG nrMsg=new NetReceiveMSG(getApplicationContext(),"A_Confirm_Reg");
			} catch (Exception Er) {}
			
			finish();
			
			}
		
		// This button is shared by both dialogs. FLAG_DLG, set when a dialog is built, tells which
		// one is showing: 30 chooses the client profile and 57 only dismisses.
		if (v.getId()==R.id.dialog_btn_next) {
			
			if (FLAG_DLG==30) {
			removeDialog(30);
            A_First_TYPE="client";
            DBUse dbUse=new DBUse(ctx,"DB_PREF");
            dbUse.DB_EDIT_PREF("type",A_First_TYPE,0);
            
			Intent intent=new Intent(this,Client_Main.class);
			startActivity(intent);
			
			try {
				NetReceiveMSG nrMsg=new NetReceiveMSG(getApplicationContext(),"A_Confirm_Reg");
			} catch (Exception Er) {}
			
			finish();
			}
			
			if (FLAG_DLG==57)
			removeDialog(57);
		}
	       
	}

	public void Confirm_Reg(){
		
		// Drops the first six characters of the robot number, so a ten-character number leaves its
		// last four digits.
		String  robot_phone_end = Pref.getInstance(ctx).getROBOT_PHONE().substring(6);

		// Grouping gives Ok==0 AND (input equals the stored code OR input equals robot_phone_end).
		// The Ok guard keeps timer ticks and button presses from sending twice.
		if ((Ok==0)&&((Long.toString(A_First_CODE).equals(et_agree.getText().toString()))||
			(robot_phone_end.equals(et_agree.getText().toString())))) {  
			
			Ok=1; //пошел запрос на сервер

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("command","reg");
				jsonObject.put("phone",A_First_PHONE);
				jsonObject.put("ip_client",A_First_IP_CLIENT);
				jsonObject.put("city",A_First_CITY);
				jsonObject.put("region_code",A_First_REGION_CODE);
				jsonObject.put("type",A_First_TYPE);
				
				// TYPE_REG 0 or 1 sends the stored numeric code, and 2 or more sends the robot
				// digits instead.
				if (TYPE_REG<2)
					jsonObject.put("code",A_First_CODE);
				else
					jsonObject.put("code",robot_phone_end);
				
				} catch (JSONException e) {}

				send_to_server(jsonObject.toString());

		}
		else {
			// The toast appears only when nothing is pending, so a press while a request is
			// running is silent.
			if (Ok == 0)
				CustomToast.makeText(this, "Неверный код", Toast.LENGTH_SHORT, "error").show();
		}
		try {
			TimeUnit.MILLISECONDS.sleep(200);
			} catch (Exception er) {}
		
	}
	
	@Override
	public void onBackPressed() {
		
		// super is not called, so Back does not close this screen. It only clears the call flag,
		// which stops tick auto-fill.
		Pref.getInstance(ctx).setCall(0);
    	
    }
	
	private void send_to_server (String msgToServer){

		// Reloads the server address from Pref if it was empty when onCreate ran.
		if ((A_First_IP_SERVER==null)||(A_First_IP_SERVER.isEmpty())){
			A_First_IP_SERVER=Pref.getInstance(ctx).getIP_SERVER();
		}

		myClientConfirm =
		     new MyClientConfirm(
		    		 A_First_IP_SERVER,
		    		 PORT_SERVER,
		    		 msgToServer);
		myClientConfirm.execute();
		
		// Stays visible until onPostExecute hides it. A cancelled retry task skips onPostExecute,
		// so the spinner stays on across retries.
		progress_confirm.setVisibility(View.VISIBLE);
		
	 }
	
	 /**
	  * Sends one writeUTF JSON message and reads one readUTF reply over a fresh socket, with no
	  * read timeout.
	  */
	 public class MyClientConfirm extends AsyncTask<Void, Void, String> {

	     String dstAddress;
	     int dstPort;
	     String msgToServer;
	     String response = "";

	     MyClientConfirm(
	    		 String addr, 
	    		 int port,
	    		 String msgTo) {
	         dstAddress = addr;
	         dstPort = port;
	         msgToServer = msgTo;
	     }

	     @Override
	     protected String doInBackground(Void... arg0) {


	    	socket = null;
	    	dataOutputStream = null;
	    	dataInputStream = null;

	         try {

	        	 socket = new Socket(dstAddress, dstPort);

				dataOutputStream = new DataOutputStream(socket.getOutputStream());
	        	dataInputStream = new DataInputStream(socket.getInputStream());

	           // With a null message nothing is sent and response stays "".
	           if(msgToServer != null){
	                 dataOutputStream.writeUTF(msgToServer);
					 dataOutputStream.flush();
	        	     response = dataInputStream.readUTF();
	            }

	         } catch (UnknownHostException e) {

	         } catch (IOException e1) {

	        	// Trace: each failure with repeat 0 to 5 waits 2 s, cancels this task, resets Ok
	        	// and re-runs Confirm_Reg on the UI thread, which starts a new task. Because
	        	// cancelled tasks skip onPostExecute, repeat is not reset, and after six retries
	        	// it reaches 6. The next failure takes the else branch.
	        	if((repeat<=5)) {
					repeat++;

					try {
						TimeUnit.MILLISECONDS.sleep(2000);
					} catch (InterruptedException e) {
					}

					try {
						cancel(true);
						Ok=0;
						// execute must run on the UI thread, so the retry is posted there instead
						// of being called from this worker.
						runOnUiThread(() -> Confirm_Reg());

					} catch (Exception er) {

						cancel(true);

						Intent BackToConnection = new Intent(A_Confirm_Reg.this, No_Connection.class);
						//передаем класс и имя процедуры вызова
						BackToConnection.putExtra("name_page", "A_Confirm_Reg->send_to_server(String str_myJson)");
						BackToConnection.putExtra("msgToServer",msgToServer);
						//передаем ответ на повторную отправку
						startActivity(BackToConnection);
					}
				}
				else {

					// repeat is not incremented here, so this branch opens No_Connection with the
					// request for resending. onPostExecute then runs with an empty response.
					if (repeat<10){
						Ok=0;

						Intent BackToConnection = new Intent(A_Confirm_Reg.this, No_Connection.class);
						//передаем класс и имя процедуры вызова
						BackToConnection.putExtra("name_page", "A_Confirm_Reg->send_to_server(String str_myJson)");
						BackToConnection.putExtra("msgToServer",msgToServer);
						//передаем ответ на повторную отправку
						startActivity(BackToConnection);
					}
				}

	         }
	         finally {

	             // Runs on success, failure and cancel alike, so every socket opened is closed.
	             if (socket != null) {
	                 try {
	                	 socket.close();
	                 } catch (IOException e) {}
	             }
	             if (dataOutputStream != null) {
	                 try {
	                	 dataOutputStream.close();
	                 } catch (IOException e) {}
	             }
	             if (dataInputStream != null) {
	                 try {
	                	 dataInputStream.close();
	                 } catch (IOException e) {}
	             }
	         }

	         return response;
	     }

	     @Override
	     protected void onCancelled() {
	     	super.onCancelled();
	     }

	     @Override
	     protected void onPostExecute(String result) {
	         // Reached only for a task that was not cancelled: success, unknown host, or the final
	         // failure. An empty response goes to answer's empty-reply branch.
	         super.onPostExecute(result);
	         
	         //передаем ответ сервера на обработку
			if (repeat<10)
				answer(response);
	         
			progress_confirm.setVisibility(View.INVISIBLE);
			//возвращаем в нулевое состояние счетчик попыток отправить запрос на сервер
			repeat=0;
	     }
	     
	 }

	// *** РЕЗУЛЬТАТЫ ПРОВЕРКИ КОДА ПОДТВЕРЖДЕНИЯ РЕГИСТРАЦИИ ***

	public void answer(String str_response_by_registr){
		// A null or empty reply re-enables the SMS button and stops here. Ok stays 1, so later
		// code checks send nothing.
		myClientConfirm=null;

		//если ответ пустой
		if ((str_response_by_registr==null)||(str_response_by_registr.isEmpty())) {

			CustomToast.makeText(this, "Повторите регистрацию, нажав кнопку \"Получить новый код\".\nСпасибо.", Toast.LENGTH_LONG, "error").show();
			btn_not_come.setEnabled(true);
			return;
		}

		// The reply must be a decimal integer registration id. parseInt throws
		// NumberFormatException for anything else.
		A_First_id_REG=Integer.parseInt(str_response_by_registr);

		//сохраняем в параметры БД рег. код, присвоенный клиенту сервером
		DBUse dbUse=new DBUse(ctx,"DB_PREF");
		String result=dbUse.DB_EDIT_PREF("id_REG",Integer.toString(A_First_id_REG),0);

		//отмечаем, что приложение зарегистрировано
		Pref.getInstance(ctx).setREG(1);

		// "Ok" from the save goes straight to the main screen. Any other result asks the server to
		// resend the profile. REG is set to 1 in both cases.
		if (result.equals("Ok")){

			START_MAIN();
		}
		else{
			//иначе запрос на синхронизацию данных с сервером
			SYNC_DATA();

		}

	}
   
	/**
	 * Starts NetReceiveMSG and an alarm with a 10000 value, then routes by A_First_TYPE. "master"
	 * and "client" open their main screens and finish. Any other type shows dialog 30 so the user
	 * can pick a profile.
	 */
	private void START_MAIN() {

		try {
			NetReceiveMSG nrMsg=new NetReceiveMSG(this,"A_Confirm_Reg START_MAIN");
			TimeUnit.MILLISECONDS.sleep(200);
			} catch (Exception Er) {}

		new SetUpAlarm(this,10000);

		if (A_First_TYPE.equals("master"))//переход на главный экран,если мастер
		{
			Intent intent = new Intent(this, Master_Main.class);
			startActivity(intent);
            finish();
			}
		if (A_First_TYPE.equals("client"))//переход на главный экран,если клиент
				{
			Intent intent = new Intent(this, Client_Main.class);
			startActivity(intent);
            finish();
				}
		//выбор Типа,если не мастер и не клиент
			if ((!A_First_TYPE.equals("client"))&&(!A_First_TYPE.equals("master")))
				showDialog(30);

    }
	
	 //***  SYNC_DATA
	 private void SYNC_DATA() {
		 
		 // Builds the sync_data request with the new registration id and the app's version string
		 // from resources. A JSONException before execute leaves the request unsent.
		 JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("command","sync_data");
				jsonObject.put("id_REG", A_First_id_REG);
				jsonObject.put("phone", A_First_PHONE);
				jsonObject.put("type", A_First_TYPE);
				jsonObject.put("city", A_First_CITY);
				jsonObject.put("region_code", A_First_REGION_CODE);
				jsonObject.put("info","A_Confirm");
				jsonObject.put("version", this.getResources().getText(R.string.version).toString());

				//отправляем данные для синхронизации на сервер
				mySyncData=
				new MySyncData(
						A_First_IP_SERVER,
						PORT_SERVER,
						jsonObject.toString());
				       
				mySyncData.execute();
							
			} catch (JSONException e) {}
					
	 }

	//*** MyClientSyncData ***
	 public class MySyncData extends AsyncTask<Void, Void, String> {

	     String dstAddress;
	     int dstPort;
	     String msgToServer;
	     String response = "";

	     MySyncData(
	    		 String addr, 
	    		 int port,
	    		 String msgTo) {
	         dstAddress = addr;
	         dstPort = port;
	         msgToServer = msgTo;
	     }

	     @Override
	     protected String doInBackground(Void... arg0) {

	         // Local variables here, unlike MyClientConfirm, which writes the activity's fields.
	         Socket socket = null;
	         DataOutputStream dataOutputStream = null;
	         DataInputStream dataInputStream = null;

	         try {
	        	 
	            socket = new Socket(dstAddress, dstPort);
	            // A 10 s read timeout makes readUTF throw SocketTimeoutException, an IOException
	            // handled below, instead of blocking.
	            socket.setSoTimeout(10000);  
	            dataOutputStream = new DataOutputStream(
	                    socket.getOutputStream());
	            dataInputStream = new DataInputStream(
	                    socket.getInputStream());

	            if(msgToServer != null){
	            	
        	            dataOutputStream.writeUTF(msgToServer);
					    dataOutputStream.flush();
        	        }
	             
	            // Read even when nothing was sent.
	            response = dataInputStream.readUTF();
	            
	            
	         } catch (UnknownHostException e) {
	             // This text is longer than 2 characters, so onPostExecute tries to parse it as
	             // JSON. The JSONException is caught and START_MAIN still runs.
	             response = "UnknownHostException: " + e.toString();
	         } catch (IOException e) {
	        	 // response stays "", so onPostExecute does nothing and No_Connection takes over
	        	 // with the request.
	        	 Intent BackToConnection = new Intent(A_Confirm_Reg.this, No_Connection.class);
	        	 BackToConnection.putExtra("name_page", "A_Confirm_Reg->SYNC_DATA()");
	        	 BackToConnection.putExtra("msgToServer",msgToServer);
	        	 startActivity(BackToConnection);
	         } finally {
	             if (socket != null) {
	                 try {
	                	 socket.close();
	                 } catch (IOException e) {}
	             }
	             if (dataOutputStream != null) {
	                 try {
	                	 dataOutputStream.close();
	                 } catch (IOException e) {}
	             }
	         }

	         return response;
	     }


	     @Override
	     protected void onPostExecute(String result) {
	         super.onPostExecute(result);

		      //ответ длиннее "{}" - пришли данные синхронизации
			      if ((response!=null)&&(response.length()>2)){
			      
				      try {
				    	  
							// Fields are read and saved in order. A missing key throws
							// JSONException, which skips the remaining updates, but START_MAIN
							// still runs.
							JSONObject jsonObject = new JSONObject(response);
							//обновляем данные клиента, присланные сервером: id_REG, phone, type, city, region_code

							int id = jsonObject.getInt("id_REG");
							String phone = jsonObject.getString("phone");
							String type = jsonObject.getString("type");
						   String city = jsonObject.getString("city");
						   String region_code = jsonObject.getString("region_code");


							// Only a positive id and non-empty strings overwrite the stored
							// values. Empty fields keep the local ones.
							if (id > 0) {
								A_First_id_REG = id;
								//сохраняем в параметры БД рег. код, присвоенный клиенту сервером
								DBUse dbUse = new DBUse(ctx, "DB_PREF");
								dbUse.DB_EDIT_PREF("id_REG", Integer.toString(A_First_id_REG), 0);
							}

							if (!phone.isEmpty()) {
								A_First_PHONE = phone;
								//сохраняем phone
								Pref.getInstance(ctx).setPHONE(A_First_PHONE);
							}

							if (!type.isEmpty()) {
								A_First_TYPE = type;
								//сохраняем в параметры БД рег. тип приложения
								DBUse dbUse = new DBUse(ctx, "DB_PREF");
								dbUse.DB_EDIT_PREF("type", A_First_TYPE, 0);
							}

							if ((!city.isEmpty())) {
								A_First_CITY = city;
								//сохраняем в параметры БД
								DBUse dbUse = new DBUse(ctx, "DB_PREF");
								dbUse.DB_EDIT_PREF("city", A_First_CITY, 0);
							}
							
							if ((!region_code.isEmpty())) {
								A_First_REGION_CODE=region_code;
								//сохраняем в параметры БД
								DBUse dbUse = new DBUse(ctx, "DB_PREF");
								dbUse.DB_EDIT_PREF("region_code", A_First_REGION_CODE, 0);
							}
							
							
							try {
								TimeUnit.MILLISECONDS.sleep(200);
							} catch (InterruptedException e) {}
						
					    } catch (JSONException e) {}

					// Uses the type as possibly updated above to choose the main screen.
					START_MAIN();
					
			      } else
			      if ((response!=null)&&(response.length()==2)){
			    	  
			    	  //сброс. REG ставим =0
			    	  Pref.getInstance(ctx).setREG(0);
			    	  
		    		  CustomToast.makeText(getApplicationContext(),"Перезапустите приложение для повторной регистрации. Спасибо",Toast.LENGTH_LONG,"error").show();
		    		  A_Confirm_Reg.this.finish();
			       }
	     }
	     
	 }
	 //*** MyClientSyncData ***


	 
	 //*** Dialog *** (всплывашки, меню, сообщения)
		@SuppressWarnings("deprecation")
		@Override
		protected Dialog onCreateDialog(int id) {
			
			// Dialog 57 is information only, with the left button hidden and the right one
			// dismissing it.
			if (id== 57) {
				FLAG_DLG=57;
	            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	            final View layout = inflater.inflate(R.layout.dialog_custom_msg, null);
	            
	            img_dialog=(ImageView)layout.findViewById(R.id.img_dialog);
	            img_dialog.setImageResource(R.drawable.small_client);
	            dialog_btn_cansel=(Button)layout.findViewById(R.id.dialog_btn_cansel);
	            dialog_btn_cansel.setVisibility(View.INVISIBLE);
	            
	            dialog_btn_next=(Button)layout.findViewById(R.id.dialog_btn_next);
	            dialog_btn_next.setOnClickListener(this);
	            dialog_btn_next.setText("Ok");
		
				tv_dialog_title=(TextView)layout.findViewById(R.id.tv_dialog_title);
				tv_dialog_title.setText("Информация");
				
				tv_dialog_text=(TextView)layout.findViewById(R.id.tv_dialog_text);		
				tv_dialog_text.setText("При каждой новой попытке регистрации сначала пытается дозвониться до Вас робот.\nЕсли дозвониться не удалось или дозвонился, но код не появился, то только после окончания 3-х минут становится доступна кнопка \"Получить код по СМС\". Просим Вас дождаться окончания 3-х минут, иначе снова придется ждать звонка от робота, а затем появится возможность получить код по смс.");

	            AlertDialog.Builder builder2=new AlertDialog.Builder(this);
	            builder2.setView(layout);
	            // Set Cancelable false 
	            // for when the user clicks on the outside 
	            // the Dialog Box then it will remain show 
	            builder2.setCancelable(false);
	            return builder2.create();

			} else
			if (id== 30) {
				// Dialog 30 makes the user choose master or client. setCancelable(false) means
				// only these buttons close it.
				FLAG_DLG=30;
	            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	            final View layout = inflater.inflate(R.layout.dialog_custom_msg, null);
	            
	            img_dialog=(ImageView)layout.findViewById(R.id.img_dialog);
	            img_dialog.setImageResource(R.drawable.small_client);
	            dialog_btn_cansel=(Button)layout.findViewById(R.id.dialog_btn_cansel);
	            dialog_btn_cansel.setVisibility(View.VISIBLE);
	            dialog_btn_cansel.setOnClickListener(this);
	            dialog_btn_cansel.setText("Я Мастер");

	            dialog_btn_next=(Button)layout.findViewById(R.id.dialog_btn_next);
	            dialog_btn_next.setOnClickListener(this);
	            dialog_btn_next.setText("Я Клиент");
		
				tv_dialog_title=(TextView)layout.findViewById(R.id.tv_dialog_title);
				tv_dialog_title.setText("Напоминание");
				
				tv_dialog_text=(TextView)layout.findViewById(R.id.tv_dialog_text);		
				tv_dialog_text.setText("Профиль можно сменить в любой момент через основное меню, кнопка \"Сменить профиль\".\n\nПросьба подтвердить выбранный Вами профиль");
				
	            AlertDialog.Builder builder1=new AlertDialog.Builder(this);
	            
	            
	            builder1.setView(layout);
	            // Set Cancelable false 
	            // for when the user clicks on the outside 
	            // the Dialog Box then it will remain show 
	            builder1.setCancelable(false);
	            return builder1.create();

			} 
			else
			return super.onCreateDialog(id);


		}
		//*** Dialog *** (всплывашки, меню, сообщения)

}
