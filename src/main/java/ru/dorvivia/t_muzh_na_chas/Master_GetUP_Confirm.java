/*
 * Lets a master confirm a manual payment for raising their profile: they pick a number of days,
 * enter card digits, the payment date and the payer's name, then confirm in a warning dialog.
 * onCreate loads payment settings and stored identity (phone, server address, id_REG) into fields,
 * builds the term spinner and shows variant A. The spinner listener sets FLAG, count_days and the
 * price text that onClick checks. Confirming sends a JSON "confirm_get_up" command through
 * MyClientTask over a socket; on an "Ok" reply, answer() stores the confirmation dates in Pref,
 * inserts a notice into MASTER_Message and closes the screen. SetUpProfil with MyProfilUP sends a
 * "profil_up" command to a second port and shows the reply in a dialog, while isStop, stop and
 * repeat are shared between the UI thread and MyClientTask.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
 * The activity is its own click listener for the back image, the date field, the confirm button
 * and the two buttons of the custom dialog, and its own check listener for both payment radio
 * buttons.
 */
public class Master_GetUP_Confirm extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	TextView tv_getup_profil,textView4,tv_summa_confirm,
		     tv_dialog_title,tv_dialog_text;
	TextView et_pay,tv_up_info1,tv_srok_getup,tv_primechanie;
	ImageView img_dialog;
	EditText ed_srok_getup,ed_card,ed_fio,ed_bk;
	Button btn_get_up,dialog_btn_cansel,dialog_btn_next;
	
	Spinner spinner_srok_getup;
	ArrayAdapter<String> adapter;
	String[] data;
	ImageView img_getup_confirm_back;
	Hide_KeyBoard hide;	
	
    ProgressBar progress_send;	
	
	// для определения оплаты
	
	RadioButton radio_btn_A,radio_btn_B;
	
	LinearLayout lay_A,lay_B;
	LinearLayout.LayoutParams param_A,param_B;
	
    View view;
	/**
	 * Set to 1 only when the spinner holds a real term while PAY is 1; onClick refuses to confirm
	 * unless it is 1, and VAR_A and the placeholder item reset it to 0.
	 */
	int FLAG=0;
	/**
	 * Chosen number of days; answer() and SetUpProfil add it to the current date. In variant B the
	 * promo item is stored as 101, and SetUpProfil sends that as 100.
	 */
	int count_days=0;
	Context ctx;
	
	/**
	 * Seeded from today in onCreate and passed to the date picker built for dialog id 51.
	 */
	int myYear,myMonth,myDay;
	
	/**
	 * isStop is checked in doInBackground before connecting; stop becomes 1 after a reply is read
	 * and returns to 0 in onCancelled and onPostExecute.
	 */
	boolean isStop=false;
	int stop=0;
	
	// настройки клиента
	Socket socket = null;
	/**
	 * Shared with MyClientTask, which resets these to null at the start of each run and closes
	 * them in its finally block.
	 */
	DataOutputStream dataOutputStream = null;
	DataInputStream dataInputStream = null;
	/**
	 * Port for the payment confirmation; MyProfilUP instead uses SERVER_PORT_2 from Pref.
	 */
	int PORT_SERVER=15051;
	
	GregorianCalendar cal = new GregorianCalendar();	
	
	// first readdata from pref
	String A_First_PHONE,A_First_IP_SERVER,A_First_IP_CLIENT;
	String A_First_CITY,A_First_REGION_CODE;
	int A_First_id_REG;
		
	/**
	 * Filled by READ_ALL from Pref: BK_TYPE picks texts and hidden fields, BK_COST is the price
	 * per day used in the summary, BK_TEXT_UP is the base summary text.
	 */
	int BK_TYPE,BK_COST;
	String BK_NUMBER_PAY,BK_TEXT_UP;
	
	/**
	 * Retry counter for MyClientTask. The check repeat<=5 comes before the increment, so failures
	 * at repeat 0 through 5 each start a new attempt and the seventh consecutive failure opens the
	 * error screen; onPostExecute resets it to 0.
	 */
	int repeat=0;
	
	/**
	 * 1 when Pref reports a positive promo value; it adds the promo item at index 1 of the
	 * spinner. If reading the value throws, the exception is swallowed and the flag stays 0.
	 */
	int AKCIY_STATUS=0;
	
	MyClientTask  myClientTask;
	MyProfilUP myProfilUP;
	
	/**
	 * READ_ALL has to run after tv_summa_confirm, ed_bk, tv_up_info1, tv_srok_getup, ed_srok_getup
	 * and tv_primechanie are looked up, because it writes to them. VAR_A runs last because it
	 * needs the adapter, the layout params and BK_TEXT_UP.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {	   
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_get_up_confirm); 
        
        radio_btn_A = (RadioButton)findViewById(R.id.radio_btn_A);
        radio_btn_B = (RadioButton)findViewById(R.id.radio_btn_B);
    	radio_btn_A.setOnCheckedChangeListener(this);
    	radio_btn_B.setOnCheckedChangeListener(this);
    	
    	radio_btn_A.setChecked(true);
    	radio_btn_A.setTextColor(Color.WHITE);
    	// With B invisible, the user can only select variant A.
    	radio_btn_B.setVisibility(View.INVISIBLE);
    	
        tv_getup_profil = (TextView)findViewById(R.id.tv_getup_profil);
        
        lay_A = (LinearLayout)findViewById(R.id.lay_A);
        lay_B = (LinearLayout)findViewById(R.id.lay_B);
        
        // These params objects are kept and changed by VAR_A and VAR_B, which give one block
        // height 0 and let the other wrap its content.
        param_A = (android.widget.LinearLayout.LayoutParams)lay_A.getLayoutParams();
        param_B = (android.widget.LinearLayout.LayoutParams)lay_B.getLayoutParams();

		textView4  = (TextView)findViewById(R.id.textView4);
		textView4.setText("Доступный способ оплаты:");
        
        progress_send = (ProgressBar)findViewById(R.id.progress_send);
        
		tv_summa_confirm = (TextView)findViewById(R.id.tv_summa_confirm);
		
		ed_srok_getup = (EditText)findViewById(R.id.ed_srok_getup);
						
		ed_card = (EditText)findViewById(R.id.ed_card);
		ed_fio = (EditText)findViewById(R.id.ed_fio);
		
		ed_bk = (EditText)findViewById(R.id.ed_bk);		
		
		tv_up_info1 = (TextView)findViewById(R.id.tv_up_info1);		
		tv_srok_getup = (TextView)findViewById(R.id.tv_srok_getup);
		
		tv_primechanie = (TextView)findViewById(R.id.tv_primechanie);
		
		READ_ALL();
		
		et_pay = (TextView)findViewById(R.id.et_pay);
		et_pay.setOnClickListener(this);
		
		img_getup_confirm_back=(ImageView)findViewById(R.id.img_getup_confirm_back);
		img_getup_confirm_back.setOnClickListener(this);	
		
		
		btn_get_up=(Button)findViewById(R.id.btn_get_up);
		btn_get_up.setOnClickListener(this);
		
		spinner_srok_getup=(Spinner)findViewById(R.id.spinner_srok_getup);
        
		//флаг акции
		try {
			if (Pref.getInstance(ctx).get_AKCIY()> 0) {
				AKCIY_STATUS = 1;
			}
			else {
				AKCIY_STATUS = 0;
			}
		} 
		catch (Exception e) {
			
		}
		
		
        if (AKCIY_STATUS == 1) {        
           // With the promo the list has 12 entries: index 1 is the promo text and indexes 2 to 11
           // are day counts. Without it, index 1 is already "10".
           data = new String[] {"--выбрать--", "100дней за 100рублей", "10", "20", "30", "40", "50","60","70","80","90", "100"};
        }
        else {
        	data = new String[] {"--выбрать--", "10", "20", "30", "40", "50","60","70","80","90", "100"};
        }
		
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_srok_getup.setAdapter(adapter);
		
		// Runs on each selection, including the one the spinner makes after setAdapter. With PAY 1
		// it writes "id_REG,days" into ed_srok_getup (sent later as the comment) and a price line;
		// with PAY 2 it only sets count_days.
		spinner_srok_getup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	
		    	if (PAY == 1) {
		    		
		    		if (AKCIY_STATUS==1) {		    		
				    	// Example with BK_COST 5 and item "30": the summary ends "30 х
				    	// 5руб.=150руб." and count_days becomes 30. Underscores in BK_TEXT_UP are
				    	// stripped first.
				    	if (parent.getSelectedItemPosition()>1) {
							DBUse f = new DBUse(ctx,"DB_PREF");
				    		String str_set = Integer.parseInt(f.DB_READ_PREF("id_REG")) + "," + parent.getSelectedItem();
				    		ed_srok_getup.setText(str_set);
				    		
				    		String msg = BK_TEXT_UP.replace("_", "");
				    		tv_summa_confirm.setText(
						    		msg+" "+parent.getSelectedItem()+	" х "+BK_COST+"руб.="+
						    		Integer.parseInt(parent.getSelectedItem().toString())*BK_COST+"руб."
						    		);
				    		
							FLAG=1;
							count_days=Integer.parseInt(parent.getSelectedItem().toString());
				    	}
				    	else {					    		
				    		// The promo item means 100 days at half price, computed in float: with
				    		// BK_COST 5 the text reads "100 х 2.5руб.=250.0руб.", and count_days
				    		// is 100.
				    		if (parent.getSelectedItemPosition()==1) {					    		
								DBUse f = new DBUse(ctx,"DB_PREF");
					    		String str_set = Integer.parseInt(f.DB_READ_PREF("id_REG")) + "," + "100";
					    		ed_srok_getup.setText(str_set);
					    		
					    		// акция: 100 дней за полцены
					    		String msg = BK_TEXT_UP.replace("_", "");
					    		tv_summa_confirm.setText(
							    		msg+" "+"100"+" х "+BK_COST/2.0f+"руб.="+
										BK_COST/2.0f*100.0f+"руб."
							    		);
					    		
								FLAG=1;
								count_days=Integer.parseInt("100");					    		
					    	}
					    	else {	
								// The placeholder at index 0 clears the choice, so onClick rejects
								// the confirmation.
								tv_summa_confirm.setText(BK_TEXT_UP);
								FLAG=0;
								count_days=0;				    
					    	}
				    	}
		    		} //if (AKCIY_STATUS==1) 
		    		 
		    		else
		    			if (AKCIY_STATUS==0) {
		    				// Without the promo, every index from 1 up is a plain day count.
		    				if (parent.getSelectedItemPosition()>=1) {
							DBUse f = new DBUse(ctx,"DB_PREF");
							String str_set = Integer.parseInt(f.DB_READ_PREF("id_REG")) + "," + parent.getSelectedItem();
							ed_srok_getup.setText(str_set);
							String msg = BK_TEXT_UP.replace("_", "");
					    		tv_summa_confirm.setText(
							    		msg+" "+parent.getSelectedItem()+ " х "+BK_COST+"руб.="+
											Integer.parseInt(parent.getSelectedItem().toString())*BK_COST+"руб."
							    		);
					    		
								FLAG=1;
								count_days=Integer.parseInt(parent.getSelectedItem().toString());   			
		    				}
		    				else {
					    		tv_summa_confirm.setText(BK_TEXT_UP);
								FLAG=0;
								count_days=0;
		    				}
		    			}				
			    }
		    	else {
		    		if (PAY == 2) {
		    			
		    			if (AKCIY_STATUS==1) {
					    	// The promo item maps to 101 so it can be told apart from a plain 100.
					    	// The placeholder at index 0 leaves count_days unchanged on this
					    	// branch.
					    	if (parent.getSelectedItemPosition()==1) {
								count_days=Integer.parseInt("101");
					    	}
					    	if (parent.getSelectedItemPosition()>1) {
								count_days=Integer.parseInt(parent.getSelectedItem().toString());
					    	}		    			
		    			}
		    			else {		    						    				
		    				if (parent.getSelectedItemPosition()>=1) {
								count_days=Integer.parseInt(parent.getSelectedItem().toString());							
		    				}
		    			}
		    		}
		    	}
		    	
		    }
		    
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		  });

				
		
		// cal was created at field initialisation with the current time, so these reads give
		// today's date for the picker.
		cal.getTime();
        myYear=cal.get(Calendar.YEAR);
        myMonth=cal.get(Calendar.MONTH);
        myDay=cal.get(Calendar.DAY_OF_MONTH);
        
        // считать данные с префов
        
        // первоначальное чтение всего с префов - после этого переназначаем переменные
        // или по необходимости
        
    	A_First_PHONE = Pref.getInstance(ctx).getPHONE();
    	A_First_IP_CLIENT = Pref.getInstance(ctx).getIP_CLIENT();   
    	
    	A_First_CITY=new DBUse(ctx,"DB_PREF").DB_READ_PREF("city");
    	A_First_REGION_CODE=new DBUse(ctx,"DB_PREF").DB_READ_PREF("region_code");
    	// Integer.parseInt throws NumberFormatException when the stored value is not a decimal
    	// integer, and that exception would end onCreate.
    	A_First_id_REG=Integer.parseInt(new DBUse(ctx,"DB_PREF").DB_READ_PREF("id_REG"));
    	
    	A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
        
        view = (View) findViewById(R.id.lay_master_getup_confirm);      // найдем наш лэйаут
		hide = new Hide_KeyBoard(getApplicationContext(), this, view);  // создаем объект скрывающий клавиатуру        
		
		VAR_A();				
        
    }
    
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if (this.view!=null) {
    		view=null;
    	}
		
    	if (hide!=null) {
    		hide=null;
    	}
    	
    	if (myProfilUP!=null) {
    		myProfilUP=null;
    	}
    	
    }
	
	// читаем настройки оплаты и подстраиваем экран под способ перечисления денег	
	public void READ_ALL() {
    		
		BK_TYPE=Pref.getInstance(ctx).getBK_TYPE();    	
    	BK_COST=Pref.getInstance(ctx).getBK_COST();
    	BK_NUMBER_PAY=Pref.getInstance(ctx).getBK_NUMBER_PAY();
    	BK_TEXT_UP=Pref.getInstance(ctx).getBK_TEXT_UP();    	
    	
    	ed_bk.setText(BK_NUMBER_PAY);
    	
    	if (BK_TYPE==1) {
    		BK_TEXT_UP = BK_TEXT_UP.replace("номер МТС", "карту Сбербанка");
    		tv_summa_confirm.setText(BK_TEXT_UP);
    	}   	
    	
    	if (BK_TYPE==2) {
    		tv_summa_confirm.setText(BK_TEXT_UP);
    		
    		// Text size and height are set to 0 along with INVISIBLE, because INVISIBLE on its own
    		// keeps the view's space in the layout.
    		tv_up_info1.setTextSize(0);
    		tv_up_info1.setHeight(0);
    		tv_up_info1.setVisibility(View.INVISIBLE);
				
    		tv_srok_getup.setTextSize(0);
    		tv_srok_getup.setHeight(0);	
    		tv_srok_getup.setVisibility(View.INVISIBLE);
				
    		ed_srok_getup.setTextSize(0);
    		ed_srok_getup.setHeight(0);
    		ed_srok_getup.setVisibility(View.INVISIBLE);
				
			String msg1 = getResources().getText(R.string.primechanie).toString();
				
			msg1 = msg1.replace("№ БК и комментарий копируются", "№ телефона копируется"); 
				
			tv_primechanie.setText(msg1);
    	} 	
		
    }

	
	@Override
	public void onClick(View v) {
		
		if (v.getId()==R.id.img_getup_confirm_back) {
			finish();
		}
		
		if (v.getId()==R.id.btn_get_up) {
						
			if (PAY==1) {				
								
				// Accepted input: a real term chosen, exactly 4 characters of card digits, a date
				// text longer than 5 characters (a dd.MM.yyyy date from the picker has 10), and a
				// name longer than 3 characters.
				if (
						
				FLAG==1	&&
				ed_card.getText()!=null &&
				et_pay.getText()!=null &&
				ed_fio.getText()!=null &&
				
						
				ed_card.getText().toString().length()==4 &&
				et_pay.getText().toString().length()>5 &&
				ed_fio.getText().toString().length()>3
				) {
				
					
					// отслеживаем дату подтверждения
		            SimpleDateFormat sdf_true = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.getDefault());
		   	    	
		   	    	// текущая дата
		            String cur_date=Pref.getInstance(ctx).getDate();   	    	

		   	    	// дата предыдущего подтверждения
		   	    	String before_get_up_date=Pref.getInstance(ctx).getBefore_get_up_date(cur_date);   	    	
		   	    	
					// A current date at or after the stored block-until date means the previous
					// period is over, so warning dialog 52 opens; otherwise a toast names the
					// block date. If either string fails to parse, nothing is shown.
					try {
						
						Date d1 = sdf_true.parse(cur_date);
						
						Date d4 = sdf_true.parse(before_get_up_date);
						

	    	            if (d1.getTime()-d4.getTime()>=0)	
	    	            {	       	    	
	    	            	showDialog(52);
	    	            }
	    	            else   
	    	            {
	    	        		CustomToast.makeText(this,"Вы уже подтвердили поднятие профиля, повторное поднятие возможно после окончания текущего, т.е. после "+before_get_up_date,Toast.LENGTH_LONG,"warning").show();
	    	            }

					} 
					catch (ParseException e) {
						
					}	

				}				
				else {
	                CustomToast.makeText(this,"Проверьте указанные данные",
    	                    Toast.LENGTH_LONG,"warning").show();								
				}				
				
			} else {
				GOOGLE_PAY();
			}
		}

		if (v.getId()==R.id.et_pay) {			
			// The activity builds dialog 51 through onCreateDialog only on first use and reuses it
			// on later showDialog calls.
			showDialog(51);
		}
        if (v.getId()==R.id.dialog_btn_cansel) {
        	// removeDialog dismisses dialog 52 and drops it, so the next showDialog(52) rebuilds
        	// it and binds the dialog_btn fields again.
        	removeDialog(52);
        }		
        if (v.getId()==R.id.dialog_btn_next) {
        	removeDialog(52);
        	
        	SEND_CONFIRM_GET_UP();     // отправим запрос на подтверждение
        	
        	try {
				// This 250 ms pause blocks the UI thread after the task has already been started.
				TimeUnit.MILLISECONDS.sleep(250);
			} catch (InterruptedException e) {
				
			}	
        	
	    }		
		
	}
	
	
	
   	@Override
    protected Dialog onCreateDialog(int id) {
		
	    if (id==51) {
    	    // DatePickerDialog takes a 0-based month, the same form Calendar.MONTH returned in
    	    // onCreate.
    	    return new DatePickerDialog(Master_GetUP_Confirm.this, myCallBack_date, myYear,myMonth, myDay);
    	}
	    
	    if (id==52) {
    		    		 
			 // Интерфейс Dialog
    		 AlertDialog.Builder builder;
			 AlertDialog alertDialog;
			 LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			 // The buttons in this custom layout report to onClick. setCancelable(false) keeps the
			 // back key from dismissing it, so only Cancel or Confirm close it.
			 View layout = inflater.inflate(R.layout.dialog_custom_msg,null);
    		 img_dialog = (ImageView)layout.findViewById(R.id.img_dialog);
    		 img_dialog.setImageResource(R.drawable.small_client);

             dialog_btn_cansel=(Button)layout.findViewById(R.id.dialog_btn_cansel);
             dialog_btn_cansel.setOnClickListener(this);
             dialog_btn_cansel.setText("Отмена");

             dialog_btn_next=(Button)layout.findViewById(R.id.dialog_btn_next);
             dialog_btn_next.setOnClickListener(this);
             dialog_btn_next.setText("Подтвердить");
    		 
             tv_dialog_title = (TextView)layout.findViewById(R.id.tv_dialog_title);
			 tv_dialog_title.setText("Внимание!");
			 
			 tv_dialog_text = (TextView)layout.findViewById(R.id.tv_dialog_text);
			 
			 tv_dialog_text.setText("Вы точно уже выполнили оплату? Если нет, то за ЛОЖНОЕ информирование об оплате Ваш профиль будет заблокирован.\n"+"Подтвердить оплату?");
			 
			 builder = new AlertDialog.Builder(Master_GetUP_Confirm.this);		 
			 builder.setView(layout);	 		 
			 builder.setCancelable(false);
			 alertDialog = builder.create();		 
			 
			 return alertDialog;
    	}

    	return super.onCreateDialog(id);
    }
    
	/**
	 * Builds the confirmation JSON from the stored identity and the form fields; comment carries
	 * the "id_REG,days" text the spinner wrote. Called from onClick and again by MyClientTask on
	 * retry. A JSONException cancels the send silently.
	 */
	private void SEND_CONFIRM_GET_UP() {
		
		JSONObject jo = new JSONObject();
		
        try {
		    	jo.put("command","confirm_get_up");
		    	jo.put("id_REG",A_First_id_REG);
		    	jo.put("phone",A_First_PHONE);
		    	jo.put("comment",ed_srok_getup.getText().toString());
		    	jo.put("count_days",count_days);
		    	jo.put("card_pay",ed_card.getText().toString());
		    	jo.put("date_pay",et_pay.getText().toString());
		    	jo.put("owner_card",ed_fio.getText().toString());
			    	
				send_to_server(jo.toString());
			
        } catch (JSONException e) {
                    
        }
	}
		
  	/**
  	 * Clears isStop, starts a new MyClientTask (replacing the field reference) and shows the
  	 * progress bar, which onPostExecute hides again.
  	 */
  	private void send_to_server(String str_myJson) {
		
		isStop=false;       					// изначально мы не прервали принудительно наш поток
		
		String dstAddress;
		int dstPort=PORT_SERVER;
		String msgToServer;

		    dstAddress = A_First_IP_SERVER;

			msgToServer = str_myJson;

			// создадим Asinctask  выполним его
			myClientTask = new MyClientTask(dstAddress, dstPort, msgToServer);
			myClientTask.execute();	

        progress_send.setVisibility(View.VISIBLE);	         
	}
	
    /**
     * Sends one string and reads one reply on a fresh socket. The reply is kept in the response
     * field and passed to answer() from onPostExecute.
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
 
       	 // Resetting the shared fields makes the finally block close only what this run opened.
       	 socket = null;
       	 dataOutputStream = null;
       	 dataInputStream = null;
 
            try {
                                			               	
                 // если признак прерывания потока не поднят    
            	if (!isStop) {
            		
                 socket = new Socket(dstAddress, dstPort);
                 
                 dataOutputStream = new DataOutputStream(socket.getOutputStream());
                 dataInputStream = new DataInputStream(socket.getInputStream());
                 
                 if(msgToServer != null){
                 	  // writeUTF sends a 2-byte length and modified UTF-8; readUTF expects the
                 	  // server's reply in the same framing.
                 	  dataOutputStream.writeUTF(msgToServer);
                     dataOutputStream.flush();
                 } 
                 response = dataInputStream.readUTF();                    
                 
                 stop = 1;
             
            	 } // if  (!isStop) 
            	else {
            		// When isStop is set the task ends before connecting. onPostExecute still
            		// reads the response field, which is "", and answer() ignores it.
            		return null;
            	}
            	 
            } 

            catch (UnknownHostException e) {
                // The exception text becomes the reply; answer() treats it as not "Ok" and shows
                // the failure toast.
                response = "UnknownHostException: " + e.toString();
            } 

            catch (IOException e) {
                  
                  // Sleeps 2 s on the background thread, marks this task cancelled so onCancelled
                  // runs instead of onPostExecute, then starts a fresh send. If that throws, the
                  // No_Connection screen opens instead.
                  if (repeat<=5) {
                	  try {
        
                    		  repeat++;
                    		  
                    		  try {
                      			TimeUnit.MILLISECONDS.sleep(2000);
                      		  } catch (InterruptedException e1) {
                      			
                      		  }
                    		  
                    		  cancel(true); // убиваем поток если не получилось передать данные и повторяем попытку
                    		  
                    		  SEND_CONFIRM_GET_UP();
                    		  
                    	}	
                    	catch (Exception exception) {
         				   cancel(true); // убиваем поток если не получилось передать данные и вызываем экран ошибки
         				   // стартуем страницу всвязи с обрывом
         		           Intent intent = new Intent(Master_GetUP_Confirm.this, No_Connection.class);
         		           intent.putExtra("name_page","Master_GetUP_Confirm->send_to_server(String str_myJson)");
         		           intent.putExtra("msgToServer",msgToServer);
         		           startActivity(intent);	  
                    	}
                  } 
                  else { // попытки исчерпаны - вызываем экран ошибки
    				   // With retries used up, No_Connection opens with the page name and the
    				   // original JSON as extras. This task still finishes, and answer("") does
    				   // nothing.
    				   Intent intent = new Intent(Master_GetUP_Confirm.this, No_Connection.class);
    		           intent.putExtra("name_page","Master_GetUP_Confirm->send_to_server(String str_myJson)");
    		           intent.putExtra("msgToServer",msgToServer);
    		           startActivity(intent);
                  }
                  
            } 
            
            finally {
                	
                // The socket is closed first, then both streams; an IOException from any close is
                // ignored.
                if(socket != null){
                		
                    try {
                        socket.close();
                    } 
                    catch (IOException e) {
                    }
                }
                    
                if(dataOutputStream != null){
                	try {
                        dataOutputStream.close();
                       } 
                	    catch (IOException e) {
                	   }
                }
                                    
                if(dataInputStream != null){
                	try {
                       dataInputStream.close();
                      } 
                	    catch (IOException e) {
                	  }
                   }
            }

            return response;
            
        }
        

		// если вдруг пользователь убьет поток то мы устанавливаем признак показывающий
		// что программа завершена
        @Override
        protected void onCancelled() {
        	// Only stop and isStop are reset here; repeat keeps counting across retried tasks.
        	stop=0;
        	isStop=false;        	
        	super.onCancelled();
        }      
        
        // если прошли без остановки
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            	
            // Uses the response field rather than result. They match except when the isStop branch
            // returned null and the field stayed "".
            answer(response);
            
            progress_send.setVisibility(View.INVISIBLE);
            
            stop=0;
         	isStop=false;
         	// Resetting repeat gives a later confirmation the full set of retries.
         	repeat=0;
        }
        
		
    }
    
	/**
	 * Replies of one character or less are ignored, and only the exact text "Ok" counts as
	 * success. Example: with count_days 30, str_D3 is 30 calendar days after now and is stored as
	 * the block-until date that onClick checks. A notice row with flag 1 and will_answer 0 then
	 * goes into MASTER_Message.
	 */
	public void answer(String ans){
		
		if (ans!=null && ans.length()>1){
                        
     		// получили OK - продолжаем работать иначе сообщение инфорники
			if (ans.equals("Ok")) {
		        					        
		        // текущая дата
		        Date time_now = new Date();
		        SimpleDateFormat sdf_true = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.getDefault());
				String str_D1=sdf_true.format(time_now);
				
				Calendar c = Calendar.getInstance();    //Получаем сегодняшний день в виде Date
			    c.setTime(time_now);
			    c.add(Calendar.DATE, count_days);
			    time_now = c.getTime();
				
			    String str_D3=sdf_true.format(time_now);				
				
				// записываем текущую дату в конфиг и то что действует до
		    	Pref.getInstance(ctx).setConfirm_get_up(true);
		    	Pref.getInstance(ctx).setConfirm_get_up_date(str_D1);
		    	
		    	// записываем дату когда ПЕРЕсможем повторить подтверждение
		    	// пока не обновится инфа
				Pref.getInstance(ctx).setBefore_get_up_date(str_D3);				
				
				// вставить инфу в мессаджи
				ContentValues cv = new ContentValues();
				DBHelper dbh = new DBHelper(this);
				
				SQLiteDatabase db;
				try {
					db = dbh.getWritableDatabase();
				} catch (SQLiteException ex) {
					// If the writable database cannot be opened, the readable one is used for the
					// insert.
					db = dbh.getReadableDatabase();
				}
				
				String txt_msg="Уважаемый МАСТЕР!\n\nВаше сообщение о подтверждении оплаты поднятия профиля от "+str_D1+" успешно доставлено и будет проверено втечение 3-х суток.\nПо окончании проверки Вам будет направлено уведомление.\n\nСпасибо за ожидание.";
				
				cv.put("date",str_D1);
				cv.put("msg_title","Вы отправили подтверждение");
				cv.put("message", txt_msg);
				cv.put("flag", 1);
				cv.put("will_answer", 0);
				
				/* После любых операций с БД нужно ее закрывать! */

				db.beginTransaction();
				try {
					db.insert("MASTER_Message", null, cv);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				db.close();
				// закрываем подключение к БД
				dbh.close();
				
		    	
		    	CustomToast.makeText(this,"Сообщение доставлено на сервер, ожидайте проверки. Детали в меню \"Сообщения\"",
                    Toast.LENGTH_LONG,"information").show();
				
				// Success closes the screen; on failure the form stays filled so the user can
				// retry.
				finish();		
					
			}
			else {
				
					CustomToast.makeText(this,"Не удалось доставить сообщение, повторите через 2 минуты.",
                            Toast.LENGTH_LONG,"error").show();					
			}				
		

		}
		
    }
	
    /**
     * monthOfYear is 0-based, so 1 is added for the text. Day and month get zero padding: day 5,
     * month index 2 gives "05.03." followed by the year. The comparison is by day, because today
     * is formatted and parsed through the same pattern. A future date is replaced by today with an
     * error toast.
     */
    DatePickerDialog.OnDateSetListener myCallBack_date = new DatePickerDialog.OnDateSetListener() {
   	   public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
   		   
   			myYear=year;
   		    myMonth=monthOfYear+1;
   		    myDay=dayOfMonth;
   		    
   		    String MD="";
   		    
   		    MD=""+(myDay>9 ? myDay:"0"+myDay)+".";
   		    MD+=""+(myMonth>9 ? myMonth:"0"+myMonth)+".";
   		    MD+=myYear;
   		    
   		    SimpleDateFormat sdf_true = new SimpleDateFormat("dd.MM.yyyy",Locale.getDefault());
   	 	   	Date date = new Date();
   	 	   	String currentDateandTime = sdf_true.format(date);
   	 	   	
   	 	   	try {
   	 	        Date d1 = sdf_true.parse(currentDateandTime);
   	 	        Date dm = sdf_true.parse(MD);   		    
   		   
				// сравниваем дату с текущей
   	            if (dm.getTime()>d1.getTime())
   	            {
   	            	et_pay.setText(currentDateandTime);
   	                CustomToast.makeText(getApplicationContext(),"Дата не может быть больше текущей",
                            Toast.LENGTH_LONG,"error").show();    
    	                
   	            }  	           
   	            else
   	            {
   	            	et_pay.setText(MD);   					
   	            } 
   	            
   	   		}
   	        catch (ParseException e) {
   	        	et_pay.setText(currentDateandTime);
    	    } 
   		   
       } // setOnDateSetListener  	   
   };
   
   /**
    * 1 for variant A (manual confirmation), 2 for variant B. Read by the spinner listener and
    * onClick.
    */
   int PAY=1;
   
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	
        if (buttonView.getId() == R.id.radio_btn_A) {
            if (buttonView.isChecked()) {
           	 
           	    PAY=1;
           	    VAR_A(); // сетим первый вариант формы
            	radio_btn_A.setTextColor(Color.WHITE);
         	}
        	else {
        		radio_btn_A.setTextColor(Color.BLACK);
        	}
         }
        
         if (buttonView.getId() == R.id.radio_btn_B) {
             if (buttonView.isChecked()) {
                    PAY=2;
                	VAR_B(); // сетим второй вариант формы
             		radio_btn_B.setTextColor(Color.WHITE);                    
             	}
          	    else {
               		radio_btn_B.setTextColor(Color.BLACK);
               	}
            }   
         
    }
    
    
	/**
	 * Clears FLAG and count_days so an earlier choice does not carry over. Setting the adapter
	 * again puts the spinner back on its first item.
	 */
	private void VAR_A() {
		
		// Перестраиваем экран под вариант А и сбрасываем выбор срока
		tv_getup_profil.setText("Подтверждение оплаты");
		
		tv_summa_confirm.setText(BK_TEXT_UP);
		
		FLAG=0;
		count_days=0;
		
		btn_get_up.setText("Подтвердить оплату");		
		
		param_A.height=LinearLayout.LayoutParams.WRAP_CONTENT;
		param_B.height=0;
		
		lay_A.setLayoutParams(param_A);
		lay_B.setLayoutParams(param_B);		
		
		spinner_srok_getup.setAdapter(adapter);
		
		if (BK_TYPE==1) {
			radio_btn_A.setText("А) Перевод на БК");
		}
		else {
			radio_btn_A.setText("А) Перевод № МТС");
		}
    }
	
	/**
	 * Unlike VAR_A, this leaves FLAG and count_days untouched; with PAY 2 the spinner listener
	 * assigns count_days.
	 */
	private void VAR_B() {
		
		// Переделываем ТОЛЬКО экран - добавляем убираем кнопки
		tv_getup_profil.setText("Оплата");
		
		tv_summa_confirm.setText("2.Нажать на кнопку \"Оплатить\" ниже");
		
		btn_get_up.setText("Оплатить");
		
		param_A.height=0;
		param_B.height=LinearLayout.LayoutParams.WRAP_CONTENT;
		
		lay_A.setLayoutParams(param_A);
		lay_B.setLayoutParams(param_B);		
		
		spinner_srok_getup.setAdapter(adapter);
		
		if (BK_TYPE==1) {
			radio_btn_A.setText("А) Перевод на БК");
		}
		else {
			radio_btn_A.setText("А) Перевод № МТС");
		}
    }
    
    
    /**
     * Sends a start time of now and an end time of now plus count_days, both as dd.MM.yyyy
     * HH:mm:ss. The promo value 101 is sent in count_days as 100.
     */
    public void SetUpProfil() {
        SimpleDateFormat sdf_true = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.getDefault());
    	// отправить на сервер даты начала и окончания поднятия
    	Date date = new Date();
    	String currentDateandTime = sdf_true.format(date);
    	
		Calendar c = Calendar.getInstance();    //Получаем сегодняшний день в виде Date
	    c.setTime(date);
	    c.add(Calendar.DATE, count_days);	    
	    
	    date =c.getTime();
    	String after_get_up_date = sdf_true.format(date);
    	
    	JSONObject jo = new JSONObject();
    	
        try {
		    	jo.put("command","profil_up");
		    	jo.put("phone",A_First_PHONE);
		    	jo.put("id_REG",A_First_id_REG);
		    	jo.put("date_up_start",currentDateandTime);
		    	jo.put("date_up_end",after_get_up_date);
		    	if (count_days==101) {
		    		jo.put("count_days",count_days-1);
		    		}
		    	else {
			    	jo.put("count_days",count_days);		    		
		    		}
		    			    	
		    	jo.put("position",1);
		    	jo.put("chk_super_up",1);
			    			    	
				// Uses the server address and SERVER_PORT_2 from Pref, not PORT_SERVER.
				myProfilUP = new MyProfilUP(Pref.getInstance(ctx).getIP_SERVER(),Pref.getInstance(ctx).SERVER_PORT_2,jo.toString());
				myProfilUP.execute();

				progress_send.setVisibility(View.VISIBLE);			
			
        } catch (JSONException e) {
                    
        }	
    		
	}
    
	// запрос поднятия профиля на сервер
	public class MyProfilUP extends AsyncTask<Void, Void, String> {
		 
		 String dstAddress;
		 int dstPort;
    
		 String response = "";
	     String msgToServer;
    
		MyProfilUP(String address, int port, String msgToServer) {
			dstAddress = address;
			dstPort = port;
			this.msgToServer=msgToServer;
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
					
			         if (this.msgToServer != null) {
			          	  dataOutputStream.writeUTF(msgToServer);
			             dataOutputStream.flush();
			             response = dataInputStream.readUTF();
			         } 

				} 					
				 
				catch (UnknownHostException e) {
				} 
			    catch (IOException e) {
				}		 
					
				finally {
				    if(socket != null){
					    try {
					    	socket.close();
					    	} 
					    catch (IOException e) {
					    	} 
					    }		 
			         		         
				    if(dataOutputStream != null){				
				    	try {
				    		dataOutputStream.close();
				    	} 
				    	catch (IOException e) {
				    		}
				    	}		 
				    if(dataInputStream != null){
				    	try {
				    		dataInputStream.close();
				    	} 
				    	catch (IOException e) {
				    	}				 
				    }			
				 }		 
				return response;
			 }			 
	
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				 
				 // Hands the reply field to answer_MyProfilUP, then hides the progress bar.
				 answer_MyProfilUP(response);
				 
				 progress_send.setVisibility(View.INVISIBLE);
	        }
	 }
    

	/**
	 * Clears the task reference first. An empty reply, which any network failure produces, shows
	 * the server-error toast. "Ok", "Cur_Yes" and "Error" each open a dialog; "Upper" and any
	 * other text show nothing.
	 */
	private void answer_MyProfilUP(String response) {
		
	   myProfilUP=null;
	   
		if (response!=null){
                        
     		if (response.length()>=2){
     			
                     // получили Ok - продолжаем работать иначе сообщение инфорники
     				if (response.equals("Ok")) {
     					alert("Поднятие профиля выполнено успешно на "+count_days+" суток.");
     				}
     					
     				if (response.equals("Cur_Yes")) {
     					alert("Ошибка! Пожалуйста, сообщите нам об этой ошибке, мы все исправим.");
     				}
     					
     				if (response.equals("Error")) {
     					alert("Ошибка на сервере! Пожалуйста, сообщите нам об этой ошибке, мы все исправим.");
     				}
     					
     				if (response.equals("Upper")) {
     					// на этот ответ сообщение не выводится
     				}
			}
			else {
   	          	CustomToast.makeText(this,"Ошибка на сервере.",
                Toast.LENGTH_SHORT,"error").show();
			}
			}
        
     	else {
            	CustomToast.makeText(this,"response=null",
                    Toast.LENGTH_SHORT,"error").show();   
     	}
        
    }
    
    /**
     * A plain dialog whose only button, OK, just closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
      }
    
	 private void GOOGLE_PAY() {
	 }
}
