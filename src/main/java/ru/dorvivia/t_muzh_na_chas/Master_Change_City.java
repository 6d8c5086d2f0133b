/*
 * An Android screen where the user changes the city and region stored in their profile. onCreate
 * reads the phone and server address from Pref and the city, region code and registration id from
 * the DB_PREF store, shows them, and asks the server for its city list over a raw TCP socket.
 * answer fills a region spinner from Regions and a city spinner filtered by the chosen region,
 * whose last entry lets the user type a city instead. The save button checks the choice and sends
 * it, and answer1 writes the result to the local store on an "Ok" reply. The two AsyncTask classes
 * share the outer socket and stream fields, the isStop and stop flags and the repeat counter, and
 * on an I/O failure each restarts its own request before opening No_Connection.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Master_Change_City extends Activity implements View.OnClickListener {
    MyClientTask myClientTask;
    MyClientTask1 myClientTask1;
    ProgressBar progress_top_city_c;
    ImageView img_profil_c_back;
    TextView tv_nomer_c,tv_city_c,tv_region_c;
    Context ctx;
    String A_First_PHONE;
    String A_First_IP_CLIENT;
    String A_First_IP_SERVER;
    String A_First_CITY;
    String A_First_REGION;
    String A_First_REGION_CODE;
    int A_First_id_REG;
    /**
     * The current choice. An empty CITY or REGION_CODE means nothing is chosen yet, and both
     * onClick and SAVE_CITY_REGION_TO_SERVER refuse to send in that case.
     */
    String CITY="";
    String REGION="";
    String REGION_CODE="";
    Spinner spinner_region_c,spinner_city_c;
    ArrayAdapter<String> adapter_city;
    Button btn_new_city;
    EditText ed_new_city;
    Regions regions = new Regions();

    /**
     * Backing list of the city spinner's adapter, edited in place. Index 0 is always the
     * placeholder; after a region event the last entry is the "not in my list" item, and the
     * cities of that region lie between them.
     */
    ArrayList<String> new_city = new ArrayList<>();

    /**
     * When isStop is true, either task returns null without connecting. stop is set to 1 after a
     * reply is read and back to 0 when a task finishes or is cancelled.
     */
    boolean isStop = false;
    int stop=0;
    /**
     * Shared by MyClientTask and MyClientTask1, which reset and reuse these same fields rather
     * than keeping their own.
     */
    Socket socket = null;
    DataOutputStream dataOutputStream = null;
    DataInputStream dataInputStream = null;
    View view;
    Hide_KeyBoard hide;
    /**
     * 1 while the last city entry is selected and ed_new_city is shown; onClick then takes the
     * city from the typed text.
     */
    int ed_flag=0;
    int save_flag=0;
    int PORT_SERVER=15000;
    /**
     * Retry counter shared by both network tasks and never reset. Together the two tasks get six
     * retries (one at each repeat from 0 to 5) for the life of the screen before No_Connection is
     * opened.
     */
    int repeat=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_change_city);
        ctx = this;

        progress_top_city_c = (ProgressBar) findViewById(R.id.progress_top_city_c);

        img_profil_c_back = (ImageView) findViewById(R.id.img_profil_c_back);
        img_profil_c_back.setOnClickListener(this);

        btn_new_city = (Button) findViewById(R.id.btn_new_city);
        btn_new_city.setOnClickListener(this);

        ed_new_city = (EditText) findViewById(R.id.ed_new_city);
        ed_new_city.setVisibility(View.INVISIBLE);

        btn_new_city.setVisibility(View.INVISIBLE);

        tv_nomer_c = (TextView) findViewById(R.id.tv_nomer_c);
        tv_city_c = (TextView) findViewById(R.id.tv_city_c);
        tv_region_c = (TextView) findViewById(R.id.tv_region_c);
        spinner_region_c = (Spinner) findViewById(R.id.spinner_region_c);
        spinner_city_c = (Spinner) findViewById(R.id.spinner_city_c);
        spinner_region_c.setVisibility(View.INVISIBLE);
        spinner_city_c.setVisibility(View.INVISIBLE);
        new_city.add("--Выбрать город--");
        // get data

        A_First_PHONE= Pref.getInstance(ctx).getPHONE();
        A_First_IP_CLIENT= Pref.getInstance(ctx).getIP_CLIENT();
        A_First_IP_SERVER= Pref.getInstance(ctx).getIP_SERVER();

        A_First_CITY = new DBUse(ctx,"DB_PREF").DB_READ_PREF("city");
        A_First_REGION_CODE = new DBUse(ctx,"DB_PREF").DB_READ_PREF("region_code");
        // parseInt throws NumberFormatException if the stored id_REG is not a decimal integer, and
        // nothing here catches it.
        A_First_id_REG = Integer.parseInt(new DBUse(ctx,"DB_PREF").DB_READ_PREF("id_REG"));

        A_First_REGION = regions.getRegionByCode(A_First_REGION_CODE);

        tv_nomer_c.setText(A_First_PHONE);
        tv_city_c.setText(A_First_CITY);
        tv_region_c.setText(A_First_REGION);

        spinner_region_c.setVisibility(View.VISIBLE);

        spinner_city_c.setVisibility(View.VISIBLE);
        btn_new_city.setVisibility(View.VISIBLE);

        isStop=false;
        stop++;

        // Starts the async fetch; the spinners get their adapters only when the reply reaches
        // answer.
        Get_Top_City();

        view=findViewById(R.id.id_lay_m_change_city);
        hide = new Hide_KeyBoard(this.getApplicationContext(),this,view);
    }

    @Override
    protected void onDestroy() {
        if (view != null) { view = null;}
        if (hide != null) { hide = null;}
        super.onDestroy();
    }

    //*****************************     O n C l i c k
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_profil_c_back) {
            finish();
        }
        if (v.getId() == R.id.btn_new_city) {

            // Checks run in order: empty typed city, then no city or region, then leading or
            // trailing spaces. The third check can index CITY safely because the second has
            // already ruled out an empty string.
            if (ed_flag == 1 && ed_new_city.getText().toString().isEmpty()) {
                CustomToast.makeText(Master_Change_City.this, "Проверьте указанные данные", Toast.LENGTH_LONG, "warning").show();
            }else {
            if (ed_flag==1){
                // Typed names are upper-cased with the device locale before they are checked and
                // sent.
                CITY=ed_new_city.getText().toString().toUpperCase(Locale.getDefault());
            }
            if (CITY.isEmpty() || REGION_CODE.isEmpty()){
                CustomToast.makeText(Master_Change_City.this, "Проверьте указанные данные", Toast.LENGTH_LONG, "warning").show();
            }else {
                if (CITY.charAt(0)==' ' || CITY.charAt(CITY.length()-1)==' '){
                    CustomToast.makeText(Master_Change_City.this, "Удалите лишний пробел в названии города", Toast.LENGTH_LONG, "error").show();
                }else {
                    SAVE_CITY_REGION_TO_SERVER();

                    try {
                        // Blocks the UI thread for 200 ms after the request is started; the reply
                        // still arrives later through answer1.
                        TimeUnit.MILLISECONDS.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        }
    }

    //*************************  Get_Top_City()
    private void Get_Top_City(){
        JSONObject sendObject = new JSONObject();
        try {
            sendObject.put("command", "get_top_city");
            send_to_server(sendObject.toString());
        } catch (JSONException e) {
        }
    }

    // ----------------  send_to_server(String str)
    private void send_to_server(String str) {
        isStop=false;
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        myClientTask = new MyClientTask(A_First_IP_SERVER, PORT_SERVER, str);
        myClientTask.execute();
        progress_top_city_c.setVisibility(View.VISIBLE);
    }

    public void answer(String reply) {
        JSONObject myJsonObject;
        // Null and replies of two characters or fewer, such as the empty string a task returns
        // when isStop is set, are dropped, and the spinners keep their current state.
        if (reply == null || reply.length() <=2 ) {
            // сервер не отвечает
        } else {
            // сервер ответил
            try {
                myJsonObject = new JSONObject(reply);// JSON, который пришел (сервер прислал)

                // The two arrays are parallel: the city at index i belongs to the region code at
                // index i. If json_city_code is shorter, getString throws, the catch below
                // swallows it and no spinner is set up.
                JSONArray myJsonArrayCity= myJsonObject.getJSONArray("json_city");
                JSONArray myJsonArrayCode= myJsonObject.getJSONArray("json_city_code");

                // разложить массив городов и кодов регионов по массивам
                String[] city_c = new String[myJsonArrayCity.length()];
                String[] city_code_c = new String[myJsonArrayCity.length()];

                for (int i = 0; i < myJsonArrayCity.length(); i++) {
                    city_c[i] = myJsonArrayCity.getString(i);
                    city_code_c[i] = myJsonArrayCode.getString(i);
                }

                // Region names come from regions.region, and position 0 is treated as "no region".
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, regions.region);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Применяем адаптер к элементу spinner
                spinner_region_c.setAdapter(adapter);

                // Android calls this listener once the spinner lays out, with position 0, which
                // fills new_city with only the placeholder and the "not in my list" item.
                spinner_region_c.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // получили region
                        if (parent.getSelectedItemPosition()>0) {
                            new_city.clear();
                            new_city.add("--Выбрать город--");
                            // Returns the city spinner to the placeholder so that the old index
                            // does not carry over to the new region's list.
                            spinner_city_c.setSelection(0);
                            for (int i = 0; i < city_code_c.length; i++) {
                                // A city is kept when its code equals the entry of regions.code at
                                // the same position as the selected region name.
                                if (city_code_c[i].equals(regions.code[parent.getSelectedItemPosition()])) {
                                    new_city.add(city_c[i]);
                                }
                            }
                            REGION = parent.getSelectedItem().toString();
                            REGION_CODE = regions.getCodeRegion(REGION);
                        }else{
                            REGION="";
                            REGION_CODE="";
                            new_city.clear();
                            new_city.add("--Выбрать город--");
                        }
                        ed_new_city.setText("");
                        new_city.add("--моего города нет в списке--");
                        // notifyDataSetChanged is needed because new_city was changed in place and
                        // the adapter holds that same list.
                        adapter_city.setNotifyOnChange(true);
                        adapter_city.notifyDataSetChanged();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Built after the region listener is set, but that listener runs only later on the
                // UI thread, so adapter_city is already assigned when it first uses it.
                adapter_city = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new_city);
                adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_city_c.setAdapter(adapter_city);

                spinner_city_c.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // получили city
                        if (parent.getSelectedItemPosition()==new_city.size()-1){
                            ed_new_city.setVisibility(View.VISIBLE);
                            ed_flag=1;
                        }else{
                            ed_new_city.setVisibility(View.INVISIBLE);
                            ed_flag=0;
                            if (parent.getSelectedItemPosition()!=0) {
                                CITY=parent.getSelectedItem().toString();
                            }else{
                                // Position 0 is the placeholder and clears the choice.
                                CITY="";
                            }
                        }
                        // Typed text is cleared on every city change, so switching back to the
                        // manual entry starts empty.
                        ed_new_city.setText("");
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } catch (Exception e) {
            }
        }
    }// ++++++++++++++ end answer(String reply)

    //*****************************     SAVE_CITY_REGION_TO_SERVER()
    private void SAVE_CITY_REGION_TO_SERVER() {
        // A local flag that shadows the field stop. The emptiness checks are repeated here because
        // the retry path in MyClientTask1 calls this method without going through onClick.
        boolean stop=false;
        if(REGION_CODE.isEmpty()) {
            stop=true;
        }
        if(CITY.isEmpty()){
            stop=true;
        }

        if(!stop) {
            JSONObject sendObject = new JSONObject();
            try {
                sendObject.put("command", "set_region_city");
                // The request carries the registration id read in onCreate, the city as shown or
                // typed, and the region code from Regions.
                sendObject.put("id_REG", A_First_id_REG);
                sendObject.put("city", CITY);
                sendObject.put("region_code", REGION_CODE);

                send_CITY_REGION(sendObject.toString());
            } catch (JSONException e) {
            }
        }
    }

    // ----------------  send_CITY_REGION(String str)
    private void send_CITY_REGION(String str) {
        isStop=false;
        myClientTask1 = new MyClientTask1(A_First_IP_SERVER, PORT_SERVER, str);
        myClientTask1.execute();
        progress_top_city_c.setVisibility(View.VISIBLE);
    }

    //------------------------------------------------    answer1(String reply)
    public void answer1(String reply) {
        // Only the exact replies "Ok" and "Not_Ok" are acted on. Null, an empty string or the
        // "UnknownHostException" text change nothing and show no message.
        if (reply==null){

        }else {
            if (reply.equals("Ok")){
                save_flag=1;

                // сохранить
                A_First_REGION_CODE=REGION_CODE;
                A_First_CITY=CITY;
                // The stored region name is looked up from the code, while tv_region_c below shows
                // REGION, the name taken from the spinner.
                A_First_REGION = regions.getRegionByCode(A_First_REGION_CODE);

                // изменить данные в БД
                new DBUse(ctx,"DB_PREF").DB_EDIT_PREF("city",A_First_CITY,0);
                // The registration id is not written back; only city and region_code change in the
                // store.
                new DBUse(ctx,"DB_PREF").DB_EDIT_PREF("region_code",REGION_CODE,0);
                tv_city_c.setText(CITY);
                tv_region_c.setText(REGION);

                CustomToast.makeText(Master_Change_City.this, "Сохранено.", Toast.LENGTH_LONG, "information").show();
            }else if (reply.equals("Not_Ok")) {
                CustomToast.makeText(Master_Change_City.this, "Потеря связи с сервером. Выполните сохранение еще раз.", Toast.LENGTH_LONG, "error").show();
            }
        }
    }


    /**
     * Sends one message and reads one reply per execution, then passes the reply to answer on the
     * UI thread.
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
            socket = null;
            dataOutputStream = null;
            dataInputStream = null;

            try {
                // Each message is sent with writeUTF, which adds a two-byte length before modified
                // UTF-8 bytes, and the reply is read with readUTF, so the server must use the same
                // framing.
                if (!isStop) {
                    socket = new Socket(dstAddress, dstPort);
                    dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataInputStream = new DataInputStream(socket.getInputStream());

                    //вот тут надо отправлять
                    if (msgToServer != null) {
                        dataOutputStream.writeUTF(msgToServer);
                        dataOutputStream.flush();
                    }

                    response = dataInputStream.readUTF();
                    stop=1;
                }else{
                    return null;
                }
            } catch (UnknownHostException e) {
                // UnknownHostException is a subclass of IOException, so it must be caught first.
                // Its text becomes the response, which answer then fails to parse as JSON and
                // ignores.
                response = "UnknownHostException: " + e;
            } catch (IOException e) {
                /// подключение к Интернет
                if (repeat<=5){
                    try {
                        repeat++;
                        TimeUnit.MILLISECONDS.sleep(2000);
                    } catch (InterruptedException ee) {}
                    try {
                        // cancel(true) stops this task's onPostExecute from running, and
                        // onCancelled resets the flags instead. The new request is then started
                        // from this background thread through Get_Top_City.
                        cancel(true);
                        Get_Top_City();
                    } catch (Exception ee) {
                        cancel(true);
                        Intent intent = new Intent(Master_Change_City.this, No_Connection.class);
                        // name_page and msgToServer tell No_Connection which request failed and
                        // what it carried.
                        intent.putExtra("name_page", "Master_Change_City->send_to_server(String str_myJson)");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                }else{
                    Intent intent = new Intent(Master_Change_City.this, No_Connection.class);
                    intent.putExtra("name_page", "Master_Change_City->send_to_server(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);
                }
            } finally {
                if (socket != null) {
                    try {
                        // Closing the socket also closes its streams, so the two closes below have
                        // no further effect.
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
            stop = 0;
            isStop = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Passes the response field rather than result, so a null return caused by isStop
            // reaches answer as the empty string.
            answer(response);
            progress_top_city_c.setVisibility(View.INVISIBLE);
            stop = 0;
            isStop = false;
        }
    }


// ***************************   M y C l i e n t T a s k 1
    public class MyClientTask1 extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyClientTask1(String addr, int port, String msgTo) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msgTo;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            socket = null;
            dataOutputStream = null;
            dataInputStream = null;

            try {
                if (!isStop) {
                    socket = new Socket(dstAddress, dstPort);
                    dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataInputStream = new DataInputStream(socket.getInputStream());

                    //вот тут надо отправлять
                    if (msgToServer != null) {
                        dataOutputStream.writeUTF(msgToServer);
                        dataOutputStream.flush();
                    }

                    response = dataInputStream.readUTF();
                    stop=1;
                }else{
                    return null;
                }
            } catch (UnknownHostException e) {
                response = "UnknownHostException: " + e;
            } catch (IOException e) {
                /// подключение к Интернет
                if (repeat<=5){
                    try {
                        repeat++;
                        TimeUnit.MILLISECONDS.sleep(2000);
                    } catch (InterruptedException ee) {}
                    try {
                        cancel(true);
                        // The retried message is rebuilt from the current field values, so a
                        // selection changed during the two-second wait is what gets sent.
                        SAVE_CITY_REGION_TO_SERVER();
                    } catch (Exception ee) {
                        cancel(true);
                        Intent intent = new Intent(Master_Change_City.this, No_Connection.class);
                        intent.putExtra("name_page", "Master_Change_City->send_CITY_REGION(String str_myJson)");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                }else{
                    Intent intent = new Intent(Master_Change_City.this, No_Connection.class);
                    intent.putExtra("name_page", "Master_Change_City->send_CITY_REGION(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);
                }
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
            stop = 0;
            isStop = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The save result reaches answer1 only after a completed exchange, because cancelled
            // retries skip this method.
            answer1(response);
            progress_top_city_c.setVisibility(View.INVISIBLE);
            stop = 0;
            isStop = false;
        }
    }
}
