/*
 * Lists the client's stored messages from the CLIENT_Message table, newest row first, and lets the
 * user open one, delete one from a long-press menu, or delete them all after a confirmation
 * dialog. Each reload rebuilds list_msg from the database and gives the ListView a new adapter
 * over it. Deletions go through DELETE_ONE_MSG, and the list is reloaded afterwards so the screen
 * matches the table. Two managed dialogs, 19 (confirm delete all) and 36 (information), inflate
 * the same layout, so they share button ids and this activity's onClick. FLAG_DLG records which of
 * the two was built last, and that decides what a button press does.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Client_Message extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    ImageView img_message_c, img_delete_msg_c, img_msg_vopros_c;
    ListView lv_message_c;
    MessageClientAdapter msg_adapter;
    ArrayList<MessageClient> list_msg = new ArrayList<>();
    /**
     * Set to the number of loaded messages after each reload; the loop in
     * read_from_bd_message_Client counts with its own local variable of the same name.
     */
    int COUNT;
    Button dialog_btn_cansel,dialog_btn_next;
    TextView tv_dialog_title,tv_dialog_text;
    ImageView img_dialog;
    /**
     * Holds 19 or 36, whichever dialog onCreateDialog built last. Both dialogs use the same button
     * ids, so onClick reads this value to tell which dialog the press came from.
     */
    int FLAG_DLG;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_message);
        img_message_c = (ImageView)findViewById(R.id.img_message_c);
        img_message_c.setOnClickListener(this);
        img_delete_msg_c = (ImageView)findViewById(R.id.img_delete_msg_c);
        img_delete_msg_c.setOnClickListener(this);
        img_msg_vopros_c = (ImageView)findViewById(R.id.img_msg_vopros_c);
        img_msg_vopros_c.setOnClickListener(this);
        lv_message_c = (ListView)findViewById(R.id.lv_message_c);
        lv_message_c.setOnItemClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu, and the choice is
        // handled in onContextItemSelected.
        registerForContextMenu(lv_message_c);



    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is reloaded on every start, not only on creation, so it is fresh when the user
        // comes back from Read_MSG_Client.
        read_from_bd_message_Client();



    }

    private void read_from_bd_message_Client() {
        // The list is emptied first so that repeated reloads replace the rows instead of appending
        // duplicates.
        list_msg.clear();

        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase sdb = dbHelper.getWritableDatabase();

        Cursor cursor = sdb.rawQuery("select * from CLIENT_Message;", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Numbers the rows in cursor order starting at 1.
                int COUNT = 0;
                do {
                    COUNT++;
                    // Inserting at index 0 reverses the order: for three rows A, B, C the list
                    // becomes C(3), B(2), A(1), so the last row read is shown at the top.
                    list_msg.add(0,new MessageClient(COUNT,
                                    cursor.getInt(cursor
                                            .getColumnIndexOrThrow("_id")),
                                    cursor.getString(cursor
                                            .getColumnIndexOrThrow("date")),
                                    cursor.getString(cursor
                                            .getColumnIndexOrThrow("msg_title")),
                                    cursor.getInt(cursor
                                            .getColumnIndexOrThrow("flag")),
                            cursor.getInt(cursor
                                    .getColumnIndexOrThrow("ring"))));


                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Equals the number of rows read; it is 0 when the table is empty or the cursor is null.
        COUNT = list_msg.size();
        // A new adapter is built on every reload. The row click and context menu index list_msg by
        // position, which works because the adapter shows this same list in this same order.
        msg_adapter = new MessageClientAdapter(this, list_msg);

        lv_message_c.setAdapter(msg_adapter);


        // The database is closed only after all values have been copied into MessageClient
        // objects, so the adapter never needs the cursor.
        if (sdb != null)
            sdb.close();
        if (dbHelper != null)
            dbHelper.close();



    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs rather than one chain, because this one listener serves the
        // toolbar images and the buttons of both dialogs.
        if (v.getId() == R.id.img_message_c){
            finish();

        }

        if (v.getId() == R.id.img_delete_msg_c){
            // Opens the confirm-delete dialog; nothing is deleted until its "Да, удалить" button
            // is pressed.
            showDialog(19);



        }

        if (v.getId() == R.id.dialog_btn_cansel){

            // The cancel button closes the confirm dialog. removeDialog makes the next showDialog
            // call build the dialog again through onCreateDialog, which sets FLAG_DLG again.
            if (FLAG_DLG == 19)  removeDialog(19);
            // In dialog 36, the cancel button is visible only when phone-state access is missing,
            // and it is labelled "Дать доступ". Pressing it closes the dialog and then requests
            // the permission.
            if (FLAG_DLG == 36) {
                removeDialog(36);
                GRANTED();
            }

        }

        if (v.getId() == R.id.dialog_btn_next){//Продолжить
            // Confirmed: all rows are deleted and the list is reloaded before the dialog is
            // removed.
            if (FLAG_DLG == 19) {
                DELETE_ALL_MSG();
                removeDialog(19);
            }
                // In the information dialog, "Ok" only closes it.
                if (FLAG_DLG == 36)  removeDialog(36);

        }
        if (v.getId() == R.id.img_msg_vopros_c){
            // Opens the information dialog. Its text and buttons depend on the permission state at
            // the time it is built.
            showDialog(36);
        }




    }

    /**
     * Reads every _id and deletes the rows one by one, each in its own transaction. If a writable
     * database cannot be opened, the code falls back to a readable handle. On an empty table no
     * delete runs, but the list is still reloaded.
     */
    private void DELETE_ALL_MSG() {
        DBHelper dbHelper = new DBHelper(Client_Message.this);
        SQLiteDatabase sdb = null;

        try {
            sdb = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            sdb = dbHelper.getReadableDatabase();
        }

        Cursor cursor = sdb.rawQuery("select _id from CLIENT_Message;", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The database handle is passed in, so every delete reuses this connection
                    // instead of opening a new one per row.
                    DELETE_ONE_MSG(sdb,cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();

        }
        //запускаем заново чтобы УДАЛИТЬ записи на экране со списка
        read_from_bd_message_Client();

        // This connection is closed only after the reload, which opens and closes its own helper.
        if (sdb != null)
            sdb.close();
        if (dbHelper != null)
            dbHelper.close();

    }
    /**
     * Deletes the single row with the given _id using its own connection, closes that connection,
     * and then reloads the list.
     */
    private void DELETE_one_MSG_from_MENU(int msg_ID){
        DBHelper dbHelper = new DBHelper(Client_Message.this);
        SQLiteDatabase sdb = null;

        try {
            sdb = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            sdb = dbHelper.getReadableDatabase();
        }
        DELETE_ONE_MSG(sdb,msg_ID);

        if (sdb != null)
            sdb.close();
        if (dbHelper != null)
            dbHelper.close();
        read_from_bd_message_Client();
    }




    /**
     * Deletes one row by _id inside a transaction. On any exception it ends the transaction left
     * open, waits 400 ms and tries once more; a second failure is not caught here.
     */
    private void DELETE_ONE_MSG(SQLiteDatabase sdb , int MSG_id) {
        try {
            sdb.beginTransaction();

            sdb.delete("CLIENT_Message", "_id=?", new String[]{Integer
                    .toString(MSG_id)});
            sdb.setTransactionSuccessful();
            sdb.endTransaction();
        } catch (Exception e) {
            // The transaction is ended only if one is still open, because the exception may have
            // come from beginTransaction itself.
            if (sdb.inTransaction()) sdb.endTransaction();
            try {
                // If the pause is interrupted, the interruption is swallowed and the retry still
                // runs.
                TimeUnit.MILLISECONDS.sleep(400);
            } catch (InterruptedException r) {
            }

            sdb.beginTransaction();

            sdb.delete("CLIENT_Message", "_id=?", new String[]{Integer
                    .toString(MSG_id)});
            sdb.setTransactionSuccessful();
            sdb.endTransaction();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent r = new Intent (Client_Message.this,Read_MSG_Client.class);
        // The intent carries the row's database _id, not the list position. Because the list is
        // reversed, position 0 is the last row in the table.
        r.putExtra("id",list_msg.get(position)._id);
        startActivity(r);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Confirm-delete dialog: both buttons are wired to onClick, and the "next" button reads
        // "Да, удалить".
        if (id == 19) {
            FLAG_DLG =19;
            LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.dialog_custom_msg, null);

            img_dialog = (ImageView) v.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);
            dialog_btn_cansel = (Button) v.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_next = (Button) v.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Да, удалить");
            tv_dialog_title = (TextView) v.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");
            tv_dialog_text = (TextView) v.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Будут удалены все текущие сообщения.\nПродолжить удаление?");

            AlertDialog.Builder mbuilder = new AlertDialog.Builder(this);
            mbuilder.setView(v);
            // With cancelling disabled, back or an outside tap cannot close the dialog. Only the
            // buttons close it, and they do so through removeDialog.
            mbuilder.setCancelable(false);
            return mbuilder.create();
        }
        if (id == 36) {
            FLAG_DLG = 36;
            LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.dialog_custom_msg, null);

            img_dialog = (ImageView) v.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);
            dialog_btn_cansel = (Button) v.findViewById(R.id.dialog_btn_cansel);
            // Hidden by default. It is shown below only on API 23+ when the phone-state permission
            // is not granted.
            dialog_btn_cansel.setVisibility(View.INVISIBLE);

            dialog_btn_next = (Button) v.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Ok");
            tv_dialog_title = (TextView) v.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Информация");
            tv_dialog_text = (TextView) v.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Если Мастер звонил по Вашему заказу, то его сообщение о получении заказа будет выделено зелёным цветом. Это позволит Вам быстрее найти звонившего мастера для подтверждения его кандидатуры по заказу.");
            // From API 23 the text says the highlight needs the message to arrive before the call.
            // Below that version the first, shorter text is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    tv_dialog_text.setText("Если Мастер звонил по Вашему заказу, то его сообщение о получении заказа будет выделено зелёным цветом (при условии: сначало пришло сообщение, а потом звонок мастера).\nЭто позволит Вам быстрее найти звонившего Мастера для подтверждения его кандидатуры по заказу.");
                } else {
                    // без доступа к звонкам предлагаем его выдать
                    tv_dialog_text.setText("Если Мастер звонил по Вашему заказу, то его сообщение о получении заказа будет выделено зелёным цветом (при условии: сначало пришло сообщение, а потом звонок мастера).\nЭто позволит Вам быстрее найти звонившего Мастера для подтверждения его кандидатуры по заказу.\nДля этого необходим доступ к звонкам.");
                    dialog_btn_next.setText("Ok");
                    // Turns the hidden cancel button into a "give access" button. Its press in
                    // onClick leads to GRANTED.
                    dialog_btn_cansel.setVisibility(View.VISIBLE);
                    dialog_btn_cansel.setOnClickListener(this);
                    dialog_btn_cansel.setText("Дать доступ");





                }
            }

            AlertDialog.Builder mbuilder = new AlertDialog.Builder(this);
            mbuilder.setView(v);
            mbuilder.setCancelable(false);
            return mbuilder.create();
        }
        // Any other id is passed to the default handling.
        return super.onCreateDialog(id);
    }
    /**
     * Asks for READ_PHONE_STATE only on API 23+ and only when it is not yet granted. Otherwise it
     * does nothing.
     */
    public void GRANTED(){
        //запрашиваем доступ к состоянию телефона на новых ОС
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            } else {
                // Uses request code 1 and shows the system permission prompt.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the value onContextItemSelected checks to delete the pressed row.
        menu.add(0, 1, 0, "Удалить запись");

    }



    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // acmi.position is the pressed row's index in the ListView, and that index is used to
            // look up the same entry in list_msg.
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            DELETE_one_MSG_from_MENU(list_msg.get(acmi.position)._id);

            return true;

        }

        return super.onContextItemSelected(item);
    }







}
