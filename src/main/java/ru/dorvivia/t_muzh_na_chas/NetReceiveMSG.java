/*
 * Polls a socket server on behalf of the app's registered user. The constructor loads the cached
 * identity (phone, id_REG, type, city, region code) from Pref and the DB_PREF table. If some part
 * is missing it asks the server to resynchronise, and it then starts the message fetch. Each
 * exchange runs in its own AsyncTask that sends one writeUTF JSON request and, except for
 * MyTaskUPDATE, reads a reply and passes it from onPostExecute to answer0, answer1, answer2 or the
 * sync handler. Replies for type "master" chain into a new-order request and then a READ_BK
 * request; results go to SQLite tables, Pref and notifications that open A_First.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work starts in the constructor, so building an instance already reads the stored profile and
 * opens network connections; the inner task classes read and overwrite this instance's A_First_*
 * fields.
 */
public class NetReceiveMSG {

    /**
     * Used for Pref, database and notification access, and kept alive by the non-static inner
     * tasks until their onPostExecute has run.
     */
    Context ctx;
    /**
     * Sent as "info" in the sync, message, order and READ_BK requests; a null argument becomes
     * "NetReceiveMSG".
     */
    String info;
    /**
     * Cached identity shared by every request builder and overwritten by answer0 (CITY,
     * REGION_CODE) and MySyncData; A_First_REGION appears only in the constructor's completeness
     * checks, and requests carry A_First_REGION_CODE instead.
     */
    String A_First_TYPE, A_First_CITY, A_First_PHONE, A_First_IP_SERVER, A_First_REGION, A_First_REGION_CODE;
    /**
     * Stays 0 when DB_PREF has no row with _id=1, and the constructor treats 0 as "no registration
     * id".
     */
    int A_First_id_REG;
    /**
     * Becomes 1 only in the branch where neither phone nor id_REG is known, and then the
     * constructor starts no fetching at all.
     */
    int re_reg = 0;

    NetReceiveMSG(Context ctx, String info) {
        this.ctx = ctx;
        if(info==null){
            this.info = "NetReceiveMSG";
        }else{
            this.info = info;
        }
        A_First_PHONE = Pref.getInstance(ctx).getPHONE();
        A_First_IP_SERVER = Pref.getInstance(this.ctx).getIP_SERVER();
        // Only the row with _id=1 is read; if it is missing, TYPE, CITY and REGION_CODE stay null
        // and id_REG stays 0, which sends control into one of the branches below.
        Cursor cursor_DB_PREF = new DBUse(this.ctx,"DB_PREF").DB_READ_CURSOR("select * from DB_PREF where _id=1",null);
        if(cursor_DB_PREF != null) {
            if(cursor_DB_PREF.moveToFirst()){
                A_First_TYPE = cursor_DB_PREF.getString(cursor_DB_PREF.getColumnIndexOrThrow("type"));
                A_First_id_REG = cursor_DB_PREF.getInt(cursor_DB_PREF.getColumnIndexOrThrow("id_REG"));
                A_First_CITY = cursor_DB_PREF.getString(cursor_DB_PREF.getColumnIndexOrThrow("city"));
                A_First_REGION_CODE = cursor_DB_PREF.getString(cursor_DB_PREF.getColumnIndexOrThrow("region_code"));
            }
            cursor_DB_PREF.close();
        }
        A_First_REGION = Pref.getInstance(this.ctx).getREGION();
        // Three cases. First, a known id_REG with any blank field (for example id_REG=5 and an
        // empty city) asks the server to fill the gaps. Second, a known phone with id_REG 0 or any
        // blank field does the same. Third, when phone is empty and id_REG is 0, the stored
        // registration is wiped and the user is told to register again. When every value is
        // present, no branch applies.
        if(A_First_id_REG!=0 &&
                (A_First_PHONE==null || A_First_PHONE.isEmpty() || A_First_TYPE==null || A_First_TYPE.isEmpty() || A_First_CITY==null || A_First_CITY.isEmpty() || A_First_REGION==null || A_First_REGION.isEmpty() ||
                        A_First_REGION_CODE==null || A_First_REGION_CODE.isEmpty())){
            // SYNC_DATA only starts an AsyncTask whose reply updates the fields later, so the
            // requests started below in this constructor still carry the values read above.
            SYNC_DATA();
        }else if(A_First_PHONE!=null && !A_First_PHONE.isEmpty() &&
                (A_First_id_REG==0 || A_First_TYPE==null || A_First_TYPE.isEmpty() || A_First_CITY==null || A_First_CITY.isEmpty() || A_First_REGION==null || A_First_REGION.isEmpty() ||
                        A_First_REGION_CODE==null || A_First_REGION_CODE.isEmpty())){
            SYNC_DATA();
        }else if((A_First_PHONE==null || A_First_PHONE.isEmpty()) && A_First_id_REG==0){
            // Writes phone "" and id_REG 0 back to storage, so a later instance that reads the
            // same stored values lands in this branch again.
            Pref.getInstance(this.ctx).setREG(0);
            Pref.getInstance(this.ctx).setPHONE("");
            new DBUse(this.ctx,"DB_PREF").DB_EDIT_PREF("id_REG", Integer.toString(0),0);
            NOTIFY_SYNC_DATA();
            re_reg = 1;
        }
        // The fetch chain: the master update is sent only when a MASTER_Profil row exists, then
        // READ_MSG starts; its reply reaches answer0, which for masters goes on to orders and
        // news.
        if(re_reg==0) {
            if (IS_PROFIL_EXISTS() > 0) {
                MASTER_UPDATE_dbFindOrder();
            }
            READ_MSG();
        }
    }

    //***************************** СИНХРОНИЗИРОВАТЬ ДАННЫЕ *****************************
    private void SYNC_DATA() {
        // A null field makes JSONObject.put drop that key, so only known values reach the server;
        // a JSONException skips the request entirely.
        JSONObject json_output = new JSONObject();
        try {
            json_output.put("command", "sync_data");
            json_output.put("id_REG", A_First_id_REG);
            json_output.put("phone", A_First_PHONE);
            json_output.put("type", A_First_TYPE);
            json_output.put("city", A_First_CITY);
            json_output.put("region_code", A_First_REGION_CODE);
            json_output.put("info", info);
            json_output.put("version", ctx.getResources().getText(R.string.version).toString());
            // The reply is handled in MySyncData.onPostExecute, which may overwrite the A_First_*
            // fields and DB_PREF, or reset the registration.
            new MySyncData(A_First_IP_SERVER, Pref.getInstance(ctx).SERVER_PORT_1, json_output.toString()).execute();
        } catch (JSONException e) {
        }
    }

    //***************************** СИНХРОНИЗИРОВАТЬ ДАННЫЕ *****************************
    public void NOTIFY_SYNC_DATA(){

        // Notification id -1 is used only here, so repeated calls replace one notification instead
        // of stacking.
        String text_notify = "Повторите регистрацию. Спасибо."+Pref.getInstance(ctx).getDate();
        // All three notify methods build the same Intent target with request code 0. They
        // therefore share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its "title" and
        // "text" extras with those of the latest call.
        Intent intent = new Intent(ctx, A_First.class);
        intent.putExtra("title", "Муж на час");
        intent.putExtra("text", text_notify);
        PendingIntent pIntent;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added only
        // there.
        if (Build.VERSION.SDK_INT >= 31) {
            pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.small_client)
                .setTicker("Муж на час")
                .setContentTitle("Муж на час")
                .setContentText(text_notify)
                .setContentIntent(pIntent).setAutoCancel(true);
        Notification notification = notificationBuilder.build();

        int SOUND_MSG = Pref.getInstance(ctx).getSOUND_MSG();
        // SOUND_MSG 0 gives lights plus sound, and 1 gives lights only; any other value leaves the
        // defaults as the builder produced them.
        if(SOUND_MSG==0) {
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL;
        }else if(SOUND_MSG==1){
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        }

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(-1, notification);
    }

    //***************************** ВЕДУЩИЙ (MASTER) ОБНОВЛЯЕТ БД
    private void MASTER_UPDATE_dbFindOrder() {
        // Fire-and-forget: MyTaskUPDATE writes the request and never reads a reply; the region
        // code is sent under the key "region".
        JSONObject json_output = new JSONObject();
        try {
            json_output.put("command", "update_db_findorder");
            json_output.put("id_REG", A_First_id_REG);
            json_output.put("phone", A_First_PHONE);
            json_output.put("city", A_First_CITY);
            json_output.put("region", A_First_REGION_CODE);
            new MyTaskUPDATE(A_First_IP_SERVER, Pref.getInstance(ctx).SERVER_PORT_1, json_output.toString()).execute();
        } catch (JSONException e) {
        }
    }

    //***************************** ПРОВЕРИТЬ ЕСТЬ ИЛИ НЕТ В БД ПРОФИЛЬ мастера *****************************
    public int IS_PROFIL_EXISTS(){
        // Callers only test the result for greater than 0 to decide whether a master profile
        // exists.
        int count_find=0;
        DBHelper dbHelper_MASTER_Profil = new DBHelper(ctx);
        SQLiteDatabase database_MASTER_Profil;
        // One retry after 400 ms if the database cannot be opened; a second SQLiteException is not
        // caught and reaches the caller.
        try {
            database_MASTER_Profil = dbHelper_MASTER_Profil.getWritableDatabase();
        } catch (SQLiteException e) {
            try {
                TimeUnit.MILLISECONDS.sleep(400);
            } catch (InterruptedException e1) {
            }
            database_MASTER_Profil = dbHelper_MASTER_Profil.getWritableDatabase();
        }

        Cursor cursor_MASTER_Profil = database_MASTER_Profil.rawQuery("select count(*) as count_ from MASTER_Profil;",null);
        if(cursor_MASTER_Profil != null) {
            if(cursor_MASTER_Profil.moveToFirst()){
                count_find = cursor_MASTER_Profil.getInt(cursor_MASTER_Profil.getColumnIndexOrThrow("count_"));
            }
            cursor_MASTER_Profil.close();
        }
        // Database and helper are closed on every call, so each check opens a fresh connection.
        database_MASTER_Profil.close();
        dbHelper_MASTER_Profil.close();
        return count_find;
    }

    //***************************** ЧИТАЕМ СООБЩЕНИЯ *****************************
    public void READ_MSG(){
        // Unlike SYNC_DATA, the task is started even if a put throws, sending whatever keys were
        // added before the exception.
        JSONObject json_output = new JSONObject();
        try {
            json_output.put("command", "new_read_msg");
            json_output.put("phone", A_First_PHONE);
            json_output.put("type", A_First_TYPE);
            json_output.put("version",ctx.getResources().getText(R.string.version).toString());
            json_output.put("info", info);
            json_output.put("id_reg",A_First_id_REG);
        } catch (JSONException e) {
        }
        // The reply goes through MyClientTask to answer0 on the thread that runs onPostExecute.
        new MyClientTask(A_First_IP_SERVER, Pref.getInstance(ctx).SERVER_PORT_1, json_output.toString()).execute();
    }

    //***************************** ОТВЕТ 0 приходит в СООБЩЕНИЯ !!! *****************************
    public void answer0(ArrayList<String> arrayList){
        // A null or empty list skips all storage, but the master order step at the end still runs.
        if(arrayList!=null && arrayList.size()>0) {

            int new_message_has = 0;
            // One ContentValues is reused for every item; each use clears it first, so keys such
            // as aaa, bbb, mark or ccc from an earlier message never carry over.
            ContentValues cv = new ContentValues();
            for (int i = 0; i < arrayList.size(); i++) {
                // aaa and mark are optional and stay 0 when absent or unparsable.
                String title, message, type; int will_answer, mark, aaa=0;
                try {
                    // MyClientTask prepends each frame, so the list is in reverse arrival order.
                    // For frames m1, m2, m3 the list is [m3, m2, m1], and i=0 reads index 2, which
                    // is m1, restoring arrival order.
                    JSONObject jsn = new JSONObject(arrayList.get(arrayList.size() - i - 1));  // обходим список с конца
                    title = jsn.getString("title");
                    message = jsn.getString("message");
                    will_answer = jsn.getInt("will_answer");
                    type = jsn.getString("type");
                    try{ aaa = jsn.getInt("aaa"); } catch (Exception err){ }
                    mark = 0;
                    try{
                        // mark arrives as a string and is parsed to an int; missing or non-numeric
                        // text leaves 0, which keeps the mark columns out of the row.
                        String mark_str = jsn.getString("mark");
                        mark = Integer.parseInt(mark_str);
                    } catch (Exception err){ }
                    // These titles are control messages: they update stored settings and are not
                    // saved as messages (see the skip list below).
                    if(title.equals("CITY")){
                        A_First_CITY = message;
                        new DBUse(this.ctx,"DB_PREF").DB_EDIT_PREF("city", A_First_CITY,0);
                    }
                    if(title.equals("REGION_CODE")){
                        A_First_REGION_CODE = message;
                        new DBUse(this.ctx,"DB_PREF").DB_EDIT_PREF("region_code", A_First_REGION_CODE,0);
                    }
                    if(title.equals("SET_ADMIN")){
                        // " " and "0" are stored as an empty "ddd". MASTER_RECEIVE_NEW_ORDER then
                        // sends company_name "0", so SET_ADMIN "0" round-trips to "0".
                        if(message.equals(" ")||message.equals("0")){ message=""; }
                        new DBUse(this.ctx,"DB_PREF").DB_EDIT_PREF("ddd", message,0);
                    }
                    if(title.equals("BEGIN_DATE_UP")){
                        Pref.getInstance(ctx).setBEGIN_DATE_UP(message);
                    }
                    // The message text is an id_Order; every Master_Order row with that id gets
                    // aaa=1. Non-numeric text or any database error is swallowed, skipping only
                    // this item.
                    if(title.equals("REJECT_ORDER")){
                        try {
                            int id_Order_master = Integer.parseInt(message);
                            DBHelper dbHelper = new DBHelper(ctx);
                            SQLiteDatabase database;
                            try {
                                database = dbHelper.getWritableDatabase();
                            } catch (SQLiteException e) {
                                try { TimeUnit.MILLISECONDS.sleep(400); } catch (InterruptedException e1) {
                                }
                                database = dbHelper.getWritableDatabase();
                            }
                            cv.clear();
                            cv.put("aaa", 1);
                            database.beginTransaction();
                            try {
                                database.update("Master_Order", cv, "id_Order=?", new String[]{Integer.toString(id_Order_master)});
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                                database.close();
                                dbHelper.close();
                            }
                        }catch (Exception err){ }
                    }
                    // STOP_MSG has no handler above, yet it is listed here, so it is dropped
                    // without being stored or notified.
                    if(title.equals("CITY") || title.equals("REGION_CODE") || title.equals("STOP_MSG") || title.equals("BEGIN_DATE_UP")
                       || title.equals("REJECT_ORDER") || title.equals("SET_ADMIN")
                      ){
                    }else{
                        DBHelper dbHelper = new DBHelper(ctx);
                        SQLiteDatabase database;
                        try {
                            database = dbHelper.getWritableDatabase();
                        } catch (SQLiteException e) {
                            try { TimeUnit.MILLISECONDS.sleep(400); } catch (InterruptedException e1) {
                            }
                            database = dbHelper.getWritableDatabase();
                        }
                        // The row records the local receive time from Pref.getDate() and flag 1.
                        cv.clear();
                        cv.put("date", Pref.getInstance(ctx).getDate());
                        cv.put("msg_title", title);
                        cv.put("message", message);
                        cv.put("flag", 1);
                        cv.put("will_answer", will_answer);

                        // type picks the table. A type other than "master" or "client" opens and
                        // closes the database without inserting anything or raising the
                        // notification.
                        if(type.equals("master")){
                            database.beginTransaction();
                            database.insert("MASTER_Message", null, cv);
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            new_message_has = 1;
                        }
                        if(type.equals("client")){
                            // aaa and bbb "2" are written only for a non-zero aaa.
                            if(aaa!=0){
                                cv.put("aaa", aaa);
                                cv.put("bbb","2");
                            }
                            // A non-zero mark also stores phone_master (default "") and send_phone
                            // as ccc (default 0).
                            if(mark!=0){
                                cv.put("mark", mark);
                                String phone_master="";
                                try{
                                    phone_master = jsn.getString("phone_master");
                                } catch (Exception err){ }
                                cv.put("phone_master", phone_master);
                                int send_phone=0;
                                try{
                                    send_phone = jsn.getInt("send_phone");
                                } catch (Exception err){ }
                                cv.put("ccc", send_phone);
                            }
                            database.beginTransaction();
                            database.insert("CLIENT_Message", null, cv);
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            new_message_has = 1;
                        }
                        database.close();
                        dbHelper.close();
                    }
                } catch (JSONException e) {
                }
            }

            // One notification (id 100) per batch, however many messages were stored.
            if(new_message_has==1){
                NOTIFY_NEW_MSG(100);
            }

        }
        // Runs even when no messages arrived, so every message fetch by a master is followed by an
        // order poll.
        if(A_First_TYPE!=null && A_First_TYPE.equals("master")) {
            try { TimeUnit.MILLISECONDS.sleep(200); } catch (InterruptedException e1) { }  // ждем 200 мс
            MASTER_RECEIVE_NEW_ORDER();
        }
    }

    //***************************** NOTIFICATION_NEW_MSG *****************************
    public void NOTIFY_NEW_MSG(int NOTIFICATION_ID){

        //*************************** notification
        String text_notify = "Новое сообщение, "+Pref.getInstance(ctx).getDate();
        // Fixed id 100, so each newer batch replaces the previous new-message notification.
        Intent intent = new Intent(ctx, A_First.class);
        intent.putExtra("title", "Муж на час");
        intent.putExtra("text", text_notify);
        PendingIntent pIntent;
        if (Build.VERSION.SDK_INT >= 31) {
            pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.small_client)
                .setTicker("Муж на час")
                .setContentTitle("Муж на час")
                .setContentText(text_notify)
                .setContentIntent(pIntent).setAutoCancel(true);
        Notification notification = notificationBuilder.build();

        // Same sound rule as the other notifications, driven by SOUND_MSG.
        int SOUND_MSG = Pref.getInstance(ctx).getSOUND_MSG();
        if(SOUND_MSG==0) {
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL;
        }else if(SOUND_MSG==1){
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        }

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    //***************************** МАСТЕР ПРОВЕРЯЕТ НОВЫЕ ЗАКАЗЫ *****************************
    public void MASTER_RECEIVE_NEW_ORDER(){
        // Within this class it is called only from answer0 after checking type "master", which
        // keeps the A_First_TYPE.equals calls below from meeting null.
        if(IS_PROFIL_EXISTS()>0) {  // нельзя искать если не задан Профиль ведущего !!!

            // VISIBLE_OR_NOT must be 0 to request orders. This request alone uses SERVER_PORT_2,
            // and its reply goes to answer1.
            if (Pref.getInstance(ctx).getVISIBLE_OR_NOT() == 0 && A_First_TYPE.equals("master")) {
                JSONObject json_output = new JSONObject();
                try {
                    json_output.put("command", "master_receive_new_order");
                    json_output.put("phone", A_First_PHONE);
                    json_output.put("type", A_First_TYPE);
                    json_output.put("own_id_REG", A_First_id_REG);
                    json_output.put("version",ctx.getResources().getText(R.string.version).toString());
                    json_output.put("info", info);
                    try{
                        // An empty "ddd" or any read failure sends company_name "0".
                        String company_name = new DBUse(this.ctx,"DB_PREF").DB_READ_PREF("ddd");
                        if(company_name!=null && !company_name.isEmpty()){
                            json_output.put("company_name",company_name);
                        }else {
                            json_output.put("company_name","0");
                        }
                    }catch (Exception err){
                        json_output.put("company_name","0");
                    }
                } catch (JSONException e) {
                }
                // Started even if building the JSON failed part-way, sending the keys added so
                // far.
                new GetNewOrderTask(A_First_IP_SERVER, Pref.getInstance(ctx).SERVER_PORT_2, json_output.toString()).execute();
            }

            //----------------------- ВЕДУЩИЙ ЧИТАЕТ НОВОСТЬ -------------------------------
            if(A_First_TYPE.equals("master")) {
                // The news request runs whatever VISIBLE_OR_NOT is, after a 200 ms pause on the
                // calling thread.
                try { TimeUnit.MILLISECONDS.sleep(200); } catch (InterruptedException e1) { }  // ждем 200 мс
                READ_BK();
            }
            //----------------------- ВЕДУЩИЙ ЧИТАЕТ НОВОСТЬ -------------------------------

        }
    }

    //***************************** ОТВЕТ 1 приходит в ВЕДУЩИЙ_А, добавляет заказ мастеру !!! *****************************
    public void answer1(String resp){
        // Invoked from GetNewOrderTask.onPostExecute, so this pause, and the inserts below, run on
        // the main thread every time.
        try { TimeUnit.MILLISECONDS.sleep(100); } catch (InterruptedException e1) { }  // ждем 100 мс в любом случае
        // Length above 2 rejects "" (the reply after any connection failure) and two-character
        // replies such as "{}".
        if(resp!=null && resp.length()>2){

            DBHelper dbHelper = new DBHelper(ctx);
            SQLiteDatabase database;
            try {
                database = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                try { TimeUnit.MILLISECONDS.sleep(400); } catch (InterruptedException e1) {
                }
                database = dbHelper.getWritableDatabase();
            }

            ContentValues cv = new ContentValues();
            // Every key read below except order_type is required; a missing one throws
            // JSONException, nothing is inserted, and the database is still closed afterwards.
            try {
                JSONObject json_input = new JSONObject(resp);
                String service_name = json_input.getString("service_name"); cv.put("service_name",service_name);
                int id_REG_clienta = json_input.getInt("id_REG_clienta"); cv.put("id_REG_clienta", id_REG_clienta);
                String phone_clienta = json_input.getString("phone_clienta"); cv.put("phone_clienta",phone_clienta);
                String date_order = json_input.getString("date_order"); cv.put("date_order",date_order);
                String detali_address = json_input.getString("detali_address"); cv.put("detali_address",detali_address);
                String detali_date_time = json_input.getString("detali_date_time"); cv.put("detali_date_time",detali_date_time);
                String detali_text = json_input.getString("detali_text"); cv.put("detali_text",detali_text);
                int id_Order = json_input.getInt("id_Order"); cv.put("id_Order",id_Order);
                // order_type is optional, defaults to "", and is stored in bbb; "1" marks a
                // personal order in NOTIFY_NEW_ORDER.
                String order_type="";
                try {
                    order_type = json_input.getString("order_type"); // -- обычный заказ (любая строка) или персональный ("1")
                } catch (Exception err){ }
                cv.put("status", 0);
                cv.put("bbb", order_type);

                // One retry after 200 ms; a second failure is not caught here and leaves answer1.
                try { // защита от SQLite Error
                    database.beginTransaction();
                    database.insert("Master_Order", null, cv);
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (Exception err){
                    try { TimeUnit.MILLISECONDS.sleep(200); } catch (InterruptedException e1) { }
                    database.beginTransaction();
                    database.insert("Master_Order", null, cv);
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }

                // The row count becomes the notification id. For example, 3 rows give id 3 and the
                // next order gives id 4, so each order gets its own notification while rows only
                // accumulate.
                int count_find = 0;
                Cursor cursor = database.rawQuery("select count(*) as count_ from Master_Order",null);
                if(cursor != null) {
                    if(cursor.moveToFirst()){
                        count_find = cursor.getInt(cursor.getColumnIndexOrThrow("count_"));
                    }
                    cursor.close();
                }
                NOTIFY_NEW_ORDER(count_find,order_type);

            } catch (JSONException e) {
            }

            database.close();
            dbHelper.close();

        }
    }

    //***************************** NOTIFY_NEW_ORDER *****************************
    public void NOTIFY_NEW_ORDER(int NOTIFICATION_ID, String order_type){
        // "1" selects the personal-order text; any other value, including the "" default from
        // answer1, gets the ordinary text.
        String text_notify;
        if(order_type.equals("1")){ // персональный заказ адресно мне как мастеру!
            text_notify = "Персональный ЗАКАЗ, "+Pref.getInstance(ctx).getDate();
        }else { // обычный заказ
            text_notify = "Есть новый ЗАКАЗ, "+Pref.getInstance(ctx).getDate();
        }
        Intent intent = new Intent(ctx, A_First.class);
        intent.putExtra("title", "Муж на час");
        intent.putExtra("text", text_notify);
        PendingIntent pIntent;
        if (Build.VERSION.SDK_INT >= 31) {
            pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.small_client)
                .setTicker("Муж на час")
                .setContentTitle("Муж на час")
                .setContentText(text_notify)
                .setContentIntent(pIntent).setAutoCancel(true);
        Notification notification = notificationBuilder.build();

        // Order notifications follow SOUND_ORDER, set separately from SOUND_MSG.
        int SOUND_ORDER = Pref.getInstance(ctx).getSOUND_ORDER();
        if(SOUND_ORDER==0) {
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL;
        }else if(SOUND_ORDER==1){
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        }

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    //***************************** ЧИТАЕМ НОВОСТЬ *****************************
    public void READ_BK(){
        // The reply goes through MyReadBK to answer2, which stores the BK and BONUS settings in
        // Pref.
        JSONObject json_output = new JSONObject();
        try {
            json_output.put("command", "read_bk");
            json_output.put("phone", A_First_PHONE);
            json_output.put("type", A_First_TYPE);
            json_output.put("version",ctx.getResources().getText(R.string.version).toString());
            json_output.put("info", info);
            json_output.put("id_reg",A_First_id_REG);
        } catch (JSONException e) { }
        new MyReadBK(A_First_IP_SERVER, Pref.getInstance(ctx).SERVER_PORT_1, json_output.toString()).execute();
    }

    //***************************** ОТВЕТ 2 приходит после проверки новости *****************************
    public void answer2(String resp) {
        // Three outcomes. Non-empty text is parsed and stored. An empty string (which is what
        // MyReadBK returns after any connection failure) or null loads the defaults from string
        // resources.
        if(resp!=null) {
            if (resp.length() > 0) {
                try {
                    JSONObject json_input = new JSONObject(resp);
                    int BK_TYPE = json_input.getInt("BK_TYPE");
                    int BK_COST = json_input.getInt("BK_COST");
                    String BK_NUMBER_PAY = json_input.getString("BK_NUMBER_PAY");
                    String BK_TEXT_PRO = json_input.getString("BK_TEXT_PRO");
                    String BK_TEXT_UP = json_input.getString("BK_TEXT_UP");
                    // Both BONUS keys are read inside one try. If BONUS_SHOW is absent, or is
                    // present as "no" but BONUS_COUNT_REKLAM is absent, the result is "yes" with
                    // count 10.
                    String BONUS_SHOW; int BONUS_COUNT_REKLAM = 10;
                    try {
                        BONUS_SHOW = json_input.getString("BONUS_SHOW");
                        BONUS_COUNT_REKLAM = json_input.getInt("BONUS_COUNT_REKLAM");
                    } catch (Exception err) { BONUS_SHOW = "yes"; }
                    // All seven values are written only after the five required keys parse; a
                    // JSONException leaves every earlier Pref value untouched.
                    Pref.getInstance(ctx).setBK_TYPE(BK_TYPE);
                    Pref.getInstance(ctx).setBK_COST(BK_COST);
                    Pref.getInstance(ctx).setBK_NUMBER_PAY(BK_NUMBER_PAY);
                    Pref.getInstance(ctx).setBK_TEXT_PRO(BK_TEXT_PRO);
                    Pref.getInstance(ctx).setBK_TEXT_UP(BK_TEXT_UP);
                    Pref.getInstance(ctx).setBONUS_SHOW(BONUS_SHOW);
                    Pref.getInstance(ctx).setBONUS_COUNT_REKLAM(BONUS_COUNT_REKLAM);
                } catch (JSONException e) { }
            } else {
                // Only the five BK values get defaults here; the BONUS settings keep whatever was
                // stored before. The BK_TYPE and BK_COST resources must hold integer text for
                // parseInt.
                Pref.getInstance(ctx).setBK_TYPE(Integer.parseInt(ctx.getResources().getText(R.string.BK_TYPE).toString()));
                Pref.getInstance(ctx).setBK_COST(Integer.parseInt(ctx.getResources().getText(R.string.BK_COST).toString()));
                Pref.getInstance(ctx).setBK_NUMBER_PAY(ctx.getResources().getText(R.string.BK_NUMBER_PAY_DEFAULT).toString());
                Pref.getInstance(ctx).setBK_TEXT_PRO(ctx.getResources().getText(R.string.BK_TEXT_PRO_DEFAULT).toString());
                Pref.getInstance(ctx).setBK_TEXT_UP(ctx.getResources().getText(R.string.BK_TEXT_UP_DEFAULT).toString());
            }
        } else {
            // Same defaults as the empty-string case.
            Pref.getInstance(ctx).setBK_TYPE(Integer.parseInt(ctx.getResources().getText(R.string.BK_TYPE).toString()));
            Pref.getInstance(ctx).setBK_COST(Integer.parseInt(ctx.getResources().getText(R.string.BK_COST).toString()));
            Pref.getInstance(ctx).setBK_NUMBER_PAY(ctx.getResources().getText(R.string.BK_NUMBER_PAY_DEFAULT).toString());
            Pref.getInstance(ctx).setBK_TEXT_PRO(ctx.getResources().getText(R.string.BK_TEXT_PRO_DEFAULT).toString());
            Pref.getInstance(ctx).setBK_TEXT_UP(ctx.getResources().getText(R.string.BK_TEXT_UP_DEFAULT).toString());
        }
    }

    // *************************************** AsyncTask *********************************
    public static class MyTaskUPDATE extends AsyncTask<Void, Void, String> {

        /**
         * Static, so it holds no reference to the outer instance and cannot call back; response
         * only ever holds the UnknownHostException text and onPostExecute does not use it.
         */
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyTaskUPDATE(String address, int port, String msg) {
            dstAddress = address;
            dstPort = port;
            msgToServer = msg;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            Socket socket = null;
            DataOutputStream dataOutputStream = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                // The timeout limits reads only, and this task never reads from the socket.
                socket.setSoTimeout(10000);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                if (msgToServer != null) {
                    // writeUTF sends a two-byte length followed by modified UTF-8. Text encoding
                    // to more than 65535 bytes throws an IOException, which is swallowed, so
                    // nothing is sent.
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }
            } catch (UnknownHostException e) {
                response = "UnknownHostException: " + e.toString();
            } catch (IOException e) {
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
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    // *************************************** AsyncTask *********************************
    public class MyReadBK extends AsyncTask<Void, Void, String> {

        /**
         * Non-static so that onPostExecute can call answer2 on the outer instance.
         */
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyReadBK(String dstAddress, int dstPort, String msg) {
            this.dstAddress = dstAddress;
            this.dstPort = dstPort;
            msgToServer = msg;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            try {
                // No read timeout is set here, so readUTF waits until the server replies or closes
                // the connection.
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if (msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }
                // If the server closes before a full frame arrives, readUTF throws EOFException
                // and response stays "", which answer2 turns into defaults.
                response = dataInputStream.readUTF();
            } catch (UnknownHostException e) {
            } catch (IOException e) {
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
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Passes the field, which holds the same value doInBackground returned.
            answer2(response);
        }
    }

    // *** проверяем приходящее сообщение от сервера (новые заказы) *** AsyncTask
    public class GetNewOrderTask extends AsyncTask<Void, Void, String> {

        /**
         * Talks to SERVER_PORT_2 and hands the single reply frame to answer1.
         */
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        GetNewOrderTask(String dstAddress, int dstPort, String msg) {
            this.dstAddress = dstAddress;
            this.dstPort = dstPort;
            msgToServer = msg;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                socket.setSoTimeout(10000);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if (msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }
                // A 100 ms pause after sending, before waiting up to the 10 s socket timeout for
                // the reply.
                try { TimeUnit.MILLISECONDS.sleep(100); } catch (InterruptedException e) { }
                // A timeout or any other IOException leaves response "", which answer1 ignores.
                response = dataInputStream.readUTF();
            } catch (UnknownHostException e) {
            } catch (IOException e) {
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            answer1(response);
        }
    }

    // *** проверяем приходящее сообщение от сервера (с сообщениями) *** AsyncTask
    public class MyClientTask extends AsyncTask<Void, Void, ArrayList<String>> {

        /**
         * Filled by doInBackground and read directly by onPostExecute, so answer0 never receives
         * null.
         */
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";
        ArrayList<String> list_msg = new ArrayList<String>();

        MyClientTask(String address, int port, String msg) {
            dstAddress = address;
            dstPort = port;
            msgToServer = msg;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... arg0) {
            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                socket.setSoTimeout(10000);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if (msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                try { TimeUnit.MILLISECONDS.sleep(100); } catch (InterruptedException e) { }
                // первым приходит количество сообщений, затем сами сообщения
                response = dataInputStream.readUTF();
                // The first frame is the message count as decimal text; for example, "3" is
                // followed by three message frames. An empty first frame counts as 0.
                int counter = 0;
                if(response != null && !response.isEmpty()) {
                    // Text that is not a number throws NumberFormatException, which the
                    // IOException handlers below do not catch.
                    counter = Integer.parseInt(response);
                }
                if(counter > 0) {
                    for(int i=0; i<counter; i++) {
                        response = dataInputStream.readUTF();
                        // Prepending reverses the order; answer0 walks the list from the end to
                        // undo this.
                        list_msg.add(0,response);
                    }
                } else {
                    // The null return is ignored, because onPostExecute passes the empty list_msg
                    // field to answer0 instead.
                    return null;
                }

            } catch (UnknownHostException e) {
            } catch (IOException e) {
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
            // After an IOException part-way through the loop, the frames read so far are still
            // returned and processed.
            return list_msg;
        }

        @Override
        protected void onPostExecute(ArrayList<String> s) {
            super.onPostExecute(s);
            answer0(list_msg);
        }
    }

    // *** узнаем ошибку сервера и выдаем ответ SYNC_DATA *** AsyncTask
    public class MySyncData extends AsyncTask<Void, Void, String> {

        /**
         * Inner class: onPostExecute writes the outer A_First_* fields and DB_PREF, and can reset
         * the registration.
         */
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MySyncData(String address, int port, String msg) {
            dstAddress = address;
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
                socket.setSoTimeout(10000);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if (msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }
                response = dataInputStream.readUTF();
            } catch (UnknownHostException e) {
                // This text is longer than 2 characters, so onPostExecute tries to parse it as
                // JSON, fails, and changes nothing.
                response = "UnknownHostException: " + e.toString();
            } catch (IOException e) {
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
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Replies longer than 2 characters are treated as identity data, exactly 2 characters
            // as an error, and 0 or 1 characters (for example "" after an IOException) are
            // ignored.
            if(response != null){
                if(response.length()>2) {
                    try {
                        JSONObject json_input = new JSONObject(response);
                        // All five keys are required; if any is missing, JSONException skips every
                        // update below.
                        int id_REG_SERVER = json_input.getInt("id_REG");
                        String phone_SERVER = json_input.getString("phone");
                        String type_SERVER = json_input.getString("type");
                        String city_SERVER = json_input.getString("city");
                        String region_code_SERVER = json_input.getString("region_code");
                        // Only a positive id and non-empty strings replace local values, so the
                        // server can leave a field unchanged by sending 0 or "".
                        if(id_REG_SERVER>0){
                            // The updated fields affect only requests built later by this
                            // instance, such as the order poll started after answer0, because the
                            // constructor's first requests were already built.
                            A_First_id_REG = id_REG_SERVER;
                            new DBUse(ctx,"DB_PREF").DB_EDIT_PREF("id_REG", Integer.toString(A_First_id_REG),0);
                        }
                        if(!phone_SERVER.isEmpty()){
                            A_First_PHONE = phone_SERVER;
                            Pref.getInstance(ctx).setPHONE(A_First_PHONE);
                        }
                        if(!type_SERVER.isEmpty()){
                            A_First_TYPE = type_SERVER;
                            new DBUse(ctx,"DB_PREF").DB_EDIT_PREF("type", A_First_TYPE,0);
                        }
                        if(!city_SERVER.isEmpty()){
                            A_First_CITY = city_SERVER;
                            new DBUse(ctx,"DB_PREF").DB_EDIT_PREF("city", A_First_CITY,0);
                        }
                        if(!region_code_SERVER.isEmpty()){
                            A_First_REGION_CODE = region_code_SERVER;
                            new DBUse(ctx,"DB_PREF").DB_EDIT_PREF("region_code", A_First_REGION_CODE,0);
                        }

                        // A 200 ms pause on the main thread after the stored values are updated.
                        try { TimeUnit.MILLISECONDS.sleep(200); } catch (InterruptedException er) { }  // ждем 200 мс
                    } catch (JSONException e) {
                    }

                }else if(response.length() == 2){  // ERROR
                    // A two-character reply performs the same reset as the constructor's third
                    // branch: REG 0, empty phone, id_REG 0, and the re-register notification.
                    Pref.getInstance(ctx).setREG(0);
                    Pref.getInstance(ctx).setPHONE("");
                    new DBUse(ctx,"DB_PREF").DB_EDIT_PREF("id_REG", Integer.toString(0),0);
                    NOTIFY_SYNC_DATA();
                }
            }
        }
    }

}
