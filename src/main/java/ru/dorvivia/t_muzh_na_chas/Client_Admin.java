/*
 * Lets a company account add a master by phone number, list the company's masters and detach one,
 * talking to a server over a plain socket. onCreate reads city, region code, id_REG and the "ddd"
 * column from the first DB_PREF row. SET_COMPANY_MASTER and COMPANY_MASTER_GET turn these values
 * into a JSON command and start an AsyncTask. The task sends the command with writeUTF and reads
 * one readUTF reply, which goes to answer1 (result dialog 55) or to answer_COMPANY_MASTER_GET (the
 * list). A long press opens confirmation dialog 56; its Continue button resends the add command
 * with flag_company "0" for the pressed master, and both tasks share the repeat counter for
 * retries.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client_Admin extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Root layout handed to Hide_KeyBoard in onCreate and cleared in onDestroy.
     */
    View view;
    Context ctx;
    ProgressBar progress_admin_c;
    ImageView img_admin_c_back;
    ImageView img_add_nomer_master;
    EditText ed_add_nomer_master;
    Button btn_admin_look;
    ListView lv_admin_look_master;
    /**
     * Built over box_company_master itself, so changes to that list appear after
     * notifyDataSetChanged or setAdapter.
     */
    Box_CompanyMasterAdapter box_company_master_adapter;

    // Для всплывающего окна
    TextView tv_dialog_title, tv_dialog_text;
    ImageView img_dialog;
    Button dialog_btn_cansel, dialog_btn_next;
    /**
     * Body text for the next dialog. It must be set before showDialog, because onCreateDialog
     * reads it only while building a dialog.
     */
    String TEXT_INFO;
    /**
     * Picks the dialog icon from "", "information", "warning" or "error"; any other value leaves
     * the layout's own image.
     */
    String TRIG = "";
    /**
     * Id of the dialog that onCreateDialog built last; onClick uses it to tell whether a dialog
     * button belongs to 55 or 56.
     */
    int dialog_FLAG;

    /**
     * COMPANY_NAME and COMPANY_FLAG both come from the "ddd" column: the first is read in onCreate
     * for the list request, the second in SET_COMPANY_MASTER for the add request.
     */
    String A_First_PHONE, A_First_CITY, A_First_REGION_CODE, COMPANY_NAME;
    String COMPANY_FLAG = "";
    /**
     * Stays 0 when DB_PREF has no row.
     */
    int id_REG = 0;
    /**
     * Shared with MyTaskSetCompanyMaster, which resets and closes these on each run;
     * MyTaskCompanyMasterGet uses locals of its own instead.
     */
    Socket socket = null;
    DataOutputStream dataOutputStream = null;
    DataInputStream dataInputStream = null;
    /**
     * Retry counter shared by both tasks. An IOException raises it only while it is at most 5, so
     * it never passes 6, and a finished onPostExecute sets it back to 0.
     */
    int repeat = 0;
    int id_REG_Master_Company;
    /**
     * Phone of the master last tapped or long-pressed; it is sent as master_phone when
     * FLAG_OTPISKA is 1.
     */
    String phone_Master_Company;
    MyTaskSetCompanyMaster myTaskSetCompanyMaster;

    MyTaskCompanyMasterGet myTaskCompanyMasterGet;
    ArrayList<Box_CompanyMaster> box_company_master = new ArrayList<>();
    /**
     * Row saved by the last long press; answer1 removes that row when a detach gets "yes".
     */
    int POSITION_BOX;
    DBUse dbuse;
    
    Hide_KeyBoard hide;

    /**
     * 0 for an add request, 1 for a detach. It chooses the JSON fields in SET_COMPANY_MASTER and
     * the message in answer1, so it must be set before that call.
     */
    int FLAG_OTPISKA = 0;

    /**
     * Wires the views, then reads the first DB_PREF row; with an empty table the strings stay
     * null. The adapter is created here but is attached to the ListView only once a list reply has
     * rows.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.client_admin);
        ctx = this;

        progress_admin_c = findViewById(R.id.progress_admin_c);

        img_admin_c_back = findViewById(R.id.img_admin_c_back);
        img_admin_c_back.setOnClickListener(this);

        btn_admin_look = findViewById(R.id.btn_admin_look);
        btn_admin_look.setOnClickListener(this);

        img_add_nomer_master = findViewById(R.id.img_add_nomer_master);
        img_add_nomer_master.setOnClickListener(this);

        ed_add_nomer_master = findViewById(R.id.ed_add_nomer_master);

        lv_admin_look_master = findViewById(R.id.lv_admin_look_master);
        lv_admin_look_master.setOnItemLongClickListener(this);
        lv_admin_look_master.setOnItemClickListener(this);
        box_company_master_adapter = new Box_CompanyMasterAdapter(this, box_company_master);

        // The helper is needed only for this one read, so the field is dropped right away.
        dbuse = new DBUse(ctx, "DB_PREF");
        Cursor cursor = dbuse.DB_READ_CURSOR("select * from DB_PREF", null);
        dbuse = null;

        if(cursor != null){
            if(cursor.moveToFirst()){
                A_First_CITY = cursor.getString(cursor.getColumnIndexOrThrow("city"));
                A_First_REGION_CODE = cursor.getString(cursor.getColumnIndexOrThrow("region_code"));
                id_REG = cursor.getInt(cursor.getColumnIndexOrThrow("id_REG"));
                COMPANY_NAME = cursor.getString(cursor.getColumnIndexOrThrow("ddd"));
            }
            cursor.close();
        }


        view = findViewById(R.id.id_lay_c_admin);
        hide = new Hide_KeyBoard(getApplicationContext(), Client_Admin.this, view);


    }

    /**
     * cancel(true) interrupts a running doInBackground, and a cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so no reply is handled after this point.
     */
    @Override
    protected void onDestroy() {
        if(myTaskSetCompanyMaster != null){
            myTaskSetCompanyMaster.cancel(true);
            myTaskSetCompanyMaster = null;
        }

        if(myTaskCompanyMasterGet != null){
            myTaskCompanyMasterGet.cancel(true);
            myTaskCompanyMasterGet = null;
        }

        if(view != null)
            view = null;

        if(hide != null)
            hide = null;

        if(dbuse != null)
            dbuse = null;
        super.onDestroy();
    }

    /**
     * Handles the screen's own views and also the buttons of dialogs 55 and 56, which
     * onCreateDialog registers with this same listener.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.img_admin_c_back){
            Client_Admin.this.finish();
            repeat = 0;
        }
        if(v.getId() == R.id.img_add_nomer_master){
            if(ed_add_nomer_master.getText() != null && !ed_add_nomer_master.getText().toString().isEmpty()) {
                // Only the character count is checked: an entry of exactly 10 characters is sent,
                // while one of 9 or 11 gets the error toast.
                if (ed_add_nomer_master.getText().toString().length() == 10) {
                    FLAG_OTPISKA = 0;
                    SET_COMPANY_MASTER();
                }else{
                    CustomToast.makeText(Client_Admin.this, "Проверьте введенный номер", Toast.LENGTH_SHORT, "error").show();
                }
            }else{
                CustomToast.makeText(Client_Admin.this, "Проверьте введенный номер", Toast.LENGTH_SHORT, "error").show();
            }
        }
        if(v.getId() == R.id.btn_admin_look){
            FLAG_OTPISKA = 0;
            COMPANY_MASTER_GET();
        }

        //******************** Кнопочки для всплывающего диалогового окна *********************************
        if(v.getId() == R.id.dialog_btn_next){
            // removeDialog is used rather than dismiss, so the next showDialog(55) calls
            // onCreateDialog again and shows the new TEXT_INFO and TRIG; a dismissed dialog would
            // be shown again with its old text.
            if(dialog_FLAG == 55){
                removeDialog(55);
            }

            if(dialog_FLAG == 56){
                // Set before the send, so SET_COMPANY_MASTER takes phone_Master_Company and
                // flag_company "0" instead of the input field.
                FLAG_OTPISKA = 1;
                OTPISKA_COMPANY_MASTERA();
                removeDialog(56);
            }
        }

        if(v.getId() == R.id.dialog_btn_cansel){
            if(dialog_FLAG == 56)
                removeDialog(56);
        }
    }

    /**
     * Builds the add_company_master command from DB_PREF, the stored phone and the FLAG_OTPISKA
     * choice, then starts MyTaskSetCompanyMaster and shows the progress bar. That task also calls
     * it again for each retry.
     */
    private void SET_COMPANY_MASTER() {
        JSONObject sendJSONObject = new JSONObject();

        // DB_PREF is read again here, so the command uses the values stored at the time of
        // sending.
        Cursor cursor = new DBUse(ctx, "DB_PREF").DB_READ_CURSOR("select * from DB_PREF", null);
        A_First_PHONE = Pref.getInstance(ctx).getPHONE();

        if(cursor != null){
            if(cursor.moveToFirst()){
                id_REG = cursor.getInt(cursor.getColumnIndexOrThrow("id_REG"));
                COMPANY_FLAG = cursor.getString(cursor.getColumnIndexOrThrow("ddd"));
                A_First_CITY = cursor.getString(cursor.getColumnIndexOrThrow("city"));
                A_First_REGION_CODE = cursor.getString(cursor.getColumnIndexOrThrow("region_code"));
            }
            cursor.close();
        }

        try {
            sendJSONObject.put("command", "add_company_master");
            sendJSONObject.put("id_reg", id_REG);
            sendJSONObject.put("phone", A_First_PHONE);
            sendJSONObject.put("city", A_First_CITY);
            sendJSONObject.put("region_code", A_First_REGION_CODE);

            // A FLAG_OTPISKA other than 0 or 1 would send neither flag_company nor master_phone.
            if(FLAG_OTPISKA == 0){
                sendJSONObject.put("flag_company", COMPANY_FLAG);
                sendJSONObject.put("master_phone", ed_add_nomer_master.getText().toString());
            }else if(FLAG_OTPISKA == 1){
                sendJSONObject.put("flag_company", "0");
                sendJSONObject.put("master_phone", phone_Master_Company);
            }

            sendJSONObject.put("version", getResources().getText(R.string.version).toString());

            myTaskSetCompanyMaster = new MyTaskSetCompanyMaster(Pref.getInstance(ctx).getIP_SERVER(), Pref.getInstance(ctx).SERVER_PORT_2, sendJSONObject.toString());
            myTaskSetCompanyMaster.execute();

            progress_admin_c.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
        }
    }

    //************ При исхожящем соединении ************
    public class MyTaskSetCompanyMaster extends AsyncTask<Void, Void, String> {

        /**
         * response starts as "", so a run that gets no reply, such as one ending in
         * UnknownHostException, reaches answer1 as an empty string and shows the error dialog.
         */
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyTaskSetCompanyMaster(String addr, int port, String myJson){
            dstAddress = addr;
            dstPort = port;
            msgToServer = myJson;
        }

        /**
         * Sends one message and blocks for one reply; no read timeout is set on this socket.
         */
        @Override
        protected String doInBackground(Void... params) {

            // The activity's fields are reset, so finally closes only what this run opened.
            socket = null;
            dataOutputStream = null;
            dataInputStream = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());

                if(msgToServer != null){
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                response = dataInputStream.readUTF();

            } catch (UnknownHostException e) {
            } catch (IOException e) {
                // Retry up to a few times, then open the no-connection screen
                try{
                    // While repeat is at most 5 it is raised, and the request is rebuilt after a 2
                    // s pause. Once repeat has reached 6, No_Connection opens instead.
                    // cancel(true) makes this task skip onPostExecute, so repeat is not reset
                    // between retries.
                    if(repeat <= 5){
                        repeat++;

                        try {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException exi) {
                        }

                        this.cancel(true);
                        SET_COMPANY_MASTER();

                    }else{
                        // The task is not cancelled on this branch, so onPostExecute still runs
                        // with the empty response, shows the error dialog and resets repeat.
                        Intent intent = new Intent (Client_Admin.this, No_Connection.class);
                        intent.putExtra("name_page", "Client_Admin->SET_COMPANY_MASTER(String str_myJson)");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                }catch (Exception ex){
                    // Any other failure while retrying also ends on No_Connection, but the task is
                    // cancelled first, so answer1 is not called.
                    this.cancel(true);
                    Intent intent = new Intent (Client_Admin.this, No_Connection.class);
                    intent.putExtra("name_page", "Client_Admin->SET_COMPANY_MASTER(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);
                }
            } finally{

                if(socket != null){
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }

                if(dataOutputStream != null){
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                    }
                }

                if(dataInputStream != null){
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return response;
        }

        /**
         * Runs on the UI thread and passes the response field, which holds the same string as
         * result.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progress_admin_c.setVisibility(View.INVISIBLE);
            answer1(response);
            repeat = 0;
        }
    }

    /**
     * Maps the server's one-word reply to a dialog. "no_phone", "no_city", "no_region_code" and
     * "no_type" give a warning, "yes" gives information, and an empty reply gives an error; any
     * other text, or null, shows nothing. Each case only sets TEXT_INFO and TRIG before calling
     * showDialog(55).
     */
    public void answer1(String otvet_server){

        if(otvet_server != null){
            if(!otvet_server.isEmpty()){
                if(otvet_server.equals("no_phone")){
                    TEXT_INFO = "Данный номер не найдет, возможно номер еще не зарегистрировали. Проверьте номер и повторите позже.";
                    TRIG = "warning";
                    showDialog(55);
                }
                if(otvet_server.equals("no_city")){
                    TEXT_INFO = "Номер найдет, но город Мастера отличается от вашего, добавить его не нельзя, пока он не исправит город в своем профиле.";
                    TRIG = "warning";
                    showDialog(55);
                }
                if(otvet_server.equals("no_region_code")){
                    TEXT_INFO = "Номер найдет, но регион Мастера отличается от вашего, добавить его не нельзя, пока он не исправит регион в своем профиле.";
                    TRIG = "warning";
                    showDialog(55);
                }
                if(otvet_server.equals("no_type")){
                    TEXT_INFO = "Номер найдет, но Мастер переключил свой профиль на режим \"Клиент\", добавить его не нельзя, пока он не вернется в режим \"Мастер\".";
                    TRIG = "warning";
                    showDialog(55);
                }
                if(otvet_server.equals("yes")){
                    // For a detach, the row leaves the list only after the server answers "yes";
                    // POSITION_BOX from the long press picks which row.
                    if(FLAG_OTPISKA == 0){
                        TEXT_INFO = "Номер успешно добавлен к Вашей компании.";
                    }else if(FLAG_OTPISKA == 1){
                        TEXT_INFO = "Номер успешно удален из Вашей компании.";
                        box_company_master.remove(POSITION_BOX);
                        box_company_master_adapter.notifyDataSetChanged();
                    }
                    TRIG = "information";
                    showDialog(55);
                }
            }else{
                TEXT_INFO = "Что-то пошло не так. Повторите операцию еще раз через 1-2 минуты.";
                TRIG = "error";
                showDialog(55);
            }
        }
    }

    //############### ВСПЛЫВАЮЩИЕ ОКНА ##############################################################
    @Override
    protected Dialog onCreateDialog(int id) {
        //****************** Простое информационное окно ***********************************************
        if (id == 55) {
            // showDialog builds a dialog here only the first time for a given id, so onClick calls
            // removeDialog after use to make the next showing pick up the current TEXT_INFO and
            // TRIG.
            dialog_FLAG = 55;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            View layout = inflater.inflate(R.layout.dialog_custom_msg,null);

            img_dialog = layout.findViewById(R.id.img_dialog);
            if(TRIG.equals(""))
                img_dialog.setImageResource(R.drawable.small_client);
            if(TRIG.equals("information"))
                img_dialog.setImageResource(R.drawable.t_information);
            if(TRIG.equals("warning"))
                img_dialog.setImageResource(R.drawable.t_warning);
            if(TRIG.equals("error"))
                img_dialog.setImageResource(R.drawable.t_error);

            dialog_btn_cansel = layout.findViewById(R.id.dialog_btn_cansel);
            // Dialog 55 has a single Ok button. INVISIBLE hides the cancel button but keeps its
            // space in the layout.
            dialog_btn_cansel.setVisibility(View.INVISIBLE);

            dialog_btn_next = layout.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Ok");

            tv_dialog_title = layout.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Информация!");

            tv_dialog_text = layout.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText(TEXT_INFO);

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(layout);
            // Not cancelable, so Back cannot close it; only the buttons can, through onClick and
            // removeDialog.
            adb.setCancelable(false);

            return adb.create();
        }

        //***************** ВНИМАНИЕ, ЕСТЬ ВАРИАНТЫ ********************************************************
        if (id == 56) {
            // Detach confirmation. Both buttons go to onClick, where Continue starts the detach
            // and Cancel only removes the dialog.
            dialog_FLAG = 56;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            View layout = inflater.inflate(R.layout.dialog_custom_msg,null);

            img_dialog = layout.findViewById(R.id.img_dialog);
            if(TRIG.equals(""))
                img_dialog.setImageResource(R.drawable.small_client);
            if(TRIG.equals("information"))
                img_dialog.setImageResource(R.drawable.t_information);
            if(TRIG.equals("warning"))
                img_dialog.setImageResource(R.drawable.t_warning);
            if(TRIG.equals("error"))
                img_dialog.setImageResource(R.drawable.t_error);

            dialog_btn_cansel = layout.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setVisibility(View.VISIBLE);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Отмена");

            dialog_btn_next = layout.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Продолжить");

            tv_dialog_title = layout.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");

            tv_dialog_text = layout.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText(TEXT_INFO);

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(layout);
            adb.setCancelable(false);

            return adb.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Empties the shown list first, so the reply fills an empty list. Then it sends
     * company_master_get with the values read in onCreate; note that this command's id key is
     * id_REG, while the add command uses id_reg.
     */
    public void COMPANY_MASTER_GET() {
        box_company_master.clear();
        box_company_master_adapter.notifyDataSetChanged();
        JSONObject sendJSONObject = new JSONObject();

        try {
            sendJSONObject.put("command", "company_master_get");
            sendJSONObject.put("id_REG", id_REG);
            sendJSONObject.put("company_name",COMPANY_NAME);
            sendJSONObject.put("city", A_First_CITY);
            sendJSONObject.put("region_code", A_First_REGION_CODE);

            myTaskCompanyMasterGet = new MyTaskCompanyMasterGet(Pref.getInstance(ctx).getIP_SERVER(), Pref.getInstance(ctx).SERVER_PORT_2, sendJSONObject.toString());
            myTaskCompanyMasterGet.execute();

            progress_admin_c.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
        }
    }

    /**
     * Same request and reply pattern as MyTaskSetCompanyMaster, but with a local socket and
     * streams, a 10 s read timeout, retries started on the UI thread, and the reply handed to
     * answer_COMPANY_MASTER_GET.
     */
    public class MyTaskCompanyMasterGet extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyTaskCompanyMasterGet(String addr, int port, String myJson){
            dstAddress = addr;
            dstPort = port;
            msgToServer = myJson;
        }

        @Override
        protected String doInBackground(Void... params) {

            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                // A read that waits longer than 10 s throws SocketTimeoutException, which is an
                // IOException, so it takes the retry path below.
                socket.setSoTimeout(10000);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());

                if(msgToServer != null){
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                response = dataInputStream.readUTF();

            } catch (UnknownHostException e) {
                // This text is longer than 2 characters, so answer_COMPANY_MASTER_GET tries to
                // parse it as JSON. That fails and the error toast is shown.
                response = "UnknownHostException: " + e.toString();
            } catch (IOException e) {
                // Retry up to a few times, then open the no-connection screen
                try{
                    // Same counter rule as the add task: retry while repeat is at most 5, raising
                    // it each time.
                    if(repeat <= 5){
                        repeat++;

                        try {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException exi) {
                        }

                        this.cancel(true);
                        // COMPANY_MASTER_GET clears the list and notifies the ListView, so it
                        // runs on the UI thread.
                        runOnUiThread(() -> COMPANY_MASTER_GET());

                    }else if(repeat < 10){
                        // Reached with repeat at 6, so the repeat < 10 test holds. The task is not
                        // cancelled, so onPostExecute passes on the empty response; its length of
                        // 0 is two or fewer, so the no-masters toast appears.
                        Intent intent = new Intent (Client_Admin.this, No_Connection.class);
                        intent.putExtra("name_page", "Client_Admin");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                }catch (Exception ex){
                    // On a failure inside the retry block, No_Connection opens only if the socket
                    // was created.
                    if(socket != null){
                        this.cancel(true);
                        Intent intent = new Intent (Client_Admin.this, No_Connection.class);
                        intent.putExtra("name_page", "Client_Admin");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                }
            } finally{

                if(socket != null){
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }

                if(dataOutputStream != null){
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                    }
                }

                if(dataInputStream != null){
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return response;
        }

        /**
         * Adds nothing to the base call. repeat is not reset here, so the count carries over into
         * the rebuilt request.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * repeat is reset after every finished run, so the next button press starts counting from
         * 0.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progress_admin_c.setVisibility(View.INVISIBLE);

            // repeat never passes 6 under the shown increments, so this test holds for every run
            // that gets here.
            if(repeat < 10)
                answer_COMPANY_MASTER_GET(response);
            repeat = 0;
        }
    }

    /**
     * Fills box_company_master from a JSON array of master objects. A reply of two characters or
     * fewer, such as "" or "[]", counts as no masters and gives the warning toast.
     */
    public void answer_COMPANY_MASTER_GET(String otvet_server){
        myTaskCompanyMasterGet = null;

        if(otvet_server != null){
            if(otvet_server.length() > 2){
                try {
                    JSONArray jsonArray = new JSONArray(otvet_server);

                    // Each object needs the keys _id, surname, name, otchestvo, client_phone,
                    // client_city, client_region_code and info; a missing key throws JSONException
                    // and stops the loop. The first constructor argument is i+1, so a three-item
                    // array gives 1, 2 and 3.
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        box_company_master.add(new Box_CompanyMaster((i+1),
                                jsonObject.getInt("_id"),
                                jsonObject.getString("surname"),
                                jsonObject.getString("name"),
                                jsonObject.getString("otchestvo"),
                                jsonObject.getString("client_phone"),
                                jsonObject.getString("client_city"),
                                jsonObject.getString("client_region_code"),
                                jsonObject.getString("info"), 0));

                    }

                    // Attaching the adapter makes the ListView draw the filled list. With zero
                    // rows it is left as it is, already emptied by COMPANY_MASTER_GET.
                    if(box_company_master.size() > 0)
                        lv_admin_look_master.setAdapter(box_company_master_adapter);

                } catch (JSONException e) {
                    // The rows read before the fault stay listed, and the user is told.
                    box_company_master_adapter.notifyDataSetChanged();
                    // Shown for a reply that is not a valid array as well as for a bad item.
                    CustomToast.makeText(this, "Что-то пошло не так. Повторите операцию еще раз через 1-2 минуты.", Toast.LENGTH_SHORT, "error").show();
                }

            }else{
                CustomToast.makeText(this, "Не удалось найти мастеров", Toast.LENGTH_SHORT, "warning").show();
            }
        }else{
            CustomToast.makeText(this,
                    "Ошибка соединения с сервером, попробуйте немного позже.",
                    Toast.LENGTH_SHORT, "error").show();
        }
    }

    /**
     * Puts the tapped master's phone into the input field and into phone_Master_Company, so
     * pressing the add button sends that phone.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
        phone_Master_Company = box_company_master.get(position).phone;
        ed_add_nomer_master.setText(phone_Master_Company);
    }

    /**
     * Saves the pressed master for a detach and asks for confirmation. TEXT_INFO is set before
     * showDialog(56) because the dialog reads it while it is being built. POSITION_BOX is set
     * after showDialog, but it is read only after Continue and a "yes" reply.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long itemId) {
        id_REG_Master_Company = box_company_master.get(position).id_REG;
        phone_Master_Company = box_company_master.get(position).phone;

        TEXT_INFO = "Данный мастер\n(" +
                box_company_master.get(position).surname + " " +
                box_company_master.get(position).name + " " +
                box_company_master.get(position).otchestvo + ", " +
                box_company_master.get(position).phone + ")\n" +
                "будет отсоединен от вашей компании.\nПродолжить?";

        TRIG = "warning";
        showDialog(56);
        POSITION_BOX = position;
        return false;
    }

    /**
     * A detach is the same add command with flag_company "0" and the saved phone, so FLAG_OTPISKA
     * must already be 1 when this is called.
     */
    private void OTPISKA_COMPANY_MASTERA(){
        SET_COMPANY_MASTER();
    }


}
