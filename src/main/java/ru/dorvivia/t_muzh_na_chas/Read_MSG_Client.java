/*
 * Shows one client message loaded from the local SQLite table CLIENT_Message. The row's
 * will_answer value chooses which action panel appears: a reply button, start and stop of a master
 * search for the order, or accept and reject of a proposing master with call and WhatsApp icons.
 * onCreate loads the row, marks it read, and restores button enablement from column bbb, which
 * UPDATE_FLAG_ENABLED_BTN rewrites after each action. Each server exchange runs in an AsyncTask
 * that sends one JSON request with writeUTF and reads the reply with readUTF. A matching handler
 * on the UI thread then shows a toast or writes to Client_Order, and a profile lookup fills the
 * static box_master list behind the list view.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the panel buttons, the back and copy icons and the buttons
 * inside the confirmation dialogs, and as item listener for the master list. onClick tells these
 * sources apart only by view id, so every id it checks must be distinct across the screen layout
 * and the dialog layout.
 */
public class Read_MSG_Client extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    TextView tv_answer_c;
    Button btn_answer_c;
    ImageView img_admin_copy;
    ListView lv_choose_read_msg;
    LinearLayout layout_answer_c, layout_read_msg, layout_share_order, layout_share_order_;
    LinearLayout.LayoutParams lParams, lParams_order, lParams_read_msg, lParams_order_;
    /**
     * Static, so the list is shared by every instance of this screen and outlives it. It is
     * emptied by the back icon and at the start of each profile lookup, and the profile button
     * starts a lookup only while it is empty.
     */
    static ArrayList<ClientGetMaster> box_master = new ArrayList<>();
    ClientGetMasterAdapter get_master_adapter;
    ImageView img_call_to_master, img_whatsapp_c, img_MSG_back_c, img_dialog;
    TextView tv_MSG_c, tv_MSG_title_c;
    /**
     * id is the CLIENT_Message row _id from the intent. _id_NewOrder is the order id read from
     * column aaa and matched against Client_Order.id_Order. _ID_NEW_Order becomes nonzero once a
     * master is accepted for that order. send_phone must be 1 for the contact icons to act.
     */
    int id, id_REG_Master_Share, _id_NewOrder, _ID_NEW_Order, send_phone;
    Button btn_start_find_master, btn_stop_find_master, btn_accept_master, btn_reject_master, btn_look_master_share;
    LookProfilTask lookProfilTask;
    Button dialog_btn_cansel, dialog_btn_next;
    String A_First_PHONE, A_First_CITY, A_First_REGION_CODE, A_First_IP_SERVER;
    TextView tv_dialog_title, tv_dialog_text;
    ProgressBar progress_get;
    /**
     * Set by onCreateDialog to 13 or 14, so the shared dialog buttons in onClick know whether they
     * confirm an accept or a reject.
     */
    int dialog_FLAG;
    Context ctx;
    String msg_title, message;
    int will_answer;
    /**
     * Button state persisted in column bbb. "2" leaves the first actions enabled, while "1" and
     * "0" lock them as the branches in onCreate show. Unknown or unreadable values are turned into
     * "0" when the row is loaded.
     */
    String flag_enabled_btn = "2";
    /**
     * Port for the start, stop, accept and reject tasks. PORT_SERVER below holds the same number
     * and is the one the profile lookup uses.
     */
    int PORT_SERVER1 = 15051;
    /**
     * isStop and stop are reset when any task finishes. A positive stop makes the back icon cancel
     * lookProfilTask before the screen closes.
     */
    boolean isStop = false;
    int stop = 0;
    DBHelper dbh;
    SQLiteDatabase db;
    Cursor cur;
    int service_id;
    String PHONE_MASTER;

    /**
     * Connection objects used only by LookProfilTask, which resets them when it starts and closes
     * them in its finally block. The other tasks keep their own locals.
     */
    Socket socket = null;
    DataOutputStream dataOutputStream = null;
    DataInputStream dataInputStream = null;
    int PORT_SERVER = 15051;
    /**
     * Gives service names by index through services.services and the index for a name through
     * getId. These are used to build the lookup request and to label a master's extra services.
     */
    Services services = new Services();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_msg_client);
        ctx = this;

        progress_get = (ProgressBar) findViewById(R.id.progress_get);

        img_call_to_master = (ImageView) findViewById(R.id.img_call_to_master);
        img_call_to_master.setOnClickListener(this);
        img_whatsapp_c = (ImageView) findViewById(R.id.img_whatsapp_c);
        img_whatsapp_c.setOnClickListener(this);
        lv_choose_read_msg = (ListView) findViewById(R.id.lv_choose_read_msg);
        lv_choose_read_msg.setOnItemClickListener(this);
        layout_answer_c = (LinearLayout) findViewById(R.id.layout_answer_c);
        // The layout params are kept as fields so that each will_answer mode below can set the
        // heights of the four panels in place.
        lParams = (LinearLayout.LayoutParams) layout_answer_c.getLayoutParams();
        layout_share_order = (LinearLayout) findViewById(R.id.layout_share_order);
        lParams_order = (LinearLayout.LayoutParams) layout_share_order.getLayoutParams();
        layout_share_order_ = (LinearLayout) findViewById(R.id.layout_share_order_);
        lParams_order_ = (LinearLayout.LayoutParams) layout_share_order_.getLayoutParams();
        layout_read_msg = (LinearLayout) findViewById(R.id.layout_read_msg);
        lParams_read_msg = (LinearLayout.LayoutParams) layout_read_msg.getLayoutParams();

        // Client phone and server address, read once here. The phone goes into every request and
        // the address is where every task connects.
        A_First_PHONE = Pref.getInstance(ctx).getPHONE();
        A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();

        // City and region code from the DB_PREF preference table. They are sent only in the
        // profile lookup request.
        A_First_CITY = new DBUse(ctx, "DB_PREF").DB_READ_PREF("city");
        A_First_REGION_CODE = new DBUse(ctx, "DB_PREF").DB_READ_PREF("region_code");

        // текст под кнопкой ответить
        tv_answer_c = (TextView) findViewById(R.id.tv_answer_c);

        // кнопка ответить
        btn_answer_c = (Button) findViewById(R.id.btn_answer_c);
        btn_answer_c.setOnClickListener(this);

        btn_start_find_master = (Button) findViewById(R.id.btn_start_find_master);
        btn_start_find_master.setOnClickListener(this);

        btn_stop_find_master = (Button) findViewById(R.id.btn_stop_find_master);
        btn_stop_find_master.setOnClickListener(this);

        btn_accept_master = (Button) findViewById(R.id.btn_accept_master);
        btn_accept_master.setOnClickListener(this);

        btn_reject_master = (Button) findViewById(R.id.btn_reject_master);
        btn_reject_master.setOnClickListener(this);

        btn_look_master_share = (Button) findViewById(R.id.btn_look_master_share);
        btn_look_master_share.setOnClickListener(this);


        tv_MSG_c = (TextView) findViewById(R.id.tv_MSG_c);
        tv_MSG_title_c = (TextView) findViewById(R.id.tv_MSG_title_c);

        img_MSG_back_c = (ImageView) findViewById(R.id.img_MSG_back_c); // кнопка назад
        img_MSG_back_c.setOnClickListener(this);

        img_admin_copy = (ImageView) findViewById(R.id.img_admin_copy); // кнопка копии сообщения админа
        img_admin_copy.setOnClickListener(this);

        Intent intent = getIntent();
        // Row _id of the message to display. It is 0 when the caller passes no extra.
        id = intent.getIntExtra("id", 0);

        dbh = new DBHelper(this);

        try {
            // A read-only handle is opened only when opening for writing throws SQLiteException.
            db = dbh.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbh.getReadableDatabase();
        }
        ContentValues cv = new ContentValues();
        // запрос на чтение сообщений
        cur = db.rawQuery("select * from CLIENT_Message as M where M._id=?;", new String[]{Integer.toString(id)});
        if (cur != null) {
            if (cur.moveToFirst()) {
                int msg_title_id = cur.getColumnIndexOrThrow("msg_title");
                msg_title = cur.getString(msg_title_id);

                int message_id = cur.getColumnIndexOrThrow("message");
                message = cur.getString(message_id);

                int will_answer_id = cur.getColumnIndexOrThrow("will_answer");
                will_answer = cur.getInt(will_answer_id);

                // читаю id заказа Клиента
                int _id_order = cur.getColumnIndexOrThrow("aaa");
                // This id ties the message to its order. It is sent as _id_NewOrder or id_order in
                // requests, selects the Client_Order row in GET_JSON_MASTER and answer, and is the
                // key given to Pref when a master is accepted.
                _id_NewOrder = cur.getInt(_id_order);

                // читаю flag_enabled_btn
                try {
                    int _flag_enabled_btn = cur.getColumnIndexOrThrow("bbb");
                    // A null cell makes getString return null, so equals throws and the catch
                    // stores "0". Any value other than "2", "1" or "0" is also stored as "0",
                    // which locks the action buttons.
                    if (cur.getString(_flag_enabled_btn).equals("2") ||
                            cur.getString(_flag_enabled_btn).equals("1") ||
                            cur.getString(_flag_enabled_btn).equals("0")) {
                        flag_enabled_btn = cur.getString(_flag_enabled_btn);
                    } else {
                        flag_enabled_btn = "0";
                    }
                } catch (Exception ex) {
                    flag_enabled_btn = "0";
                }

                // читаю id_REG_Master_Share
                int id_REG_Master = 0;
                try {
                    int id_REG_Master_id = cur.getColumnIndexOrThrow("mark");
                    // Column mark holds the master's registration id as text. An empty or null
                    // cell gives 0, and non-numeric text throws NumberFormatException, which the
                    // catch also turns into 0.
                    if (cur.getString(id_REG_Master_id) == null || cur.getString(id_REG_Master_id).isEmpty()) {
                        id_REG_Master = 0;
                    } else {
                        id_REG_Master = Integer.parseInt(cur.getString(id_REG_Master_id));
                    }
                    id_REG_Master_Share = id_REG_Master;
                } catch (Exception ex1) {
                    id_REG_Master_Share = 0;
                }

                // читаю PHONE_MASTER - номер телефона Мастера
                try {
                    int post_phone_master = cur.getColumnIndexOrThrow("phone_master");
                    // PHONE_MASTER stays null for an empty cell, and the call and WhatsApp
                    // handlers then show a warning instead of opening anything.
                    if (cur.getString(post_phone_master) == null || cur.getString(post_phone_master).isEmpty()) {
                        PHONE_MASTER = null;
                    } else {
                        PHONE_MASTER = cur.getString(post_phone_master);
                    }
                } catch (Exception ex1) {
                    PHONE_MASTER = null;
                }

                // читаю send_phone - разрешение на отправку телефона
                try {
                    // Column ccc is parsed the same way as mark: empty or non-numeric text gives
                    // 0. In mode 3 a value of 0 hides both contact icons, and their click handlers
                    // act only when the value is exactly 1.
                    int send_phone_id = cur.getColumnIndexOrThrow("ccc");
                    if (cur.getString(send_phone_id) == null || cur.getString(send_phone_id).isEmpty()) {
                        send_phone = 0;
                    } else {
                        send_phone = Integer.parseInt(cur.getString(send_phone_id));
                    }
                } catch (Exception ex2) {
                    send_phone = 0;
                }



            }
            // Closed inside the null check, so the cursor is released whether or not a row was
            // found.
            cur.close();
        }

        // заголовок сообщения
        tv_MSG_title_c.setText(msg_title);
        // собственно, текст сообщения
        tv_MSG_c.setText(message);

        // сбрасываем флаг сообщения в БД
        cv.put("flag", 0);

        // Writes flag = 0 for this row in its own transaction. setTransactionSuccessful must come
        // before endTransaction, otherwise the update is rolled back.
        db.beginTransaction();
        db.update("CLIENT_Message", cv, "_id=?",
                new String[]{Integer.toString(id)});
        db.setTransactionSuccessful();
        db.endTransaction();

        // The database is closed here. UPDATE_FLAG_ENABLED_BTN, GET_JSON_MASTER and answer each
        // open it again through a new DBHelper.
        db.close();
        dbh.close();

        // ---------------- 0 - все панели скрыты ------------------------
        if (will_answer == 0) {
            tv_answer_c.setVisibility(View.INVISIBLE);
            btn_answer_c.setVisibility(View.INVISIBLE);
            lParams.height = 0;
            layout_answer_c.setLayoutParams(lParams);

            lParams_order.height = 0;
            layout_share_order.setLayoutParams(lParams_order);

            lParams_order_.height = 0;
            layout_share_order_.setLayoutParams(lParams_order_);

            // layout_read_msg holds the master list. It stays collapsed in every mode until the
            // profile button or the finished lookup sets its height to WRAP_CONTENT.
            lParams_read_msg.height = 0;
            layout_read_msg.setLayoutParams(lParams_read_msg);
        }
        if (will_answer == 1) {
            // --------------- 1 - видна только кнопка Ответить ------------------------------------------------------------------------
            tv_answer_c.setVisibility(View.VISIBLE);
            btn_answer_c.setVisibility(View.VISIBLE);
            lParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layout_answer_c.setLayoutParams(lParams);

            lParams_order.height = 0;
            layout_share_order.setLayoutParams(lParams_order);

            lParams_order_.height = 0;
            layout_share_order_.setLayoutParams(lParams_order_);

            lParams_read_msg.height = 0;
            layout_read_msg.setLayoutParams(lParams_read_msg);
        }
        if (will_answer == 2) {
            // ----------------- 2 - видны кнопки начала и остановки поиска Мастеров -----------------------
            tv_answer_c.setVisibility(View.INVISIBLE);
            btn_answer_c.setVisibility(View.INVISIBLE);
            lParams.height = 0;
            layout_answer_c.setLayoutParams(lParams);

            lParams_order_.height = 0;
            layout_share_order_.setLayoutParams(lParams_order_);

            lParams_order.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layout_share_order.setLayoutParams(lParams_order);

            lParams_read_msg.height = 0;
            layout_read_msg.setLayoutParams(lParams_read_msg);

            // Restores start and stop enablement from the saved state: "2" enables start only, "1"
            // enables stop only, and "0" disables both.
            if (flag_enabled_btn.equals("2")) {
                btn_start_find_master.setEnabled(true);
                btn_stop_find_master.setEnabled(false);
            }
            if (flag_enabled_btn.equals("1")) {
                btn_start_find_master.setEnabled(false);
                btn_stop_find_master.setEnabled(true);
            }
            if (flag_enabled_btn.equals("0")) {
                btn_start_find_master.setEnabled(false);
                btn_stop_find_master.setEnabled(false);
            }

        }
        if (will_answer == 3) {
            // A send_phone of 0 hides both contact icons and any other value shows them. onClick
            // still dials only for 1.
            if (send_phone == 0) {
                img_call_to_master.setVisibility(View.INVISIBLE);
                img_whatsapp_c.setVisibility(View.INVISIBLE);
            } else {
                img_call_to_master.setVisibility(View.VISIBLE);
                img_whatsapp_c.setVisibility(View.VISIBLE);
            }

            // если по этому заказу Мастер уже принят, кнопки блокируются
            _ID_NEW_Order = Pref.getInstance(ctx).get_ID_NEW_Order(_id_NewOrder);
            if (_ID_NEW_Order != 0) {
                btn_accept_master.setEnabled(false);
                btn_reject_master.setEnabled(false);
                img_call_to_master.setEnabled(false);
                img_whatsapp_c.setEnabled(false);

                UPDATE_FLAG_ENABLED_BTN("1");
                // The field must change too, because the enablement checks further down read it.
                // Without this, a saved "2" would enable again the controls just disabled.
                flag_enabled_btn = "1";
            }



            // ----------------- 3 - видны кнопки принятия и отклонения Мастера -----------------------
            tv_answer_c.setVisibility(View.INVISIBLE);
            btn_answer_c.setVisibility(View.INVISIBLE);
            lParams.height = 0;
            layout_answer_c.setLayoutParams(lParams);

            lParams_order.height = 0;
            layout_share_order.setLayoutParams(lParams_order);

            lParams_order_.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layout_share_order_.setLayoutParams(lParams_order_);

            lParams_read_msg.height = 0;
            layout_read_msg.setLayoutParams(lParams_read_msg);

            // In this mode only "2" leaves accept, reject and the contact icons usable. "1",
            // written after an accept, and "0", written after a rejection, both lock them.
            if (flag_enabled_btn.equals("2")) {
                btn_accept_master.setEnabled(true);
                btn_reject_master.setEnabled(true);
                img_call_to_master.setEnabled(true);
                img_whatsapp_c.setEnabled(true);
            }
            if (flag_enabled_btn.equals("1")) {
                btn_accept_master.setEnabled(false);
                btn_reject_master.setEnabled(false);
                img_call_to_master.setEnabled(false);
                img_whatsapp_c.setEnabled(false);
            }
            if (flag_enabled_btn.equals("0")) {
                btn_accept_master.setEnabled(false);
                btn_reject_master.setEnabled(false);
                img_call_to_master.setEnabled(false);
                img_whatsapp_c.setEnabled(false);
            }




        }


        // Runs last because it needs message, loaded above, to decide whether the admin copy icon
        // appears.
        CHECK_CLIENT_ADMIN();
    }

    /**
     * The admin copy icon is shown only when the preference "ddd" holds a non-empty value and the
     * message holds the "Телефон", "Адрес" and "-E-mail" parts that the copy takes apart.
     */
    private void CHECK_CLIENT_ADMIN() {
        String company = new DBUse(ctx, "DB_PREF").DB_READ_PREF("ddd");
        // message is tested for null before contains, so a row with no text simply hides the icon.
        if (company==null || company.isEmpty() || message == null || !message.contains("Телефон") || !message.contains("Адрес") || !message.contains("-E-mail")) {
            img_admin_copy.setVisibility(View.INVISIBLE);
        } else {
            img_admin_copy.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        // Back cancels a running profile lookup only when stop is positive. It then empties the
        // shared master list, so the next screen of this kind starts a fresh lookup, and closes
        // the activity.
        if (v.getId() == R.id.img_MSG_back_c) {
            if (stop>0) {
                isStop = true;
                lookProfilTask.cancel(true);
            }
            // при возврате обнуляем array_list с мастерами
            box_master.clear();
            finish();
        }
        // копирование сообщения от администратора
        if (v.getId() == R.id.img_admin_copy) {
            // The rewritten text is stored back into message, so a second tap works on text that
            // is already rewritten. Phone and address are cut at fixed offsets from their markers.
            // Example: if "Телефон" starts at index 40, the phone is characters 50 to 59. If
            // "Адрес" starts at 80 and "-E-mail" at 130, the address is characters 88 to 127.
            message = message.replace("Администратор","МАСТЕР").replace("Для Вашей компании поступил", "Вам назначен");
            String number_phone_admin = message.substring(message.indexOf("Телефон") + 10, (message.indexOf("Телефон") + 10) + 10);

            String adres_from_admin = message.substring(message.indexOf("Адрес") + 8, message.indexOf("-E-mail") - 2);

            // Phone, address and the rewritten message go to Pref under the client keys. Nothing
            // on this screen reads them back.
            Pref.getInstance(ctx).setCLIENT_PHONE(number_phone_admin);
            Pref.getInstance(ctx).setCLIENT_ADRESS(adres_from_admin);
            Pref.getInstance(ctx).setCLIENT_MSG(message);
            CustomToast.makeText(this, "Скопировано", Toast.LENGTH_SHORT, "information").show();
        }

        // The start request goes out on a background task. After a 200 ms pause on the UI thread
        // the buttons flip and state "1" is saved, whatever the server answers later;
        // start_find_answer only reports the reply.
        if (v.getId() == R.id.btn_start_find_master) {
            START_FIND_MASTER();
            try {
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException e) {
                // nothing
            }
            btn_start_find_master.setEnabled(false);
            btn_stop_find_master.setEnabled(true);

            UPDATE_FLAG_ENABLED_BTN("1");
        }
        // Stop disables only the stop button, because start is already disabled in state "1". It
        // saves "0", which onCreate later shows as both buttons disabled.
        if (v.getId() == R.id.btn_stop_find_master) {
            STOP_FIND_MASTER();
            try {
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException e) {
                // nothing
            }
            btn_stop_find_master.setEnabled(false);

            UPDATE_FLAG_ENABLED_BTN("0");
        }
        if (v.getId() == R.id.btn_accept_master) {
            // флаг _ID_NEW_Order отслеживает, принят ли уже Мастер по этому заказу; проверяется в onCreate
            showDialog(13);
        }
        // Like accept, reject only opens its confirmation dialog (14). The request itself is sent
        // from the dialog's confirm button in the dialog_btn_next branch below.
        if (v.getId() == R.id.btn_reject_master) {
            showDialog(14);
        }

        if (v.getId() == R.id.btn_look_master_share) {
            // A lookup starts only while no masters are loaded. After a result, further taps do
            // nothing until the back icon clears the list.
            if (box_master.size() == 0) {
                lParams_read_msg.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layout_read_msg.setLayoutParams(lParams_read_msg);

                btn_look_master_share.setEnabled(false); // не позволяем очень часто нажимать на кнопку. Тут же это не массив, а связь с сервером
                GET_JSON_MASTER(); // прочитать сам заказ, достать оттуда услугу и запросить Мастера
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    // nothing
                }
                // The button comes back after the 200 ms pause. By then GET_JSON_MASTER has only
                // launched the background task, not waited for it.
                btn_look_master_share.setEnabled(true);
            }
        }
        // набрать телефон мастера по объявлению
        if (v.getId() == R.id.img_call_to_master) {
            if (send_phone==1) {
                if (PHONE_MASTER!=null) {
                    // The dial string puts +7 in front of the stored digits. ACTION_DIAL opens the
                    // dialer with the number filled in and does not place the call.
                    String newNumberPhone = String.format("tel:%s", "+7"+PHONE_MASTER);
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(newNumberPhone)));
                } else {
                    CustomToast.makeText(this, "Недоступно, так как от Мастер скрыл свой номер", Toast.LENGTH_LONG, "warning").show();
                }
            } else {
                CustomToast.makeText(this, "Недоступно, так как от Мастер скрыл свой номер.", Toast.LENGTH_LONG, "warning").show();
            }
        }
        // написать Мастеру через WhatsApp
        if (v.getId() == R.id.img_whatsapp_c) {
            if (send_phone==1) {
                if (PHONE_MASTER != null) {
                    try {

                        // The link puts 7 in front of the stored digits and carries a fixed
                        // greeting as its text. Any exception from starting the view, such as
                        // ActivityNotFoundException when nothing can handle the link, is swallowed
                        // by the empty catch.
                        String new_url = "https://api.whatsapp.com/send/?phone=7" + PHONE_MASTER + "&text=Здравствуйте, я пишу из приложения \"Муж на Час прямо сейчас\". Хочу обсудить обсудить с Вами мой заказ.";
                        Intent whatsapp = new Intent(Intent.ACTION_VIEW);
                        whatsapp.setData(Uri.parse(new_url));
                        startActivity(whatsapp);
                    } catch (Exception ex) {

                    }

                } else {
                    CustomToast.makeText(this, "Недоступно, так как от Мастер скрыл свой номер или у него нет WhatsApp", Toast.LENGTH_LONG, "warning").show();
                }
            } else {
                CustomToast.makeText(this, "Недоступно, так как от Мастер скрыл свой номер или у него нет WhatsApp.", Toast.LENGTH_LONG, "warning").show();
            }
        }

        // The dialog buttons are wired to this listener in onCreateDialog, and dialog_FLAG says
        // which dialog is open. removeDialog discards the cached dialog instead of only hiding it,
        // so the next showDialog builds it again and sets dialog_FLAG afresh.
        if (v.getId() == R.id.dialog_btn_cansel) {
            if (dialog_FLAG == 13) {
                removeDialog(13);
            }
            if (dialog_FLAG == 14) {
                removeDialog(14);
            }

        }
        if (v.getId() == R.id.dialog_btn_next) {
            if (dialog_FLAG == 13) {
                // The choice is locked before the request goes out: buttons are disabled, the
                // order is recorded in Pref and state "1" is saved. Only then is the accept
                // request sent, and answer later stores the master in Client_Order.
                btn_accept_master.setEnabled(false);
                btn_reject_master.setEnabled(false);

                // при согласии запоминаю заказ, чтобы по нему больше нельзя было принять другого Мастера
                _ID_NEW_Order = 1;
                Pref.getInstance(ctx).set_ID_NEW_Order(_id_NewOrder);

                UPDATE_FLAG_ENABLED_BTN("1");

                SEND_ACCEPT_TO_SERVER(id_REG_Master_Share, _id_NewOrder); // мы передаем id_REG_Master_Share он же id_REG_mastera (как в таблице)

                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    // nothing
                }
                removeDialog(13);
            }
            // Reject keeps the buttons enabled until answer_reject receives "Ok", so a failed send
            // can be repeated from the same screen.
            if (dialog_FLAG == 14) {
                SEND_REJECT_TO_SERVER(id_REG_Master_Share, _id_NewOrder);

                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    // nothing
                }
                removeDialog(14);
            }

        }

    }

    /**
     * Request fields are the command, the client phone and the order id. StartFindMaster delivers
     * the reply to start_find_answer and hides, in its onPostExecute, the progress bar shown here.
     */
    private void START_FIND_MASTER() {
        // отправляем на сервер команду начала поиска Мастеров по заказу
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("command", "start_find_master");
            myJson.put("phone", A_First_PHONE);
            myJson.put("_id_NewOrder", _id_NewOrder);

        } catch (JSONException e) {

        }
        // isStop is cleared before every request, so a stop flag set earlier cannot end a lookup
        // that is still running or about to start.
        isStop = false;

        StartFindMaster startFindMaster = new StartFindMaster(A_First_IP_SERVER, PORT_SERVER1, myJson.toString());
        startFindMaster.execute();
        progress_get.setVisibility(View.VISIBLE);
    }



    /**
     * After a failed connection StartFindMaster passes its initial empty response, which lands in
     * the empty-reply branch. "Ok", "Error" and "Doing" each have their own toast, and any other
     * non-empty text shows nothing.
     */
    private void start_find_answer(String str_get) {
        if (str_get != null) {
            if (!str_get.isEmpty()) {
                // ------------------- если ответ: Ok - то все ок --------------------
                if (str_get.equals("Ok")) {
                    CustomToast.makeText(this, "Запрос на поиск Мастеров отправлен на сервер.", Toast.LENGTH_LONG, "information").show();
                }
                // ------------------- если ответ: Error - запрос закрыт --------------------
                if (str_get.equals("Error")) {
                    CustomToast.makeText(this, "Запрос отклонен, возможно Мастер только что принял заказ, попробуйте повторить через 10 минут.", Toast.LENGTH_LONG, "error").show();
                }
                // ------------------- если ответ: Doing - процесс уже начался --------------------
                if (str_get.equals("Doing")) {
                    CustomToast.makeText(this, "Запрос уже запущен. Пожалуйста ожидайте.", Toast.LENGTH_LONG, "warning").show();
                }
            } else {
                CustomToast.makeText(this, "Запрос не может быть выполнен. Создайте новый Заказ.", Toast.LENGTH_LONG, "error").show();
            }
        } else {
            CustomToast.makeText(this, "Запрос не доставлен. Попробуйте немного позднее.", Toast.LENGTH_LONG, "error").show();
        }
    }

    /**
     * Same shape as START_FIND_MASTER with the command stop_find_master. StopFindMaster delivers
     * the reply to stop_find_answer.
     */
    private void STOP_FIND_MASTER() {
        // отправляем на сервер команду остановки поиска Мастеров по заказу
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("command", "stop_find_master");
            myJson.put("phone", A_First_PHONE);
            myJson.put("_id_NewOrder", _id_NewOrder);

        } catch (JSONException e) {

        }
        isStop = false;

        StopFindMaster stopFindMaster = new StopFindMaster(A_First_IP_SERVER, PORT_SERVER1, myJson.toString());
        stopFindMaster.execute();
        progress_get.setVisibility(View.VISIBLE);
    }


    /**
     * An empty reply, which is also what StopFindMaster passes after a failed connection, shows
     * the search-not-started error. "Ok", "Error" and "Done" have their own toasts, and other text
     * shows none.
     */
    private void stop_find_answer(String str_get) {
        if (str_get != null) {
            if (!str_get.isEmpty()) {
                // ------------------- если ответ: Ok - то все ок --------------------
                if (str_get.equals("Ok")) {
                    CustomToast.makeText(this, "Запрос на остановку поиска Мастеров отправлен на сервер.", Toast.LENGTH_LONG, "information").show();
                }
                // ------------------- если ответ: Error - поиск не запускался --------------------
                if (str_get.equals("Error")) {
                    CustomToast.makeText(this, "Запрос отклонен, так как задача на поиск не запускалась.", Toast.LENGTH_LONG, "error").show();
                }
                // ------------------- если ответ: Done - остановка уже выполнена --------------------
                if (str_get.equals("Done")) {
                    CustomToast.makeText(this, "Запрос на остановку выполнен ранее.", Toast.LENGTH_LONG, "warning").show();
                }
            } else {
                CustomToast.makeText(this, "Запрос отклонен, так как сначала нужно выполнить Запрос на поиск Мастеров.", Toast.LENGTH_LONG, "error").show();
            }
        } else {
            CustomToast.makeText(this, "Запрос не доставлен. Попробуйте немного позднее.", Toast.LENGTH_LONG, "error").show();
        }
    }

    /**
     * Sends accept_master with the master's registration id, read from column mark, and the order
     * id. MyClientTask passes the reply to answer.
     */
    private void SEND_ACCEPT_TO_SERVER(int _id_REG_Master_Share, int _id_NewOrder) {
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("command", "accept_master");
            myJson.put("phone", A_First_PHONE);
            myJson.put("id_REG_Master", _id_REG_Master_Share); // это id_REG_mastera (как в таблице)
            myJson.put("id_order", _id_NewOrder); // а это уникальный код клиентского заказа Client_Order.id_Order


        } catch (JSONException e) {

        }
        isStop = false;

        MyClientTask myClientTask = new MyClientTask(A_First_IP_SERVER, PORT_SERVER1, myJson.toString());
        myClientTask.execute();
        progress_get.setVisibility(View.VISIBLE);
    }

    /**
     * Any non-empty reply is taken as the master's full name and saved, together with
     * id_REG_Master_Share, into the Client_Order row of this order. An empty reply, including the
     * one left by a failed connection, changes nothing and shows no toast.
     */
    private void answer(String str_get) {
        if (str_get != null && !str_get.isEmpty()) {
            // сохраняем в Client_Order id и ФИО Мастера

            DBHelper dbh = new DBHelper(this);
            SQLiteDatabase db;
            try {
                db = dbh.getWritableDatabase();
            } catch (SQLiteException ex) {
                db = dbh.getReadableDatabase();
            }

            ContentValues cv = new ContentValues();
            cv.put("id_REG_mastera", id_REG_Master_Share);
            cv.put("fio_mastera", str_get);

            db.beginTransaction();
            db.update("Client_Order", cv, "id_Order=?",
                    new String[]{Integer.toString(_id_NewOrder)});
            db.setTransactionSuccessful();
            db.endTransaction();
            CustomToast.makeText(this, "Сообщение доставлено. Не забудьте оценить работу Мастера.", Toast.LENGTH_LONG, "information").show();

            db.close();
            dbh.close();
        }
    }

    /**
     * Sends reject_master with the same two ids as the accept request. RejectTask passes the reply
     * to answer_reject.
     */
    private void SEND_REJECT_TO_SERVER(int _id_REG_Master_Share, int _id_NewOrder) {
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("command", "reject_master");
            myJson.put("phone", A_First_PHONE);
            myJson.put("id_REG_Master", _id_REG_Master_Share); // это id_REG_mastera (как в таблице)
            myJson.put("id_order", _id_NewOrder); // а это уникальный код клиентского заказа Client_Order.id_Order

        } catch (JSONException e) {

        }
        isStop = false;
        RejectTask rejectTask = new RejectTask(A_First_IP_SERVER, PORT_SERVER1, myJson.toString());
        rejectTask.execute();
        progress_get.setVisibility(View.VISIBLE);

    }

    /**
     * Only "Ok" disables accept and reject and saves state "0". Other text shows an error toast,
     * and a null or empty reply shows nothing.
     */
    private void answer_reject(String str_get) {
        if (str_get != null) {
            if (!str_get.isEmpty()) {
                if (str_get.equals("Ok")) {
                    CustomToast.makeText(this, "Отказ отправлен Мастеру.", Toast.LENGTH_LONG, "information").show();
                    btn_accept_master.setEnabled(false);
                    btn_reject_master.setEnabled(false);

                    UPDATE_FLAG_ENABLED_BTN("0");
                } else {
                    CustomToast.makeText(this, "Отказ не отправлен. Проверьте интернет и повторите попытку позднеею", Toast.LENGTH_LONG, "error").show();
                }
            }
        }
    }

    /**
     * This writes the button state ("2", "1" or "0") to column bbb of the current message row, so
     * onCreate can restore it. If the first update throws, it ends the transaction left open,
     * waits 100 ms and tries exactly once more, and that second try is not guarded.
     */
    private void UPDATE_FLAG_ENABLED_BTN(String flag_enabled){
        // Reassigns the activity's dbh and db fields rather than using locals, and closes both at
        // the end.
        dbh = new DBHelper(this);

        try {
            db = dbh.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbh.getReadableDatabase();
        }
        ContentValues cv = new ContentValues();

        cv.clear();
        cv.put("bbb", flag_enabled);

        try {
            db.beginTransaction();
            db.update("CLIENT_Message", cv, "_id=?",
                    new String[]{Integer.toString(id)});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            // The open transaction is ended first, because beginTransaction on a handle that still
            // has one open would nest inside it.
            if (db.inTransaction()) db.endTransaction();
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                // nothing
            }
            db.beginTransaction();
            db.update("CLIENT_Message", cv, "_id=?",
                    new String[]{Integer.toString(id)});
            db.setTransactionSuccessful();
            db.endTransaction();
        }


        db.close();
        dbh.close();
    }

    /**
     * Builds the accept (13) and reject (14) confirmation dialogs from one custom layout, sets
     * dialog_FLAG, and sends both buttons to onClick. setCancelable(false) keeps the back key from
     * closing them, so only the two buttons do. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) { // ------- 13 -----
        if (id == 13) {

            dialog_FLAG = 13;
            LayoutInflater inflaterDialog = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, because the dialog hosts the view through setView.
            View viewDialog = inflaterDialog.inflate(R.layout.dialog_custom_msg, null);

            img_dialog = (ImageView) viewDialog.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);

            dialog_btn_cansel = (Button) viewDialog.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Назад");

            dialog_btn_next = (Button) viewDialog.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Да, Принять");

            tv_dialog_title = (TextView) viewDialog.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");

            tv_dialog_text = (TextView) viewDialog.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("СНАЧАЛА дождитесь звонка от Мастера! Договоритесь о цене и времени! После принятия предложения этого Мастера - Вы не сможете принять предложения от других Мастеров, которые уже получили текущий заказ, но еще не связались с Вами. Поиск Мастеров по данному заказу будет остановлен.\nПринять предложение Мастера?");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(viewDialog);
            builder.setCancelable(false);
            return builder.create();
        } else if (id == 14) { // ------- 14 -----
            dialog_FLAG = 14;
            LayoutInflater inflaterDialog = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            View viewDialog = inflaterDialog.inflate(R.layout.dialog_custom_msg, null);

            img_dialog = (ImageView) viewDialog.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);

            dialog_btn_cansel = (Button) viewDialog.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Назад");

            dialog_btn_next = (Button) viewDialog.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Да, Отклонить");

            tv_dialog_title = (TextView) viewDialog.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");

            tv_dialog_text = (TextView) viewDialog.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("После отклонения предложения от данного Мастера - Вы не сможете его принять только у этого Мастера. Поиск подходящих Мастеров будет продолжен. Отклонить предложение Мастера?");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(viewDialog);
            builder.setCancelable(false);
            return builder.create();
        }

        return super.onCreateDialog(id);
    }

    private void GET_JSON_MASTER() {
        // запрос к серверу о Мастере: услугу беру из заказа Клиента,
        // а если заказ не найден - из "(...)" в "msg_title"

        dbh = new DBHelper(this);

        try {
            db = dbh.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbh.getReadableDatabase();
        }
        // забираю значения услуги из заказа Клиента
        Cursor cursor = db.rawQuery("select * from Client_Order where id_Order=?;",
                new String[]{Integer.toString(_id_NewOrder)});

        // When the order row exists, the service name comes from its service_name column.
        // services.getId turns that name into the index that onProgressUpdate also uses to pick
        // the price and description.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int service_name_id = cursor.getColumnIndexOrThrow("service_name");
                String str_service_name = cursor.getString(service_name_id);
                service_id = services.getId(str_service_name); // ------------ здесь узнаю service_id

                JSONObject myJson = new JSONObject();
                try {
                    // The three chk_foto values are sent as 0, and id_REG names the one master
                    // wanted. LookProfilTask reads at most one profile from the reply.
                    myJson.put("command", "check_profil_master");
                    myJson.put("phone", A_First_PHONE);
                    myJson.put("service_id", service_id);
                    myJson.put("city", A_First_CITY);
                    myJson.put("region_code", A_First_REGION_CODE);
                    myJson.put("chk_foto_master", 0);
                    myJson.put("chk_foto_passport", 0);
                    myJson.put("chk_foto_work", 0);
                    myJson.put("id_REG", id_REG_Master_Share);

                    GET_MASTER(myJson.toString());

                } catch (JSONException | InterruptedException | ExecutionException | TimeoutException e) {

                }
            } else { // заказ не найден - услугу беру из заголовка сообщения
                JSONObject myJson = new JSONObject();
                try {
                    // If the title is null or has no brackets, indexOf or substring throws, and
                    // the catch below drops the request.
                    int begin_index_service = msg_title.indexOf("(");
                    int end_index_service = msg_title.indexOf(")");
                    // Example: a title "Order (Plumbing)" has "(" at index 6 and ")" at 15, so
                    // substring(7, 15) gives "Plumbing".
                    String str_service_name = msg_title.substring((begin_index_service + 1), end_index_service);
                    service_id = services.getId(str_service_name);

                    myJson.put("command", "check_profil_master");
                    myJson.put("phone", A_First_PHONE);
                    myJson.put("service_id", service_id);
                    myJson.put("city", A_First_CITY);
                    myJson.put("region_code", A_First_REGION_CODE);
                    myJson.put("chk_foto_master", 0);
                    myJson.put("chk_foto_passport", 0);
                    myJson.put("chk_foto_work", 0);
                    myJson.put("id_REG", id_REG_Master_Share);

                    GET_MASTER(myJson.toString());


                } catch (JSONException | InterruptedException | ExecutionException | TimeoutException
                        | StringIndexOutOfBoundsException | NullPointerException e) {

                }
            }
            // The cursor is closed after the request task has been launched. The task does not use
            // the database.
            cursor.close();
        }
        db.close();
        dbh.close();

    }

    private void GET_MASTER(String str_myJson) throws InterruptedException, ExecutionException, TimeoutException {
        // запрос к серверу о профиле Мастера
        isStop = false;

        // The task is kept in lookProfilTask so the back icon can cancel it.
        lookProfilTask = new LookProfilTask(A_First_IP_SERVER, PORT_SERVER, str_myJson);
        lookProfilTask.execute();
        progress_get.setVisibility(View.VISIBLE);
    }


    /**
     * position is the row in the list. It matches the index in box_master because the adapter
     * wraps that list, and service_id is the value from the last lookup.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, Client_Choose_Master.class);
        intent.putExtra("id",position); // индекс в массиве Мастеров
        intent.putExtra("service_id", service_id);
        intent.putExtra("master_check_profil", 2);
        startActivity(intent);
    }

    /**
     * Reads a header holding position and count. When position is above 0 it reads one profile
     * JSON, a chunk count and the base64 photo chunks, then hands the assembled JSON to
     * onProgressUpdate on the UI thread, which adds a ClientGetMaster to box_master.
     */
    public class LookProfilTask extends AsyncTask<Void, JSONObject, Void> {

        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";
        int count=0, position=0;

        LookProfilTask(String addr, int port, String msg) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msg;
        }

        @Override
        protected Void doInBackground(Void... args) {

            // Resets the shared fields, so the finally block never closes objects left over from
            // an earlier run.
            socket = null;
            dataOutputStream = null;
            dataInputStream = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if (msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                response = dataInputStream.readUTF();

                if (response != null) {
                    JSONObject jsn_count_master = new JSONObject(response);
                    // count is read, but only position decides the branch. Position 0 means no
                    // master was found; otherwise it becomes id_n, which is the list index plus
                    // one.
                    position = jsn_count_master.getInt("position"); // 0 - Мастер не найден
                    count = jsn_count_master.getInt("count");
                }

                // опустошаю массив прежних исходных данных, перед тем как его заполнить
                box_master.clear();

                // A new adapter over the cleared list. It is attached to the list view only in
                // onProgressUpdate, so when no master is found the view keeps whatever adapter it
                // had before.
                get_master_adapter = new ClientGetMasterAdapter(Read_MSG_Client.this, box_master);

                get_master_adapter.notifyDataSetChanged();

                if (position>0) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException ex1) {
                        // nothing
                    }

                    String str = dataInputStream.readUTF();
                    JSONObject jsn = new JSONObject(str);

                    // фото приходит частями: сначала их число, затем сами части
                    String string_chunks = dataInputStream.readUTF();
                    int chunks_int = 0;

                    // An empty count string means no photo. A nonzero count n makes the loop read
                    // n + 1 strings; for example "3" reads four pieces, and all of them are joined
                    // into one base64 string.
                    if (!string_chunks.isEmpty()) {
                        chunks_int = Integer.parseInt(string_chunks);
                    }

                    StringBuilder sb = new StringBuilder();
                    if (chunks_int != 0) {
                        for (int j = 0; j < chunks_int + 1; j++) {
                            string_chunks = dataInputStream.readUTF();
                            sb.append(string_chunks);
                        }
                    }
                    // photo_master is an empty string when the count was empty or 0.
                    jsn.put("photo_master", sb.toString());
                    jsn.put("id_n", (position));
                    publishProgress(jsn);
                    if (isStop) return null;
                } else {
                    // The not-found toast and the list reset touch views, so they are posted to
                    // the UI thread instead of running in doInBackground.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.makeText(Read_MSG_Client.this, "Мастер не найден. Возможно его профиль был заблокирован, скрыт, удален или изменен город", Toast.LENGTH_LONG, "error").show();
                            box_master.clear();
                            get_master_adapter.notifyDataSetChanged();
                            progress_get.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } catch (UnknownHostException e) {
                return null;
            } catch (IOException e) {
                // Any I/O failure other than an unknown host opens No_Connection with this page's
                // label and the request text. An unknown host returns quietly, and onPostExecute
                // still hides the progress bar.
                Intent inew = new Intent(getApplicationContext(), No_Connection.class);
                inew.putExtra("name_page", "Read_MSG_Client->GET_MASTER(String str_myJson)");
                inew.putExtra("msgToServer", msgToServer);
                startActivity(inew);

            } catch (JSONException e) {
                // nothing
            } finally {
                // Closing the socket also closes its streams. The stream closes that follow either
                // do nothing or throw an IOException, which is ignored.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException f) {
                        // nothing
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException f) {
                        // nothing
                    }
                }
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException f) {
                        // nothing
                    }
                }
            }
            return null;
        }

        /**
         * A task cancelled with cancel(true) gets this call instead of onPostExecute, so only the
         * two flags are reset here.
         */
        @Override
        protected void onCancelled() {
            stop = 0;
            isStop = false;
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(JSONObject... values) { // выполняется в главном потоке
            super.onProgressUpdate(values);

            StringBuilder stringBuilder = new StringBuilder();

            try {

                // id_REG, the three name parts, city, specializacii, photo_pasport, about,
                // rating_AVG, rating_count and flag_up must all be present. A missing key throws
                // JSONException, and this master is then not added to the list.
                int id_n = values[0].getInt("id_n");
                int id_REG = values[0].getInt("id_REG");

                String photo = values[0].getString("photo_master");

                String surname = values[0].getString("surname");
                String name = values[0].getString("name");
                String otchestvo = values[0].getString("otchestvo");

                String city = values[0].getString("city");
                String specializacii = values[0].getString("specializacii");
                int chk_foto_passport = values[0].getInt("photo_pasport");
                String foto_passport = "Нет";
                // photo_pasport equal to 1 is shown as yes; any other value is shown as no.
                if (chk_foto_passport == 1) {
                    foto_passport = "Да";
                }
                String about = values[0].getString("about");
                double Rating_AVG = values[0].getDouble("rating_AVG");
                int Rating_COUNT = values[0].getInt("rating_count");
                // Example: rating_AVG 4.5 and rating_count 12 give the text "4.5/12".
                String rating = Rating_AVG + "/" + Rating_COUNT;

                String flag_up = values[0].getString("flag_up");

                // массив специализаций (JSONObject)
                JSONObject myJson = new JSONObject(specializacii);

                // ---- сведения дополнительных услуг (json_chk)
                JSONArray json_chk = myJson.getJSONArray("json_chk");

                // json_chk is indexed like services.services. Every true entry except the ordered
                // service is listed as an extra service, separated by two spaces. Example: with
                // service_id 2 and [true, false, true, true], only entries 0 and 3 are listed.
                for (int i = 0; i < json_chk.length(); i++) {
                    if (i!=service_id) {
                        if (json_chk.getBoolean(i)) {
                            stringBuilder.append(services.services[i]).append("  ");
                        }
                    }
                }

                // --------------------- его цена по данному заказу ---------------------------------------
                JSONArray json_spec_cost = myJson.getJSONArray("json_spec_cost");
                JSONArray json_spec_text = myJson.getJSONArray("json_spec_text");

                // The price and description of the ordered service come from the same index in
                // json_spec_cost and json_spec_text. An array shorter than service_id + 1 throws
                // JSONException, and this master is skipped.
                String srv_pr_service = services.services[service_id];
                String srv_pr_cost = json_spec_cost.getString(service_id);
                String about_spec = json_spec_text.getString(service_id);

                byte[] avatar = Base64.decode(photo, Base64.DEFAULT);

                // --id_n turns the 1-based position into a 0-based index, so position 1 becomes 0.
                box_master.add(new ClientGetMaster(--id_n, id_REG, avatar, surname, name, otchestvo, city,

                        // услуга, запрошенная по заказу
                        srv_pr_service,srv_pr_cost, // указание цены из специализаций
                        foto_passport, rating, about, about_spec, stringBuilder.toString(), 0, Rating_AVG, Rating_COUNT, flag_up));

                // The adapter is set on each update, so the list shows the entry just added.
                lv_choose_read_msg.setAdapter(get_master_adapter);

            } catch (JSONException e) {

            }

        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress bar shown by GET_MASTER and expands the list area, even when no
            // master was found.
            progress_get.setVisibility(View.INVISIBLE);
            stop = 0;
            isStop = false;

            lParams_read_msg.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layout_read_msg.setLayoutParams(lParams_read_msg);
            super.onPostExecute(result);
        }
    }

    /**
     * Sends one start request and returns the single reply. After any failure response keeps its
     * initial empty string, which start_find_answer treats as an empty reply.
     */
    public class StartFindMaster extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String response = "";
        String msgToServer;

        StartFindMaster(String addr, int port, String msg) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msg;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            // Local socket and streams, unlike LookProfilTask, so this task never touches the
            // activity's connection fields.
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

                // writeUTF sends a two-byte length followed by modified UTF-8, and readUTF expects
                // the same framing back, so the server's reply must arrive in that form.
                response = dataInputStream.readUTF();


            } catch (UnknownHostException e) {

            } catch (IOException e) {
                // The label names the request that failed; No_Connection also receives the request
                // text.
                Intent inew = new Intent(Read_MSG_Client.this, No_Connection.class);
                inew.putExtra("name_page", "Read_MSG_Client->START_FIND_MASTER()");
                inew.putExtra("msgToServer", msgToServer);
                startActivity(inew);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            progress_get.setVisibility(View.INVISIBLE);
            stop = 0;
            isStop = false;
            super.onPostExecute(result);
            // response and result hold the same string here, since doInBackground returns the
            // field.
            start_find_answer(response);
        }

    }

    /**
     * Same exchange as StartFindMaster, with its own No_Connection label, ending in
     * stop_find_answer.
     */
    public class StopFindMaster extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String response = "";
        String msgToServer;

        StopFindMaster(String addr, int port, String msg) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msg;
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
                Intent inew = new Intent(Read_MSG_Client.this, No_Connection.class);
                inew.putExtra("name_page", "Read_MSG_Client->STOP_FIND_MASTER()");
                inew.putExtra("msgToServer", msgToServer);
                startActivity(inew);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            progress_get.setVisibility(View.INVISIBLE);
            stop = 0;
            isStop = false;
            super.onPostExecute(result);
            stop_find_answer(response);
        }

    }

    /**
     * Accept request task: the same socket exchange as StartFindMaster, with its own No_Connection
     * label, ending in answer.
     */
    public class MyClientTask extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyClientTask(String addr, int port, String msg) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msg;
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
                Intent inew = new Intent(Read_MSG_Client.this, No_Connection.class);
                inew.putExtra("name_page", "Read_MSG_Client->SEND_ACCEPT_TO_SERVER()");
                inew.putExtra("msgToServer", msgToServer);
                startActivity(inew);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress_get.setVisibility(View.INVISIBLE);

            stop = 0;
            isStop = false;

            // Runs after the progress bar is hidden. answer then writes the master's id and name
            // to the database when the reply is not empty.
            answer(response);
        }
    }

    /**
     * Reject request task: the same socket exchange, with its own No_Connection label, ending in
     * answer_reject.
     */
    public class RejectTask extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        RejectTask(String addr, int port, String msg) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msg;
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
                Intent inew = new Intent(Read_MSG_Client.this, No_Connection.class);
                inew.putExtra("name_page", "Read_MSG_Client->SEND_REJECT_TO_SERVER()");
                inew.putExtra("msgToServer", msgToServer);
                startActivity(inew);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress_get.setVisibility(View.INVISIBLE);

            stop = 0;
            isStop = false;

            // The reply decides whether accept and reject become locked; only "Ok" locks them.
            answer_reject(response);
        }
    }


}
