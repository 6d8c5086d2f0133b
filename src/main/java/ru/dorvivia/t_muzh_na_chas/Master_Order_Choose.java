/*
 * Shows one order taken from the shared static list Master_Order.order_box at the index passed in
 * the "position" extra. It lets the master call or message the client, open the address on a map,
 * move the order to history or delete it. Each action also reads or writes the local SQLite table
 * Master_Order through DBHelper. Confirmations and the statistics popup are built in
 * onCreateDialog from ids 21, 33 and 34. FLAG_DLG remembers which dialog was built last, so the
 * shared dialog buttons in onClick know what to do. Statistics come from a socket AsyncTask whose
 * reply is parsed in answer_GET_ORDER_STAT; the repeat counter is shared between the task and the
 * activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Master_Order_Choose extends Activity implements View.OnClickListener  {

    TextView tv_title_order_m_choose, tv_order_what_m, tv_order_where_m, tv_order_when_m, tv_location,
            tv_dialog_title, tv_dialog_text, tv_nomer, tv_order_cansel, tv_order_type;
    /**
     * position indexes Master_Order.order_box, status 1 means the order is already in history, and
     * _id is the local row id used by CHECK_REJECT and the statistics title. FLAG_DLG holds the id
     * of the dialog onCreateDialog built last.
     */
    int position, status, _id, FLAG_DLG;
    ImageView img_order_m_choose_back, img_call_to_client, img_dialog, img_location,
            img_order_stat, img_whatsapp_m;
    Button dialog_btn_cansel, dialog_btn_next, btn_to_history_m, btn_delete_order_m;
    Context ctx;
    /**
     * A value of 0 marks the test order, for which onClick refuses to request statistics.
     */
    int id_Order_Server;
    /**
     * Retry counter for the statistics request: it is raised on each socket failure and reset to 0
     * in onPostExecute. The back arrow sets it to 10, which blocks both the result dialog and the
     * No_Connection screen.
     */
    int repeat=0;
    /**
     * Filled by answer_GET_ORDER_STAT and read by onCreateDialog(34), so it must be set before
     * showDialog(34) is called.
     */
    String STR_ORDER_STAT="";

    ProgressBar progress_order_stat;
    MyGET_ORDER_STAT myGET_ORDER_STAT;

    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_order_choose);
        ctx = this;

        progress_order_stat=(ProgressBar) findViewById(R.id.progress_order_stat);

        // получаем Intent, которым запущена Activity
        intent = getIntent();
        // A missing extra defaults to 0, the first entry of order_box.
        position = intent.getIntExtra("position", 0);
        status = intent.getIntExtra("status", 0);
        _id = intent.getIntExtra("_id", 0);

        img_order_m_choose_back=(ImageView) findViewById(R.id.img_order_m_choose_back);
        img_order_m_choose_back.setOnClickListener(this);

        img_call_to_client=(ImageView) findViewById(R.id.img_call_to_client);
        img_call_to_client.setOnClickListener(this);

        img_location=(ImageView) findViewById(R.id.img_location);
        img_location.setOnClickListener(this);

        img_order_stat=(ImageView) findViewById(R.id.img_order_stat);
        img_order_stat.setOnClickListener(this);

        img_whatsapp_m=(ImageView) findViewById(R.id.img_whatsapp_m);
        img_whatsapp_m.setOnClickListener(this);

        //НАЗВАНИЕ УСЛУГИ
        tv_title_order_m_choose=(TextView) findViewById(R.id.tv_title_order_m_choose);

        // The static list can be empty when this screen opens on its own, for example after the
        // process was recreated. It is then refilled with the new (status=0) orders, and position
        // must still fall inside the refilled list, or the get below throws
        // IndexOutOfBoundsException.
        if(Master_Order.order_box.size()==0){GET_ORDERS();}

        tv_title_order_m_choose.setText(Master_Order.order_box.get(position).service_name);

        //ЧТО
        tv_order_what_m=(TextView) findViewById(R.id.tv_order_what_m);
        tv_order_what_m.setText(Master_Order.order_box.get(position).detali_text);

        //ГДЕ
        tv_order_where_m=(TextView) findViewById(R.id.tv_order_where_m);
        tv_order_where_m.setText(Master_Order.order_box.get(position).detali_address);

        //КОГДА
        tv_order_when_m=(TextView) findViewById(R.id.tv_order_when_m);
        tv_order_when_m.setText(Master_Order.order_box.get(position).detali_date_time);

        tv_location=(TextView) findViewById(R.id.tv_location);
        tv_location.setOnClickListener(this);

        tv_nomer=(TextView) findViewById(R.id.tv_nomer);

        tv_order_cansel=(TextView) findViewById(R.id.tv_order_cansel);

        tv_order_type=(TextView) findViewById(R.id.tv_order_type);

        // Kept in a field so the statistics button can test for 0 and send it as id_ORDER.
        id_Order_Server=Master_Order.order_box.get(position).id_Order_Server;

        // The raw type is shown first, and the two known codes "1" and "2" replace it with a
        // readable sentence; any other value stays as it is.
        if(Master_Order.order_box.get(position).order_type!=null){
            tv_order_type.setText(Master_Order.order_box.get(position).order_type);
            if(Master_Order.order_box.get(position).order_type.equals("1")){tv_order_type.setText("это Персональный заказ, доступный только Вам");}
            if(Master_Order.order_box.get(position).order_type.equals("2")){tv_order_type.setText("это Общий заказ, доступный всем активным мастерам");}
        }


        btn_to_history_m=(Button) findViewById(R.id.btn_to_history_m);
        btn_to_history_m.setOnClickListener(this);

        btn_delete_order_m=(Button) findViewById(R.id.btn_delete_order_m);
        btn_delete_order_m.setOnClickListener(this);

        // Status 1 is what TO_HISTORY writes, so the button is hidden when there is nothing left
        // to move.
        if(status==1){
            //уже в истории,убрать кнопку В историю
            btn_to_history_m.setVisibility(View.INVISIBLE);
        }else {
            //не в истории, показываем кнопку В историю
            btn_to_history_m.setVisibility(View.VISIBLE);
        }

        //для тестового заказа скрываем телефон после первого просмотра
        HIDE_PHONE_IN_TEST_ORDER();

        //ЕСЛИ ЗАКАЗ НЕ ОТМЕНЁН КЛИЕНТОМ
        if(CHECK_REJECT()==0){
            //ТЕЛ. НОМЕР
            //ЕСЛИ НЕ АДМИН, ТО ИЗ str_ORDER ПОЛЯ phone_clienta
            if(CHECK_CLIENT_ADMIN()==0){
                // Non-admin path: the stored phone has no country prefix, so "XXXXXXXXXX" is shown
                // as "(+7XXXXXXXXXX)". A null phone leaves the number view untouched.
                String phone_clienta=Master_Order.order_box.get(position).phone_clienta;
                if (phone_clienta!=null){
                    tv_nomer.setText("(+7" + phone_clienta + ")");
                }
            }else {
                //ЕСЛИ АДМИН, ТО ИЗ str_ORDER
                String str_order=Master_Order.order_box.get(position).detali_text;
                // Admin path: detali_text must contain the word "Телефон". The 7 letters of the
                // word and 3 more characters are skipped, and the next 10 characters are taken as
                // the number without +7. The same slice is repeated in the call and WhatsApp
                // handlers.
                int ii=str_order.indexOf("Телефон");
                String telefon="";
                telefon=str_order.substring(ii+10,ii+10+10);
                tv_nomer.setText("(+7"+telefon+")");
            }
            //ЗАКАЗ ОТМЕНЁН
        }else {
            tv_order_cansel.setText("Увы, заказ отменён");
        }
    }
    //***********************************************************************************************
    //***********************************************************************************************
    //ЯВЛЯЕТСЯ ЛИ КЛИЕНТ АДМИНОМ
    private int CHECK_CLIENT_ADMIN() {
        // Returns 1 when the preference "ddd" holds any non-empty text and 0 when it is null or
        // empty. It decides whether the phone is read from phone_clienta or sliced out of
        // detali_text.
        DBUse dBUse=new DBUse(ctx,"DB_PREF");
        String ddd=dBUse.DB_READ_PREF("ddd");
        if(ddd==null){return 0;}
        if(ddd.isEmpty()){return 0;}
        return 1;
    }
    //***********************************************************************************************
    //ОБРАБОТЧИК НАЖАТИЙ
    @Override
    public void onClick(View v) {
        //СТРЕЛКА НАЗАД
        if(v.getId()==R.id.img_order_m_choose_back){
            // Setting repeat to 10 before finishing means a statistics task still in flight will
            // neither open the result dialog nor launch No_Connection, since both check repeat<10.
            repeat=10;
            finish();}

        //ПОЗВОНИТЬ КЛИЕНТУ
        if(v.getId()==R.id.img_call_to_client){
            //ЕСЛИ ЗАКАЗ НЕ ОТМЕНЁН КЛИЕНТОМ
            if(CHECK_REJECT()==0){
                //ЕСЛИ НЕ АДМИН, ТО ПРОВЕРЯЕМ ПОЛЕ phone_clienta
                if(CHECK_CLIENT_ADMIN()==0){
                    String phone_clienta=Master_Order.order_box.get(position).phone_clienta;
                    //если поле phone_clienta заполнено
                    if (phone_clienta!=null) {
                        // ACTION_DIAL only opens the dialer with the number filled in; the master
                        // still has to press call.
                        String uri = String.format("tel:%s", "+7" + phone_clienta);
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
                    }
                    //ЕСЛИ АДМИН, ТО БЕРЁМ ЗНАЧЕНИЕ НОМЕРА Телефон ИЗ str_ORDER
                }else {
                    String str_order=Master_Order.order_box.get(position).detali_text;
                    int ii=str_order.indexOf("Телефон");
                    String telefon="";
                    //сам номер +7 не содержится, только 10 знаков
                    telefon=str_order.substring(ii+10,ii+10+10);

                    String uri = String.format("tel:%s", "+7" + telefon);
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
                }
                //ЕСЛИ ОТ КЛИЕНТА ПОСТУПИЛ ОТКАЗ ПО ДАННОМУ ЗАКАЗУ
                //ВЫВОДИМ ЯРКОЕ СООБЩЕНИЕ
            }else {
                CustomToast.makeText(this,
                        "Недоступно, так как от Клиента поступил отказ по данному заказу.",
                        Toast.LENGTH_LONG, "warning").show();
            }
        }

        //СООБЩЕНИЕ В WHATSAPP
        if(v.getId()==R.id.img_whatsapp_m){
            //ЕСЛИ ЗАКАЗ НЕ ОТМЕНЁН КЛИЕНТОМ
            if(CHECK_REJECT()==0){

                //ЕСЛИ НЕ АДМИН, ТО ПРОВЕРЯЕМ ПОЛЕ phone_clienta
                if(CHECK_CLIENT_ADMIN()==0){
                    if(Master_Order.order_box.get(position).phone_clienta!=null){
                        // The number is written as 7 plus the 10 digits, without "+", as the
                        // wa.me-style query expects. The order text goes through Uri.encode so
                        // that characters such as & or spaces in it cannot split the query string.
                        String uri = "https://api.whatsapp.com/send/?phone="
                                + "7"
                                + Master_Order.order_box.get(position).phone_clienta
                                + "&text=Здравствуйте, я пишу из приложения \"Муж на Час прямо сейчас\". Хочу обсудить Ваш заказ: \""
                                + Uri.encode(Master_Order.order_box.get(position).detali_text)
                                + "\".";
                        // If no app can open the link, the exception is swallowed and nothing is
                        // shown.
                        try {
                            Intent sendIntent = new Intent("android.intent.action.VIEW");
                            sendIntent.setData(Uri.parse(uri));
                            startActivity(sendIntent);
                        }
                        catch (Exception e){}
                    }
                    //ЕСЛИ АДМИН, ТО БЕРЁМ ЗНАЧЕНИЕ НОМЕРА Телефон ИЗ str_ORDER
                }else {
                    String str_order=Master_Order.order_box.get(position).detali_text;
                    int ii=str_order.indexOf("Телефон");
                    String telefon="";
                    //сам номер +7 не содержится, только 10 знаков
                    telefon=str_order.substring(ii+10,ii+10+10);

                    // Unlike the non-admin branch, this message does not quote the order text.
                    String uri = "https://api.whatsapp.com/send/?phone="
                            + "7"
                            + telefon
                            + "&text=Здравствуйте, я пишу из приложения \"Муж на Час прямо сейчас\". Хочу обсудить Ваш заказ.";
                    try {
                        Intent sendIntent = new Intent("android.intent.action.VIEW");
                        sendIntent.setData(Uri.parse(uri));
                        startActivity(sendIntent);
                    }
                    catch (Exception e){}
                }

                //ЕСЛИ ОТ КЛИЕНТА ПОСТУПИЛ ОТКАЗ ПО ДАННОМУ ЗАКАЗУ
                //ВЫВОДИМ ЯРКОЕ СООБЩЕНИЕ
            }else {
                CustomToast.makeText(this,
                        "Недоступно, так как от Клиента поступил отказ по данному заказу.",
                        Toast.LENGTH_LONG, "warning").show();
            }
        }

        // The label and the icon below do the same thing: they pass the address currently shown on
        // screen to Map_Google.
        if(v.getId()==R.id.tv_location) {
            Intent intent=new Intent(this,Map_Google.class);
            intent.putExtra("address_on_map",tv_order_where_m.getText().toString());
            startActivity(intent);
        }
        if(v.getId()==R.id.img_location) {
            Intent intent=new Intent(this,Map_Google.class);
            intent.putExtra("address_on_map",tv_order_where_m.getText().toString());
            startActivity(intent);
        }
        // onCreateDialog(33) builds the confirmation and sets FLAG_DLG to 33, which the dialog
        // buttons handled below rely on.
        if(v.getId()==R.id.btn_to_history_m) {
            showDialog(33);
        }
        if(v.getId()==R.id.btn_delete_order_m) {
            showDialog(21);
        }

        //*************************************************************************
        //КНОПКА НЕТ
        if(v.getId()==R.id.dialog_btn_cansel) {
            // removeDialog is used rather than dismiss so the next showDialog runs onCreateDialog
            // again. That rebuilds the view and resets FLAG_DLG for whichever dialog is opened
            // next.
            if (FLAG_DLG==21) {
                removeDialog(FLAG_DLG);
            }
            if(FLAG_DLG==33){
                removeDialog(FLAG_DLG);
            }
        }
        //*************************************************************************
        //КНОПКА ДА УДАЛИТЬ, ДА В ИСТОРИЮ, НАЗАД
        if(v.getId()==R.id.dialog_btn_next) {
            //*************************************************************************
            //Удалить заказ
            if (FLAG_DLG==21) {
                // DELETE_ORDER reads order_box.get(position) to find the row, so the list entry is
                // removed only after it returns. Swapping the two steps would delete a different
                // row or go out of range. DELETE_ORDER also finishes the activity.
                removeDialog(FLAG_DLG);
                //удаляем заказ из локальной БД
                DELETE_ORDER();
                //и из массива объектов
                Master_Order.order_box.remove(position);
            }

            //*************************************************************************
            //ПЕРЕНЕСТИ ЗАКАЗ В ИСТОРИЮ
            if(FLAG_DLG==33){
                // Same ordering as the delete branch: TO_HISTORY looks up the entry by position
                // before it is removed from the list.
                removeDialog(FLAG_DLG);

                //ПЕРЕНЕСТИ ЗАКАЗ В ИСТОРИЮ
                TO_HISTORY();

                //удаляем его из массива объектов
                Master_Order.order_box.remove(position);
            }

            //*************************************************************************
            //ПРОСТО НАЗАД
            if(FLAG_DLG==34){removeDialog(FLAG_DLG);}
            //*************************************************************************
            try {
                // Blocks the main thread for 250 ms after any confirming dialog button; an
                // interrupt is ignored.
                TimeUnit.MILLISECONDS.sleep(250);
            } catch (InterruptedException e) {
            }

        }
        //СТАТИСТИКА ЗАКАЗА
        if(v.getId()==R.id.img_order_stat) {
            // Test orders have server id 0. Real ones start the background request, and the main
            // thread is then paused for 300 ms.
            if(id_Order_Server!=0){
                GET_ORDER_STAT();
                try {
                    TimeUnit.MILLISECONDS.sleep(300);
                } catch (InterruptedException e) {
                }
            }else {
                CustomToast.makeText(this,
                        "Это тестовый заказ, статистика о нем не предусмотрена", Toast.LENGTH_LONG, "warning").show();
            }
        }
    }//END ONCLICK
    //*********************************************************************************************
    //ПРОВЕРКА, ОТМЕНИЛ ЛИ КЛИЕНТ ДАННЫЙ ЗАКАЗ
    private int CHECK_REJECT() {
        // Returns the aaa column for the local row _id, or 0 when no row matches. Any non-zero
        // value makes the screen treat the order as cancelled and hides its contact actions.
        int reject=0;
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db;
        // If a writable handle cannot be opened, a read-only one is enough for the select below.
        try {db = dbHelper.getWritableDatabase();}
        catch (SQLiteException ex) {db = dbHelper.getReadableDatabase();}

        //массив данных, заменяющих ? по порядку
        String[] selectionArgs = new String[] {Integer.toString(_id)};
        // _id is bound as a parameter, so the value is not spliced into the SQL text.
        Cursor cursor =db.rawQuery("select aaa from Master_Order where _id=?",selectionArgs);
        // ставим позицию курсора на первую строку выборки
        if (cursor != null) {
            // если в выборе что-то есть
            if (cursor.moveToFirst()) {
                reject=cursor.getInt(cursor.getColumnIndexOrThrow("aaa"));
            }cursor.close();
        } db.close();
        dbHelper.close();
        return reject;
    }

    /**
     * Runs only while the test-order flag is 2. It sets aaa=1 on the row with id_Order=0 and moves
     * the flag to 3, so this happens once. Because onCreate calls it before CHECK_REJECT, a test
     * order opened on that first visit already reads as cancelled.
     */
    private void HIDE_PHONE_IN_TEST_ORDER() {
        //если это первый запуск тестового заказа
        if(Pref.getInstance(this).get_FLAG_TEST_ORDER()==2){
            ContentValues cv = new ContentValues();
            DBHelper dbHelper = new DBHelper(this);
            SQLiteDatabase db;
            try {db = dbHelper.getWritableDatabase();}
            catch (SQLiteException ex) {db = dbHelper.getReadableDatabase();}
            cv.put("aaa", 1);
            db.beginTransaction();//старт транзакции
            // The where clause is a fixed literal, so every row whose id_Order is 0 is updated.
            db.update("Master_Order", cv, "id_Order=0", null);
            db.setTransactionSuccessful();//завершение транзакции
            db.endTransaction();
            cv.clear();
            db.close();
            dbHelper.close();
            //отмечаем, что тестовый заказ был просмотрен
            Pref.getInstance(this).set_FLAG_TEST_ORDER(3);
        }
    }

    /**
     * Writes status=1 for the row whose _id equals the entry's id_order, so GET_ORDERS, which
     * selects status=0, no longer returns it. The method then hides the history button, shows a
     * toast and closes the screen.
     */
    private void TO_HISTORY() {
        ContentValues cv = new ContentValues();
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db;
        try {db = dbHelper.getWritableDatabase();}
        catch (SQLiteException ex) {db = dbHelper.getReadableDatabase();}
        cv.put("status", 1);
        db.beginTransaction();//старт транзакции
        db.update("Master_Order", cv, "_id=?", new String[]{Integer.toString(Master_Order.order_box.get(position).id_order)});
        db.setTransactionSuccessful();//завершение транзакции
        db.endTransaction();
        db.close();
        dbHelper.close();
        btn_to_history_m.setVisibility(View.INVISIBLE);
        CustomToast.makeText(this,
                "Заказ перенесен в меню \"История заказов\".",
                Toast.LENGTH_SHORT, "information").show();
        finish();
    }

    /**
     * Deletes the local row for the selected entry inside a transaction. A success toast is shown,
     * or on any exception an error toast. The screen is then closed in either case, and onClick
     * removes the list entry afterwards.
     */
    private void DELETE_ORDER() {
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db;
        try {db = dbHelper.getWritableDatabase();}
        catch (SQLiteException ex) {db = dbHelper.getReadableDatabase();}
        try {
            db.beginTransaction();//старт транзакции
            db.delete("Master_Order", "_id=?",
                    new String[] {Integer.toString(Master_Order.order_box.get(position).id_order)});
            db.setTransactionSuccessful();//завершение транзакции
            db.endTransaction();

            CustomToast.makeText(this,
                    "Заказ удален успешно", Toast.LENGTH_SHORT,"information").show();
            /** если по какой-то причине не удалось удалить заказ из локальной БД*/
            }catch (Exception e){
            CustomToast.makeText(this,
                    "Упс, что-то пошло не так. Повторите операцию, перезапустив приложение", Toast.LENGTH_SHORT,"error").show();
        }
        db.close();
        dbHelper.close();
        finish();
    }

    //******   ПОЛУЧИТЬ ВСЕ НОВЫЕ ЗАКАЗЫ (status=0)
    public void GET_ORDERS(){
        // Replaces the whole shared order_box with every status=0 row, in the order the query
        // returns them. Each row's columns are passed to MasterOrderBox in a fixed argument order
        // that must match its constructor.
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db;
        try {db = dbHelper.getWritableDatabase();}
        catch (SQLiteException ex) {db = dbHelper.getReadableDatabase();}
        // The list is cleared before the query, so if nothing matches it ends up empty.
        Master_Order.order_box.clear();
        Cursor cursor =db.rawQuery("select * from Master_Order where status=0",null);
        // ставим позицию курсора на первую строку выборки
        if (cursor != null) {
            // если в выборе что-то есть
            if (cursor.moveToFirst()) {
                do{
                    Master_Order.order_box.add(new MasterOrderBox(
                            cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("service_name")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("id_REG_clienta")),
                            cursor.getString(cursor.getColumnIndexOrThrow("phone_clienta")),
                            cursor.getString(cursor.getColumnIndexOrThrow("date_order")),
                            cursor.getString(cursor.getColumnIndexOrThrow("detali_address")),
                            cursor.getString(cursor.getColumnIndexOrThrow("detali_date_time")),
                            cursor.getString(cursor.getColumnIndexOrThrow("detali_text")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("id_Order")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                            cursor.getString(cursor.getColumnIndexOrThrow("bbb"))));
                }while(cursor.moveToNext());
            }cursor.close();} db.close(); dbHelper.close();
    }
    //**********************************************************************************************
    //**********************************************************************************************
    //СОЗДАНИЕ ДИАЛОГОВОГО ОКНА
    @Override
    protected Dialog onCreateDialog(int id) {
        //*************************************************************************
        //*************************************************************************
        // инфлейтер для диалового окна
        if(id==21){
            // Recorded here because the dialog buttons share one onClick, and FLAG_DLG is the only
            // way it can tell delete, history and Ok apart.
            FLAG_DLG=id;
            LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = ltInflater.inflate(R.layout.dialog_custom_msg, null, false);


            //ОБЩИЕ ДЛЯ ВСЕХ
            img_dialog=(ImageView) view.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);

            dialog_btn_cansel=(Button) view.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Нет");

            dialog_btn_next=(Button) view.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Да, Удалить");

            tv_dialog_title=(TextView) view.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");

            tv_dialog_text=(TextView) view.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Данный заказ будет удален вместе с контактами и локацией. Точно желаете удалить?");

            //БИЛДЕР, ИСПОЛНЯЕМЫЙ ДЛЯ ВСЕХ, ЧЬЁ динам меню СКОМПОНОВАНО ПРИ ПОМОЩИ ИНФЛЕЙТЕРА
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(view);
            // With cancel disabled, the back key cannot close the dialog, so it only ends through
            // the buttons that call removeDialog.
            adb.setCancelable(false);
            return adb.create();

            //*************************************************************************
            //*************************************************************************
        }else if(id==33){

            FLAG_DLG=id;
            LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = ltInflater.inflate(R.layout.dialog_custom_msg, null, false);


            //ОБЩИЕ ДЛЯ ВСЕХ
            img_dialog=(ImageView) view.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);

            dialog_btn_cansel=(Button) view.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Нет");


            dialog_btn_next=(Button) view.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Да, Перенести");

            tv_dialog_title=(TextView) view.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");

            tv_dialog_text=(TextView) view.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Данный заказ будет перенесен в меню \"История заказов\", при этом номер телефона Клиента будет удален, останется только локация.\nПеренести в историю?");

            //БИЛДЕР, ИСПОЛНЯЕМЫЙ ДЛЯ ВСЕХ, ЧЬЁ динам меню СКОМПОНОВАНО ПРИ ПОМОЩИ ИНФЛЕЙТЕРА
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(view);
            adb.setCancelable(false);
            return adb.create();
            //*************************************************************************
        //*************************************************************************
        }else if(id==34){

            FLAG_DLG=id;
            LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = ltInflater.inflate(R.layout.dialog_custom_msg, null, false);


            img_dialog=(ImageView) view.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);

            dialog_btn_cansel=(Button) view.findViewById(R.id.dialog_btn_cansel);
            // The statistics dialog has no "Нет" action. The button is made invisible and given no
            // listener, so Ok is the only way out.
            dialog_btn_cansel.setVisibility(View.INVISIBLE);


            dialog_btn_next=(Button) view.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Ok");

            tv_dialog_title=(TextView) view.findViewById(R.id.tv_dialog_title);
            // The title uses the local _id, while the request itself sends id_Order_Server.
            tv_dialog_title.setText("О заказе №"+_id);

            tv_dialog_text=(TextView) view.findViewById(R.id.tv_dialog_text);
            // The text is read when the dialog is built. Because Ok calls removeDialog, each new
            // showDialog(34) picks up the latest STR_ORDER_STAT.
            tv_dialog_text.setText(STR_ORDER_STAT);

            //БИЛДЕР, ИСПОЛНЯЕМЫЙ ДЛЯ ВСЕХ, ЧЬЁ динам меню СКОМПОНОВАНО ПРИ ПОМОЩИ ИНФЛЕЙТЕРА
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(view);
            adb.setCancelable(false);
            return adb.create();
        }
        // Any other id falls through to the framework default.
        return super.onCreateDialog(id);
    }



    //***************************************************************************************
    //***************************************************************************************
    //СТАТУС ХОДА ВЫПОЛНЕНИЯ ЗАКАЗА
    private void GET_ORDER_STAT() {
        // Builds the request JSON with the command, the stored id_REG and phone, the server order
        // id and the app version string, then starts a new background task. The id_REG preference
        // must hold a decimal integer: Integer.parseInt throws NumberFormatException, which the
        // JSONException catch here does not handle.
        JSONObject my_json_obj = new JSONObject();
        try {
            my_json_obj.put("command","get_order_stat");
            my_json_obj.put("id_REG", Integer.parseInt(new DBUse(ctx, "DB_PREF").DB_READ_PREF("id_REG")));
            my_json_obj.put("phone", Pref.getInstance(ctx).getPHONE());
            my_json_obj.put("id_ORDER", id_Order_Server);
            // ВЕРСИЯ
            my_json_obj.put("version", getResources().getText(R.string.version).toString());

            // A new task is created on every call, because an AsyncTask can be executed only once.
            myGET_ORDER_STAT = new MyGET_ORDER_STAT(
                    Pref.getInstance(ctx).getIP_SERVER(),Pref.getInstance(ctx).SERVER_PORT_1,my_json_obj.toString());
            myGET_ORDER_STAT.execute();
            // The bar is hidden again in onPostExecute; a cancelled task does not reach that
            // point.
            progress_order_stat.setVisibility(View.VISIBLE);
        } catch (JSONException e) {}
    }
    //**********************************************************************************************
    //ХОД ВЫПОЛНЕНИЯ ЗАКАЗА
    public class MyGET_ORDER_STAT extends AsyncTask<Void, Void, String> {
        /**
         * One-shot TCP request. It sends a single writeUTF message, reads a single readUTF reply
         * and returns the reply text, which becomes the result for onPostExecute.
         */
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyGET_ORDER_STAT(String addr, int port, String msgTo) {
            dstAddress = addr;
            dstPort = port;
            msgToServer=msgTo;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            try {
                // A blocking connect, which is allowed here because doInBackground runs off the
                // main thread.
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());

                if (msgToServer != null) {
                    // writeUTF sends a 2-byte length followed by modified UTF-8, so the server
                    // must answer in the same framing for readUTF below. An encoded message longer
                    // than 65535 bytes throws UTFDataFormatException, which is an IOException and
                    // leads into the retry branch.
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }
                response = dataInputStream.readUTF();

            } catch (UnknownHostException e) {
                // The error text becomes the response. answer_GET_ORDER_STAT then fails to parse
                // it as JSON and shows its warning toast.
                response = "UnknownHostException: " + e.toString();

            } catch (IOException e) {

                //ДО ПЯТИ ПОВТОРНЫХ ПОПЫТОК С ПАУЗОЙ 2 СЕК
                if(repeat<=5){

                    // Counting from repeat=0, a retry happens on each failure while repeat is at
                    // most 5. That gives six retries, each after a 2 s pause on this background
                    // thread, before a seventh failure reaches No_Connection.
                    try {
                        repeat=repeat+1;
                        try {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException e2) {
                        }
                        // After cancel, this task ends in onCancelled instead of onPostExecute.
                        // That keeps repeat from being reset to 0 and leaves the progress bar
                        // visible for the next attempt.
                        this.cancel(true);
                        GET_ORDER_STAT();
                    }catch (Exception e1){
                        this.cancel(true);
                        // If starting the retry throws, No_Connection is opened with the page name
                        // and the original message.
                        Intent intent = new Intent(Master_Order_Choose.this, No_Connection.class);
                        intent.putExtra("name_page", "Master_Order_Choose->GET_ORDER_STAT(String str_myJson)");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                    //ВЫВОД ОКНА НЕТ СВЯЗИ
                }else if(repeat<10){
                    // Reached once the retries are used up. When repeat is 10 because the user
                    // left the screen, nothing is opened.
                    Intent intent = new Intent(Master_Order_Choose.this, No_Connection.class);
                    intent.putExtra("name_page", "Master_Order_Choose->GET_ORDER_STAT(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);
                }

            }
            // ПОСЛЕ ВЫПОЛНЕНИЯ ЗАКРЫВАЕМ СОЕДИНЕНИЕ
            finally {
                // Runs on every path, so the socket and both streams are closed whether the
                // exchange succeeded or failed.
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
                if(dataInputStream!=null){
                    try{
                        dataInputStream.close();
                    }catch(IOException eClose){}
                }
            }
            // On the IOException path the response is still "", which answer_GET_ORDER_STAT
            // rejects as too short.
            return response;
        }

        @Override
        protected void onCancelled() {
            // Adds nothing to the default; this is the path taken after cancel(true) in the retry
            // branch.
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // Runs on the main thread. It hides the bar, parses the reply only if the user has not
            // left (repeat<10) and resets repeat so the next tap starts from zero.
            progress_order_stat.setVisibility(View.INVISIBLE);
            //ЕСЛИ ЕЩЕ НЕ ВЫВОДИЛОСЬ ОКНО НЕТ СВЯЗИ
            if(repeat<10){
                answer_GET_ORDER_STAT(response);// парсим принятое
            }
            repeat=0;
        }
    }
    //**********************************************************************************************
    public void answer_GET_ORDER_STAT(String str_myJson){
        // A null reply gives the error toast. A reply of 2 characters or fewer, such as "" or
        // "{}", gives the warning toast. Otherwise the JSON must contain type, status, date_order
        // and bbb_count; a missing key or non-JSON text is caught and shown as the warning toast.
        if(str_myJson!=null){
            if(str_myJson.length()>2){
                try {
                    JSONObject json_order = new JSONObject(str_myJson);

                    String type=json_order.getString("type");
                    // This local status hides the activity's status field inside this block only.
                    String status=json_order.getString("status");

                    String date_order=json_order.getString("date_order");

                    int count_view= json_order.getInt("bbb_count"); // кол-во просмотров


                    STR_ORDER_STAT="СТАТУС заказа:\n"+status
                                    +"\n\nДАТА создания:\n"+date_order
                                    +"\n\nТИП заказа:\n"+type
                                    +"\n\nКОЛ-ВО просмотров:\n"+count_view;

                    // Called only after STR_ORDER_STAT is assigned, because onCreateDialog(34)
                    // reads it when it builds the text.
                    showDialog(34);

                } catch (Exception e) {
                    CustomToast.makeText(this,
                            "Не удалось получить данные о заказе", Toast.LENGTH_LONG, "warning").show();
                }

            }else {
                CustomToast.makeText(this,
                        "Не удалось получить данные о заказе", Toast.LENGTH_LONG, "warning").show();
            }
        }else {
            CustomToast.makeText(this,
                    "Ошибка получения данных о заказе", Toast.LENGTH_LONG, "erroe").show();
        }
    }

}
