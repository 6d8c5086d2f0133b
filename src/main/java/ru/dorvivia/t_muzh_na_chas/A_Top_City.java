/*
 * Lets the user pick a region and a city and returns them to the calling screen as a result. On
 * create it sends a get_top_city JSON command to the server through an AsyncTask over a plain
 * socket. The reply holds parallel arrays of city names and region codes, and answer() uses them
 * to wire two spinners. Choosing a region refills the city list with the cities whose code matches
 * that region, plus a final entry that reveals a text field for a city not in the list. The repeat
 * counter is shared between the task's retry logic and the exit paths.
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

public class A_Top_City extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
    ProgressBar progress_top_city;//прогресс-бар
    ImageView img_top_city_back;//стрелка-вернуться обратно
    Button btn_top_city_choose;//выбрать топ-город
    Spinner spinner_region;//спинер списка регионов
    Spinner spinner_city;//спинер списка городов
    /**
     * Shared by every MyClientTask run; each run resets these to null before connecting and closes
     * them in its finally block.
     */
    Socket socket = null;//связь с сервером, сокет
    DataOutputStream dataOutputStream = null;//связь с сервером, поток
    DataInputStream dataInputStream = null;//связь с сервером, поток
    /**
     * Read from the launching intent's PORT_SERVER extra; it is 0 when the extra is absent.
     */
    int PORT_SERVER;//связь с сервером, порт соединения
    String A_First_IP_SERVER;//связь с сервером, IP-адрес
    Intent intent;
    View view;//вьюха родительского окна
    Hide_KeyBoard hide;//спрятать клавиатуру
    Regions regions = new Regions();//класс-массив 1-го списка спинера
    /**
     * Backing list of adapter_city. The region listener changes it in place and then notifies the
     * adapter, so this same instance must stay bound. Index 0 is always the placeholder.
     */
    ArrayList<String> new_city = new ArrayList<>();//список городов спинера
    ArrayAdapter<String> adapter_city;
    EditText edTopCity;
    /**
     * Read by the choose button to decide where the city comes from; the city spinner listener
     * sets it.
     */
    int ed_flag=0;//теперь редактируется Спинер или Едит??? 0-спинер, 1-едит
    Context ctx;
    /**
     * Retry and exit counter. After an IO error, values 0..5 allow another retry and 6..9 open
     * No_Connection. The value 10, set on back or destroy, suppresses both the connection page and
     * answer().
     */
    int repeat=0;
    MyClientTask myClientTask;//связь с сервером, Асинхронный класс
    /**
     * Filled by the region spinner together with A_First_REGION_CODE; both stay null until a
     * region is chosen, which the choose button treats as missing.
     */
    String A_First_REGION;
    String A_First_REGION_CODE;
    /**
     * Starts empty rather than null; the choose button rejects an empty city.
     */
    String A_First_CITY="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_top_city);
        ctx = this;
        // The placeholder must sit at index 0 before answer() builds the adapter, because the city
        // listener treats position 0 as no city.
        new_city.add("--Выбрать город--");
        spinner_region = (Spinner)findViewById(R.id.spinner_region);
        spinner_city = (Spinner)findViewById(R.id.spinner_city);
        edTopCity = (EditText)findViewById(R.id.edTopCity);
        // Stays hidden until the user picks the last city entry.
        edTopCity.setVisibility(View.INVISIBLE);
        progress_top_city = (ProgressBar)findViewById(R.id.progress_top_city);
        img_top_city_back = (ImageView)findViewById(R.id.img_top_city_back);
        img_top_city_back.setOnClickListener(this);
        btn_top_city_choose = (Button)findViewById(R.id.btn_top_city_choose);
        btn_top_city_choose.setOnClickListener(this);

        intent = getIntent();
        PORT_SERVER = intent.getIntExtra("PORT_SERVER", 0);
        // The IP comes from stored preferences, while the port comes from the intent.
        A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
        // Must run after progress_top_city is found, because send_to_server shows it right after
        // starting the task.
        Get_Top_City();

        view = findViewById(R.id.lay_top_city);
        hide = new Hide_KeyBoard(getApplicationContext(),A_Top_City.this,view);
    }

    @Override
    protected void onDestroy() {
        if (view !=null){view=null;}
        if (hide !=null){hide=null;}
        if (myClientTask!=null){myClientTask=null;}
        // Setting repeat to 10 keeps a task that is still running from opening No_Connection or
        // calling answer() after the screen is gone.
        repeat=10;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_top_city_back){
            // Raised before finishing so that a pending request neither retries, opens
            // No_Connection nor delivers its answer.
            repeat=10;
            //флаг возврата, выход
            Intent intent1 = new Intent(this, A_Reg.class);
            intent1.putExtra("name_top_city", "");
            intent1.putExtra("name_region", "");
            intent1.putExtra("name_region_code", "");
            // Empty extras tell the caller that nothing was chosen.
            setResult(RESULT_OK,intent1);
            finish();}

        if (v.getId() == R.id.btn_top_city_choose){
            // When the free-text field is active, its text overrides any city taken from the
            // spinner.
            if(ed_flag == 1){
             A_First_CITY = edTopCity.getText().toString();
            }

            // Example: a region is chosen but the city spinner is left on the placeholder.
            // A_First_CITY is then "", so the warning is shown and nothing is returned.
            if(A_First_CITY == null || A_First_REGION == null || A_First_REGION_CODE ==null ||
                    A_First_CITY.isEmpty() || A_First_REGION.isEmpty() || A_First_REGION_CODE.isEmpty()){

                CustomToast.makeText(A_Top_City.this, "Проверьте указанные Регион и Город", Toast.LENGTH_LONG, "warning").show();
            }
            else {

                Intent intent1 = new Intent(this, A_Reg.class);
                intent1.putExtra("name_top_city", A_First_CITY);
                intent1.putExtra("name_region", A_First_REGION);
                intent1.putExtra("name_region_code", A_First_REGION_CODE);
                setResult(RESULT_OK, intent1);
                finish();
            }
        }
    }

    //сходить на сервер, получить список городов
    private void Get_Top_City(){
        JSONObject jsonObject= new JSONObject();
        // A JSONException here is ignored, so no request is sent and the progress bar never
        // appears.
        try {jsonObject.put("command","get_top_city");send_to_server(jsonObject.toString());
        } catch (JSONException e) {}
    }

    //метод связи с сервером
    private void send_to_server(String str_myJson){
        // Each call creates a new task, and the field points to the latest one until answer()
        // clears it.
        myClientTask = new MyClientTask(A_First_IP_SERVER, PORT_SERVER, str_myJson);
        myClientTask.execute();
        progress_top_city.setVisibility(View.VISIBLE);
    }

    /**
     * Sends one message as a single writeUTF frame over a fresh socket and reads one readUTF
     * reply. onPostExecute passes the reply to answer() on the UI thread.
     */
    public class MyClientTask extends AsyncTask<Void, Void, String> {
        String dstAddress;
        int dstPort;
        /**
         * Stays empty when the connection fails; answer() ignores strings of length 2 or less.
         */
        String response = "";
        String msgToServer;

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
            try {socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                // writeUTF prefixes the string with a two-byte length, so the server must use the
                // same framing; readUTF below expects it for the reply too.
                if (msgToServer != null){dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();}
                response = dataInputStream.readUTF();
            } catch (UnknownHostException e) {
            } catch (IOException e) {
                // Up to six retries (repeat 0..5). Each waits 2 s, cancels this task and starts a
                // fresh request on the UI thread. A cancelled task gets no onPostExecute, so
                // repeat is not reset between retries.
                if (repeat<=5) {
                    try {repeat++;
                        try {TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException e2) {}
                        // The next attempt runs Get_Top_City on the UI thread because
                        // AsyncTask.execute must be called there. cancel(true) stops this task's
                        // onPostExecute.
                        cancel(true); runOnUiThread(() -> Get_Top_City());
                    } catch (Exception ex) {
                        // Reached only if scheduling the retry itself throws; the connection page
                        // then opens only when a socket had been created.
                        if (socket != null) {cancel(true);
                            Intent intent = new Intent(A_Top_City.this, No_Connection.class);
                            intent.putExtra("name_page", "A_Top_City->send_to_server(String str_myJson)");
                            intent.putExtra("msgToServer", msgToServer);
                            startActivity(intent);
                        }
                    }
                }
                else {
                    // Example: six retries raise repeat to 6, so the next failure opens
                    // No_Connection with the page name and the unsent message. At 10 the screen is
                    // closing and nothing opens.
                    if (repeat < 10) {
                        Intent intent = new Intent(A_Top_City.this, No_Connection.class);
                        intent.putExtra("name_page", "A_Top_City->send_to_server(String str_myJson)");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                }
            } finally {
                // Each close is attempted separately, so a failure on one still lets the others
                // close.
                if (socket != null) {try {socket.close(); } catch (IOException e) { }}
                if (dataOutputStream != null) {try {dataOutputStream.close();} catch (IOException e) {}}
                if (dataInputStream != null) {try {dataInputStream.close();} catch (IOException e) {}}
            }
            return response;}
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // response equals result here, since doInBackground returns that field.
            if (repeat<10) { answer(response); }
            progress_top_city.setVisibility(View.INVISIBLE);
            // Reset after each run that completes, so a later request again gets the full set of
            // retries.
            repeat=0;
        }
    }

    //ответ от сервера
    public void answer(String str_myJson) {
        // Clears the task reference before parsing, whether or not the reply is usable.
        myClientTask = null;
        // A length above 2 skips empty replies and very short ones such as "{}".
        if (str_myJson != null && str_myJson.length()>2) {
            try {
                JSONObject jsonObject = new JSONObject(str_myJson);
                JSONArray jsonArray = jsonObject.getJSONArray("json_city");
                // The two arrays are parallel: city[i] belongs to the region whose code is
                // city_code[i]. Sizes come from json_city, so a shorter json_city_code throws, and
                // the catch below skips all spinner setup.
                JSONArray array_code_city = jsonObject.getJSONArray("json_city_code");
                String city[] = new String[jsonArray.length()];//выбранные из БД, города
                String city_code[] = new String[jsonArray.length()];//выбранные из БД, коды регионов-городов
                for (int i=0;i<jsonArray.length();i++){
                    city[i]=jsonArray.getString(i);
                    city_code[i]=array_code_city.getString(i);
                }

                //спинер1 регионы
                ArrayAdapter adapterRegion = new ArrayAdapter (this,android.R.layout.simple_spinner_item, regions.region);
                adapterRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Regions are static data from Regions; only the city list depends on the server
                // reply.
                spinner_region.setAdapter(adapterRegion);
                spinner_region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 of the region list counts as no region, and regions.code is
                        // indexed by the same position as regions.region.
                        if (parent.getSelectedItemPosition() > 0) {
                            new_city.clear();
                            new_city.add("--Выбрать город--");
                            spinner_city.setSelection (0);
                            for (int i = 0; i < city_code.length; i++) {
                                // Example: if the region at position 3 has code X, every city
                                // whose code is X is appended after the placeholder, in server
                                // order.
                                if (city_code[i].equals(regions.code[parent.getSelectedItemPosition()])) {
                                    new_city.add(city[i]);
                                }
                            }
                            A_First_REGION = parent.getSelectedItem().toString();
                            A_First_REGION_CODE = regions.getCodeRegion(A_First_REGION);
                        }
                        else {
                            new_city.clear();
                            new_city.add("--Выбрать город--");
                            A_First_REGION = "";
                            A_First_REGION_CODE = "";
                        }
                        edTopCity.setText("");
                        // Appended after both branches so it is always the last entry; the city
                        // listener finds it at position size-1.
                        new_city.add("--моего города нет в списке--");
                        // adapter_city must already be assigned when this runs; answer() assigns
                        // it just after registering this listener.
                        adapter_city.notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                //спинер2 города
                adapter_city = new ArrayAdapter(this,android.R.layout.simple_spinner_item, new_city);
                adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_city.setAdapter(adapter_city);
                spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Selecting the last, not-in-list entry shows the text field and makes it
                        // the source of the city.
                        if (parent.getSelectedItemPosition() == (new_city.size()-1)) {
                            edTopCity.setVisibility(View.VISIBLE);
                            ed_flag = 1;
                        }
                        else{
                            edTopCity.setVisibility(View.INVISIBLE);
                            ed_flag = 0;

                            // Position 0 is the placeholder and clears the city.
                            if(parent.getSelectedItemPosition() != 0){
                                A_First_CITY = parent.getSelectedItem().toString();
                            }
                            else{
                                A_First_CITY = "";
                            }
                        }
                        // The text field is cleared on every city change, so typed text does not
                        // survive a switch back to the spinner.
                        edTopCity.setText("");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            catch (Exception e) {}
        }
    }

    /**
     * Required by the implemented OnItemClickListener interface; no view in this activity
     * registers it, so the body is empty.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
