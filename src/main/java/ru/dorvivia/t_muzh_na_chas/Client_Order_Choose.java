/*
 * Shows one client order, picked from Client_Order.order_box by the intent's position, and lets
 * the user cancel it on the server, delete it locally, load the assigned master's profile and view
 * the order's server status. The local row in Client_Order, found by _id, holds the cancel flag
 * aaa and the type bbb. CHECK_CANSELED_ORDER reads them into the screen and DEL_BACKET, and the
 * cancel reply handler writes aaa. Each server call runs in an AsyncTask that opens a socket,
 * writes one JSON request with writeUTF, reads the reply with readUTF and hands the result back on
 * the UI thread. The retry counter repeat is shared by the cancel and status tasks, stop and
 * isStop track the profile task, and FLAG_DIALOG tells the shared dialog buttons which dialog they
 * answer.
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

public class Client_Order_Choose extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {


    TextView    tv_title_order_c_choose,tv_order_c_fio_mastera,tv_order_what,tv_order_where,tv_order_when,tv_msg_cansel;
    ImageView   img_order_c_choose_back,img_del_order_c,img_order_stat_c,img_dialog;
    ProgressBar progress_get;
    TextView tv_dialog_title,tv_dialog_text;

    Button btn_look_master,dialog_btn_next,dialog_btn_cansel,btn_cansel_order;
    ListView lv_choose_order;
    static  Button btn_otziv;



    ClientGetMasterAdapter get_master_adapter;
    /**
     * Holds the masters shown in lv_choose_order through get_master_adapter. Being static, it
     * outlives the activity, which is why onCreate and the back icon clear it and the look-master
     * button only fetches while it is empty.
     */
    static ArrayList<ClientGetMaster> box_master = new ArrayList<ClientGetMaster>();



    /**
     * position indexes Client_Order.order_box and _id is the local Client_Order row.
     * id_Order_Server is the order's id on the server, and id_REG_mastera is the master's id,
     * where -1 means there is no master to show.
     */
    int position,_id,id_Order_Server,id_REG_mastera;
    String service_name;
    int service_id;

    LinearLayout lay_btn_look_master;
    LinearLayout.LayoutParams lParams_btn_look_master;

    String A_First_PHONE, A_First_IP_SERVER,A_First_CITY,A_First_REGION_CODE;

    LookProfilTask lookProfilTask;

    /**
     * stop is 1 while a profile task started by GET_MASTER may still run. isStop asks that task to
     * return after publishing. Both are reset when the task ends or is cancelled.
     */
    int 	        stop = 0;
    boolean         isStop=false;
    Intent          intent;


    /**
     * Port for the cancel and master-profile requests; the status request uses Pref's
     * SERVER_PORT_1 instead.
     */
    int PORT_SERVER = 15051;
    /**
     * Id of the dialog last built by onCreateDialog, read by the shared dialog buttons in onClick.
     * Dialogs are removed after use, so onCreateDialog runs again and refreshes this value on each
     * showDialog.
     */
    int FLAG_DIALOG;

    Services services = new Services();
    /**
     * repeat counts network retries for CanselTask and MyGET_ORDER_STAT and is reset to 0 when a
     * task finishes; the back icon sets it to 10 so a pending status reply is dropped. DEL_BACKET
     * is 0 when the order may be deleted (already cancelled) and 1 while it is still active.
     */
    int repeat=0,DEL_BACKET=0;

    /**
     * ORDER_TYPE holds column bbb of the local row. STR_ORDER_STAT holds the text shown by dialog
     * 35 and must be set before that dialog is built.
     */
    String ORDER_TYPE="";
    String STR_ORDER_STAT="";

    MyGET_ORDER_STAT myGET_ORDER_STAT;

    /**
     * dbh and db are reopened and closed by each method that uses them, so no connection stays
     * open between calls.
     */
    DBHelper      dbh;
    SQLiteDatabase db;
    Context ctx;


    /**
     * Builds the screen only when Client_Order.order_box is non-empty, and otherwise finishes at
     * once. The intent's position must be a valid index into order_box, since every detail text is
     * read from that entry; an out-of-range value throws IndexOutOfBoundsException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_order_choose);
        ctx = this;



        if(Client_Order.order_box.size()>0)
        {
            // A master left in the static list by an earlier screen (left with the system back
            // key) would block this screen's look-master button.
            box_master.clear();
            progress_get = (ProgressBar) findViewById(R.id.progress_get);
            lv_choose_order= (ListView) findViewById(R.id.lv_choose_order);
            lv_choose_order.setOnItemClickListener(this);


            // Connection and location values are read once here and reused by CANSEL_ORDER and
            // GET_JSON_MASTER.
            A_First_PHONE=            Pref.getInstance(ctx).getPHONE();
            A_First_IP_SERVER=         Pref.getInstance(ctx).getIP_SERVER();
            A_First_CITY=           new DBUse(ctx, "DB_PREF").DB_READ_PREF("city");
            A_First_REGION_CODE=    new DBUse(ctx, "DB_PREF").DB_READ_PREF("region_code");

            intent 	       = getIntent();
            position       = intent.getIntExtra("position",0);
            _id            = intent.getIntExtra("id",0); //_id записи в таблице Client_Order
            id_Order_Server= intent.getIntExtra("id_Order_Server",0);

            id_REG_mastera = intent.getIntExtra("id_REG_mastera",0);

            service_name   = intent.getStringExtra("service_name");
            // service_id is looked up from the service name and later indexes services.services
            // and the master's price and specialization arrays.
            service_id     = services.getId(service_name);



            img_order_c_choose_back =(ImageView) findViewById(R.id.img_order_c_choose_back);
            img_order_c_choose_back.setOnClickListener(this);

            img_del_order_c =(ImageView) findViewById(R.id.img_del_order_c);
            img_del_order_c.setOnClickListener(this);

            img_order_stat_c =(ImageView) findViewById(R.id.img_order_stat_c);
            img_order_stat_c.setOnClickListener(this);

            tv_title_order_c_choose = (TextView) findViewById(R.id.tv_title_order_c_choose);
            tv_title_order_c_choose.setText(Client_Order.order_box.get(position).service_name);

            tv_order_c_fio_mastera = (TextView) findViewById(R.id.tv_order_c_fio_mastera);
            tv_order_c_fio_mastera.setText(Client_Order.order_box.get(position).fio_mastera);

            tv_order_what = (TextView) findViewById(R.id.tv_order_what);
            tv_order_what.setText(Client_Order.order_box.get(position).detali_text);

            tv_order_where = (TextView) findViewById(R.id.tv_order_where);
            tv_order_where.setText(Client_Order.order_box.get(position).detali_address);

            tv_order_when = (TextView) findViewById(R.id.tv_order_when);
            tv_order_when.setText(Client_Order.order_box.get(position).detali_date_time);

            tv_msg_cansel = (TextView) findViewById(R.id.tv_msg_cansel);

            btn_otziv = (Button) findViewById(R.id.btn_otziv);
            btn_otziv.setOnClickListener(this);


            btn_cansel_order = (Button) findViewById(R.id.btn_cansel_order);
            btn_cansel_order.setOnClickListener(this);

            btn_look_master = (Button) findViewById(R.id.btn_look_master);
            btn_look_master.setOnClickListener(this);

            // With id_REG_mastera == -1 there is no master, so the button is hidden and its row is
            // collapsed to zero height so it leaves no gap.
            if(id_REG_mastera== -1)
            {
                btn_look_master.setVisibility(View.INVISIBLE);
                lay_btn_look_master=(LinearLayout) findViewById(R.id.lay_btn_look_master);
                lParams_btn_look_master = (LinearLayout.LayoutParams) lay_btn_look_master.getLayoutParams();
                lParams_btn_look_master.height=0;
            }

            // Runs last because it writes tv_msg_cansel and btn_cansel_order, which must already
            // be found above.
            CHECK_CANSELED_ORDER();

        }
        else{finish();}

    }

    /**
     * Reads aaa and bbb of the local row _id and updates the cancel label, the cancel button and
     * DEL_BACKET. aaa == 1 means cancelled: the button is disabled and DEL_BACKET becomes 0, so
     * deletion is allowed. If no row matches, nothing changes and DEL_BACKET keeps its previous
     * value, which is 0 before the first read.
     */
    protected void CHECK_CANSELED_ORDER()
    {
        dbh = new DBHelper(this);
        // Falls back to a readable connection when a writable one can't be opened; this method
        // only queries, so either connection serves.
        try { db = dbh.getWritableDatabase(); } catch(SQLiteException ex) { db = dbh.getReadableDatabase(); }

        // The _id is passed as a bound argument rather than joined into the SQL text.
        Cursor cursor = db.rawQuery("select aaa,bbb from Client_Order where _id=?;",new String[] {Integer.toString(_id)});
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int FLAG_CANSEL = cursor.getInt(cursor.getColumnIndexOrThrow("aaa"));
                ORDER_TYPE = cursor.getString(cursor.getColumnIndexOrThrow("bbb"));

                if (FLAG_CANSEL==1)
                { tv_msg_cansel.setText("(ОТМЕНЁН)");btn_cansel_order.setEnabled(false);DEL_BACKET=0; }
                else
                {tv_msg_cansel.setText("");btn_cansel_order.setEnabled(true);DEL_BACKET=1; }
            }
            cursor.close();
        }

        db.close();dbh.close();
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId()==R.id.img_order_c_choose_back)
        {
            // repeat = 10 makes a running MyGET_ORDER_STAT skip its reply handler and open no
            // No_Connection screen after failures.
            repeat=10;
            // A profile task is cancelled only when stop is above 0, which GET_MASTER sets while
            // the task runs.
            if(stop>0) {isStop = true;lookProfilTask.cancel(true);}
            box_master.clear();
            finish();
        }

        // A master is fetched only while box_master is empty. onCreate empties it, so each screen
        // fetches its master once.
        if(v.getId()==R.id.btn_look_master && box_master.size()==0)
        {
            // The fetch itself runs in LookProfilTask; the UI thread then sleeps 500 ms before the
            // button is enabled again.
            btn_look_master.setEnabled(false);GET_JSON_MASTER();
            try { TimeUnit.MILLISECONDS.sleep(500); } catch (InterruptedException e) {}
            btn_look_master.setEnabled(true);
        }

        // Opens the review screen for the same order_box position.
        if(v.getId()==R.id.btn_otziv)
        {
            Intent intent = new Intent(this, Client_Otziv.class);
            intent.putExtra("position",position);
            startActivity(intent);
        }

        if (v.getId() == R.id.img_del_order_c)
        {
            // The row is reread first because answer_CanselTask sets aaa in the table but not
            // DEL_BACKET. A cancel done on this screen therefore allows deletion only after this
            // read.
            CHECK_CANSELED_ORDER();
            if (DEL_BACKET==0)
            { showDialog(22);}
            else{CustomToast.makeText(this,"Нельзя удалять действующий заказ. Сначала отмените его",Toast.LENGTH_LONG,"warning").show();}
        }

        // Cancelling asks for confirmation in dialog 20; the request is sent only from that
        // dialog's confirm button.
        if(v.getId()==R.id.btn_cansel_order){showDialog(20);}


        // dialog_btn_next serves all three dialogs, so FLAG_DIALOG chooses the action: 20 sends
        // the cancel, 22 deletes the local row and closes the screen, and 35 only closes the
        // status dialog.
        if (v.getId() == R.id.dialog_btn_next)
        {
            // removeDialog is used rather than dismissDialog, so the next showDialog(20) rebuilds
            // the view and sets FLAG_DIALOG again.
            if(FLAG_DIALOG==20) {removeDialog(20);CANSEL_ORDER();
                try { TimeUnit.MILLISECONDS.sleep(1000); } catch (InterruptedException e) {}
            }
            if(FLAG_DIALOG==22) {removeDialog(22);DELETE_ORDER_CHOOSE();finish();}

            if(FLAG_DIALOG==35) {removeDialog(35);}

        }
        // Dialog 35 hides this button, so only 20 and 22 are handled here.
        if (v.getId() == R.id.dialog_btn_cansel) {
            if(FLAG_DIALOG==20){removeDialog(20);}
            if(FLAG_DIALOG==22){removeDialog(22);}
        }


        if(v.getId()==R.id.img_order_stat_c)
        {
            // The request goes out in MyGET_ORDER_STAT, and the status dialog opens from its
            // reply.
            GET_ORDER_STAT();
            try { TimeUnit.MILLISECONDS.sleep(300); } catch (InterruptedException e) {}
        }

    }

    /**
     * Deletes the local Client_Order row _id. If the first attempt throws, it waits 400 ms and
     * tries once more; an exception on the second attempt is not caught. It is called only after
     * dialog 22 is confirmed, and the caller then finishes the activity.
     */
    private void DELETE_ORDER_CHOOSE()
    {
        DBHelper      dbh= new DBHelper(this);
        SQLiteDatabase db;

        try {db = dbh.getWritableDatabase();} catch (SQLiteException ex) {db = dbh.getReadableDatabase();}
        try
        {
            db.beginTransaction();
            db.delete("Client_Order", "_id=?", new String[] {Integer.toString(_id)});
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception e)
        {
            try { TimeUnit.MILLISECONDS.sleep(400); } catch (InterruptedException qq) {}
            db.beginTransaction();
            db.delete("Client_Order", "_id=?", new String[] {Integer.toString(_id)});
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        db.close();dbh.close();

    }


    /**
     * This sends the cansel_order command for id_Order_Server on PORT_SERVER. The reply is handled
     * in answer_CanselTask. A JSONException when building the request is ignored, so in that case
     * nothing is sent.
     */
    protected void CANSEL_ORDER()
    {
        // The request carries the command, the client's phone and the server-side order id, not
        // the local _id.
        JSONObject myJson=new JSONObject();
        try
        {
            myJson.put("command", "cansel_order");
            myJson.put("phone",               A_First_PHONE);
            myJson.put("id_order",            id_Order_Server);

            CanselTask canselTask = new CanselTask(A_First_IP_SERVER, PORT_SERVER,myJson.toString());
            // The progress bar is hidden again in CanselTask.onPostExecute.
            canselTask.execute();
            progress_get.setVisibility(View.VISIBLE);
        }
        catch (JSONException e) { }

    }


    /**
     * This handles the server reply to a cancel. "Ok", "Canseled" and any reply shorter than 2
     * characters all mark the local row cancelled by setting aaa to 1. "Error" or a null reply
     * (no reply came: unknown host, or the retries ran out) only disables the button. Any other
     * reply of 2 or more characters does nothing.
     */
    private void answer_CanselTask(String answerStr)
    {
        if(answerStr!=null)
        {
            if(answerStr.length()>=2)
            {
                if(answerStr.equals("Ok"))
                {
                    CustomToast.makeText(this,"Отмена заказа выполнена успешно",Toast.LENGTH_LONG,"information").show();
                    btn_cansel_order.setEnabled(false);

                    // Marks the local row cancelled, so CHECK_CANSELED_ORDER later shows the label
                    // and allows deletion. On failure the update is retried once after 100 ms, and
                    // the same write repeats in the Canseled and short-reply branches.
                    dbh = new DBHelper(this);
                    try { db = dbh.getWritableDatabase(); } catch(SQLiteException ex) { db = dbh.getReadableDatabase(); }

                	ContentValues cv = new ContentValues();
                	cv.clear();
                    cv.put("aaa",1);

                    try
                    {
                        db.beginTransaction();
                        db.update("Client_Order", cv, "_id = ?",new String[]{Integer.toString(_id)});
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    catch(Exception ex)
                    {
                        try { TimeUnit.MILLISECONDS.sleep(100); } catch (InterruptedException qq) {}
                        db.beginTransaction();
                        db.update("Client_Order", cv, "_id = ?",new String[]{Integer.toString(_id)});
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }


                    db.close();dbh.close();

                    tv_msg_cansel.setText("(ОТМЕНЁН)");

                }
                else
                if(answerStr.equals("Canseled"))
                {
                    // The server reports the order as already cancelled or expired, and the local
                    // row is marked the same way as for Ok.
                    btn_cansel_order.setEnabled(false);
                    CustomToast.makeText(this,"Заказ уже отменен ранее или истек срок его действия, новые мастера его получать не будут",Toast.LENGTH_LONG,"warning").show();

                    dbh = new DBHelper(this);
                    try { db = dbh.getWritableDatabase(); } catch(SQLiteException ex) { db = dbh.getReadableDatabase(); }

                    ContentValues cv = new ContentValues();
                    cv.clear();
                    cv.put("aaa",1);

                    try
                    {
                        db.beginTransaction();
                        db.update("Client_Order", cv, "_id = ?",new String[]{Integer.toString(_id)});
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    catch(Exception ex)
                    {
                        try { TimeUnit.MILLISECONDS.sleep(100); } catch (InterruptedException qq) {}
                        db.beginTransaction();
                        db.update("Client_Order", cv, "_id = ?",new String[]{Integer.toString(_id)});
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }

                    db.close();dbh.close();

                    tv_msg_cansel.setText("(ОТМЕНЁН)");

                }
                else
                if(answerStr.equals("Error"))
                {
                    // On Error the row is left unchanged and only the button is disabled.
                    btn_cansel_order.setEnabled(false);
                    CustomToast.makeText(this,"Что-то пошло не так, повторите через 2 минуты",Toast.LENGTH_LONG,"error").show();
                }
            }
            else
            {

                // Example: an empty reply "" has length 0 and lands here, so the order is treated
                // as gone on the server and marked cancelled locally.
                btn_cansel_order.setEnabled(false);
                CustomToast.makeText(this,"Заказ не найден. Или истек срок его действия, или был удален модератором",Toast.LENGTH_LONG,"warning").show();

                dbh = new DBHelper(this);
                try { db = dbh.getWritableDatabase(); } catch(SQLiteException ex) { db = dbh.getReadableDatabase(); }

                ContentValues cv = new ContentValues();
                cv.clear();
                cv.put("aaa",1);

                try
                {
                    db.beginTransaction();
                    db.update("Client_Order", cv, "_id = ?",new String[]{Integer.toString(_id)});
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                catch(Exception ex)
                {
                    try { TimeUnit.MILLISECONDS.sleep(100); } catch (InterruptedException qq) {}
                    db.beginTransaction();
                    db.update("Client_Order", cv, "_id = ?",new String[]{Integer.toString(_id)});
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }

                db.close();dbh.close();

                tv_msg_cansel.setText("(ОТМЕНЁН)");
            }
        }
        else
        {
            // A null reply reaches here when the host is unknown or after the last retry has
            // opened the No_Connection screen.
            btn_cansel_order.setEnabled(false);
            CustomToast.makeText(this,"Что-то пошло не так, повторите через 1 минуту",Toast.LENGTH_LONG,"error").show();
        }

    }

    /**
     * Sends one cancel request and returns the server's single readUTF reply, or null when none
     * arrived. On an IOException it retries by cancelling itself and calling CANSEL_ORDER, which
     * starts a fresh task. A cancelled task skips onPostExecute, so repeat keeps counting across
     * retries and is reset only by the task that finishes.
     */
    public class CanselTask extends AsyncTask<Void, Void, String>
    {

        String str_ip;
        int int_port;
        /**
         * res stays null unless a reply is read; onPostExecute passes this field, which holds the
         * same value as the returned result.
         */
        String res=null;

        String msgToServer;

        CanselTask(String addr, int port, String str_json)
        {
            str_ip= addr;
            int_port= port;
            msgToServer = str_json;

        }

        @Override
        protected String doInBackground(Void... params) {

            Socket 			    socket = null;
            DataOutputStream 	out = null;
            DataInputStream 	in = null;

            try
            {
                socket = new Socket(str_ip, int_port);
                out = new DataOutputStream(socket.getOutputStream());
                in = new DataInputStream(socket.getInputStream());

                // With a null message nothing is sent or read, and res stays null.
                if (msgToServer != null)
                {
                    // writeUTF prefixes the text with a two-byte length and readUTF expects a
                    // reply framed the same way. A string over 65535 encoded bytes throws an
                    // IOException, which takes the retry path below.
                    out.writeUTF(msgToServer);
                    out.flush();
                    res = in.readUTF();
                }


            }
            catch (UnknownHostException e1) {}
            catch (IOException e1)
            {
                try
                {
                    // Worked example: the first attempt fails with repeat 0, and retries run with
                    // repeat 1 to 6, so the seventh failed attempt finds repeat at 6 and opens
                    // No_Connection instead. That last task is not cancelled, so its onPostExecute
                    // runs with a null reply and resets repeat to 0.
                    if(repeat<=5)
                    {
                        repeat++;
                        try { TimeUnit.MILLISECONDS.sleep(2000); } catch (InterruptedException qq) {}
                        // Cancels before starting the next task, so this task's onPostExecute does
                        // not also report a result.
                        cancel(true);
                        CANSEL_ORDER();
                    }
                    else
                    {
                        Intent intent = new Intent(Client_Order_Choose.this, No_Connection.class);
                        intent.putExtra("name_page","Client_Order_Choose->SEND_to_SERVER(String str_myJson)");
                        intent.putExtra("msgToServer",msgToServer);
                        startActivity(intent);
                    }
                }
                catch (Exception e)
                {
                    // If starting the retry throws, this task is cancelled and the No_Connection
                    // screen receives the request text.
                    cancel(true);
                    Intent intent = new Intent(Client_Order_Choose.this, No_Connection.class);
                    intent.putExtra("name_page","Client_Order_Choose->SEND_to_SERVER(String str_myJson)");
                    intent.putExtra("msgToServer",msgToServer);
                    startActivity(intent);
                }
            }
            finally
            {
                // The socket is closed first, then the streams, and close errors are ignored.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {in.close();} catch (IOException e) {}
                }
            }

            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            answer_CanselTask(res);
            progress_get.setVisibility(View.INVISIBLE);
            // Resetting repeat gives the next cancel or status request a full set of retries.
            repeat=0;

        }

    }



    /**
     * Builds the check_profil_master request for this order's master, with the photo check flags
     * set to 0, and starts it through GET_MASTER. Any exception, including a JSONException while
     * building, is swallowed, so nothing is fetched and the screen stays as it was.
     */
    private void GET_JSON_MASTER()
    {
        JSONObject myJson=new JSONObject();
        try
        {
            myJson.put("command","check_profil_master");
            myJson.put("phone",               A_First_PHONE);
            myJson.put("service_id",          service_id);

            myJson.put("city",          A_First_CITY);
            myJson.put("region_code",   A_First_REGION_CODE);
            myJson.put("chk_foto_master",0);
            myJson.put("chk_foto_passport",0);
            myJson.put("chk_foto_work",0);
            myJson.put("id_REG",id_REG_mastera);

            GET_MASTER(myJson.toString());
        }
        catch (JSONException | InterruptedException | ExecutionException | TimeoutException e) { }
    }


    /**
     * Starts LookProfilTask and sets stop to 1 so the back icon knows there is a task to cancel.
     * isStop is cleared first so a stop request left from an earlier task does not end this one.
     */
    private void GET_MASTER(String str_myJson) throws InterruptedException, ExecutionException, TimeoutException
    {
        isStop=false;
        lookProfilTask = new LookProfilTask(A_First_IP_SERVER,PORT_SERVER, str_myJson);
        lookProfilTask.execute();
        stop=1;
        progress_get.setVisibility(View.VISIBLE);
    }



    /**
     * Fetches one master profile through a fixed order of reads. First comes a header JSON with
     * position and count. When position > 0, the profile JSON follows, then a photo part count and
     * the photo parts. The assembled profile goes to onProgressUpdate on the UI thread, which adds
     * it to box_master.
     */
    public class LookProfilTask extends AsyncTask<Void, JSONObject, Void> {

        String dstAddress;
        int    dstPort;
        String msgToServer;
        String response = "";

        /**
         * This position is the task's own field, separate from the activity's position, and holds
         * the header's value.
         */
        int count=0,position=0;

        LookProfilTask(String addr, int port, String myJson)
        {
            dstAddress  = addr;
            dstPort     = port;
            msgToServer = myJson;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Socket socket 			= null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream  = null;

            try
            {
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream  = new DataInputStream(socket.getInputStream());

                if (msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                // The header is read even when nothing was sent.
                response = dataInputStream.readUTF();
                if(response!=null)
                {
                    JSONObject JS = new JSONObject(response);
                    position = JS.getInt("position");
                    count    = JS.getInt("count");
                }

                // box_master is changed on the UI thread, where the adapter reads it, before the
                // item this task publishes.
                runOnUiThread(() -> {
                    box_master.clear();
                    // A fresh adapter is built on each fetch. onProgressUpdate attaches it to the
                    // list, and the not-found branch below relies on it existing, which holds
                    // because runOnUiThread posts run in the order they were made.
                    get_master_adapter = new ClientGetMasterAdapter(Client_Order_Choose.this,box_master);
                    get_master_adapter.notifyDataSetChanged();
                });

                // A header position of 0 or less means no master was found.
                if(position>0)
                {
                    try {TimeUnit.MILLISECONDS.sleep(10);} catch (InterruptedException e) {}
                    
                    JSONObject JS = new JSONObject(dataInputStream.readUTF());

                    StringBuilder foto_str = new StringBuilder();
                    int COUNT_FOTO = 0;

                    // число частей фото приходит отдельной строкой
                    String  str_count_foto=dataInputStream.readUTF();
                    if(!str_count_foto.isEmpty()) {COUNT_FOTO = Integer.parseInt(str_count_foto);}

                    if (COUNT_FOTO != 0)
                        for (int i =0;i< (COUNT_FOTO + 1);i++) {foto_str.append(dataInputStream.readUTF());}
                    JS.put("photo_master",foto_str.toString());
                    // id_n carries the header position so onProgressUpdate can store it as a list
                    // index.
                    JS.put("id_n",position);
                    publishProgress(JS);

                    // isStop, set by the back icon, ends the task here. In that case the task was
                    // also cancelled, so onCancelled resets the flags instead of onPostExecute.
                    if(isStop){return null;}
                }
                else {runOnUiThread(new Runnable()
                {
                    // The list is emptied and the progress bar hidden here because the task
                    // returns at once after this.
                    public void run()
                    {CustomToast.makeText(Client_Order_Choose.this, "Мастер не найден, возможно его профиль был заблокирован, скрыт или удален.", Toast.LENGTH_LONG, "warning").show();
                        box_master.clear();
                        get_master_adapter.notifyDataSetChanged();
                        progress_get.setVisibility(View.INVISIBLE);
                    }
                });
                    return null;}

            }
            catch (UnknownHostException e1) {return null;}
            catch (IOException e1) {
                            // The profile request has no retry: a connection failure opens
                            // No_Connection with the request text.
                            Intent intent = new Intent(getApplicationContext(), No_Connection.class);
                            intent.putExtra("name_page","Client_Order_Chooset->GET_MASTER(String str_myJson)");
                            intent.putExtra("msgToServer",msgToServer);
                            startActivity(intent);
                            return null;
            }
            catch (JSONException e) { return null;}
            finally {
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

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            stop=0;isStop=false;

        }

        @Override
        protected void onProgressUpdate(JSONObject... JSON) {
                super.onProgressUpdate(JSON);

                String str_other_service="";
                try
                {
                    int  id_n = JSON[0].getInt("id_n");
                    int  id_REG_MASTER = JSON[0].getInt("id_REG");
                    String      str_photo=JSON[0].getString("photo_master");
                    String      str_surname=JSON[0].getString("surname");
                    String        str_name=JSON[0].getString("name");
                    String     str_subname=JSON[0].getString("otchestvo");
                    String        str_city=JSON[0].getString("city");
                    String     str_srv_cos=JSON[0].getString("specializacii");
                    int		  flag_passport=JSON[0].getInt("photo_pasport");
                    String       str_about=JSON[0].getString("about");
                    double  rating_avg=JSON[0].getDouble("rating_AVG");
                    int     rating_count=JSON[0].getInt("rating_count");
                    // Example: rating_AVG 4.5 and rating_count 12 give "4.5/12".
                    String   str_rating=rating_avg+"/"+rating_count;
                    String    str_flag_up=JSON[0].getString("flag_up");

                    // flag_passport 1 selects the first label, and any other value selects the
                    // second.
                    String str_passport=flag_passport==1?"Да":"Нет";

                    // specializacii is itself a JSON string whose arrays are indexed by service
                    // id.
                    JSONObject JS_SPEC=new JSONObject(str_srv_cos);

                    JSONArray    jArray_CHECK_SPS      = JS_SPEC.getJSONArray("json_chk");

                    // Example: with service_id 2 and json_chk [true,false,true,true], the names of
                    // services 0 and 3 are listed, each followed by two spaces.
                    for (int i=0; i<jArray_CHECK_SPS.length(); i++)
                    {
                        // str_other_service lists, by name, every checked specialization except the one
                        // being ordered. This relies on json_chk having no more entries than
                        // services.services.
                        if(i!=service_id){if(jArray_CHECK_SPS.getBoolean(i)){str_other_service+=services.services[i]+"  ";}}
                    }

                    JSONArray    jArray_COST_SPS       = JS_SPEC.getJSONArray("json_spec_cost");
                    JSONArray    jArray_TEXT_SPS       = JS_SPEC.getJSONArray("json_spec_text");
                    String str_service=services.services[service_id];
                    // The price and price text are read at index service_id. If either array is
                    // shorter, a JSONException is thrown and the master is left out with a
                    // warning.
                    String last_price=jArray_COST_SPS.getString(service_id);
                    String   last_text_cost=jArray_TEXT_SPS.getString(service_id);

                    // An empty photo string decodes to an empty byte array.
                    byte[] decodedString   = Base64.decode(str_photo, Base64.DEFAULT);

                    // id_n-1 turns the server position into a list index; for example, position 1
                    // is stored as 0.
                    box_master.add(new ClientGetMaster
                            (id_n-1,id_REG_MASTER, decodedString,str_surname,str_name,str_subname,str_city,str_service, last_price,str_passport,str_rating,str_about,last_text_cost,str_other_service, 0,rating_avg, rating_count,str_flag_up));


                    // The adapter is set after adding, so the list shows the new master.
                    lv_choose_order.setAdapter(get_master_adapter);

                }
                catch (JSONException e){CustomToast.makeText(Client_Order_Choose.this,"Не удалось получить данные о мастере",Toast.LENGTH_LONG,"warning").show();}




        }


        @Override
        protected void onPostExecute(Void result) {

            // Runs after a normal finish, including the not-found and JSON-error returns, and
            // makes the list visible.
            progress_get.setVisibility(View.INVISIBLE);
            stop=0;isStop=false;
            lv_choose_order.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }

    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(this, Client_Choose_Master.class);
        intent.putExtra("id",            position);
        intent.putExtra("service_id",    service_id);
        intent.putExtra("master_check_profil",3);
        startActivity(intent);


    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        if(id == 20)
        {
            FLAG_DIALOG=20;
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.dialog_custom_msg, null);

            img_dialog = (ImageView) v.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);

            dialog_btn_cansel = (Button) v.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Нет");

            dialog_btn_next = (Button) v.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Да, Отменить");

            tv_dialog_title = (TextView) v.findViewById(R.id.tv_dialog_title);
            // title
            tv_dialog_title.setText("Внимание!");

            tv_dialog_text = (TextView) v.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Если Вы уже договорились с мастером, то правильнее подтвердить его кандидатуру в меню \"Сообщения\", а не отменять заказ.\nВы уверены, что хотите отменить заказ?");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);
            builder.setCancelable(false);

            return builder.create();
        }

        if(id == 22)
        {
            FLAG_DIALOG=22;
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.dialog_custom_msg, null);

            img_dialog = (ImageView) v.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);

            dialog_btn_cansel = (Button) v.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Нет");

            dialog_btn_next = (Button) v.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Да, Удалить");

            tv_dialog_title = (TextView) v.findViewById(R.id.tv_dialog_title);
            // title
            tv_dialog_title.setText("Внимание!");

            tv_dialog_text = (TextView) v.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Вы уверены, что хотите удалить заказ?");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);
            builder.setCancelable(false);

            return builder.create();
        }


        if(id == 35)
        {
            FLAG_DIALOG=35;
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.dialog_custom_msg, null);

            img_dialog = (ImageView) v.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);

            dialog_btn_cansel = (Button) v.findViewById(R.id.dialog_btn_cansel);
            // The status dialog has only one button; the hidden cancel button is not given the
            // click listener.
            dialog_btn_cansel.setVisibility(View.INVISIBLE);

            dialog_btn_next = (Button) v.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Ok");

            tv_dialog_title = (TextView) v.findViewById(R.id.tv_dialog_title);
            // title
            tv_dialog_title.setText("О заказе "+"№"+_id);

            tv_dialog_text = (TextView) v.findViewById(R.id.tv_dialog_text);
            // STR_ORDER_STAT must already hold the reply text; answer_GET_ORDER_STAT sets it
            // before calling showDialog(35).
            tv_dialog_text.setText(STR_ORDER_STAT);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);
            builder.setCancelable(false);

            return builder.create();
        }

        return super.onCreateDialog(id);
    }



    /**
     * This requests the order status on SERVER_PORT_1, not PORT_SERVER. id_REG is parsed from the
     * stored preferences, and a value that is not numeric throws NumberFormatException, which is
     * not caught here.
     */
    private void GET_ORDER_STAT()
    {

        JSONObject myJson=new JSONObject();
        try
        {
            myJson.put("command", "get_order_stat");

            myJson.put("id_REG", Integer.parseInt(new DBUse(ctx, "DB_PREF").DB_READ_PREF("id_REG")));

            // Phone and server address are read from Pref again here instead of from the values
            // cached in onCreate.
            myJson.put("phone",    Pref.getInstance(ctx).getPHONE());
            myJson.put("id_ORDER",id_Order_Server);
            // The app version from the resources goes with the request.
            myJson.put("version",getResources().getText(R.string.version).toString());

            myGET_ORDER_STAT = new MyGET_ORDER_STAT(Pref.getInstance(ctx).getIP_SERVER(), Pref.getInstance(ctx).SERVER_PORT_1, myJson.toString());
            myGET_ORDER_STAT.execute();
            progress_get.setVisibility(View.VISIBLE);
        }
        catch (JSONException e) { }

    }


    /**
     * Sends one status request and returns the reply string. Retries count the same way as in
     * CanselTask, but the No_Connection screen opens only while repeat is below 10, so once the
     * back icon sets repeat to 10, failures end silently.
     */
    public class MyGET_ORDER_STAT extends AsyncTask<Void, Void, String>
    {

        String dstAddress;
        int    dstPort;
        String msgToServer;
        /**
         * response stays "" after a failed read, which answer_GET_ORDER_STAT treats as no data.
         */
        String response="";

        MyGET_ORDER_STAT(String addr, int port, String myJson)
        {
            dstAddress  = addr;
            dstPort     = port;
            msgToServer = myJson;

        }

        @Override
        protected String doInBackground(Void... params) {

            Socket socket               = null;
            DataOutputStream out        = null;
            DataInputStream  in         = null;
            try
            {
                socket = new Socket(dstAddress, dstPort);
                out    = new DataOutputStream(socket.getOutputStream());
                in     = new DataInputStream(socket.getInputStream());

                if (msgToServer != null)
                {
                    out.writeUTF(msgToServer);
                    out.flush();
                }
                response = in.readUTF();

            }
            catch (UnknownHostException e) {response = "UnknownHostException: " + e.toString();}
            catch (IOException e)
            {

                try
                {
                    if(repeat<=5)
                    {
                        repeat++;
                        try { TimeUnit.MILLISECONDS.sleep(2000); } catch (InterruptedException qq) {}
                        cancel(true);
                        GET_ORDER_STAT();
                    }
                    else
                    if(repeat<10)
                    {
                        Intent intent = new Intent(Client_Order_Choose.this, No_Connection.class);
                        intent.putExtra("name_page","Client_Order_Choose->GET_ORDER_STAT(String str_myJson)");
                        intent.putExtra("msgToServer",msgToServer);
                        startActivity(intent);
                    }
                }
                catch (Exception ae)
                {
                    cancel(true);
                    Intent intent = new Intent(Client_Order_Choose.this, No_Connection.class);
                    intent.putExtra("name_page","Client_Order_Choose->GET_ORDER_STAT(String str_myJson)");
                    intent.putExtra("msgToServer",msgToServer);
                    startActivity(intent);
                }

            }
            finally
            {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progress_get.setVisibility(View.INVISIBLE);
            // With repeat at 10, set by the back icon, the reply is dropped and no dialog opens on
            // a closing screen.
            if(repeat<10){answer_GET_ORDER_STAT(response);}
            repeat = 0;

        }

    }

    /**
     * Formats the status reply into STR_ORDER_STAT and opens dialog 35; null, too short or
     * incomplete replies show a toast instead.
     */
    public void answer_GET_ORDER_STAT(String str_myJson)
    {
        String order_type="";
        int count_view=0;
        String date_order="";
        String order_stat="";

        if(str_myJson!=null)
        {
            // Replies of 2 characters or fewer are treated as no data. The JSON must contain type,
            // status, date_order and bbb_count, otherwise no dialog opens and the same warning
            // shows.
            if(str_myJson.length()>2)
            {
                try
                {
                    JSONObject JS = new JSONObject(str_myJson);

                    order_type = JS.getString("type");
                    order_stat = JS.getString("status");
                    date_order = JS.getString("date_order");
                    count_view = JS.getInt("bbb_count");

                    // Example: status "open", date_order "D", type "A" and bbb_count 5 give four
                    // labelled blocks separated by blank lines, with 5 as the last value.
                    STR_ORDER_STAT = "СТАТУС заказа:\n"
                            + order_stat
                            + "\n\n" + "ДАТА создания:\n" + date_order
                            + "\n\n" + "ТИП заказа:\n" + order_type
                            + "\n\n" + "КОЛ-ВО просмотров:\n" + count_view;

                    showDialog(35);
                }
                catch (Exception e) {CustomToast.makeText(this,"Не удалось получить данные о заказе",Toast.LENGTH_LONG,"warning").show();}
            }
            else
            {CustomToast.makeText(this,"Не удалось получить данные о заказе",Toast.LENGTH_LONG,"warning").show();}
        }
        else
        {CustomToast.makeText(this,"Ошибка получения данных о заказе",Toast.LENGTH_LONG,"erroe").show();}



    }


}
