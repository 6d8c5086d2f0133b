/*
 * Lets a client search for masters who offer one service, filtered by city, price range, photo
 * flags, already-viewed masters and keywords. onCreate loads the stored city, region and company
 * value from the DB_PREF table and the filter flags from Pref. It then fills the city spinner,
 * either from the shared Client_Main.data_city array or by asking the server through Task and
 * answer. The find button builds a get_master JSON command and starts MyClientTask, which reads
 * masters one by one from the socket and publishes each to onProgressUpdate, which appends it to
 * the static box_master list shown in lv_choose. The field stop is raised when a search starts and
 * reset when it ends, and myClientTask holds the latest search task so that a new search or the
 * back button can cancel it.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener for clicks, list item taps, checkbox changes and
 * list scrolling, so each callback below dispatches on the view id where several views share it.
 */
public class Client_Choose extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener {
    Intent intent;
    Context ctx;

    ProgressBar progress_get;
    ProgressBar progressBar1;
    TextView tv_kolvo_masterov, tv_cur_master;
    ClientGetMasterAdapter get_master_adapter;
    /**
     * Static, so the list outlives any single activity instance. It is cleared before each search
     * and filled only on the UI thread by onProgressUpdate.
     */
    static ArrayList<ClientGetMaster> box_master = new ArrayList<ClientGetMaster>();
    LinearLayout.LayoutParams Params_menu_find;
    Button btn_choose_find,btn_show_filter;
    EditText ed_choose_OT,ed_choose_DO,ed_words;
    ListView lv_choose;
    TextView tv_choose_title;
    ImageView img_choose_back;
    LinearLayout menu_filter,menu_find;
    /**
     * Filled from the first row of DB_PREF in onCreate, and stays null if the table has no row or
     * the cursor is null.
     */
    String A_First_CITY;
    String A_First_REGION_CODE;
    String COMPANY_NAME;
    String A_First_PHONE;
    String A_First_IP_SERVER;
    Hide_KeyBoard hide;
    LinearLayout.LayoutParams lParams;
    /**
     * Counts presses of the filter button. Odd counts show the filter panel and even counts
     * collapse it.
     */
    int filterClicks = 0;
    CheckBox chk_foto_master,chk_foto_passport,chk_foto_work,chk_look_early,chk_words;
    /**
     * Each CHK_ field mirrors one checkbox as 1 for checked or 0 for unchecked. Each is loaded
     * from Pref, kept in step by onCheckedChanged and sent as a number in the search command.
     */
    int CHK_FOTO_MASTER  = 0;
    int CHK_FOTO_PASSPORT = 0;
    int CHK_FOTO_WORK = 0;
    int CHK_LOOK_EARLY = 0;
    int CHK_WORDS = 0;
    /**
     * The last keyword string that passed the checks in onClick. It is set to empty whenever the
     * keyword check rejects the input.
     */
    String ED_WORDS = "";
    /**
     * Starts as the stored city and is then replaced by whatever the spinner selects.
     * GET_JSON_MASTER sends it as the search city.
     */
    String CITY = "";
    String REGION_CODE = "";
    View view;
    Spinner spinner_city;
    /**
     * Kept up to date by onScroll, so onProgressUpdate can restore the list position after each
     * master is added.
     */
    int firstVisible;
    int total;
    /**
     * Index handed to box_master.remove inside a try in onProgressUpdate. It starts at -1, where
     * remove throws and the exception is ignored, and it grows only when a published master has no
     * photo_master value.
     */
    int del;
    /**
     * Port for master searches. City lookups use a different port taken from Pref.
     */
    int PORT_SERVER = 15051;

    Services services = new Services();
    int service_id;
    /**
     * Greater than zero while a search task started by onClick has not yet finished or been
     * cancelled as the current task.
     */
    int stop = 0;

    /**
     * Retry counter for Task. It is raised on each failed city request and reset to 0 only when a
     * Task completes normally.
     */
    int repeat = 0;
    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_choose);
        ctx = this;
        // Starting at -1 makes the first box_master.remove call in onProgressUpdate a no-op that
        // throws and is caught.
        del = -1;


        progress_get  = (ProgressBar) findViewById(R.id.progress_get);

        img_choose_back = (ImageView)findViewById(R.id.img_choose_back);
        img_choose_back.setOnClickListener(this);

        tv_choose_title = (TextView) findViewById(R.id.tv_choose_title);

        ed_choose_OT = (EditText)findViewById(R.id.ed_choose_OT);
        ed_choose_DO = (EditText)findViewById(R.id.ed_choose_DO);

        ed_words = (EditText)findViewById(R.id.ed_words);

        lv_choose = (ListView)findViewById(R.id.lv_choose);
        lv_choose.setOnItemClickListener(this);
        lv_choose.setOnScrollListener(this);

        btn_choose_find = (Button)findViewById(R.id.btn_choose_find);
        btn_choose_find.setOnClickListener(this);

        btn_show_filter = (Button)findViewById(R.id.btn_show_filter);
        btn_show_filter.setOnClickListener(this);

        menu_filter = (LinearLayout)findViewById(R.id.menu_filter);
        // The filter panel's own layout params are kept, so the show and hide button can later
        // change their height in place.
        lParams = (LinearLayout.LayoutParams) menu_filter.getLayoutParams();

        menu_find = (LinearLayout)findViewById(R.id.menu_find);
        Params_menu_find = (LinearLayout.LayoutParams) menu_find.getLayoutParams();
        // The filter panel starts collapsed to the find menu's height plus 5 pixels, so only the
        // part level with the find controls shows.
        lParams.height = Params_menu_find.height+5;

        chk_foto_master = (CheckBox) findViewById(R.id.chk_foto_master);
        chk_foto_passport = (CheckBox) findViewById(R.id.chk_foto_passport);
        chk_foto_work = (CheckBox) findViewById(R.id.chk_foto_work);
        chk_look_early = (CheckBox) findViewById(R.id.chk_look_early);
        chk_words = (CheckBox) findViewById(R.id.chk_words);

        chk_foto_master.setOnCheckedChangeListener(this);
        chk_foto_passport.setOnCheckedChangeListener(this);
        chk_foto_work.setOnCheckedChangeListener(this);
        chk_look_early.setOnCheckedChangeListener(this);
        chk_words.setOnCheckedChangeListener(this);


        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        tv_kolvo_masterov = (TextView) findViewById(R.id.tv_kolvo_masterov);
        tv_cur_master = (TextView) findViewById(R.id.tv_cur_master);

        // The search progress views stay hidden and empty until MyClientTask reports a count.
        progressBar1.setVisibility(View.INVISIBLE);
        tv_kolvo_masterov.setText("");
        tv_cur_master.setText("");


        // Only the first row is read, and only when moveToFirst succeeds. An empty table leaves
        // the city, region and company fields null.
        DBUse db = new DBUse(ctx, "DB_PREF");
        Cursor cur = db.DB_READ_CURSOR("select * from DB_PREF",null);

        if(cur != null){
            if (cur.moveToFirst()) {
                A_First_CITY = cur.getString(cur.getColumnIndexOrThrow("city"));
                A_First_REGION_CODE = cur.getString(cur.getColumnIndexOrThrow("region_code"));
                COMPANY_NAME = cur.getString(cur.getColumnIndexOrThrow("ddd"));
            }
            cur.close();
        }


        A_First_PHONE = Pref.getInstance(ctx).getPHONE();
        A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
        // The search city defaults to the stored city. answer and Top_City both put this value at
        // spinner index 0, so it is the first choice shown.
        CITY = A_First_CITY;

        CHK_FOTO_MASTER = Pref.getInstance(ctx).getCHK_FOTO_MASTER();
        CHK_FOTO_PASSPORT = Pref.getInstance(ctx).getCHK_FOTO_PASSPORT();
        CHK_FOTO_WORK = Pref.getInstance(ctx).getCHK_FOTO_WORK();
        CHK_LOOK_EARLY = Pref.getInstance(ctx).getCHK_LOOK_EARLY();
        CHK_WORDS = Pref.getInstance(ctx).getCHK_WORDS();
        ED_WORDS  = Pref.getInstance(ctx).getED_WORDS();

        // The checkbox listeners are already registered above. Any setChecked call that changes a
        // box fires onCheckedChanged, which writes back to Pref the same five values just loaded.
        if(CHK_FOTO_MASTER==1){chk_foto_master.setChecked(true);}else {chk_foto_master.setChecked(false);}
        if(CHK_FOTO_PASSPORT==1){chk_foto_passport.setChecked(true);}else {chk_foto_passport.setChecked(false);}
        if(CHK_FOTO_WORK==1){chk_foto_work.setChecked(true);}else {chk_foto_work.setChecked(false);}
        if(CHK_LOOK_EARLY==1){chk_look_early.setChecked(true);}else {chk_look_early.setChecked(false);}

        // The keyword field is editable only while its checkbox is on, but the saved text is
        // restored in both cases so it reappears when the box is ticked.
        if(CHK_WORDS==1){chk_words.setChecked(true);ed_words.setEnabled(true); ed_words.setText(ED_WORDS);}else {chk_words.setChecked(false);ed_words.setEnabled(false); ed_words.setText(ED_WORDS);}


        intent = getIntent();

        // service_id defaults to 0 when the extra is missing. It indexes services.services here
        // and the per-service JSON arrays in onProgressUpdate.
        service_id = intent.getIntExtra("service_id", 0);

        REGION_CODE = A_First_REGION_CODE;

        tv_choose_title.setText(services.services[service_id]);

        //Чтоб получить список городов
        try{
            // A cached array with fewer than two entries triggers a fresh server request. A null
            // array throws on length, and the catch below also falls back to the server request,
            // so Top_City only runs on an array of two or more entries.
            if(Client_Main.data_city.length<2){
                Get_Top_City();
            }else{
                Top_City();
            }
        }catch(Exception e){
            Get_Top_City();
        }




        view = findViewById(R.id.lay_client_choose);
        hide = new Hide_KeyBoard(getApplicationContext(), this, view);

    }

    @Override protected void onDestroy() {

        // Drops the references to the root view and the keyboard helper before the activity is
        // torn down.
        if (view != null) {view = null;}
        if (hide != null) {hide = null;}

        super.onDestroy();
    }
    @Override public void onClick(View view) {
        if(view.getId()==R.id.img_choose_back){
            // A search is cancelled only when one was started and has not reset stop. Otherwise
            // myClientTask may still be null or already finished.
            if(stop>0){
                myClientTask.cancel(true);
            }
            finish();
        }
        if(view.getId()==R.id.btn_choose_find){
            // Both price fields must be non-empty and are parsed as int. OT 500 and DO 1000 passes
            // the range check, while 1000 and 500 shows the price toast and starts no search.
            if(!ed_choose_OT.getText().toString().equals("") && !ed_choose_DO.getText().toString().equals("")){
                int OT = Integer.parseInt(ed_choose_OT.getText().toString());
                int DO = Integer.parseInt(ed_choose_DO.getText().toString());
                if(OT<=DO){
                    // Clears the shared list at once so the old results are dropped even before
                    // the new task clears it again on the UI thread.
                    box_master.clear();

                    if(chk_words.isChecked()){
                        // Keyword processing only starts when the raw text is longer than two
                        // characters. Anything shorter goes to the final else branch, which turns
                        // the keyword filter off.
                        if(ed_words.getText()!=null && ed_words.getText().toString().length()>2){

                            // Trims, lowercases in the device locale, then collapses each run of
                            // spaces to one. counter counts consecutive spaces and only the first
                            // is appended, so "a  b   c" becomes "a b c".
                            String str = ed_words.getText().toString().trim().toLowerCase(Locale.getDefault());
                            char[] char_str = str.toCharArray();
                            StringBuilder str_f = new StringBuilder();
                            int counter = 0;
                            for (int i = 0; i < str.length(); i++) {
                                if(char_str[i]==' '){
                                    counter = counter+1;
                                    if(counter==1){
                                        str_f.append(char_str[i]);
                                    }else {
                                        counter = 1;
                                    }
                                }else {
                                    counter =0;
                                    str_f.append(char_str[i]);
                                }
                            }
                            str = str_f.toString().trim();
                            // The normalised text is written back, so the user sees exactly what
                            // will be checked and saved.
                            ed_words.setText(str);
                            //Проверка для ключевых слов
                            char[] char_str2 = str.toCharArray();
                            // Every character must be a digit, a Cyrillic letter of either case, a
                            // space, a hyphen or a plus. The loop stops at the first other
                            // character and records it for the warning, so any Latin letter fails
                            // the check.
                            boolean flag_word = false;
                            // Used when the loop never runs. Raw text of three spaces passes the
                            // length test above but trims to "", so flag_word stays false and the
                            // invalid-character warning shows this preset value.
                            String str_err = "'пусто'";
                            for (int i = 0; i < str.length(); i++) {
                                if("0123456789абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ -+".contains(String.valueOf(char_str2[i]))){
                                    flag_word = true;
                                }else{
                                    flag_word = false;
                                    str_err = "'"+char_str2[i]+"'";
                                    break;
                                }
                            }

                            // Three outcomes follow: an accepted string is saved, a valid but too
                            // short string is rejected, and a string with a bad character is
                            // rejected. In both rejections the search still runs, only without
                            // keywords.
                            if(flag_word == true){
                                // Normalising can shorten valid text below three characters. For
                                // example, "  ab " passes the raw length test with 5 characters
                                // but becomes "ab" and lands in the else branch.
                                if(str.length()>2){
                                    ED_WORDS = str;
                                    // Persisted so the same keywords are restored into ed_words
                                    // next time the screen opens.
                                    Pref.getInstance(ctx).setED_WORDS(ED_WORDS);
                                    // A running search is cancelled before a new one starts. Only
                                    // the first search raises stop. Later ones depend on the
                                    // running task resetting it when it finishes, or when it is
                                    // cancelled while still the current task (back).
                                    if(stop>0){
                                        myClientTask.cancel(true);
                                        GET_JSON_MASTER();
                                    }else{
                                        GET_JSON_MASTER();
                                        stop = stop+1;
                                    }
                                    try {
                                        TimeUnit.SECONDS.sleep(1);
                                    } catch (InterruptedException ignored) {
                                    }
                                }else{ //Менее 3-х символов

                                    // Unchecking fires onCheckedChanged, which sets CHK_WORDS to 0
                                    // and disables the field before GET_JSON_MASTER runs, so the
                                    // request carries an empty chk_words.
                                    chk_words.setChecked(false);
                                    CustomToast.makeText(this, "Поле ключевых слов должно содежать от 3-х символов", Toast.LENGTH_LONG, "warning").show();
                                    ED_WORDS = "";

                                    if(stop>0){
                                        myClientTask.cancel(true);
                                        GET_JSON_MASTER();
                                    }else{
                                        GET_JSON_MASTER();
                                        stop = stop+1;
                                    }
                                    try {
                                        TimeUnit.SECONDS.sleep(1);
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                            }else {//Недопустимый символ
                                // Same handling as the too-short case: the filter is switched off,
                                // the warning names the offending character, and the search runs
                                // without keywords.
                                chk_words.setChecked(false);
                                CustomToast.makeText(this, "Поле ключевых слов содержит недопустимый символ "+str_err, Toast.LENGTH_LONG, "warning").show();
                                ED_WORDS = "";

                                if(stop>0){
                                    myClientTask.cancel(true);
                                    GET_JSON_MASTER();
                                }else{
                                    GET_JSON_MASTER();
                                    stop = stop+1;
                                }
                                try {
                                    TimeUnit.SECONDS.sleep(1);
                                } catch (InterruptedException ignored) {
                                }

                            }
                        } else {//Пусто или меньше 3 символов

                            // Reached when the keyword box is ticked but the raw text has two
                            // characters or fewer.
                            chk_words.setChecked(false);
                            CustomToast.makeText(this, "Поле ключевых слов должно содежать от 3-х символов", Toast.LENGTH_LONG, "warning").show();
                            ED_WORDS = "";

                            if(stop>0){
                                myClientTask.cancel(true);
                                GET_JSON_MASTER();
                            }else{
                                GET_JSON_MASTER();
                                stop = stop+1;
                            }
                            try {
                                TimeUnit.SECONDS.sleep(1);
                            } catch (InterruptedException ignored) {
                            }

                        }
                    }else {

                        // With the keyword filter off, the search starts directly using the
                        // current price, city and checkbox state.
                        if(stop>0){
                            myClientTask.cancel(true);
                            GET_JSON_MASTER();
                        }else{
                            GET_JSON_MASTER();
                            stop = stop+1;
                        }
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException ignored) {
                        }
                    }

                }else {

                    // Reached when the lower price is greater than the upper one.
                    CustomToast.makeText(this, "Проверьте введенную цену", Toast.LENGTH_SHORT, "error").show();

                }
            }else {

                // Reached when either price field is empty.
                CustomToast.makeText(this, "Проверьте введенную цену", Toast.LENGTH_SHORT, "error").show();

            }

        }
        if(view.getId()==R.id.btn_show_filter){
            // Parity of the click count picks the state. Click 1 expands the panel to wrap its
            // content, click 2 collapses it back to the find menu height plus 5, and so on.
            filterClicks = filterClicks +1;
            if(filterClicks%2==0){
                lParams.height = Params_menu_find.height+5;
                btn_show_filter.setText("Показать Фильтр");
            }else {
                lParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                btn_show_filter.setText("Свернуть Фильтр");
            }
            // The changed height only takes effect once the params are set on the view again.
            menu_filter.setLayoutParams(lParams);
        }
    }



    /**
     * Returns the ids of masters the client has already viewed, as JSON text of the form
     * {"json_array":[7,12]} built from the id_REG column of MASTER_Looked, or "" when that table
     * has no rows. A writable database is preferred, and the readable one is the fallback when
     * opening it throws.
     */
    private String GET_MAS_ID_Masters() throws JSONException {

        DBHelper2 dbHelper = new DBHelper2(this);
        SQLiteDatabase database;
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = dbHelper.getReadableDatabase();
        }

        String str_data = "";

        Cursor cursor = null;
        String selectQuery = "select count(*) as count_ from MASTER_Looked ";
        cursor = database.rawQuery(selectQuery, null);

        int size_MASTER_Looked = 0;
        // Counts the rows first, so an empty history skips building any JSON and the method
        // returns "".
        if (cursor != null && cursor.moveToFirst()) {
            size_MASTER_Looked = cursor.getInt(cursor.getColumnIndexOrThrow("count_"));
        }

        if(size_MASTER_Looked>0){

            JSONObject jsonCommand = new JSONObject();
            JSONArray JA_id_Masters = new JSONArray();

            // Starts at -1 so the first id is put at array index 0, and each later id goes to the
            // next index.
            int count_id_masters=-1;
            selectQuery = "select * from MASTER_Looked ";
            // The count cursor is closed before the variable is reused for the row query. The
            // cursor closed after the block is then either the row cursor or, for an empty table,
            // the count cursor.
            cursor.close();
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        count_id_masters = count_id_masters + 1;
                        int id_REG = cursor.getInt(cursor.getColumnIndexOrThrow("id_REG"));
                        JA_id_Masters.put(count_id_masters, id_REG);
                    } while (cursor.moveToNext());
                }
                //Формируем данные для отправки на сервер, с ID-мастеров, которых клиент уже посмотрел
                jsonCommand.put("json_array", JA_id_Masters);
            }
            str_data = jsonCommand.toString();

        }

        if (cursor != null) {
            cursor.close();
        }

        // The database and helper are closed here, and a new helper is opened on every search.
        database.close();
        dbHelper.close();


        return str_data;
    }
    //Формируем поисковый запрос и отправляем на сервер
    private void GET_JSON_MASTER() {

        // Builds the get_master command from the activity's current fields and the price text,
        // then hands it to GET_MASTER. If reading the viewed-masters history throws JSONException,
        // str_myJson stays "" and the search goes ahead without it.
        String str_myJson = "";
        try {
            str_myJson = GET_MAS_ID_Masters();
        } catch (JSONException e) {

        }


        JSONObject jsonCommand = new JSONObject();
        try {
            //command
            jsonCommand.put("command", "get_master");
            //phone
            jsonCommand.put("phone", A_First_PHONE);
            //service_id
            jsonCommand.put("service_id", service_id);
            //choose_city
            jsonCommand.put("city", CITY);
            //REGION_CODE
            jsonCommand.put("region_code", A_First_REGION_CODE);
            //cost_OT
            jsonCommand.put("cost_OT", ed_choose_OT.getText().toString());
            //cost_DO
            jsonCommand.put("cost_DO", ed_choose_DO.getText().toString());

            //chk_foto_master
            jsonCommand.put("chk_foto_master", CHK_FOTO_MASTER);
            //chk_foto_passport
            jsonCommand.put("chk_foto_passport", CHK_FOTO_PASSPORT);
            //chk_foto_work
            jsonCommand.put("chk_foto_work", CHK_FOTO_WORK);
            //chk_look_early
            if (str_myJson != null && !str_myJson.isEmpty() && CHK_LOOK_EARLY==1) {
                // The viewed-ids JSON is embedded as a string value, not a nested array. It is
                // sent only when the look-early flag is 1 and the history is non-empty, and an
                // empty string is sent otherwise.
                jsonCommand.put("chk_look_early", str_myJson);
            }else{
                jsonCommand.put("chk_look_early", "");
            }
            // Keywords are sent only when the flag is on, the field still holds more than two
            // characters and ED_WORDS passed the checks. Every other case sends an empty string.
            if(CHK_WORDS==1){
                if(ed_words.getText()!=null && ed_words.getText().toString().length()>2) {
                    if (!ED_WORDS.isEmpty()) {
                        jsonCommand.put("chk_words", ED_WORDS);
                    }else{
                        jsonCommand.put("chk_words", "");
                    }

                }else{
                    jsonCommand.put("chk_words", "");
                }
            }else{
                jsonCommand.put("chk_words", "");
            }


            //company_name
            if (COMPANY_NAME != null && !COMPANY_NAME.isEmpty()) {

                jsonCommand.put("company_name", COMPANY_NAME);
            } else {

                // An empty or missing company value is sent as the string "0".
                jsonCommand.put("company_name", "0");
            }



            // The checked exceptions GET_MASTER declares are caught together with JSONException in
            // the catch below.
            GET_MASTER(jsonCommand.toString());

        } catch (JSONException | InterruptedException | ExecutionException | TimeoutException ignored) {
        }

    }

    private void GET_MASTER(String msgToServer) throws InterruptedException, ExecutionException, TimeoutException {
        // The field is replaced before the new task starts. An older task that is cancelled later
        // therefore sees in onCancelled that it is no longer current and leaves stop and
        // progress_get alone.
        myClientTask = new MyClientTask (A_First_IP_SERVER,PORT_SERVER, msgToServer);
        // Runs on the thread pool, so a new search can start while a cancelled older task is still
        // leaving its socket read. The city Task uses execute, which runs on the serial executor.
        myClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        progress_get.setVisibility(View.VISIBLE);

    }


    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Opens the detail screen with the tapped list position as "id" and the current service
        // index.
        Intent intent = new Intent(this, Client_Choose_Master.class);
        intent.putExtra("id", i);
        intent.putExtra("service_id", service_id);
        startActivity(intent);
    }



    /**
     * Asks the server for the list of cities. The reply is handled in Task.onPostExecute through
     * answer. Task's retry path also calls this method.
     */
    private void Get_Top_City() {
        JSONObject jsonCommand = new JSONObject();
        try {
            //command
            jsonCommand.put("command", "get_top_city");
            send_to_server(jsonCommand.toString());

        } catch (JSONException ignored) {
        }

    }

    /**
     * The latest search task. It is null until the first search, which is why cancelling is
     * guarded by stop being above zero.
     */
    MyClientTask myClientTask;
    private void send_to_server(String msgToServer) {
        // City lookups use SERVER_PORT_1 (15000), while master searches use PORT_SERVER (15051).
        Task topCityTask = new Task(A_First_IP_SERVER, Pref.getInstance(ctx).SERVER_PORT_1, msgToServer);
        // Starts the city request and shows the spinner-style progress until Task.onPostExecute
        // hides it.
        topCityTask.execute();
        progress_get.setVisibility(View.VISIBLE);

    }

    /**
     * Sends one command and reads one reply over a new socket. Both use the DataOutputStream and
     * DataInputStream UTF framing, which is a two-byte length followed by modified UTF-8. The
     * reply stays in res, and "" means nothing was read.
     */
    public class Task extends AsyncTask<Void, Void, String> {
        String res = "";
        String dstAddress;
        int dstPort;
        String msgToServer;

        Task(String addr, int port, String msgTo) {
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
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());

                // A null message skips the write, but the task still waits for a reply.
                if(msgToServer != null){
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }


                res = dataInputStream.readUTF();


            } catch (UnknownHostException e) {
            } catch (IOException e) {


               //Повторяем запрос не более 6 раз, затем показываем экран отсутствия связи
               if(repeat<=5){
                    try {

                        // With repeat checked before the increment, failures seen at values 0
                        // through 5 retry. The seventh consecutive failure, at repeat 6, opens
                        // No_Connection.
                        repeat = repeat + 1;

                        try {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException e1) {

                        }

                        // A cancelled AsyncTask gets onCancelled rather than onPostExecute, so
                        // repeat is not reset between retries and keeps counting until a request
                        // completes.
                        cancel(true);
                        Get_Top_City();

                    } catch (Exception e1) {

                        // Any exception on the retry path falls back to the no-connection screen,
                        // carrying the same page label and message as the final-failure branch.
                        cancel(true);
                        Intent intent = new Intent(Client_Choose.this, No_Connection.class);
                        intent.putExtra("name_page", "Client_Choose->getTopCity(String str_myJson)");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                }else {

                    Intent intent = new Intent(Client_Choose.this, No_Connection.class);
                    intent.putExtra("name_page", "Client_Choose->getTopCity(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);

                }


            }finally{
                // The socket and both streams are closed whether the exchange succeeded or failed,
                // and close errors are ignored.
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
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Uses the field res, which holds the same value as result.
            answer(res);

            progress_get.setVisibility(View.INVISIBLE);

            // Only a completed request resets the retry count, so the next failure gets a fresh
            // set of retries.
            repeat=0;

        }

    }
    /**
     * Parses a reply holding two parallel arrays, json_city and json_city_code. It rebuilds
     * Client_Main.data_city with CITY first, followed by every other city whose code equals
     * REGION_CODE, and binds that array to the city spinner.
     */
    public void answer(String res) {

        // Replies of two characters or fewer, including the "" from a failed Task, leave the
        // spinner untouched.
        if(res!=null && res.length()>2){
            JSONObject jResObj;
            try {
                jResObj = new JSONObject(res);
                JSONArray jArr_CITY = jResObj.getJSONArray("json_city");
                JSONArray jArr_CITY_CODE = jResObj.getJSONArray("json_city_code");


                boolean flag_city = false;
                for (int i = 0; i< jArr_CITY.length(); i++){
                    // Marks whether CITY is listed with the same region code, which decides
                    // whether index 0 already takes up one counted slot.
                    if(jArr_CITY.getString(i).equals(CITY)&&jArr_CITY_CODE.getString(i).equals(REGION_CODE)){
                        flag_city = true;
                    }

                }

                // Counts the cities in the region. With cities [A, B, C], codes [77, 77, 50],
                // region 77 and CITY A, z is 2 and flag_city is true, giving the array [A, B].
                // With CITY D it gives [D, A, B], which has size 3.
                int z = 0;
                for (int i = 0; i< jArr_CITY.length(); i++){
                    if(jArr_CITY_CODE.getString(i).equals(REGION_CODE)){
                        z=z+1;
                    }
                }

                if(flag_city==true){
                    Client_Main.data_city = new String[z];
                }else{
                    Client_Main.data_city = new String[z+1];
                }

                // Index 0 always holds the user's city, so the spinner's initial selection is that
                // city.
                Client_Main.data_city[0] = CITY;


                // z is reused as the write index, starting from slot 1. The loop skips entries
                // whose name equals CITY so the city is not listed twice.
                z=0;
                for (int i = 0; i< jArr_CITY.length(); i++){
                    if(!jArr_CITY.getString(i).equals(CITY) && jArr_CITY_CODE.getString(i).equals(REGION_CODE)){
                        z=z+1;
                        Client_Main.data_city[z] = jArr_CITY.getString(i);

                    }

                }


                spinner_city = (Spinner) findViewById(R.id.spinner_city);

                // The adapter is built over the shared static array, so the same array also serves
                // Top_City on later visits.
                ArrayAdapter<?> adapter_city = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, Client_Main.data_city);
                adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_city.setAdapter(adapter_city);

                spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                         int position, long id) {

                        // The selected city becomes CITY, which the next GET_JSON_MASTER sends to
                        // the server.
                        CITY = parent.getSelectedItem().toString();
                    }

                    @Override public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

            } catch (Exception e) {

            }

        }



    }
    /**
     * Reuses the cached city array instead of asking the server, only overwriting slot 0 with the
     * current CITY. A cached [X, B, C] becomes [A, B, C] when CITY is A.
     */
    public void Top_City() {
        Client_Main.data_city[0] = CITY;

        spinner_city = (Spinner) findViewById(R.id.spinner_city);

        ArrayAdapter<?> adapter_city = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, Client_Main.data_city);
        adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_city.setAdapter(adapter_city);

        spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {

                CITY = parent.getSelectedItem().toString();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * Maps the changed checkbox to its 0 or 1 field, enabling or disabling the keyword field along
     * with its box. It then writes all five flags to Pref on every change, not only the one that
     * changed.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(compoundButton.getId()==R.id.chk_foto_master){
            if(chk_foto_master.isChecked()){
                CHK_FOTO_MASTER = 1;
            }else {
                CHK_FOTO_MASTER = 0;
            }
        }

        if(compoundButton.getId()==R.id.chk_foto_passport){
            if(chk_foto_passport.isChecked()){
                CHK_FOTO_PASSPORT = 1;
            }else {
                CHK_FOTO_PASSPORT = 0;
            }
        }

        if(compoundButton.getId()==R.id.chk_foto_work){
            if(chk_foto_work.isChecked()){
                CHK_FOTO_WORK = 1;
            }else {
                CHK_FOTO_WORK = 0;
            }
        }

        if(compoundButton.getId()==R.id.chk_look_early){
            if(chk_look_early.isChecked()){
                CHK_LOOK_EARLY = 1;
            }else {
                CHK_LOOK_EARLY = 0;
            }
        }

        if(compoundButton.getId()==R.id.chk_words){
            if(chk_words.isChecked()){
                CHK_WORDS = 1;
                ed_words.setEnabled(true);
            }else {
                CHK_WORDS = 0;
                ed_words.setEnabled(false);
            }
        }

        Pref.getInstance(ctx).setCHK_FOTO_MASTER(CHK_FOTO_MASTER);
        Pref.getInstance(ctx).setCHK_FOTO_PASSPORT(CHK_FOTO_PASSPORT);
        Pref.getInstance(ctx).setCHK_FOTO_WORK(CHK_FOTO_WORK);
        Pref.getInstance(ctx).setCHK_LOOK_EARLY(CHK_LOOK_EARLY);
        Pref.getInstance(ctx).setCHK_WORDS(CHK_WORDS);


    }

    /**
     * The city array is saved in the bundle because it lives in a static field of another class.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Spinner City
        outState.putStringArray("data_city", Client_Main.data_city);

    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls onRestoreInstanceState after onCreate, so the spinner built in onCreate
        // used the array as it stood then. This only puts the saved array back into the shared
        // field.
        super.onRestoreInstanceState(savedInstanceState);
        //Spinner City
        Client_Main.data_city = savedInstanceState.getStringArray("data_city");

    }



    /**
     * Runs one master search over a socket. It writes the command, then reads a count, and for
     * each master reads a JSON object, a photo chunk count and the chunks themselves. Each
     * finished master is handed to onProgressUpdate, and fields such as size and setProgress are
     * read by runnables posted to the UI thread.
     */
    public class MyClientTask extends AsyncTask<Void, JSONObject, Void> {

        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyClientTask (String addr, int port, String msgTo) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msgTo;
        }
        int size;
        int setProgress;
        @Override
        protected Void doInBackground(Void... arg0) {

            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            try {

                socket = new Socket(dstAddress, dstPort);

                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());

                if(msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                //Сначала сервер присылает количество найденных мастеров
                size = 0;
                // The first reply is the number of masters. Text that is empty or not a number
                // gives 0 and takes the not-found branch.
                response = dataInputStream.readUTF();

                if(response!=null && !response.isEmpty()) {
                    try {
                        size = Integer.parseInt(response);
                    } catch (Exception e) {
                        size = 0;
                    }
                }

                // A search cancelled by a newer one stops here and leaves the list to it.
                if(isCancelled()){
                    return null;
                }

                // The shared list is emptied and a new adapter is built for every search, so
                // results from an earlier request never mix with the new ones. Both happen on the
                // UI thread, before the items this task publishes.
                runOnUiThread(() -> {
                    box_master.clear();
                    get_master_adapter = new ClientGetMasterAdapter(Client_Choose.this, box_master);
                    get_master_adapter.notifyDataSetChanged();
                });

                // For a positive count, the counter text and progressBar1 are set up with the
                // count as maximum. Progress is then set to i + 1 per master, so it reaches the
                // maximum on the last one.
                if(size>0){
                    runOnUiThread(() -> {
                        tv_kolvo_masterov.setText("Нашёл: "+size);
                        tv_cur_master.setText("");
                        progressBar1.setVisibility(View.VISIBLE);
                        progressBar1.setMax(size);
                    });




                    for(int i = 0; i< size; i++){
                        setProgress = i+1;
                        runOnUiThread(() -> {
                            tv_cur_master.setText("Загружаю: "+setProgress);
                            progressBar1.setProgress(setProgress);
                        });

                        // The master's fields arrive as one JSON string before the photo data.
                        String myJson_Master = dataInputStream.readUTF();



                        JSONObject mainObject = new JSONObject(myJson_Master);


                        StringBuilder str_photo_master = new StringBuilder();


                        //Фото приходит частями: сначала число частей, затем сами части
                        String resp_parts_need = dataInputStream.readUTF();
                        int int_parts_need = 0;

                        if(resp_parts_need!=null && !resp_parts_need.isEmpty()) {
                            // A non-empty chunk count is parsed as an int, and an empty one is
                            // treated as 0.
                            int_parts_need = Integer.parseInt(resp_parts_need);
                        }
                        if(int_parts_need!=0){

                            // The server sends the chunk count as the number of chunks minus one,
                            // so the loop reads int_parts_need + 1 strings. A value of "3" reads 4
                            // chunks, and "0" reads none, which leaves the photo empty.
                            for (int j = 0; j < int_parts_need+1; j++) {

                                String myJson_Photo = dataInputStream.readUTF();

                                str_photo_master.append(myJson_Photo);
                            }

                        }

                        // The joined chunks become the photo_master value, which onProgressUpdate
                        // decodes as Base64.
                        mainObject.put("photo_master", str_photo_master.toString());

                        //Порядковый номер мастера в выдаче
                        mainObject.put("id_n", i);

                        // Hands the object to onProgressUpdate on the UI thread. AsyncTask skips
                        // that callback once the task has been cancelled.
                        publishProgress(mainObject);

                        // The cancel is checked only after a master has been fully read and
                        // published. A cancel therefore takes effect between masters, never in the
                        // middle of one.
                        if(isCancelled()){
                            return null;
                        }
                    }


                }else{

                    // This runnable is posted after the one that built the new adapter, and posts
                    // from one thread run in order, so get_master_adapter exists when it is set on
                    // the list here.
                    runOnUiThread(() -> {
                        CustomToast.makeText(Client_Choose.this, "В данном городе Мастеров с такими параметрами не найдено.", Toast.LENGTH_LONG, "warning").show();

                        box_master.clear();
                        get_master_adapter.notifyDataSetChanged();
                        lv_choose.setAdapter(get_master_adapter);

                        tv_kolvo_masterov.setText("Нашёл: "+size);
                        tv_cur_master.setText("");

                        progressBar1.setVisibility(View.INVISIBLE);

                    });



                }


            } catch (UnknownHostException e) {

            } catch (IOException e) {

                // A network failure during a search opens the no-connection screen straight away
                // with the request text, without the retries Task uses.
                Intent intent = new Intent(Client_Choose.this, No_Connection.class);
                intent.putExtra("name_page", "Client_Choose->GET_MASTER(String str_myJson)");
                intent.putExtra("msgToServer", msgToServer);
                startActivity(intent);

            } catch (JSONException e) {
            } finally {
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
            // The task produces no value. Finishing is signalled only through onPostExecute or
            // onCancelled.
            return null;
        }

        /**
         * Cancelling the current task (back) resets the same flags as normal completion. A task
         * cancelled by a new search leaves them to the new task, which the next search must cancel.
         */
        @Override
        protected void onCancelled() {

            if(myClientTask == this){
                stop = 0;

                progress_get.setVisibility(View.INVISIBLE);
            }

            super.onCancelled();

        }



        @Override
        protected void onProgressUpdate(JSONObject... values) {
            // Turns one published master into a ClientGetMaster row and appends it to box_master,
            // which the adapter created in doInBackground displays.
            super.onProgressUpdate(values);

            String other_service = "";
            String service = "";
            JSONObject jResObj;
            try {

                int id_n = values[0].getInt("id_n");
                int id_REG = values[0].getInt("id_REG");
                String surname = values[0].getString("surname");
                String name = values[0].getString("name");
                String otchestvo = values[0].getString("otchestvo");

                String city = values[0].getString("city");
                String specializacii = values[0].getString("specializacii");
                String photo_pasport = "";
                // The passport flag becomes one of two display labels, the first for 1 and the
                // second for any other value.
                int chk_photo_pasport = values[0].getInt("photo_pasport");
                if(chk_photo_pasport == 1){
                    photo_pasport = "Да";
                }else
                {
                    photo_pasport = "Нет";
                }
                String about = values[0].getString("about");
                double rating_AVG = values[0].getDouble("rating_AVG");
                int rating_count = values[0].getInt("rating_count");
                // Rating shows as average over count, so 4.5 and 12 give "4.5/12".
                String rating = rating_AVG+"/"+rating_count;
                String flag_up = values[0].getString("flag_up");
                // specializacii is itself JSON text. Its json_chk array holds one boolean per
                // service index, and its cost and text arrays are indexed the same way.
                jResObj = new JSONObject(specializacii);
                JSONArray jArr_SER = jResObj.getJSONArray("json_chk");

                // Collects the names of every other service the master has ticked, each followed
                // by two spaces. json_chk [true, false, true] with service_id 0 gives services[2]
                // plus two spaces.
                for (int i = 0; i< jArr_SER.length(); i++){

                    if(i!=service_id){
                        if(jArr_SER.getBoolean(i)){
                            other_service = other_service + services.services[i]+ "  ";
                        }
                    }
                }
                JSONArray jArr_SPEC_COST = jResObj.getJSONArray("json_spec_cost");
                JSONArray jArr_SPEC_TEXT = jResObj.getJSONArray("json_spec_text");

                service = services.services[service_id];
                // Cost and description are taken at the current service's index, matching the
                // title set in onCreate.
                String service_cost = jArr_SPEC_COST.getString(service_id);
                String service_text = jArr_SPEC_TEXT.getString(service_id);

                String str_photo;
                try {
                    // doInBackground puts photo_master on every published object, so the fallback
                    // to "" applies only when that value cannot be read as a string.
                    str_photo = values[0].getString("photo_master");
                }catch (Exception e){
                    del = del+1;
                    str_photo = "";
                }
                // An empty photo string decodes to an empty byte array.
                byte[] mas_photo = Base64.decode(str_photo, Base64.DEFAULT);

                try {
                    box_master.remove(del);
                }catch (Exception e){

                }
                box_master.add(new ClientGetMaster(id_n, id_REG, mas_photo, surname,name,otchestvo, city,service,service_cost,photo_pasport,rating,about,service_text,other_service,0, rating_AVG, rating_count, flag_up));


                // The adapter is attached when the first master arrives, so the list stays empty
                // until then.
                if(box_master.size()==1){
                    lv_choose.setAdapter(get_master_adapter);
                }
                // Returns the list to the position the user last scrolled to, as recorded by
                // onScroll.
                lv_choose.setSelection(firstVisible);

            } catch (JSONException e) {

            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A completed search hides the progress indicator and resets stop, so the next search
            // starts without cancelling anything.
            progress_get.setVisibility(View.INVISIBLE);
            stop = 0;
            super.onPostExecute(aVoid);
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the first visible row so onProgressUpdate can restore it after each new item.
        firstVisible = firstVisibleItem;
        total = totalItemCount;
    }
}
