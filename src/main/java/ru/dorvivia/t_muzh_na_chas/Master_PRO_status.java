/*
 * Lets a registered master confirm payment for a paid status tier and send that confirmation to a
 * server over a raw socket. The chosen tier, a four-digit card suffix, a payment date and the card
 * owner's name are checked in onClick. A client-side 15-minute throttle keyed on the stored
 * CHECK_PAY timestamp is also enforced there before a modal confirmation dialog (id 53) appears.
 * Confirming runs send_check_pay, which builds a JSON request and hands it to MyClientTask; the
 * reply reaches answer on the UI thread. The shared fields PRO_status, FLAG_DLG and repeat carry
 * state between these steps.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves as click listener for the screen and for the custom dialogs, and as
 * checked-change listener for the four tier radio buttons, so every handler branches on the view
 * id.
 */
public class Master_PRO_status extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Tier code sent to the server: 0 until a radio button is checked, then 1, 2, 3 or 6 depending
	 * on which one; onClick refuses to proceed while it is 0.
	 */
	int PRO_status = 0;
	ProgressBar progress_pro;
	View view;
	ImageView img_PRO_back;
	Button btn_send_check_pay; 
	EditText ed_card; 
	EditText ed_fio;
	EditText ed_bk;
	EditText ed_srok_pro;
	TextView tv_pro_info1;
	TextView tv_srok_pro;
	TextView tv_primechanie_pro;
	TextView et_pay; 
	TextView tv_PRO_info; 
	TextView tv_info_pro; 
	/**
	 * Taken at creation time only to seed the date picker's initial year, month and day.
	 */
	GregorianCalendar cal = new GregorianCalendar(); 
	int myYear; 
	int myMonth; 
	int myDay;
	String A_First_PHONE;
	/**
	 * Retry counter shared by the chain of MyClientTask instances, since each retry creates a
	 * fresh task; it is reset only in onPostExecute.
	 */
	int repeat = 0;
	String A_First_IP_SERVER;
	String A_First_CITY;
	/**
	 * Timestamp of the last confirmation the server accepted, in dd.MM.yyyy HH:mm:ss form; an
	 * empty string means none has been sent yet.
	 */
	String CHECK_PAY;
	int BK_TYPE;
	String BK_NUMBER_PAY; 
	String BK_TEXT_PRO; 
	/**
	 * Records which custom dialog was built last, because dialogs 25 and 53 share the same button
	 * ids and onClick needs it to know what the "next" button means.
	 */
	int FLAG_DLG; 
	RadioButton radio0; 
	RadioButton radio1; 
	RadioButton radio2;
	RadioButton radio3;
	/**
	 * Only the value 1 lets the confirmation flow run; any other value makes onClick report that
	 * the profile is already active.
	 */
	int block_unblock; 
	Context ctx;
	Hide_KeyBoard hide;
	Button dialog_btn_cansel;
	Button dialog_btn_next;
	ImageView img_dialog;
	TextView tv_dialog_text; 
	TextView tv_dialog_title;

	/**
	 * Checking a radio button turns its text white and sets the tier, and unchecking turns it
	 * black. The line below then rewrites the reference field as registration id, comma, tier; for
	 * example id_REG "42" with the fourth button checked gives "42,6".
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	      if (buttonView.getId() == R.id.radio0) {
	    	  if (buttonView.isChecked()) {
	    		    PRO_status = 1;
	    		    radio0.setTextColor(Color.WHITE);
	    		  }  else {
	    		    radio0.setTextColor(Color.BLACK);
	    		  }
	      }  
	      if (buttonView.getId() == R.id.radio1) {
	    	  if (buttonView.isChecked()) {
	    		    PRO_status = 2;
	    		    radio1.setTextColor(Color.WHITE);
	    		  }  else {
	    		    radio1.setTextColor(Color.BLACK);
	    		  }
	      }
	      if (buttonView.getId() == R.id.radio2) {
	    	  if (buttonView.isChecked()) {
	    		    PRO_status = 3;
		    		radio2.setTextColor(Color.WHITE);
	    		  } else {
	    			radio2.setTextColor(Color.BLACK);
	    		  }
	     }
	      if (buttonView.getId() == R.id.radio3) {
	    	  if (buttonView.isChecked()) {
	    		    PRO_status = 6;
		    		radio3.setTextColor(Color.WHITE);
	    		  } else {
	    			radio3.setTextColor(Color.BLACK);
	    		  }
	     }
	  
	    DBUse mDB_Use = new DBUse(ctx, "DB_PREF");
	      
	     // Integer.parseInt throws NumberFormatException unless the stored id_REG is a decimal
	     // integer.
	     ed_srok_pro.setText(Integer.parseInt(mDB_Use.DB_READ_PREF("id_REG")) + "," + PRO_status + "");
	      
	  }

     /**
      * Views must be looked up before READ_ALL runs, because READ_ALL writes into ed_srok_pro,
      * ed_bk and the info text views.
      */
     @Override
     protected void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
     	
     	
     	setContentView(R.layout.master_pro_status);

     	
     	progress_pro = (ProgressBar) findViewById(R.id.progress_pro);
     	img_PRO_back = (ImageView) findViewById(R.id.img_PRO_back);
     	img_PRO_back.setOnClickListener(this);
     	ed_card = (EditText)findViewById(R.id.ed_card);	  
     	ed_fio = (EditText)findViewById(R.id.ed_fio);	  
     	ed_bk = (EditText)findViewById(R.id.ed_bk);	
     	ed_srok_pro = (EditText)findViewById(R.id.ed_srok_pro);	
     	tv_pro_info1 = (TextView)findViewById(R.id.tv_pro_info1);	
     	tv_srok_pro = (TextView)findViewById(R.id.tv_srok_pro);	
     	tv_primechanie_pro = (TextView)findViewById(R.id.tv_primechanie_pro);	
     	et_pay = (TextView)findViewById(R.id.et_pay);	      
     	et_pay.setOnClickListener(this);
     	tv_PRO_info = (TextView)findViewById(R.id.tv_PRO_info);
     	tv_PRO_info.setText("Подтвердите приобретение PRO-статуса ниже, указав необходимые параметры.\n\n" +
     			"Проверка оплаты может занимать до 3-х суток (зависит от Сбербанка).\n\n" +
     			"При возникновении вопросов с оплатой или разблокировкой просим писать на e-mail: " +
     			"support@masters.example, с приложением копии чека оплаты.\n\n" +
     			"Спасибо за Ваше понимание.");     
     	tv_info_pro = (TextView)findViewById(R.id.tv_info_pro);
     	btn_send_check_pay = (Button)findViewById(R.id.btn_send_check_pay); 
     	btn_send_check_pay.setOnClickListener(this);
     	
     	Pref get_preferens = Pref.getInstance(ctx);
     	A_First_PHONE = get_preferens.getPHONE();
     	A_First_IP_SERVER = get_preferens.getIP_SERVER();
     	DBUse mDB_Use = new DBUse(ctx, "DB_PREF");
     	A_First_CITY = mDB_Use.DB_READ_PREF("city");
     	block_unblock =	Pref.getInstance(ctx).getBlock_unblock();
     	 	
         cal.getTime();
	        
         // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects for its
         // initial month.
         myYear = cal.get(Calendar.YEAR);
	     myMonth = cal.get(Calendar.MONTH);
	     myDay = cal.get(Calendar.DAY_OF_MONTH);
	  
	     radio0 = (RadioButton)findViewById(R.id.radio0); 
	     radio1 = (RadioButton)findViewById(R.id.radio1);
	     radio2 = (RadioButton)findViewById(R.id.radio2);
	     radio3 = (RadioButton)findViewById(R.id.radio3);
	      // Listeners are attached before READ_ALL, so any checked state set after this point
	      // triggers onCheckedChanged.
	      radio0.setOnCheckedChangeListener(this);
	      radio1.setOnCheckedChangeListener(this);
	      radio2.setOnCheckedChangeListener(this);
	      radio3.setOnCheckedChangeListener(this);
         
	      // Runs after tv_PRO_info has its text, because READ_ALL edits that text in place for
	      // BK_TYPE 2.
	      READ_ALL();
	      
	        view = findViewById(R.id.lay_master_pro);	
			hide = new Hide_KeyBoard(this.getApplicationContext(), this, view);			
     }

     @Override
     protected void onDestroy() {
    
    	 // Drops the references to the root view and keyboard helper before the activity is torn
    	 // down.
    	 if (view != null) view = null;
    	 if (hide != null) hide = null;
    	 super.onDestroy();
    	
   
     }
     /**
      * Fills the screen from stored settings and adapts it to the payment type BK_TYPE. The
      * reference field starts as "id,1" whatever the field PRO_status holds. Type 0 opens dialog
      * 25, whose Ok button closes the activity. Type 1 rewrites the instruction text. Type 2
      * changes the info wording and collapses the reference block.
      */
     public void READ_ALL()
     {
    	 DBUse mDB_Use = new DBUse(ctx, "DB_PREF");
		 ed_srok_pro.setText(Integer.parseInt(mDB_Use.DB_READ_PREF("id_REG")) + "" + ",1");
		 BK_TYPE = Pref.getInstance(ctx).getBK_TYPE();
		 BK_NUMBER_PAY = Pref.getInstance(ctx).getBK_NUMBER_PAY();
		 BK_TEXT_PRO = Pref.getInstance(ctx).getBK_TEXT_PRO();	
		 
		 ed_bk.setText(BK_NUMBER_PAY);
		 
		 // Dialog 25 shows BK_TEXT_PRO, which is read just above, so this call must stay after
		 // those reads.
		 if (BK_TYPE == 0) showDialog(25); 
		 
		 String str =  tv_PRO_info.getText().toString();
		 
		 if (BK_TYPE == 2) {
			 str = str.replace("от Сбербанка", "от работы банка и сот.оператора");
		     tv_PRO_info.setText(str);
		     tv_info_pro.setText(BK_TEXT_PRO);
		 }
		 if (BK_TYPE == 1) {
		 str = BK_TEXT_PRO;
		     // Also stores the replaced text back into BK_TEXT_PRO, so later readers of the field
		     // see the edited wording.
		     str = BK_TEXT_PRO = str.replace("номер МТС", "карту Сбербанка");
		     tv_info_pro.setText(str);		
		 }
		 if (BK_TYPE == 2) {
		    // Text size 0, height 0 and INVISIBLE together make the label, caption and reference
		    // field take no visible room while staying in the layout.
		    tv_pro_info1.setTextSize(0);
		    tv_pro_info1.setHeight(0);
		    tv_pro_info1.setVisibility(View.INVISIBLE);
	    
		    tv_srok_pro.setTextSize(0);
		    tv_srok_pro.setHeight(0);
		    tv_srok_pro.setVisibility(View.INVISIBLE);
	    
		    ed_srok_pro.setTextSize(0);
		    ed_srok_pro.setHeight(0);
		    ed_srok_pro.setVisibility(View.INVISIBLE);
		    str = getResources().getText(R.string.primechanie_pro).toString();
		    str = str.replace("№ БК и комментарий копируются", "№ телефона копируется");
		    tv_primechanie_pro.setText(str);	    
		 }
     }
     @Override
		public void onClick(View v) { 	 
	
	  // finish() does not return from onClick, so the id checks below still run; they simply match
	  // nothing for this view.
	  if (v.getId() ==R.id.img_PRO_back)finish(); 
	  
	  if (v.getId() ==R.id.btn_send_check_pay) {	     
	      int PROFIL; 
		// The whole submit path is gated by block_unblock; only value 1 reaches validation.
		if (	block_unblock == 1	) {  
	    	String card = ed_card.getText().toString();
	    	String pay = et_pay.getText().toString();
	    	
		    	PROFIL = CHECK_LOCAL_PROFIL();	      
		    	// Proceeds only when the first _id returned from MASTER_Profil is exactly 1; an
		    	// empty table gives 0 and shows the create-a-profile toast.
		    	if (PROFIL == 1) {
		    		
		    		CHECK_PAY = Pref.getInstance(ctx).getCHECK_PAY();
		        	// No previous accepted confirmation, so the 15-minute throttle is skipped and
		        	// only the input checks apply.
		        	if (CHECK_PAY.equals("")) {
		        		
		        		// Requires a non-empty card field, a chosen payment date, a tier other
		        		// than 0 and an owner name longer than three characters; only then is the
		        		// card length checked.
		        		if (card.equals("") || pay.equals("")|| PRO_status == 0 ||
		        				ed_fio.getText() == null || ed_fio.getText().toString().length() <= 3) { 
			        	    	 
		        	    	 CustomToast.makeText(this,                
			                        "Проверьте, все ли параметры вы указали корректно", 1,
			                        "warning").show();	        			        	
		        		} else {
		        			// The card field must hold exactly four characters, the last digits of
		        			// the card, before confirmation dialog 53 is shown.
		        			if (card.length() == 4) {
		        				showDialog(53);
		        			} else {
		        				CustomToast.makeText(this,                
				                        "Укажите последние 4 цифры карты", 0,
				                        "warning").show();	        				
		        			}				
		         		}	
		        		
						// Blocks the UI thread for 200 ms after scheduling the dialog or toast.
						try {								
							TimeUnit.MILLISECONDS.sleep(200);  
						} catch (InterruptedException e) {
						}		        		
		        	} else {
		        		 Date date = new Date();
		        		 SimpleDateFormat formatter=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
		        			         Locale.getDefault()); 
		    	 
		    			 // Formatting and then reparsing the current time drops milliseconds, so
		    			 // both sides of the difference have one-second precision.
		    			 String str = formatter.format(date);  // Текущая дата и время
     
		        		 Date date1;
		        		 Date date2;		
		        		try {
			        		// If CHECK_PAY does not match the pattern, ParseException is caught
			        		// below with no message, and the click does nothing visible.
			        		date1 = formatter.parse(str);
			        		date2 = formatter.parse(CHECK_PAY);
			        		long diff = date1.getTime()-date2.getTime();
			        		
			        		// 60000*15 is 900000 ms. For example, a last confirmation at 10:00:00
			        		// and a click at 10:14:59 give 899000, so the throttle toast appears;
			        		// a click at 10:15:01 passes.
			        		if (diff > 60000*15 ) {
			        		
			        			if (card.equals("") || pay.equals("") || PRO_status == 0 ||
			        					ed_fio.getText() == null || ed_fio.getText().toString().length() <= 3) {
					        	    	 
				        	    	 CustomToast.makeText(this,                
					                        "Проверьте, все ли параметры вы указали корректно", 1,
					                        "warning").show();					        			        	
				        		} else {				        		
				        			if (card.length() == 4) {
				        				showDialog(53);
				        			} else {
				        				CustomToast.makeText(this,                
						                        "Укажите последние 4 цифры карты", 0,
						                        "warning").show();	        				
				        			}				
				        		} 			        		
			        		// Same 200 ms UI-thread pause as the branch with no earlier
			        		// confirmation.
			        		try {								
								TimeUnit.MILLISECONDS.sleep(200);  
							} catch (InterruptedException e) {
							}		        	
			        		} else {
			        			    // Client-side throttle message; the server can also refuse
			        			    // with "NotAdded", which answer reports with similar wording.
			        			    CustomToast.makeText(this,                
				                    "Подтверждать оплату можно не чаще одного раза в 15 мин!", 1,
				                    "warning").show();
			        	}
		    		    } catch (ParseException e) {
			        	}
		        	} 
		    	} else {
					CustomToast.makeText(this,                
		                    "Для начала создайте Профиль", 0,
		                    "warning").show();
		    	}
	  } else {
		  
				CustomToast.makeText(this,                
	                    "Ваш профиль итак Активен, оплата и ее подтверждение не требуются.", 0,
	                    "warning").show();
			}
	  }	  
	  
	  if (v.getId() ==R.id.et_pay) showDialog(11); 
	  
	  // Cancel only exists on dialog 53; removing that dialog means the next showDialog(53)
	  // rebuilds it and sets FLAG_DLG to 53 again.
	  if (v.getId() ==R.id.dialog_btn_cansel) {
		  removeDialog(53);
	  }
	  
		 // Both custom dialogs share this button id, so FLAG_DLG decides the action. Because
		 // onCreateDialog sets it only when a dialog is built, the remove calls are what keep it
		 // accurate.
		 if (v.getId() ==R.id.dialog_btn_next) {
			 if (FLAG_DLG == 53) {
			 removeDialog(53);
			 // Starts the network request, then pauses the UI thread for 250 ms.
			 send_check_pay();

			try {								
				TimeUnit.MILLISECONDS.sleep(250);  
			} catch (InterruptedException e) {
			}			 
			 }
		
			 // The acknowledgement dialog for BK_TYPE 0 has only an Ok button, and pressing it
			 // leaves the screen.
			 if (FLAG_DLG == 25) {
			 removeDialog(25);
			 finish();
			 }
		 }		
 	}   
     
    /**
     * Builds dialogs on first showDialog for an id; later calls reuse the same instance until
     * removeDialog is called. Id 11 is the payment date picker, 53 the payment confirmation and 25
     * the payment-type notice.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
	
	 if (id == 11) {
      // Created once, so the initial date comes from the fields at first opening; later openings
      // show the reused dialog's last state.
      return new DatePickerDialog(this, 
          myCallBack_date, myYear, myMonth, myDay);
	 }
	 
	 if (id == 53) {
		  // Set here because this method runs only when the dialog is actually built, which
		  // removeDialog(53) forces on the next show.
		  FLAG_DLG = 53; 
		  LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		  View dialogView = inflater.inflate(R.layout.dialog_custom_msg, null);
		       
		  img_dialog = (ImageView) dialogView.findViewById(R.id.img_dialog);
		  img_dialog.setImageResource(R.drawable.small_client);
		       
		  dialog_btn_cansel = (Button) dialogView.findViewById(R.id.dialog_btn_cansel);
		  dialog_btn_cansel.setOnClickListener(this);
		  dialog_btn_cansel.setText("Отмена");
		  dialog_btn_next = (Button) dialogView.findViewById(R.id.dialog_btn_next);
		  dialog_btn_next.setOnClickListener(this);
		  dialog_btn_next.setText("Подтвердить");
		  tv_dialog_title = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
		  tv_dialog_title.setText("Внимание!");
		  tv_dialog_text = (TextView) dialogView.findViewById(R.id.tv_dialog_text);
		  tv_dialog_text.setText("Вы точно уже выполнили оплату?\n" +
		  		"Если нет, то за ЛОЖНОЕ информирование об оплате Ваш профиль может быть ЗАБЛОКИРОВАН или УДАЛЁН без возможности повторного создания.\n\n" +
		  		"Подтверждаете оплату?");
		  AlertDialog.Builder adb = new AlertDialog.Builder(this); 
		  adb.setView(dialogView);
		  // Not cancelable, so the dialog closes only through its two buttons, both handled in
		  // onClick.
		  adb.setCancelable(false);
		  return adb.create();	 
	 }
	 if (id == 25) {
		  FLAG_DLG = 25; 
		  LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		  View dialogView = inflater.inflate(R.layout.dialog_custom_msg, null);
		       
		  img_dialog = (ImageView) dialogView.findViewById(R.id.img_dialog);
		  img_dialog.setImageResource(R.drawable.small_client);
		       
		  dialog_btn_cansel = (Button) dialogView.findViewById(R.id.dialog_btn_cansel);
		  dialog_btn_cansel.setOnClickListener(this);
		  dialog_btn_cansel.setText("Отмена");
		  // Hides Cancel so that Ok, which finishes the activity, is the only way out of this
		  // notice.
		  dialog_btn_cansel.setVisibility(View.INVISIBLE);		  
		  dialog_btn_next = (Button) dialogView.findViewById(R.id.dialog_btn_next);
		  dialog_btn_next.setOnClickListener(this);
		  dialog_btn_next.setText("Ок");
		  tv_dialog_title = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
		  tv_dialog_title.setText("Внимание!");
		  tv_dialog_text = (TextView) dialogView.findViewById(R.id.tv_dialog_text);
		  tv_dialog_text.setText(BK_TEXT_PRO);		  
		  AlertDialog.Builder adb = new AlertDialog.Builder(this); 
		  adb.setView(dialogView);
		  adb.setCancelable(false);
		  return adb.create();	 
	 }
	 
	    return super.onCreateDialog(id);	
	 
	}
    
	/**
	 * Writes the picked date into et_pay as dd.MM.yyyy, which send_check_pay sends as date_pay.
	 */
	DatePickerDialog.OnDateSetListener myCallBack_date = new DatePickerDialog.OnDateSetListener() {
	 
	 public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	  myYear = year;
	  // DatePicker months are zero-based; adding 1 gives the calendar month for display, so
	  // myMonth is one-based from here on.
	  myMonth = monthOfYear +1;
	  myDay = dayOfMonth;
	  String date_1    = "";
	  // Pads day and month to two digits; for example day 5 and monthOfYear 2 give "05.03."
	  // followed by the year.
	  date_1 = date_1 +  (myDay > 9 ? "" : "0") + myDay + ".";  
	  date_1 = date_1+ (myMonth > 9 ? "" : "0") + myMonth  + "."; 
	  String date_t = date_1 + myYear;
	  et_pay.setText(date_t);
	 }
	};

/**
 * Returns the _id of the first row of MASTER_Profil, or 0 when the table has no rows.
 */
private int CHECK_LOCAL_PROFIL() {	
   int  pk=0;
 	DBHelper mDBHelper = new DBHelper(this);
 	SQLiteDatabase mDB = null;
 
 	// Opens for writing and falls back to a read-only handle if that fails.
 	try {
 		mDB = mDBHelper.getWritableDatabase();
 	} catch (SQLiteException ex) {
 		mDB = mDBHelper.getReadableDatabase();
 	}    	
 	   // Without ORDER BY, SQLite does not guarantee which row comes first when several exist.
 	   String query = "select P._id from MASTER_Profil as P ;";   
 	
 		// отправляем запрос.
 		Cursor c = mDB.rawQuery(query, null);
 		
 		if (c != null) {	
			// Only the first row is read; moveToFirst is false for an empty result, leaving pk at
			// 0.
			if (c.moveToFirst()) {
		       // получаем данные
			pk = c.getInt(c.getColumnIndexOrThrow("_id"));
			}
			c.close();
 		}	
        mDB.close();
        mDBHelper.close();	    
    
   return pk;

}

/**
 * Collects the form values into a JSON request with command check_pay and starts a background
 * socket task with it. The progress bar is shown here and hidden in onPostExecute.
 */
private void send_check_pay() {		 
	    
		String tab_number = ed_card.getText().toString();
		String pay = et_pay.getText().toString();		
		JSONObject str_myJson = new JSONObject();	
		try {
			str_myJson.put("command", "check_pay");
			// Tier and card suffix joined by a dash; for example tier 3 and card "1234" give
			// "3-1234".
			str_myJson.put("msg_pay", PRO_status + "-" + tab_number);
            str_myJson.put("date_pay", pay);	
			str_myJson.put("phone", A_First_PHONE);
            str_myJson.put("city", A_First_CITY);
			DBUse mDB_Use = new DBUse(ctx, "DB_PREF");
			str_myJson.put("id_REG", Integer.parseInt(mDB_Use.DB_READ_PREF("id_REG")));
            str_myJson.put("owner_card", ed_fio.getText().toString());
			} catch (JSONException e) {
			} 		    
		// The JSONException catch above is empty, so a failure part-way sends whatever keys were
		// already added.
		MyClientTask myClientTask = new MyClientTask(A_First_IP_SERVER, Pref.getInstance(ctx).SERVER_PORT_1, str_myJson.toString());
			
		myClientTask.execute();			 	
		progress_pro.setVisibility(ProgressBar.VISIBLE);
}

/**
 * Sends one message and reads one reply over a fresh TCP socket per run. The reply is stored in
 * response, which stays "" when the connection fails.
 */
public class MyClientTask extends AsyncTask<Void, Void, String> {
	
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = ""; 
        MyClientTask(String addr, int port, String msgTo) {
        dstAddress = addr;
        dstPort = port;
        msgToServer = msgTo;
        }
   
@Override
protected String doInBackground(Void... arg0) {
       
        Socket socket = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
       
        try {
                // UnknownHostException is a subclass of IOException, so the first catch takes it:
                // no retry, response stays "" and answer ignores it.
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(
                                socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
               
                if(msgToServer != null){                       
                        // writeUTF sends a two-byte length followed by modified UTF-8 bytes, so
                        // the server must read it in the same DataInput form.
                        dataOutputStream.writeUTF(msgToServer);
                        dataOutputStream.flush(); 
                }
              // Blocks until the server sends one writeUTF-encoded string.
              response = dataInputStream.readUTF();
            
        } catch (UnknownHostException e) {
               
        } catch (IOException e) {
            	// retry up to several times, then open the no-connection screen
            	if (repeat <= 5) {
            		// Starting from repeat 0, the values 0 through 5 each pass the check, giving
            		// at most six retries. The seventh failure, with repeat at 6, opens the
            		// no-connection screen directly.
            		try {
            		repeat++;
            		try {								
						TimeUnit.MILLISECONDS.sleep(2000);  
					} catch (InterruptedException in_erupt) {
					}
            		// Cancelling this task means onPostExecute will not run for it, so repeat is
            		// not reset and the progress bar stays visible until a later task completes.
            		cancel(true);
            		send_check_pay();            		
            		} catch (Exception e1) { 
            	
                cancel(true);
           
                // Reached only if the retry itself throws; the failing page name and the unsent
                // message are passed on to No_Connection.
                Intent intent = new Intent(Master_PRO_status.this,
							No_Connection.class);
						intent.putExtra("name_page",
								"Master_PRO_status->send_check_pay(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
            		}
            	} else {
            		 Intent intent = new 
		           		Intent(Master_PRO_status.this, No_Connection.class);
			           		intent.putExtra("name_page", "Master_PRO_status->send_check_pay(String str_myJson)");
			           		intent.putExtra("msgToServer", msgToServer);
		       			startActivity(intent);
            	}
               
        } finally {
                // Each close is wrapped separately so one failure does not stop the others; the
                // streams are closed after the socket that owns them.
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

/**
 * Runs on the UI thread after a run that was not cancelled.
 */
@Override
protected void onPostExecute(String result) {
        super.onPostExecute(result);
 // Passes the task's stored response field, which holds the same value as result.
 answer(response);
 // Clears the retry count so the next confirmation starts with a full set of retries.
 repeat = 0;
 progress_pro.setVisibility(ProgressBar.INVISIBLE);
}

        
}

/**
 * Handles the two known replies and ignores anything else, including the empty string left by a
 * failed connection.
 */
public void answer(String response) {
		
		if (response.equals("Added")) {
			
			// The saved timestamp becomes the reference for the 15-minute check in onClick, which
			// parses it with dd.MM.yyyy HH:mm:ss; a value in another form makes that check
			// silently do nothing.
			CHECK_PAY = Pref.getInstance(ctx).getDate();		
			Pref.getInstance(ctx).setCHECK_PAY(CHECK_PAY);
			ContentValues New_Master_Message = new ContentValues(); 
		    	 
			  String msg_check_pay = "Уважаемый МАСТЕР!\n\n" +
			  "Ваше сообщение о подтверждении оплаты статуса PRO-" + PRO_status + " успешно доставлено и будет проверено втечение 3-х суток.\n" +
			  "По окончании проверки Вам будет направлено уведомление.\n\n" +
			  "Спасибо за ожидание.";
		   
			  New_Master_Message.put("date", CHECK_PAY);
			  New_Master_Message.put("msg_title", "Вы отправили подтверждение");     
			  New_Master_Message.put("message", msg_check_pay);
			  // Stores a record of the sent confirmation in MASTER_Message so it appears in the
			  // messages list named in the toast.
			  New_Master_Message.put("flag", 1);	
			  New_Master_Message.put("will_answer", 0);
    	
			  DBUse dB_mas_msg = new DBUse(ctx, "MASTER_Message"); 
				 			
			  dB_mas_msg.DB_Insert(New_Master_Message, 0);
				
			  CustomToast.makeText(this,
		               "Отправлено. Детали в меню <Сообщения>", 0,
		               "information").show();	
			finish();
   	}
   	 // Server-side refusal; the activity stays open so the user can try again later.
   	 if (response.equals("NotAdded")) {		
			CustomToast.makeText(this,                
                    "Подтверждать оплату можно не чаще одного раза в 15 мин.", 1,
                    "warning").show();		
  	}	
	
} 
}
