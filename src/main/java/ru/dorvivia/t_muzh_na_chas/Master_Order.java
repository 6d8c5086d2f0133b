/*
 * Shows the master's open orders, which are rows of the local Master_Order table with status 0, in
 * a list, and lets the master create one personal test order. onStart calls GET_ORDERS each time
 * the screen becomes visible; it refills the shared static order_box and sets a new adapter.
 * Tapping a row opens Master_Order_Choose. The test-order and info images open custom dialogs 27
 * and 28, and their buttons call back into onClick, where dialog_FLAG tells which dialog is
 * showing. Confirming the test order inserts a row on a background thread, posts a notification,
 * marks the test order as used in Pref and reloads the list on the UI thread.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Master_Order extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Filled in onCreate only for a registered user (id_REG not 0). Otherwise PHONE, CITY and
	 * IP_SERVER stay empty and TYPE stays null.
	 */
	String PHONE = "", CITY = "", IP_SERVER = "", TYPE, ORDER_TYPE;
	/**
	 * dialog_FLAG holds the id of the dialog last built in onCreateDialog, 27 or 28, so the shared
	 * dialog buttons know which dialog they belong to.
	 */
	int id_REG = 0, dialog_FLAG;
	Context ctx;
	ListView list_order_m;
    /**
     * Static, so every instance of this screen shares the same list and adapter.
     */
    static MasterOrderBoxAdapter order_adapter;
	static ArrayList<MasterOrderBox> order_box = new ArrayList<MasterOrderBox>();
    ImageView img_order_m_back, img_test_order, img_vopros, img_dialog;
    Button dialog_btn_cansel, dialog_btn_next;
    TextView tv_dialog_title, tv_dialog_text;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_order);
        ctx = this;
                
        img_order_m_back = (ImageView) findViewById(R.id.img_order_m_back);
        img_order_m_back.setOnClickListener(this);

        img_test_order = (ImageView) findViewById(R.id.img_test_order);
        img_test_order.setOnClickListener(this);
        img_vopros = (ImageView) findViewById(R.id.img_vopros);
        img_vopros.setOnClickListener(this);
                
		list_order_m = (ListView) findViewById(R.id.list_order_m);
		list_order_m.setOnItemClickListener(this);
		
  	  	// parseInt throws NumberFormatException if the stored value is not a whole number. A value
  	  	// of 0 means no registration, and the test-order button is then hidden.
  	  	id_REG = Integer.parseInt(new DBUse(ctx, "DB_PREF").DB_READ_PREF("id_REG"));
        if (id_REG == 0) {
      	  img_test_order.setVisibility(View.INVISIBLE);
        }
        else {
      	  img_test_order.setVisibility(View.VISIBLE);
      	  PHONE = Pref.getInstance(ctx).getPHONE();
      	  IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
      	  TYPE = new DBUse(ctx, "DB_PREF").DB_READ_PREF("type");
      	  CITY = new DBUse(ctx, "DB_PREF").DB_READ_PREF("city");
        }        

        // Runs after the registration branch, so a test order that was already created hides the
        // button even for a registered user.
        if (Pref.getInstance(ctx).get_FLAG_TEST_ORDER()>=1) {
      	  img_test_order.setVisibility(View.INVISIBLE);
        }

    }
    
    
    @Override
	protected void onStart() {
		super.onStart();	
		// Reloading on every onStart makes changes made in Master_Order_Choose show up when the
		// user comes back to this screen.
		GET_ORDERS();
	}

    
	public void GET_ORDERS() {
		DBHelper dbhelper = new DBHelper(this);
	    SQLiteDatabase db_h;
	    // If the writable open fails, the readable fallback is enough here because this method
	    // only runs a SELECT.
	    try {db_h = dbhelper.getWritableDatabase();}
	    catch (SQLiteException ex) {db_h = dbhelper.getReadableDatabase();}
	    
	    String SELECT = "select * from Master_Order where status=0";
	    // The list is cleared before the query so repeated calls do not duplicate rows.
	    order_box.clear();
	    Cursor cur = db_h.rawQuery(SELECT, null);
	    if (cur != null ) {
	    	if (cur.moveToFirst()) {
	    		do {
	    			// The arguments follow the table's column order. For the test order, bbb holds
	    			// the order type "1" written by CREATE_TEST_ORDER.
	    			order_box.add(new MasterOrderBox(
	    				cur.getInt(cur.getColumnIndexOrThrow("_id")), 
	    				cur.getString(cur.getColumnIndexOrThrow("service_name")),
	    				cur.getInt(cur.getColumnIndexOrThrow("id_REG_clienta")),
	    				cur.getString(cur.getColumnIndexOrThrow("phone_clienta")),
	    				cur.getString(cur.getColumnIndexOrThrow("date_order")),
	    				cur.getString(cur.getColumnIndexOrThrow("detali_address")),
	    				cur.getString(cur.getColumnIndexOrThrow("detali_date_time")),
	    				cur.getString(cur.getColumnIndexOrThrow("detali_text")),
	    				cur.getInt(cur.getColumnIndexOrThrow("id_Order")), 
	    				cur.getInt(cur.getColumnIndexOrThrow("status")),
	    				cur.getString(cur.getColumnIndexOrThrow("bbb"))    				
	    				));
	    		} while (cur.moveToNext());
	    	}
	    	cur.close();
	    }
	    db_h.close();
	    dbhelper.close();
	    
	    // A new adapter is built on each call over the same static list.
	    order_adapter = new MasterOrderBoxAdapter(this, order_box);
		list_order_m.setAdapter(order_adapter);
	}
    
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.img_order_m_back) {
			this.finish();
		}
		
		if (v.getId() == R.id.img_test_order) {
//-------- Создание тестового заказа ---------------------------------------------
			if (Pref.getInstance(ctx).get_FLAG_TEST_ORDER() == 0) {
				showDialog(27);
			}
		}
		
		if (v.getId() == R.id.img_vopros) {
			showDialog(28);
		}

		
//------------------ создание тестового заказа ----------------
        if (v.getId() == R.id.dialog_btn_next) {
        	if (dialog_FLAG==27) {
        		// removeDialog drops the cached dialog, so the next showDialog runs onCreateDialog
        		// again and resets dialog_FLAG.
        		removeDialog(27);
				// The background thread waits 3 seconds and then inserts the order. An
				// interruption only cuts the wait short; the insert still runs.
				new Thread(() -> {
		        	try {
		        		TimeUnit.SECONDS.sleep(3);
		        	} catch (InterruptedException ex) {			        		
		        	}
	        		CREATE_TEST_ORDER();
	      			// Views may only be touched on the UI thread. GET_ORDERS installs a new
	      			// adapter, so notifyDataSetChanged acts on that new one.
	      			runOnUiThread(() -> {
	      				GET_ORDERS();
	      				order_adapter.notifyDataSetChanged();
	      				});								
				}).start();
    			// The button is hidden right away, before the delayed insert finishes, so it
    			// cannot be tapped again during the wait.
    			img_test_order.setVisibility(View.INVISIBLE);
        	}
        	if (dialog_FLAG==28) {
        		removeDialog(28);
        	}
        }
        // Only dialog 27 registers a listener on the cancel button; in dialog 28 that button is
        // invisible.
        if (v.getId() == R.id.dialog_btn_cansel) {
        	if (dialog_FLAG==27) {
    			removeDialog(27);
        	}
        }
	}	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent ii;
		ii = new Intent(this, Master_Order_Choose.class);
		// The position refers to order_box as it was last loaded by GET_ORDERS.
		ii.putExtra("position", position);
		ii.putExtra("status", 0);
		ii.putExtra("_id", order_box.get(position).id_order);

		startActivity(ii);				
		
	}
	

    @Override
    protected Dialog onCreateDialog(int id) {
    	
        // showDialog caches each dialog by id, so this runs on the first show and again after each
        // removeDialog.
        if (id == 27) {
        	dialog_FLAG=27;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_custom_msg, null);
            img_dialog = (ImageView) view.findViewById(R.id.img_dialog);
         	img_dialog.setImageResource(R.drawable.small_client);
         	dialog_btn_cansel = (Button) view.findViewById(R.id.dialog_btn_cansel);
         	dialog_btn_cansel.setOnClickListener(this);
         	dialog_btn_cansel.setText("Отмена");
         	dialog_btn_next = (Button) view.findViewById(R.id.dialog_btn_next);
         	dialog_btn_next.setOnClickListener(this);
         	dialog_btn_next.setText("Создать");
            tv_dialog_title = (TextView) view.findViewById(R.id.tv_dialog_title);
        	tv_dialog_title.setText("Тестовый заказ");
            tv_dialog_text = (TextView) view.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Вы можете создать для себя " +"Персональный тестовый заказ ТОЛЬКО 1 РАЗ, чтобы посмотреть как это работает.\n"+
            		"При следующем запуске приложения номер в заказе будет скрыт, можете проверить что изменится.\n"+
            		"Создать Тестовый заказ?");
        	
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(view);
            // Not cancelable, so the back key does not close the dialog; only its buttons do.
            adb.setCancelable(false);
            return adb.create();
        }
        
        if (id == 28) {
        	dialog_FLAG=28;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_custom_msg, null);
            img_dialog = (ImageView) view.findViewById(R.id.img_dialog);
         	img_dialog.setImageResource(R.drawable.small_client);
         	dialog_btn_cansel = (Button) view.findViewById(R.id.dialog_btn_cansel);
         	// The info dialog has a single confirm button, so the cancel button is hidden.
         	dialog_btn_cansel.setVisibility(View.INVISIBLE);
         	dialog_btn_next = (Button) view.findViewById(R.id.dialog_btn_next);
         	dialog_btn_next.setOnClickListener(this);
         	dialog_btn_next.setText("Понятно");
            tv_dialog_title = (TextView) view.findViewById(R.id.tv_dialog_title);
        	tv_dialog_title.setText("Информация!");
            tv_dialog_text = (TextView) view.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("В это меню приходят только те заказы (Персональные и Общие), которые соответствуют Вашему профилю, а именно, согласно: "+
            		"специализациям, наличию фото паспорта, фото работ и указанного города.");
        	
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(view);
            adb.setCancelable(false);
            return adb.create();
        }
           

      return super.onCreateDialog(id);
    }	
    
    /**
     * Returns the service for the first CHK flag that is set, checked from 1 to 10. For example,
     * if CHK1 is off and CHK2 and CHK5 are on, it returns services[1]. If no flag is set, it
     * returns an empty string.
     */
    private String Get_Service_name() {
    	Services services = new Services();
    	if (Pref.getInstance(ctx).getCHK1()) return services.services[0];
    	if (Pref.getInstance(ctx).getCHK2()) return services.services[1];
    	if (Pref.getInstance(ctx).getCHK3()) return services.services[2];
    	if (Pref.getInstance(ctx).getCHK4()) return services.services[3];
    	if (Pref.getInstance(ctx).getCHK5()) return services.services[4];
    	if (Pref.getInstance(ctx).getCHK6()) return services.services[5];
    	if (Pref.getInstance(ctx).getCHK7()) return services.services[6];
    	if (Pref.getInstance(ctx).getCHK8()) return services.services[7];
    	if (Pref.getInstance(ctx).getCHK9()) return services.services[8];
    	if (Pref.getInstance(ctx).getCHK10()) return services.services[9];
    	return "";
    }    
    
    
	private void CREATE_TEST_ORDER() {
		
		ContentValues cv = new ContentValues();			
		DBHelper dbhelper = new DBHelper(this);
	    SQLiteDatabase db_h;
	    try {db_h = dbhelper.getWritableDatabase();}
	    catch (SQLiteException ex) {db_h = dbhelper.getReadableDatabase();}
	    
	    // "1" marks a personal order, so NOTIFY_NEW_ORDER uses the personal-order text.
	    ORDER_TYPE = "1";
	    	    
	    cv.put("service_name", Get_Service_name());
	    // Throws NumberFormatException if the stored id_REG is not numeric, and then the row is
	    // not inserted.
	    cv.put("id_REG_clienta", Integer.parseInt(new DBUse(ctx, "DB_PREF").DB_READ_PREF("id_REG")) );
	    cv.put("phone_clienta", Pref.getInstance(ctx).getPHONE());
	    cv.put("date_order", Pref.getInstance(ctx).getDate());
	    // The master's own city is used as the order address.
	    cv.put("detali_address", new DBUse(ctx, "DB_PREF").DB_READ_PREF("city"));
	    cv.put("detali_date_time", Pref.getInstance(ctx).getDate());
	    cv.put("detali_text", "Уважаемый Мастер!\n\n"+
	    		"Это Персональный Тестовый заказ, созданный Вами в качестве примера.\n"+
	    		"Персональный заказ доступен только тому Мастеру, которому он предназначен, другие Мастера его получить не могут, "+
	    		"если только Клиент сам не предоставит им доступ, сделав тем самым заказ Общим.\n\n"+
	    		"В качестве номера Клиента указан Ваш номер, чтобы вы без боязни могли попробовать позвонить на него. (Внимание! Звонок самому себе не состоится!)\n\n"+
	    		"При следующем запуске приложения номер Клиента в Тестовом заказе (т.е. Ваш номер) будет скрыт. Это будет имитация случая, когда Клиент отклоняет у себя Вашу кандидатуру по конкретному заказу (увы, такое бывает).\n\n"+
	    		"Вы можете удалить данный заказ или переместить его в историю заказов (кнопка \"Заказ выполнен\"), но второй раз создать тестовый заказ Вы не сможете. \n"+
	    		"Рекомендуем нажать \"Заказ выполнен\" после перезапуска приложения для сохранения данной информации.\n\n"+ 
	    		"Спасибо");
	    cv.put("id_Order", 0);
	    cv.put("status", 0);
   	    cv.put("bbb", ORDER_TYPE);
	   
	   	// SQLiteDatabase.insert returns -1 on error instead of throwing, so the steps below still
	   	// run after a failed insert.
	   	db_h.beginTransaction();  	
	    db_h.insert("Master_Order", null, cv);
	    db_h.setTransactionSuccessful();
	    db_h.endTransaction();
	    	    
	    int count_ = 0;
		// Counts rows of every status. For example, 4 rows after the insert give notification id
		// 4.
		Cursor cur = db_h.rawQuery("select count(*) as count_ from Master_Order", null);
	    if (cur != null ) {
	    	if (cur.moveToFirst()) {
	    		count_ = cur.getInt(cur.getColumnIndexOrThrow("count_"));
	    	}
	    	cur.close();
	    }
	    
	    NOTIFY_NEW_ORDER(count_, ORDER_TYPE);

	    db_h.close();
	    dbhelper.close();
	    
	    // Set last, after the insert and the notification, and read by onCreate and onClick to
	    // block a second test order.
	    Pref.getInstance(this).set_FLAG_TEST_ORDER(1);
	}

    
    
    /**
     * id is the notification id, so posting again with the same id replaces the earlier
     * notification.
     */
    public void NOTIFY_NEW_ORDER(int id, String order_type) {	
    	Notification notif;
    	String ORDER;
    	if (order_type.equals("1")) {
    		ORDER = "Персональный ЗАКАЗ, "+Pref.getInstance(this).getDate();
    	}
    	else {
    		ORDER = "Есть новый ЗАКАЗ, "+Pref.getInstance(this).getDate();
    	}
    	    	    			    			
		// Tapping the notification opens A_First with the title and order text as extras.
		Intent ii = new Intent(this, A_First.class);
		ii.putExtra("title", "Муж на час");
		ii.putExtra("text", ORDER);

		PendingIntent pI;
    	// From Android 12 on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
    	// added there.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    		pI = PendingIntent.getActivity(this, 0, ii,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	}
    	else {
    		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
    		// extras with the latest text.
    		pI = PendingIntent.getActivity(this, 0, ii, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    		
    	NotificationCompat.Builder NB = new NotificationCompat.Builder(this);    	
		NB .setSmallIcon(R.drawable.small_client)
	   	   .setTicker("Муж на час")
	   	   .setContentTitle("Муж на час")
	   	   .setContentText(ORDER)
	   	   .setContentIntent(pI)
	   	   .setAutoCancel(true);
		notif = NB.build();

		// Only the stored values 0 and 1 set a defaults value; any other value keeps what the
		// builder produced.
		int SOUND = Pref.getInstance(this).getSOUND_ORDER();
		if (SOUND == 0) {
			notif.defaults = 21;
		}
		else if (SOUND == 1) {
			notif.defaults = 20;
		}
    	
		
		NotificationManager mNotMan =  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotMan.notify(id, notif);
    }	
	
}
