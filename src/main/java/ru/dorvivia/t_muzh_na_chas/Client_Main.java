/*
 * Runs the client's main screen. It loads the saved phone, IP addresses, city, region code,
 * registration id and account type from Pref and the DB_PREF table, lists the services from
 * Services, and sends each tap to another screen or to one of four numbered dialogs (6, 7, 17,
 * 39). Depending on what was loaded, onCreate shows dialog 6, starts a sync through MySyncData, or
 * asks the server for a count through MyClientTask. Each task writes one UTF string over a socket
 * and reads one reply; MyClientTask passes it to answer(), and MySyncData handles it in its own
 * onPostExecute, which may update the screen and stored settings. answer() may also switch the
 * user to Master_Main. The fields dialog_FLAG, send_to_server, repeat and UPDATE are shared by the
 * click handlers, the dialogs and the network retries.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.mobile.ads.banner.BannerAdView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, list-item and checked-change listener, so each handler tells
 * sources apart by view id. For the buttons that several dialogs share, it also checks
 * dialog_FLAG.
 */
public class Client_Main extends Activity implements OnClickListener, OnItemClickListener, OnCheckedChangeListener{
     
	/**
	 * menu's height is switched between 0 and WRAP_CONTENT through lParams1, the LayoutParams
	 * object taken from it in onCreate.
	 */
	LinearLayout menu;
	ImageView img_menu, img_exit_c,img_set_c, img_vopros_c,img_oceniti, img_share_link_client,img_instargam_c,img_telegram_c;
    TextView tv_count_c,tv_status_PRO;
    Button btn_profil_c,btn_activ_order_c,btn_history_order_c,btn_message_c;
    Button btn_other_soft,btn_change_profil_c;
    ListView list_service;
    LayoutParams lParams1;
    Context ctx;
    BannerAdView banner_ad_3;
	CountDownTimer downtimer; 
	
	ProgressBar progress_c;
	TextView tv_for_progress_c;
    
	/**
	 * These values are read once in onCreate, from Pref (phone) and from the first row of DB_PREF
	 * (city, region code, registration id, type). MySyncData may overwrite them with server
	 * values.
	 */
	String CHANGED_PROFIL,A_First_TYPE,A_First_CITY,A_First_REGION_CODE,A_First_PHONE;
	/**
	 * dialog_FLAG holds the number of the dialog most recently built in onCreateDialog, which
	 * tells the shared dialog buttons in onClick which dialog they belong to. SERVICE_ID is the
	 * tapped list position. SETTINGS_CHECK is 1 while the reminder box in dialog 39 is checked.
	 */
	int A_First_id_REG, SERVICE_ID, banner_rnd,dialog_FLAG, SETTINGS_CHECK;
	
	
    /**
     * One map per service row, keyed by ATTRIBUTE_NAME_IMAGE and ATTRIBUTE_NAME_TEXT, feeds
     * sAdapter.
     */
    ArrayList<Map<String, String>> data;
    Map<String, String> m;
    final String ATTRIBUTE_NAME_TEXT = "text";
    final String ATTRIBUTE_NAME_IMAGE = "image";
    SimpleAdapter sAdapter;
    /**
     * Static, so every instance of this activity shares it; onSaveInstanceState and
     * onRestoreInstanceState carry it across recreation.
     */
    static public String[] data_city;
    
    Services services = new Services();
    
	MyClientTask myClientTask;
	String A_First_IP_SERVER,A_First_IP_CLIENT;
    /**
     * dlg_rbtn records which radio button in dialog 17 was last checked: 1, 2, or 0 before any
     * choice.
     */
    int PORT_SERVER = 15000, dlg_rbtn = 0;
	/**
	 * Marks which request MyClientTask carries, "get_count" or "change_profil", so a failed
	 * attempt can be resent through the matching method.
	 */
	String send_to_server = "";
	String banner_link;
	/**
	 * Retry counter shared by MyClientTask and MySyncData; only their onPostExecute resets it.
	 */
	int repeat = 0;
	/**
	 * Counts menu taps; whether it is odd or even decides if the menu is open.
	 */
	int k = 0;
	/**
	 * Number of times the update prompt was put off, kept in Pref. Once it reaches max_update,
	 * dialog 7 blocks the menu and the service list.
	 */
	int UPDATE = 0;
	/**
	 * "1" or "2" for the order kind picked in dialog 17, saved to Pref when leaving the dialog.
	 */
	String ORDER_TYPE = "";
	
	/**
	 * These fields point at the views of the dialog built last, because onCreateDialog assigns
	 * them again each time it inflates a layout.
	 */
	Button dialog_btn_cansel,dialog_btn_next,dialog_btn_later2,dialog_btn_chk_now2;
	ImageView img_dialog,img_dialog2;
	TextView tv_dialog_title,tv_dialog_text,tv_dialog_title2,tv_dialog_text2;
	RadioButton dialog_rbtn1,dialog_rbtn2;
	CheckBox dialog_chk_remind2;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_main);
        // ctx is this activity and is passed to Pref and DBUse throughout.
        ctx = this;
        
        
        
        progress_c = (ProgressBar) findViewById(R.id.progress_c);
        tv_for_progress_c = (TextView) findViewById(R.id.tv_for_progress_c);

        img_menu =  (ImageView) findViewById(R.id.img_menu);
        img_menu.setOnClickListener(this);
        img_exit_c =  (ImageView) findViewById(R.id.img_exit_c);
        img_exit_c.setOnClickListener(this);
        img_oceniti = (ImageView) findViewById(R.id.img_oceniti);
        img_oceniti.setOnClickListener(this);
        img_set_c = (ImageView) findViewById(R.id.img_set_c);
        img_set_c.setOnClickListener(this);
        img_share_link_client =(ImageView) findViewById(R.id.img_share_link_client);
        img_share_link_client.setOnClickListener(this);
        img_vopros_c = (ImageView) findViewById(R.id.img_vopros_c);
        img_vopros_c.setOnClickListener(this);
        img_instargam_c = (ImageView) findViewById(R.id.img_instargam_c);
        img_instargam_c.setOnClickListener(this);
        img_telegram_c = (ImageView) findViewById(R.id.img_telegram_c);
        img_telegram_c.setOnClickListener(this);
        
        menu = (LinearLayout) findViewById(R.id.menu);
        lParams1 = (LayoutParams) menu.getLayoutParams();
        
        data = new ArrayList<>();
        // Services.services and Services.pic are read as parallel arrays, so pic needs at least as
        // many entries as services. Each picture value is stored as its string form for
        // SimpleAdapter.
        for (int i = 0; i < services.services.length; i++) {
          m = new HashMap<>();
          m.put(ATTRIBUTE_NAME_IMAGE, services.pic[i].toString());
          m.put(ATTRIBUTE_NAME_TEXT, services.services[i]);
          data.add(m);
        }
        
        // массив имен атрибутов, из которых будут читаться данные
        String[] from = {ATTRIBUTE_NAME_IMAGE, ATTRIBUTE_NAME_TEXT};
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = {R.id.pic_service, R.id.tv_service };

        // создаем адаптер
        sAdapter = new SimpleAdapter(this, data, R.layout.client_item, from, to);

        list_service = (ListView) findViewById(R.id.list_service);
        list_service.setAdapter(sAdapter);
        list_service.setOnItemClickListener(this);
        
        btn_profil_c = (Button) findViewById(R.id.btn_profil_c);
        btn_profil_c.setOnClickListener(this);
        
        btn_change_profil_c = (Button) findViewById(R.id.btn_change_profil_c);
        btn_change_profil_c.setOnClickListener(this);

        btn_activ_order_c = (Button) findViewById(R.id.btn_activ_order_c);
        btn_activ_order_c.setOnClickListener(this);
        
        btn_history_order_c = (Button) findViewById(R.id.btn_history_order_c);
        btn_history_order_c.setOnClickListener(this);
        
        btn_message_c = (Button) findViewById(R.id.btn_message_c);
        btn_message_c.setOnClickListener(this);
        
        btn_other_soft = (Button) findViewById(R.id.btn_other_soft);
        btn_other_soft.setOnClickListener(this);
        
        
        // UPDATE is restored here so the max_update checks in onClick and onItemClick include the
        // times the prompt was put off in earlier runs.
        UPDATE = Pref.getInstance(ctx).getUPDATE();
        
        
        A_First_PHONE = Pref.getInstance(ctx).getPHONE();
        A_First_IP_CLIENT = Pref.getInstance(ctx).getIP_CLIENT();
		A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
        
		// Only the first row of DB_PREF is read. If the table is empty or the cursor is null,
		// city, region code and type stay null and id_REG stays 0.
		Cursor cursor = new DBUse(ctx, "DB_PREF").DB_READ_CURSOR("select * from DB_PREF", null);
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				A_First_CITY = cursor.getString(cursor.getColumnIndexOrThrow("city"));
				A_First_REGION_CODE = cursor.getString(cursor.getColumnIndexOrThrow("region_code"));
				A_First_id_REG = cursor.getInt(cursor.getColumnIndexOrThrow("id_REG"));
				A_First_TYPE = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			}
			cursor.close();
		}
        
        
        // если нет ни данных о регистрации, ни телефона
		if (A_First_id_REG == 0 && (A_First_PHONE == null || A_First_PHONE.isEmpty())) {
		    	
			// With neither a registration id nor a phone there is nothing to sync, so REG is set
			// to 0 in Pref and dialog 6, which only offers update or exit, is shown.
			Pref.getInstance(ctx).setREG(0);
			showDialog(6);

		} else {
			
			// Here exactly one of the two values is missing, so MySyncData asks the server for the
			// stored record to fill the gap. When both are present, the count request goes out
			// directly; the else-if condition is the complement of this one.
			if (A_First_id_REG == 0 || (A_First_PHONE == null || A_First_PHONE.isEmpty())) {
				SYNC_DATA();
			} else if (A_First_id_REG != 0 && (A_First_PHONE != null && !A_First_PHONE.isEmpty())) {
				try {
					get_count_c_m();
				} catch (InterruptedException | ExecutionException | TimeoutException e) { }
			}
		}
	    
        

		
        banner_ad_3 =  (BannerAdView) findViewById(R.id.banner_ad_3);
        new YandexAdBanner(banner_ad_3, "320x50");
        
        
        // SETTINGS_CHECK may start a timer that later shows dialog 39. CHECK_CLIENT_ADMIN sets the
        // profile-switch button from the locally stored value, and answer() may change it again
        // when the count reply arrives.
        SETTINGS_CHECK();
        CHECK_CLIENT_ADMIN();
        
    }
     
	/**
	 * Enables the profile-switch button only when the DB_PREF value read under the key "ddd" is
	 * null or empty. answer() applies the same rule to the server's company field.
	 */
	private void CHECK_CLIENT_ADMIN () {
		
		String company = new DBUse(ctx, "DB_PREF").DB_READ_PREF("ddd");
		if (company == null || company.isEmpty()) {
			btn_change_profil_c.setEnabled(true);
		} else {
			btn_change_profil_c.setEnabled(false);
		}
	}
    
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		
    }
    

	
    @Override
    protected void onDestroy() {
        // Cancelling the timer stops its onFinish from calling showDialog(39) on a destroyed
        // activity.
        if (downtimer != null) downtimer.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        
		// Both counters are recounted from the local database each time the screen becomes
		// visible, so coming back from Client_Order or Client_Message refreshes the labels. A
		// count of 0 shows the label without brackets.
		int count_order = NEW_COUNT_ORDER();
		if (count_order != 0) btn_activ_order_c.setText("Текущие заказы(" + count_order + ")");
		else btn_activ_order_c.setText("Текущие заказы");
		
		int count= NEW_COUNT_NAME_BTN();
        if (count != 0) btn_message_c.setText("Сообщения(" + count + ")");
        else btn_message_c.setText("Сообщения");
        
        

    }

    
    /**
     * Counts Client_Order rows with history=0, using count(*) aliased as count_. It opens a
     * writable database, falls back to a read-only one on SQLiteException, and closes the database
     * and the helper before returning. It returns 0 when the cursor is null or has no row.
     */
    public int NEW_COUNT_ORDER() {

		DBHelper dbHelper = new DBHelper(Client_Main.this);
		SQLiteDatabase database;
		try {
			database = dbHelper.getWritableDatabase();

		} catch (SQLiteException e) {

			database = dbHelper.getReadableDatabase();

		}

		Cursor cur = database.rawQuery("select count(*) as count_ from Client_Order where history=0;", null);

		int count = 0;

		if (cur != null) {

			if (cur.moveToFirst()) {
				int columnIndex = cur.getColumnIndexOrThrow("count_");
				count = cur.getInt(columnIndex);
			}
			cur.close();
		}
		database.close();
		dbHelper.close();

		return count;
	}
	
    
    
    
    
	/**
	 * Builds the client "count" request from the loaded phone, client IP, city, region code and
	 * the app's version resource, then passes it to get_count. tv_count_c and tv_status_PRO are
	 * looked up here, before the request whose reply answer() writes into tv_count_c.
	 */
	private void get_count_c_m() throws InterruptedException, ExecutionException, TimeoutException  {
	
		tv_count_c = (TextView) findViewById(R.id.tv_count_c);
		tv_status_PRO = (TextView) findViewById(R.id.tv_status_PRO);
		
		JSONObject json = new JSONObject();
		try {

		      json.put("command", "count");
		      json.put("type", "client");
		      json.put("phone", A_First_PHONE);
		      json.put("ip_client", A_First_IP_CLIENT);
		      json.put("city", A_First_CITY);
		      json.put("region_code", A_First_REGION_CODE);
		      json.put("ver",getResources().getText(R.string.version).toString());

		      // get_count starts the task and shows progress. If any put above throws
		      // JSONException, nothing is sent and progress stays hidden.
		      this.get_count(json.toString());

		} catch (JSONException ex) {

			}
		
	}
	
	
	
    @Override
	public void onClick(View v) {
		

    	// The menu opens or closes only while UPDATE is below max_update; at or above it, dialog 7
    	// appears instead.
    	if(v.getId() == R.id.img_menu){
    		
    		if (UPDATE < Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
		        	
						// k counts taps: an odd count opens the menu with WRAP_CONTENT and an even
						// count collapses it to height 0. For example, the first tap (k=1) opens
						// it and the second (k=2) closes it.
						k += 1;
						if (k % 2 == 0) {
							
							lParams1.height = 0;
						} else {
							lParams1.height = LayoutParams.WRAP_CONTENT;
						}
						menu.setLayoutParams(lParams1);
					
						
						// Opening or closing the menu also recounts the two labels from the local
						// database.
						int count_order = NEW_COUNT_ORDER();
						if (count_order != 0) btn_activ_order_c.setText("Текущие заказы(" + count_order + ")");
						else btn_activ_order_c.setText("Текущие заказы");
		
						int count_m = NEW_COUNT_NAME_BTN();
						if (count_m != 0) btn_message_c.setText("Сообщения(" + count_m + ")");
						else btn_message_c.setText("Сообщения");
		        	
        	} else if (UPDATE >= Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
	    			
	    		showDialog(7);
	    				
    		}	

    	}
    	
		
    	if (v.getId() == R.id.btn_profil_c) {
        	
    		// Client_Profil receives the city, phone and region code and is started with request
    		// code 1.
    		Intent intent = new Intent (Client_Main.this, Client_Profil.class);
    		intent.putExtra("city", A_First_CITY);
    		intent.putExtra("phone", A_First_PHONE);
    		intent.putExtra("region_code", A_First_REGION_CODE);
    		startActivityForResult(intent, 1);
    		
    	}
		
    	if (v.getId() == R.id.btn_change_profil_c) {
    		
		try {
			
			CHANGED_PROFIL = Pref.getInstance(ctx).getCHANGED_PROFIL();
			// Both branches show the same warning and call profil_change. They differ only in the
			// pause afterwards: 200 ms when the stored switch time is empty and 300 ms otherwise.
			// The sleep runs on the calling thread after the task has been started.
			if (CHANGED_PROFIL.equals("")) {
				
				CustomToast.makeText(Client_Main.this, 
			                                    "Перед закрытием приложения не забудьте вернуться в нужный профиль!",
			                                    Toast.LENGTH_LONG,
			                                    "warning"
			                                    ).show();
								
				profil_change();
    			TimeUnit.MILLISECONDS.sleep(200);
    			
			} else {
				
				CustomToast.makeText(Client_Main.this, 
			                                    "Перед закрытием приложения не забудьте вернуться в нужный профиль!",
			                                    Toast.LENGTH_LONG,
			                                    "warning"
			                                    ).show();
				
				profil_change();
    			TimeUnit.MILLISECONDS.sleep(300);
			}
			
		} catch (InterruptedException | ExecutionException | TimeoutException e) { }
							
	    	
		}
		
    	
    	
    	if (v.getId() == R.id.btn_activ_order_c) {
        	
    		startActivity(new Intent(this, Client_Order.class));
    		
		}
		
    	if (v.getId() == R.id.btn_history_order_c) {
        	
    		startActivity(new Intent(this, Client_OrderHistory.class));
    		
		}
    	
    	if (v.getId() == R.id.btn_message_c) {
        	
    		startActivity(new Intent(this, Client_Message.class));
    		
    	}
    	
    	if (v.getId() == R.id.img_share_link_client) {
        	
    		Share_Link ();
    		
    	}
    	
    	if (v.getId() == R.id.btn_other_soft) {
        	
    		startActivity(new Intent(this, Other_Soft.class));
    		
		}
	    
    	if (v.getId() == R.id.img_oceniti) {
        	
    		try {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            // The market: scheme needs an installed store app; without one, startActivity
	            // throws and the warning toast is shown.
	            intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_muzh_na_chas"));
	            startActivity(intent);
    		} catch (Exception e) {
    			
    			CustomToast.makeText(Client_Main.this, 
                        "Попробуйте еще раз",
                        Toast.LENGTH_SHORT,
                        "warning"
                        ).show();
    			
    		}
		}	
	    
    	
    	if (v.getId() == R.id.img_exit_c) {
        	
    		finish();
		}
		
		
    	// Dialogs 6, 7 and 17 use the same button id, so dialog_FLAG picks the action: 6 exits, 7
    	// puts the update off or forces an exit, and 17 just closes.
    	if (v.getId() == R.id.dialog_btn_cansel) {
        	
    		if (dialog_FLAG == 6) {
    			
    			removeDialog(6);
    			finish();
    			
    		} else if (dialog_FLAG == 7) {
    			
    			// Below the limit, this button counts one more time the update was put off and
    			// saves it. Example: if max_update is 3 and UPDATE is 2, this tap makes UPDATE 3,
    			// and the next menu or list tap shows dialog 7 with the exit text.
    			if (UPDATE < Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
    				
    				UPDATE += 1;
        			Pref.getInstance(ctx).setUPDATE(UPDATE);
        			
        			
        			removeDialog(7);
        			
    			
    			} else if (UPDATE >= Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
    				
    				// At the limit the dialog is removed and finish() is requested. finish() does
    				// not return early, so the interstitial ad below is still created.
    				removeDialog(7);
        			finish();
    			
        			
        			try {
        				new YandexAdInterstitial(Client_Main.this);
        			} catch (Exception e) { }
    			}
    			
    		} else if (dialog_FLAG == 17) {
    			
    			removeDialog(17);
    			
    		}
	    	
		}
    	
    	
    	// dialog_btn_next is shared the same way: in dialog 17 it starts the chosen order flow,
    	// and in dialogs 6 and 7 it opens the store page.
    	if (v.getId() == R.id.dialog_btn_next) {
        	
    		if (dialog_FLAG == 17) {
    			
    			// A choice of 1 goes to Client_Choose with the service, city and region code; 2
    			// goes to Client_Vizov_Mastera with the service and the choice itself. next stays
    			// disabled until a radio button changes, so dlg_rbtn has been set when this runs.
    			if (dlg_rbtn == 1) {
    				
    				ORDER_TYPE = "1";
    				
    				Intent intent = new Intent (Client_Main.this, Client_Choose.class);
    	    		intent.putExtra("service_id", SERVICE_ID);
    	    		intent.putExtra("city", A_First_CITY);
    	    		intent.putExtra("region_code", A_First_REGION_CODE);
    	    		startActivity(intent); 
    				
    			}
    			if (dlg_rbtn == 2) {
    				
    				ORDER_TYPE = "2";
    				
            		Intent intent = new Intent (Client_Main.this, Client_Vizov_Mastera.class);
    	    		intent.putExtra("service_id", SERVICE_ID);
    	    		intent.putExtra("dlg_rbtn", dlg_rbtn);
    	    		startActivity(intent); 
            		
            	    		
    			}	
    			
    			// ORDER_TYPE is written to Pref after the next screen has been started; if
    			// dlg_rbtn were neither 1 nor 2, the previous value would be saved.
    			Pref.getInstance(ctx).setORDER_TYPE(ORDER_TYPE);
    			
    			removeDialog(17);
	    		
    		} else if (dialog_FLAG == 6) {
    			
    			Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_muzh_na_chas"));
	            startActivity(intent);
	            
	            removeDialog(6);
        		
    		} else if (dialog_FLAG == 7) {
    			
    			Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_muzh_na_chas"));
	            startActivity(intent);
	            
	            removeDialog(7);
	            
    		}	
  		
    	}
    	
     
    	if (v.getId() == R.id.img_set_c) {
        	
    		startActivity(new Intent(this, Settings_Main.class));
    		
    	}
	    
    	if (v.getId() == R.id.img_vopros_c) {
        	
    		startActivity(new Intent(this, Client_About.class));
    		
    	}
    	
    	if (v.getId() == R.id.img_instargam_c) {
        	
			try {
			
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse("https://www.instagram.com/example_handyman_app"));
        		startActivity(intent);
        		
			} catch (Exception e) {
    			
    			CustomToast.makeText(Client_Main.this, 
                                        					"Не удалось открыть, проверьте наличие браузера на телефоне",
                        								Toast.LENGTH_LONG,
                        								"error"
                        								).show();
    			
    		}
			
		}
    	
    	if (v.getId() == R.id.img_telegram_c) {
        	
    		// проверяем наличие приложения
    		PackageManager packageManager = getPackageManager();
            // getPackageInfo throws PackageManager.NameNotFoundException when the package is
            // absent, which is how installed becomes false.
            boolean installed;
    		try {
    			packageManager.getPackageInfo("org.telegram.messenger", 0);
    			installed = true;
    		} catch (Exception e) {
    			installed = false;
    		}
    		if (!installed) {
            	
            	// если приложения нет на телефоне - не запускаем сайт 
            	CustomToast.makeText(Client_Main.this, 
            										"Проверьте наличие приложения Telegram на телефоне",
            										Toast.LENGTH_LONG,
            										"warning"
 				                                 ).show();
    			
            }
    		
    		// открываем сайт
    		
    		if (installed) {
    		
	    		// The web link is opened through ACTION_VIEW only when the package is present; if
	    		// that fails, the error toast is shown.
	    		try {
	    			
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	        		intent.setData(Uri.parse("https://t.me/example_handyman_app"));
	        		startActivity(intent);
	        		
				} catch (Exception e) {
	    			
	    			CustomToast.makeText(Client_Main.this, 
	                                        					"Не удалось открыть",
	                        								Toast.LENGTH_LONG,
	                        								"error"
	                        								).show();
	    			
	    		}
    		}
			
		}
		
    	// Both dialog 39 buttons save SETTINGS_CHECK, which is 1 only if the reminder box was
    	// checked. A stored 1 stops SETTINGS_CHECK() from starting the timer on later launches.
    	if (v.getId() == R.id.dialog_btn_later2) {
        	
    		removeDialog(39);
    		Pref.getInstance(ctx).setSETTINGS_CHECK(SETTINGS_CHECK);
    		
    	}
    	if (v.getId() == R.id.dialog_btn_chk_now2) {
        	
    		
    		startActivity(new Intent(this, Settings_M_C.class));
    		removeDialog(39);
    		Pref.getInstance(ctx).setSETTINGS_CHECK(SETTINGS_CHECK);
  		
    	}
		
	}

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Once UPDATE reaches max_update, each list tap is blocked by dialog 7. Otherwise the row
		// position becomes SERVICE_ID (the third row gives 2) and dialog 17 asks how to order.
		if (UPDATE < Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
    		SERVICE_ID = position;
	        
	    	showDialog(17);
		} else if (UPDATE >= Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
		
			showDialog(7);
			
		}
    	
		
    }

    
    
    
	/**
	 * Sets A_First_TYPE to "master" before building the request, so the "change" JSON carries that
	 * type; the value stays in memory whatever the reply. A "Welcome" reply makes answer() save it
	 * and open Master_Main. MyClientTask also calls this again when a send fails.
	 */
	private void profil_change()  throws InterruptedException, ExecutionException, TimeoutException {
    			
    	A_First_TYPE = "master";
    			
    	JSONObject json = new JSONObject();
    	try {

    		json.put("command", "change");
    		json.put("phone", A_First_PHONE);
    		json.put("type", A_First_TYPE);
    		json.put("ip_client", A_First_IP_CLIENT);
    		json.put("id_REG", A_First_id_REG);

    		this.send_to_server(json.toString());
    			
    	} catch (JSONException ex) {
    				
    	}
    			
		    		
    }
    
    
    
	/**
	 * get_count and send_to_server differ only in the marker they store. After an IOException,
	 * MyClientTask reads that marker to choose which method to call again.
	 */
	private void get_count(String str_myJson) {
		
		this.myClientTask = new MyClientTask (A_First_IP_SERVER, PORT_SERVER, str_myJson);
	    myClientTask.execute();

		progress_c.setVisibility(View.VISIBLE);
		tv_for_progress_c.setVisibility(View.VISIBLE);
	    
		send_to_server = "get_count";
		
	}    
    
    
	
	private void send_to_server(String str_myJson) {
		
		this.myClientTask = new MyClientTask (A_First_IP_SERVER, PORT_SERVER, str_myJson);
	    myClientTask.execute();
		
		progress_c.setVisibility(View.VISIBLE);
		tv_for_progress_c.setVisibility(View.VISIBLE);
	    
		send_to_server = "change_profil";

	}
    
    
    
    /**
     * Sends one message with DataOutputStream.writeUTF and reads one reply with readUTF, so the
     * server must use the same 2-byte length-prefixed modified UTF-8 framing. The reply lands in
     * response, and onPostExecute passes it to answer().
     */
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
	 
	        Socket socket = null;
	        DataOutputStream dataOutputStream = null;
	        DataInputStream dataInputStream = null;
	 
	        try {
	            // No timeout is set on this socket, unlike in MySyncData, so readUTF waits as long
	            // as the connection stays open.
	            socket = new Socket(dstAddress, dstPort);
	            dataOutputStream = new DataOutputStream(socket.getOutputStream());
	            dataInputStream = new DataInputStream(socket.getInputStream());
	 
	            if (msgToServer != null) {
	                
	            	dataOutputStream.writeUTF(msgToServer);
	                dataOutputStream.flush();
	                
	            }
	 
	            // If this line is not reached, response stays "" and answer() receives an empty
	            // string; its JSON parse fails without changing the counter.
	            response = dataInputStream.readUTF();
	 
	        } catch (UnknownHostException e) {
	 
	        } catch (IOException e) {
	 
				// After an I/O failure, another attempt is allowed while the shared repeat is 0 to
				// 5: wait 2 s, cancel this task, and resend through the method named by
				// send_to_server. A cancelled AsyncTask skips onPostExecute, so repeat is not
				// reset between attempts. The seventh failure in a row (repeat already 6) opens
				// No_Connection instead.
				if (repeat <= 5) {
					try {
			
						repeat += 1;
							            
						try {
							TimeUnit.MILLISECONDS.sleep(2000);
						} catch (InterruptedException e1) { }
							
						this.cancel(true);
						
						if (send_to_server.equals("change_profil")) profil_change();
						if (send_to_server.equals("get_count")) get_count_c_m();
						
					} catch (Exception ez) {
						
						this.cancel(true);
						
						// If resending itself throws, No_Connection is opened with a page label
						// that matches send_to_server and with the original message.
						Intent intent = new Intent(Client_Main.this, No_Connection.class);
						if (send_to_server.equals("change_profil")) intent.putExtra("name_page", "Client_Main-> send_to_server(String str_myJson) /CHANGE PROFIL/");
						if (send_to_server.equals("get_count")) intent.putExtra("name_page", "Client_Main-> send_to_server(String str_myJson) /GET COUNT/");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
						
					}
				} else {
								
					Intent intent = new Intent(Client_Main.this, No_Connection.class);
					if (send_to_server.equals("change_profil")) intent.putExtra("name_page", "Client_Main-> send_to_server(String str_myJson) /CHANGE PROFIL/");
					if (send_to_server.equals("get_count")) intent.putExtra("name_page", "Client_Main-> send_to_server(String str_myJson) /GET COUNT/");
					intent.putExtra("msgToServer", msgToServer);
					startActivity(intent);
						
				}
	
	        } finally {
	            // Each close is tried separately, so one failure does not skip the others.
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
		        
	        
	        // Hands the task's response field to answer(); it equals result, because
	        // doInBackground returns it. repeat is cleared only after answer() has run.
	        answer (response);
	        repeat = 0;
	        
	        
	    }
	}
    
	
    /**
     * Handles every MyClientTask reply. "Welcome" means the switch to master succeeded, and "-1"
     * or a missing registration id shows dialog 6. Any reply other than "Welcome", "NotChange" or
     * "-1" is read as JSON with count and optional company and cur_version fields.
     */
    public void answer(String res) { // считываем пришедший ответ
    	
    	
    	// The task reference is cleared and progress hidden for every reply, including an empty
    	// one.
    	myClientTask = null;
    	progress_c.setVisibility(View.INVISIBLE);
		tv_for_progress_c.setVisibility(View.INVISIBLE);
		
    	if (res != null) {
	    	
    		if (res.equals("Welcome")) {
				
				
    			// The switch time is stored in Pref in dd.MM.yyyy HH:mm:ss form; the
    			// btn_change_profil_c handler later checks it for emptiness. The type, "master"
    			// after profil_change, is written to DB_PREF before Master_Main starts.
    			Date d = new Date();
    	        CHANGED_PROFIL = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(d);
    	        Pref.getInstance(ctx).setCHANGED_PROFIL(CHANGED_PROFIL);
	    		EDIT_DB_PREF ();
	    		
	    		startActivity(new Intent(this, Master_Main.class)); 
	    		
	    		try {
        			new YandexAdInterstitial(Client_Main.this);
        		} catch (Exception e) { }
	    		
	    		// After a 500 ms pause, a new thread creates NetReceiveMSG with the application
	    		// context, which outlives this activity as it finishes just below.
	    		new Thread(new Runnable() {
	                
					public void run(){
	                	
						try {
							TimeUnit.MILLISECONDS.sleep(500);
						} catch (Exception ez) { }
						
			        	new NetReceiveMSG(getApplicationContext(), "Client_Main");
			        	
	                	
					}
				}).start();
	    		
	    		finish();
	    		
			}
    		
    		// This test is separate from the Welcome branch, so a registration id of 0 alone also
    		// shows dialog 6 and sets REG to 0 in Pref.
    		if (res.equals("-1") || A_First_id_REG == 0) {
    			
    			showDialog(6);
    			Pref.getInstance(ctx).setREG(0);	    			
    			
			}
			
			
	    	// The empty if-body leaves only the remaining replies to the JSON branch.
	    	if (res.equals("Welcome") || res.equals("NotChange") || res.equals("-1") ) { } else {
	    		try {
	    			  JSONObject jsonObject = new JSONObject(res);
	    			  // A missing "count" throws JSONException, which skips the rest of the JSON
	    			  // handling, including the company and version checks.
	    			  String count_c = jsonObject.getString("count");
	    			  tv_count_c.setText(count_c);
	    			  String company = "";
	    			  // company stays "" when the key is absent, which enables the profile-switch
	    			  // button.
	    			  try {
	    				  
							company = jsonObject.getString("company");
    						
					  } catch (Exception e) { }
					  btn_change_profil_c.setEnabled(company.isEmpty());
					  
					  try {
	    			  
						  // A matching version clears the count of times the update was put off, a
						  // different one shows dialog 7, and a missing key is ignored.
						  String cur_version = jsonObject.getString("cur_version");
		    				
						  if (cur_version.equals(getResources().getText(R.string.version))) {
		    				
								UPDATE = 0;
								Pref.getInstance(ctx).setUPDATE(UPDATE);
		 	    			
					      } else showDialog(7);
		    			  
					  } catch (Exception e) { }
								    			  
					} catch (JSONException ex) { }
    			
	    		
	    		// Runs after the JSON handling whether or not parsing succeeded, whenever no city
	    		// is loaded.
	    		if (A_First_CITY == null || A_First_CITY.isEmpty()) {
	    			
	    			CustomToast.makeText(Client_Main.this, 
	                     								"Внимание!\nВам необходимо еще раз выбрать РЕГИОН и ГОРОД в меню \"Мой профиль\".",
	                     								Toast.LENGTH_LONG,
	                     								"error"
	                     								).show();
	    			
	    		}	
	    			
			}
    	}
    }
    
    
    
    /**
     * Counts CLIENT_Message rows with flag=1 for the messages label, the same way NEW_COUNT_ORDER
     * counts orders, but waits 500 ms before falling back to a read-only database.
     */
    public int NEW_COUNT_NAME_BTN () {

		DBHelper dbHelper = new DBHelper(Client_Main.this);

		SQLiteDatabase database;
		try {
			database = dbHelper.getWritableDatabase();

		} catch (SQLiteException e) {

			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException ez) { }

			database = dbHelper.getReadableDatabase();

		}

		Cursor cur = database
				.rawQuery("select count(*) as count_ from CLIENT_Message where flag=1;",
						null);

		int count = 0;

		if (cur != null) {

			if (cur.moveToFirst()) {
				int columnIndex = cur.getColumnIndexOrThrow("count_");
				count = cur.getInt(columnIndex);
			}
			cur.close();
		}
		database.close();
		dbHelper.close();

		return count;
	}
    
    
    
     @Override
     protected Dialog onCreateDialog(int id) {
    	 
		// Each id builds a new view and sets dialog_FLAG. showDialog reuses a dialog it has
		// already created, so the handlers call removeDialog so that the next showDialog with that
		// id runs this code again.
		if (id == 6) {
    		
    		dialog_FLAG = 6;
    		
			// Обновление приложения
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_custom_msg, null);
		
								
			img_dialog = (ImageView) layout.findViewById(R.id.img_dialog);
			img_dialog.setImageResource(R.drawable.small_client);
			
			dialog_btn_cansel = (Button) layout.findViewById(R.id.dialog_btn_cansel);
			dialog_btn_cansel.setOnClickListener(this);
			dialog_btn_cansel.setText("Выход");
			
			dialog_btn_next = (Button) layout.findViewById(R.id.dialog_btn_next);
			dialog_btn_next.setOnClickListener(this);
			dialog_btn_next.setText("Обновить");
    		
			tv_dialog_title = (TextView) layout.findViewById(R.id.tv_dialog_title);
    		tv_dialog_title.setText("Внимание!");
			
    		tv_dialog_text = (TextView) layout.findViewById(R.id.tv_dialog_text);
    		tv_dialog_text.setText("Для синхронизации данных просим проверить наличие обновления и пройти повторную регистрацию после перезапуска приложения.\n\nСпасибо за понимание.");
			
			AlertDialog.Builder builder  = new AlertDialog.Builder(this);
			builder.setView(layout);

				
			// Not cancellable, so the dialog's buttons are the only way to close it.
			builder.setCancelable(false);
				
			return builder.create();				
				
    	}
		
		if (id == 7) { 	// Проверка версии
    		
    		dialog_FLAG = 7;
    		
    		// UPDATE is read again from Pref so the label and text match the stored count: below
    		// max_update the cancel button puts the update off, and at or above it the button
    		// exits.
    		UPDATE = Pref.getInstance(ctx).getUPDATE();
    		
			// Обновление приложения
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_custom_msg, null);
		
								
			img_dialog = (ImageView) layout.findViewById(R.id.img_dialog);
			img_dialog.setImageResource(R.drawable.small_client);
			
			dialog_btn_cansel = (Button) layout.findViewById(R.id.dialog_btn_cansel);
			dialog_btn_cansel.setOnClickListener(this);
			
			dialog_btn_next = (Button) layout.findViewById(R.id.dialog_btn_next);
			dialog_btn_next.setOnClickListener(this);
			dialog_btn_next.setText("Обновить");
    		
			tv_dialog_title = (TextView) layout.findViewById(R.id.tv_dialog_title);
    		tv_dialog_title.setText("Внимание!");
			
    		tv_dialog_text = (TextView) layout.findViewById(R.id.tv_dialog_text);
    		
    		
    		if (UPDATE < Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
			
    			dialog_btn_cansel.setText("Не сейчас");
    			tv_dialog_text.setText("Вам доступна новая версия приложения. Рекомендуем обновить, в противном случае возможна некорректная работа.\n\nСпасибо за понимание.");
    			
    		} else if (UPDATE >= Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
				
    			dialog_btn_cansel.setText("Выход");
    			tv_dialog_text.setText("Вам доступна новая версия приложения. Необходимо обновиться, так как предыдущая версия возможно уже не поддерживается.\n\nСпасибо за понимание.");
    			
    		}	
			
    		AlertDialog.Builder builder  = new AlertDialog.Builder(this);
			builder.setView(layout);

				
			builder.setCancelable(false);
			return builder.create();				
				
    	}
    	
    	if (id == 17) { 	// Доп.вопрос

    		dialog_FLAG = 17;
    		
    	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_custom, null);
			
			img_dialog = (ImageView) layout.findViewById(R.id.img_dialog);
			img_dialog.setImageResource(R.drawable.small_client);
			
			dialog_rbtn1 = (RadioButton) layout.findViewById(R.id.dialog_rbtn1);
			dialog_rbtn1.setOnCheckedChangeListener(this);
			dialog_rbtn2 = (RadioButton) layout.findViewById(R.id.dialog_rbtn2);
			dialog_rbtn2.setOnCheckedChangeListener(this);
			
			dialog_btn_cansel = (Button) layout.findViewById(R.id.dialog_btn_cansel);
			dialog_btn_cansel.setOnClickListener(this);
			dialog_btn_next = (Button) layout.findViewById(R.id.dialog_btn_next);
			dialog_btn_next.setOnClickListener(this);

			// Both radio buttons start unchecked and next starts disabled; onCheckedChanged
			// enables next and records dlg_rbtn when one is picked. dlg_rbtn itself is not reset
			// here.
			dialog_rbtn1.setTextColor(Color.BLACK);
			dialog_rbtn2.setTextColor(Color.BLACK);
			dialog_rbtn1.setChecked(false);
			dialog_rbtn2.setChecked(false);
			dialog_btn_next.setEnabled(false);
				
			AlertDialog.Builder builder  = new AlertDialog.Builder(this);
			builder.setView(layout);
				
			builder.setCancelable(false);
			return builder.create();
				
    		
    	}
			
    	
    	if (id == 39) { // настройки 
    		
    		// Any dialog still registered under dialog_FLAG is removed first, so the timer's
    		// dialog does not appear over another one; any exception from that is ignored.
    		try {
        		removeDialog(dialog_FLAG);
        	} catch (Exception ez) { }
    		
    		dialog_FLAG = 39;
    		
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_custom_msg2, null);
		
								
			img_dialog2 = (ImageView) layout.findViewById(R.id.img_dialog2);
			img_dialog2.setImageResource(R.drawable.small_client);
			
			
			dialog_btn_later2 = (Button) layout.findViewById(R.id.dialog_btn_later2);
			dialog_btn_later2.setOnClickListener(this);
			dialog_btn_chk_now2 = (Button) layout.findViewById(R.id.dialog_btn_chk_now2);
			dialog_btn_chk_now2.setOnClickListener(this);
			dialog_btn_chk_now2.setText("Перейти к инструкции");	
			
			tv_dialog_title2 = (TextView) layout.findViewById(R.id.tv_dialog_title2);
			tv_dialog_title2.setText("Это Важно!");
			
			tv_dialog_text2 = (TextView) layout.findViewById(R.id.tv_dialog_text2);
			String text = "Если у Вас на телефоне Android 6.0 и выше, то Вам необходимо разрешить работу приложения в фоновом режиме для получения уведомлений после выхода телефона из режима блокировки, в противном случае уведомления могут не приходить";
			tv_dialog_text2.setText(text);
			
    		dialog_chk_remind2 = (CheckBox) layout.findViewById(R.id.dialog_chk_remind2);
    		dialog_chk_remind2.setOnCheckedChangeListener(this);
			
			AlertDialog.Builder builder  = new AlertDialog.Builder(this);
			builder.setView(layout);

				
			builder.setCancelable(false);
				
			return builder.create();				
				
    	}
			
		
		// Ids other than 6, 7, 17 and 39 fall through to the platform default.
		return super.onCreateDialog(id);
	}
    
    
    // сохранение данных при ориентации телефона 
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only data_city is saved; onCreate rebuilds the other fields.
        outState.putStringArray("data_city", data_city);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        data_city = savedInstanceState.getStringArray("data_city");
    }

    
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Checking a radio button turns its text white and sets dlg_rbtn; unchecking turns it
		// black. setChecked(true) on a button that is already checked does not fire the listener
		// again. Any change enables next.
		if (buttonView.getId() == R.id.dialog_rbtn1) {
			
			
			if (dialog_rbtn1.isChecked()) {
		
				dialog_rbtn1.setTextColor(Color.WHITE);
				dialog_rbtn1.setChecked(true);	
				dlg_rbtn = 1;
				
			} else {
				
				dialog_rbtn1.setTextColor(Color.BLACK);
			}	
			dialog_btn_next.setEnabled(true);
				
		}
		if (buttonView.getId() == R.id.dialog_rbtn2) {
			
			
			if (dialog_rbtn2.isChecked()) {
				
				dialog_rbtn2.setTextColor(Color.WHITE);
				dialog_rbtn2.setChecked(true);
				dlg_rbtn = 2;
				
			} else {
				
				dialog_rbtn2.setTextColor(Color.BLACK);
			}
			dialog_btn_next.setEnabled(true);
		
		}
		
		
		// настройки
		if (buttonView.getId() == R.id.dialog_chk_remind2) {
			
			// SETTINGS_CHECK follows the reminder box, 1 when checked and 0 when not, and the
			// later button's label switches between "Ok" and "Позже". Nothing is saved until a
			// dialog 39 button is tapped.
			if (buttonView.isChecked()) {
				
				SETTINGS_CHECK = 1;
				
				dialog_chk_remind2.setTextColor(Color.WHITE);
				dialog_btn_later2.setText("Ok");
				
			} else {
				SETTINGS_CHECK = 0;
				dialog_chk_remind2.setTextColor(Color.BLACK);
				dialog_btn_later2.setText("Позже");
				
			}
			
		}

	}
    
	
	/**
	 * Offers a plain-text share message through the system chooser; ActivityNotFoundException
	 * shows a warning toast.
	 */
	private void Share_Link () {	// отправка интент
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		String text = "Добрый день!\nЯ использую приложение \"Муж на Час прямо сейчас\".\n\nСкачать\nhttps://play.google.com/store/apps/details?id=ru.dorvivia.t_muzh_na_chas\n\nили тут:\n\nhttps://store.nashstore.ru";
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");

		try {
		    startActivity(Intent.createChooser(sendIntent,"Поделиться ссылкой"));
		} catch (ActivityNotFoundException ex) {
		    
			CustomToast.makeText(getApplicationContext(), 
					                                    "Упс-с. Похоже Вы не можете поделиться ссылкой",
					                                    Toast.LENGTH_SHORT,
					                                    "warning"
					                                    ).show();
		    
		}
		
	}
	

    ///  метод для синхронизации данных с сервером
	
    private void SYNC_DATA() {
	
    	// Sends the "sync_data" command with whatever registration id, phone, type, city and
    	// region code were loaded, some of which may be 0, null or empty, plus this fixed info
    	// tag. MySyncData handles the reply.
    	String info = "Client_Main";
    	
    	JSONObject json = new JSONObject();
		try {

			json.put("command", "sync_data");
			json.put("id_REG", A_First_id_REG);
			json.put("phone", A_First_PHONE);
			json.put("type", A_First_TYPE);
			json.put("city", A_First_CITY);
			json.put("region_code", A_First_REGION_CODE);
			json.put("info", info);

			MySyncData myClientTask_SYNC_DATA = new MySyncData(A_First_IP_SERVER, PORT_SERVER, json.toString());
			myClientTask_SYNC_DATA.execute();

			
			progress_c.setVisibility(View.VISIBLE);
			tv_for_progress_c.setVisibility(View.VISIBLE);
			
		} catch (JSONException ex) {

		}
	}
 
    
    /**
     * Same one-message UTF exchange as MyClientTask, but with a 10 s read timeout and with its own
     * reply handling in onPostExecute instead of answer().
     */
    public class MySyncData extends AsyncTask<Void, Void, String> {

		String dstAddress;
		int dstPort;
		String response = "";
		String msgToServer; 

		MySyncData(String addr, int port, String msgTo) {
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
				socket = new Socket(dstAddress, dstPort);
				
				// setSoTimeout limits each read to 10000 ms. A timeout shows up as
				// SocketTimeoutException, an IOException, and goes into the retry path below.
				socket.setSoTimeout(10000);
				
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());
			

				if (msgToServer != null) {
					dataOutputStream.writeUTF(msgToServer);
					dataOutputStream.flush();
				}

				response = dataInputStream.readUTF();

			} catch (UnknownHostException e) {

				// An unknown host puts this message into response. It is longer than 2 characters,
				// so onPostExecute tries to parse it as JSON, fails silently, and still calls
				// get_count_c_m.
				response = "UnknownHostException: " + e;

			} catch (IOException ec) { 
						
				// Retries share the repeat counter with MyClientTask and follow the same limit:
				// while repeat is 0 to 5, SYNC_DATA is called again after 2 s; after that,
				// No_Connection opens.
				if (repeat <= 5) { 
					try {
			
						repeat += 1;
				            
						try {
							TimeUnit.MILLISECONDS.sleep(2000);
						} catch (InterruptedException e1) { }
							
						this.cancel(true);
						SYNC_DATA ();
						
					} catch (Exception ez) {
							
						this.cancel(true);
						
						Intent intent = new Intent(Client_Main.this, No_Connection.class);
						intent.putExtra("name_page", "Client_Main-> sync_date (String str_myJson) /sync_date/");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
						
					}
				} else {
						
					Intent intent = new Intent(Client_Main.this, No_Connection.class);
					intent.putExtra("name_page", "Client_Main-> sync_date (String str_myJson) /sync_date/");
					intent.putExtra("msgToServer", msgToServer);
					startActivity(intent);
						
				}
					
			} finally {
				
				// Closing the socket also closes its input and output streams.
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
			}

			return response;
		}

		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// repeat and the progress views are reset before the reply is checked, so they reset
			// after every completed attempt.
			repeat = 0;
			progress_c.setVisibility(View.INVISIBLE);
			tv_for_progress_c.setVisibility(View.INVISIBLE);
			
			
			// The reply's length decides the case. More than 2 characters is taken as the user's
			// JSON record, and exactly 2 means no record, which sets REG to 0 and shows dialog 6.
			// A shorter reply, such as "" after a failed read, changes nothing.
			if (response != null) {
				if (response.length() > 2) {
					// пришел json - записываем данные
					
					try {
						
						JSONObject jsonObject = new JSONObject(response);
						// All five keys are read before any field is written, so one missing key
						// throws JSONException and leaves everything unchanged.
						int id_REG2 = jsonObject.getInt("id_REG");
						String phone2 = jsonObject.getString("phone");
						String type2 = jsonObject.getString("type");
						String city2 = jsonObject.getString("city");
						String region_code2 = jsonObject.getString("region_code");
						
			  			
	    					
			  			// вот тут записываем данные  
			  			if (id_REG2 > 0) {
			  				
			  				// Only a positive id and non-empty strings overwrite the loaded
			  				// values. Each accepted value goes to DB_PREF or Pref, and type goes
			  				// through EDIT_DB_PREF.
			  				A_First_id_REG = id_REG2;
			  				
			  				new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("id_REG", Integer.toString(A_First_id_REG), 0);
							
			  			}
			  			
			  			if (!phone2.isEmpty()) {
			  				
			  				A_First_PHONE = phone2;
			  				Pref.getInstance(ctx).setPHONE(A_First_PHONE);
			  				
			  			}
			  			
			  			if (!type2.isEmpty()) {
			  				
			  				A_First_TYPE = type2;
		    				
			  				
		    				EDIT_DB_PREF ();
		    				
		    				
			  			}
			  			
			  			
			  			if (!city2.isEmpty()) {
			  				
			  				A_First_CITY = city2;
			  				
			  				new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("city", A_First_CITY, 0);
			  				
						}
			  			
			  			if (!region_code2.isEmpty()) {
			  				
			  				A_First_REGION_CODE = region_code2;
			  				
			  				new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("region_code", A_First_REGION_CODE, 0);
			  				
						}
			  			
		            } catch (JSONException ex) { }
					
					try {
						// The count request follows any reply longer than 2 characters, even if
						// parsing failed, and uses whatever values are loaded at that point.
						get_count_c_m();
					} catch (InterruptedException | ExecutionException | TimeoutException e) { }
					
				} else if (response.length() == 2) {
					
					Pref.getInstance(ctx).setREG(0);
	    			
	    			showDialog(6);
	    			
				}

		    }
		}
	}    
    
    
    private void SETTINGS_CHECK () {
    	
    	// The SDK threshold comes from a resource string parsed as an int, so it must hold a plain
    	// integer.
    	if (Build.VERSION.SDK_INT >= Integer.parseInt(getResources().getText(R.string.SDK_INT_settings).toString())) {
    		
	    	SETTINGS_CHECK = Pref.getInstance(ctx).getSETTINGS_CHECK();
	    	// A stored 0 means the reminder was never confirmed, so the timer for dialog 39
	    	// starts.
	    	if (SETTINGS_CHECK == 0) {
	    		
	    		startdowntimer ();
	    		
	    		
	    	}
    		
    	}
    	
    }
    
    
    
    /**
     * Replaces any running timer, then counts down wait_dlg_settings seconds. For example, a value
     * of 30 gives 30 × 1000 = 30000 ms, with 1000 ms ticks that do nothing. onFinish shows dialog
     * 39 and ignores any exception.
     */
    public void startdowntimer() {
    	if (downtimer != null) {
    		downtimer.cancel();
    	}

    	downtimer = new CountDownTimer(Integer.parseInt(getResources().getText(R.string.wait_dlg_settings).toString()) * 1000, 1000) {
    		public void onTick(long millisUntilFinished) {
    		}
    		public void onFinish() {	
    			try {
    				showDialog(39);  
    			} catch (Exception ex) { }
    		}
    	}.start();
    }
    
    
    /**
     * Writes A_First_TYPE to the "type" entry of DB_PREF. It is called after a successful profile
     * switch and after a sync returns a type.
     */
    private void EDIT_DB_PREF () {
    	
    	new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("type", A_First_TYPE,0);
    	
    }
    
    
    
    
}
