/*
 * Shows the client's phone, city and region from the local store, and lets the client pick a new
 * city and region and save them on the server. Tapping edit reveals the spinners and sends a
 * "get_top_city" JSON command over a TCP socket from a background task. The reply holds parallel
 * arrays of city names and region codes, which fill the city spinner for the chosen region, plus a
 * final entry for typing a city by hand. Saving sends "set_region_city"; an "Ok" reply updates the
 * local store and labels, hides the editing controls and clears the shared city array in
 * Client_Main. Both request tasks share the socket fields, flags and retry counter, and an admin
 * button appears only when the "ddd" preference has a value.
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

import com.yandex.mobile.ads.banner.BannerAdView;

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

public class Client_Profil extends Activity implements View.OnClickListener  {
	BannerAdView mBannerAdView;
	ImageView img_profil_c_back, img_edit;
	TextView tv_nomer_c, tv_city_c, tv_region_c;
	Spinner spinner_region_c, spinner_city_c; 
	/**
	 * Profile values loaded in onCreate; answer1 replaces city, region code and region after a
	 * successful save.
	 */
	String A_First_CITY, A_First_REGION;
	String A_First_REGION_CODE, A_First_PHONE;
	int A_First_id_REG;
	/**
	 * The pending choice from the spinners or the manual field; an empty string means "not
	 * chosen", and saving needs both CITY and REGION_CODE non-empty.
	 */
	String CITY = "", REGION = "", REGION_CODE = "";
	Regions regions = new Regions();
	/**
	 * Backs the city spinner's adapter: index 0 is the "choose a city" placeholder and, once a
	 * region list is built, the last index is the "my city is not listed" entry.
	 */
	ArrayList<String>  new_city = new ArrayList<String>();
	ArrayAdapter<String> adapter_city;
	EditText ed_new_city;
	Button btn_client_admin;
	Context ctx;
	/**
	 * Checked at the start of each doInBackground: when true the task returns null without opening
	 * a socket. All shown code sets it to false.
	 */
	boolean isStop = false;
	MyClientTask myClientTask;
	/**
	 * Incremented on each edit tap, set to 1 after a reply is read, and reset to 0 when a task
	 * ends or is cancelled.
	 */
	int stop = 0;
	/**
	 * Connection objects shared by both task classes; each doInBackground nulls them, opens new
	 * ones and closes them in its finally block.
	 */
	Socket socket = null;
	DataOutputStream dataOutputStream = null;
	DataInputStream dataInputStream = null;
	/**
	 * 1 while the "not listed" entry is selected and the typed text becomes CITY on save; 0
	 * otherwise.
	 */
	int ed_flag = 0;
	int save_flag = 0;
	int PORT_SERVER = 15000;
	String A_First_IP_SERVER;
	ProgressBar progress_top_city_c;
	Button btn_new_city;
	/**
	 * Shared retry counter for both tasks and only ever incremented. Values 0 through 5 allow
	 * another attempt, so six retries happen before No_Connection opens.
	 */
	int repeat = 0;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_profil);
        ctx = this;
        mBannerAdView = (BannerAdView) findViewById(R.id.banner_ad_view);
        // A failure while setting up the ad banner is swallowed so that the profile screen still
        // opens.
        try {
			new YandexAdBanner(mBannerAdView, "300x250");
		} catch (Exception e) {}
        progress_top_city_c = (ProgressBar) findViewById(R.id.progress_top_city_c);
        //определяем элементы передней панели
        img_profil_c_back = (ImageView) findViewById(R.id.img_profil_c_back);
        img_edit = (ImageView) findViewById(R.id.img_edit);
        img_profil_c_back.setOnClickListener(this);
        img_edit.setOnClickListener(this);
        btn_new_city = (Button) findViewById(R.id.btn_new_city);
        btn_new_city.setOnClickListener(this);
        btn_client_admin = (Button) findViewById(R.id.btn_client_admin);
		btn_client_admin.setOnClickListener(this);
		//проверяем наличие в БД флага ddd
		CHECK_CLIENT_ADMIN();
		
		ed_new_city = (EditText) findViewById(R.id.ed_new_city);
		//прячем редактируемое поле
		ed_new_city.setVisibility(View.INVISIBLE);
		btn_new_city.setVisibility(View.INVISIBLE);

        tv_nomer_c = (TextView) findViewById(R.id.tv_nomer_c);
        tv_city_c = (TextView) findViewById(R.id.tv_city_c);
        tv_region_c = (TextView) findViewById(R.id.tv_region_c);
        spinner_region_c = (Spinner) findViewById(R.id.spinner_region_c);
        spinner_city_c = (Spinner) findViewById(R.id.spinner_city_c);
        //прячем выпадающий список регионов и городов
 	    spinner_region_c.setVisibility(View.INVISIBLE);
 	    spinner_city_c.setVisibility(View.INVISIBLE);
		// The server address is read once here and passed to every task this activity starts.
		A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();  
        //вытаскиваем данные пользователя
        DBUse dbUse = new DBUse(ctx, "DB_PREF");
       	A_First_CITY = dbUse.DB_READ_PREF("city");
       	A_First_REGION_CODE = dbUse.DB_READ_PREF("region_code");
        // номер телефона из префов
       	A_First_PHONE = Pref.getInstance(ctx).getPHONE();
       	// ID из БД
		DBUse dbUse2 = new DBUse(ctx, "DB_PREF");
		// id_REG must be stored as a decimal integer; Integer.parseInt throws otherwise and
		// onCreate fails.
		A_First_id_REG =  Integer.parseInt(dbUse2.DB_READ_PREF("id_REG"));
		//вычисляем регион
		A_First_REGION = regions.getRegionByCode(A_First_REGION_CODE);
		//прописываем данные в элементы формы
        tv_nomer_c.setText(A_First_PHONE);
        tv_city_c.setText(A_First_CITY);
        tv_region_c.setText(A_First_REGION);
        //первый пункт списка городов
        new_city.add("--Выбрать город--");
	    
		view = findViewById(R.id.id_lay_c_profil);
		hide = new Hide_KeyBoard(getApplicationContext(), this, view );	
    }
	View view = null;
	Hide_KeyBoard hide = null;
	@Override
	protected void onDestroy() {
		// Drops the references to the root view and the keyboard helper when the activity is
		// destroyed.
		if (view != null) view = null;
		if (hide != null) hide = null;
		super.onDestroy();
	}
	/**
	 * Shows the admin button only when the "ddd" preference is non-null and non-empty. It is
	 * called again from onResume, so returning from another screen reflects any change to that
	 * value.
	 */
	private void CHECK_CLIENT_ADMIN() {
		String company = "";
		DBUse dbUse = new DBUse(ctx, "DB_PREF");
		company = dbUse.DB_READ_PREF("ddd");
		if (company != null && !company.isEmpty()) {
			btn_client_admin.setVisibility(View.VISIBLE);
		} else {
			btn_client_admin.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void onResume() {
		//проверяем наличие в БД флага ddd
		CHECK_CLIENT_ADMIN();
		super.onResume();
	}
	//----------------------------------------------------------------------------------------------
	//обработчики кнопок
	@Override
	public void onClick(View v) {
	    //обработчики кнопок верхней панели
		if (v.getId() == R.id.img_profil_c_back) {
			finish();
		}
		// Every tap starts a new get_top_city request, even if one is already running, and
		// rebuilds both spinners when the reply arrives.
		if (v.getId() == R.id.img_edit) {
			spinner_region_c.setVisibility(View.VISIBLE); //показать выпадающий список регионов
	 	    spinner_city_c.setVisibility(View.VISIBLE); //показать выпадающий список городов
			btn_new_city.setVisibility(View.VISIBLE);
			//ASYNCHRONOUS send data to SERVER
			isStop = false; // разрешаем соединение
			stop++; // увеличиваем счетчик
			Get_Top_City(); //send JSON to Server
		}
		
		if (v.getId() == R.id.btn_new_city) {
			// проверяем условие
			if (ed_flag == 1 && ed_new_city.getText().toString().isEmpty()) {
				CustomToast.makeText(Client_Profil.this, "Проверьте указанные данные", Toast.LENGTH_SHORT, "error").show();
			} else {
				if (ed_flag == 1) {
					//приводим к верхнему регистру
					CITY = ed_new_city.getText().toString().toUpperCase(Locale.getDefault());
				}
				//проверяем - что выбрали
				if (!CITY.isEmpty() && !REGION_CODE.isEmpty()) {
					//проверяем - нет ли пробела в начале или в конце
					char first = CITY.charAt(0);
					char end = CITY.charAt(CITY.length() -1);
					// Rejects names with a leading or trailing space. Example: " KAZAN" has first
					// == ' ' and goes to the "remove the extra space" toast.
					if (first != ' ' && end != ' ') {
						//посылаем на cервер новый город
						SAVE_CITY_REGION_TO_SERVER();
						try {
							// Blocks the UI thread for 200 ms after the save request has been
							// handed to MyClientTask1. The reply is still handled later in
							// answer1.
							TimeUnit.MILLISECONDS.sleep(200);
						} catch (InterruptedException e) {}
					} else {
						CustomToast.makeText(Client_Profil.this, "Удалите лишний пробел в названии города", Toast.LENGTH_SHORT, "error").show();
					}
				} else {
					CustomToast.makeText(Client_Profil.this, "Проверьте указанные данные", Toast.LENGTH_SHORT, "error").show();
				}
			}
		}
		
		if (v.getId() == R.id.btn_client_admin) {
			Intent intent = new Intent(Client_Profil.this, Client_Admin.class);
			startActivity(intent);
		}
	}
	//-----------------------------------------------------------------------------
	private void Get_Top_City() {
		// Builds {"command":"get_top_city"}; if the JSON cannot be built, the exception is
		// swallowed and nothing is sent.
		JSONObject parametrs = new JSONObject();
		try {
			//кладем данные
			parametrs.put("command", "get_top_city");
			//вытаскиваем данные на отправку
			String str_myJson = parametrs.toString();
            send_to_server(str_myJson);
		} catch (JSONException e) {}
	}
	//---------------
	private void send_to_server(String str_myJson) {
		/* Посылаем запрос к серверу */
		isStop = false;
		// Replaces the myClientTask reference and shows the progress bar, which onPostExecute
		// hides again.
		myClientTask = new MyClientTask(A_First_IP_SERVER, PORT_SERVER, str_myJson);
		myClientTask.execute();
		progress_top_city_c.setVisibility(ProgressBar.VISIBLE);
	}
	//=================================================
	public class MyClientTask extends AsyncTask<Void, Void, String> {

		String dstAddress;
		int dstPort;
		String msgToServer;

		String response = "";

		MyClientTask(String addr, int port, String msg){
			dstAddress = addr;
			dstPort = port;
			msgToServer = msg;
		}

		@Override
		protected String doInBackground(Void... arg0) {

		    socket = null;
            dataOutputStream = null;
			dataInputStream = null;

			try {
                if (isStop) return null;
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(
                        socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if(msgToServer != null){
                    // writeUTF and readUTF frame each message with a two-byte length followed by
                    // modified UTF-8, so the server must use the same framing. A single message is
                    // limited to 65535 encoded bytes.
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                response = dataInputStream.readUTF();
				stop = 1;

			} catch (UnknownHostException e) {
				// The error text is returned as the reply. answer then fails to parse it as JSON,
				// swallows the exception and changes nothing.
				response = "UnknownHostException: " + e;
				return response;
			} catch (IOException e) {
				if (repeat <= 5) {
					try {
						repeat++;
						try {
							TimeUnit.MILLISECONDS.sleep(2000); 	 //пауза 2 сек
						} catch (InterruptedException f) {}
						// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
						// answer is not called for this attempt and the progress bar stays visible
						// until the new task started by Get_Top_City finishes.
						cancel(true); // отменяем задачу
						Get_Top_City();
						return response;

					}	catch (Exception  f) {
						cancel(true);
						// After a failure, No_Connection receives the name of the failing call and
						// the unsent message as extras.
						Intent intent = new Intent(Client_Profil.this, No_Connection.class);
						intent.putExtra("name_page", "Client_Profil->send_to_server(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
                        return response;
					}
				} else {
                    Intent intent = new Intent(Client_Profil.this, No_Connection.class);
                    intent.putExtra("name_page", "Client_Profil->send_to_server(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);
                    return response;

                }
			} finally {
				//закрываем всю музыку подключения
                if(socket != null){
                    try {
                        socket.close();
                    } catch (IOException e) {}
                }
                if(dataOutputStream != null){
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {}
                }
                if(dataInputStream != null){
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {}
                }
			}
			return response;
		}

		@Override
		protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(true) and resets the connection flags.
            stop = 0;
			isStop = false;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Passes the response field rather than result. They hold the same string except on
			// the isStop path, where result is null and response is "".
			answer(response);
			progress_top_city_c.setVisibility(ProgressBar.INVISIBLE);
			stop = 0;
			isStop = false;
		}
	}

	public void answer(String str_myJson) {
		//проверяем ответ сервера
		if (str_myJson != null && str_myJson.length() > 2) {
			try {
				JSONObject myJsonObject = new JSONObject(str_myJson);
				//вытаскиваем массив городов
				JSONArray jsonArray = myJsonObject.getJSONArray("json_city"); 
				// The two arrays are parallel: json_city_code[i] is the region code of
				// json_city[i]. If the code array is shorter, getString throws and the catch below
				// leaves the spinners without new adapters.
				JSONArray jsonArray2 = myJsonObject.getJSONArray("json_city_code");
				//копируем города и коды их регионов
				String[] data_city = new String[jsonArray.length()];
				String[] data_city_code = new String[jsonArray.length()];
		           for (int i = 0; i < jsonArray.length(); i++) {
		                data_city[i] = jsonArray.getString(i);
		                data_city_code[i] = jsonArray2.getString(i);
		            }		
		        //Создаем спинер с областями
				//create an ArrayAdapter from the String Array
			    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			    		android.R.layout.simple_spinner_item, regions.region);
			    // set the view for the Drop down list
			    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    // set the ArrayAdapter to the spinner_region
			    spinner_region_c.setAdapter(adapter);
			    // Position p of the region spinner matches regions.code[p], and position 0 means
			    // no region. The listener uses adapter_city, which is assigned further down, so
			    // that adapter must exist before any selection event reaches it.
			    spinner_region_c.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    	@Override
			    	 public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
			    		        //запоминаем выбраннный регион		
			    		        if (arg0.getSelectedItemPosition() > 0) {
			    		        	new_city.clear();
			    		        	new_city.add("--Выбрать город--");
			    		        	spinner_city_c.setSelection(0);
			    		        	for(int i = 0; i < data_city_code.length; i++) {
			    	            	if (data_city_code[i].equals(regions.code[arg0.getSelectedItemPosition()])) {
			    	            		new_city.add(data_city[i]);
			    	            	}
			    	            }  
			    		        	// The code is looked up again from the region name rather than
			    		        	// taken from regions.code by position.
			    		        	REGION = arg0.getSelectedItem().toString();
									REGION_CODE = regions.getCodeRegion(REGION);
			    		        } else {
			    		        	REGION = "";
			    		        	REGION_CODE = "";
			    		        	new_city.clear();
			    		        	new_city.add("--Выбрать город--");
			    		        	spinner_city_c.setSelection(0);
			    		        	
			    		        	
			    		        }
								ed_new_city.setText("");
			    		        // Appended after either branch, so the manual-entry option is
			    		        // always the last item. With no region chosen, the list is just
			    		        // the placeholder and "not listed".
			    		        new_city.add("--моего города нет в списке--");
			    		        adapter_city.setNotifyOnChange(true);
			    		        // new_city was changed directly, not through the adapter, so the
			    		        // spinner is told here.
			    		        adapter_city.notifyDataSetChanged();
			    	        }           
			    	 public void onNothingSelected(AdapterView<?> arg0) {}
			    	});
			    
			    // The adapter wraps new_city directly, so the in-place changes made by the region
			    // listener reach the spinner through notifyDataSetChanged.
			    adapter_city = new ArrayAdapter<String>(this,
			    		android.R.layout.simple_spinner_item, new_city);
			    // set the view for the Drop down list
			    adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    // set the ArrayAdapter to the spinner_city_c
			    spinner_city_c.setAdapter(adapter_city);
			    spinner_city_c.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    	@Override
			    	 public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
			    		 // The last position opens manual entry. Example: with 5 items, position 4
			    		 // equals size-1, so the edit field is shown and ed_flag becomes 1.
			    		 if (arg0.getSelectedItemPosition() == new_city.size()-1) {
			    			 ed_new_city.setVisibility(View.VISIBLE);
			    			 ed_flag = 1;
			    		 } else {
                             ed_new_city.setVisibility(View.INVISIBLE);
                             ed_flag = 0;
                             if (arg0.getSelectedItemPosition() != 0) {
                                 CITY = arg0.getSelectedItem().toString();
                             } else {
                                 CITY = "";
                             }
                         }
                         // Any city selection clears the typed text, so switching back to manual
                         // entry starts with an empty field.
                         ed_new_city.setText("");
			    	 }
					public void onNothingSelected(AdapterView<?> arg0) {}
			    });
			} catch (Exception e) {
			}
		}
	}
	//----------------------------------------------------------------------------------------------
	//посылаем на сервер новый город и регион пользователя
	private void SAVE_CITY_REGION_TO_SERVER() {
		// Repeats the onClick check because the retry path in MyClientTask1 calls this method
		// directly.
		if (!REGION_CODE.isEmpty() && !CITY.isEmpty()) {
			JSONObject parametrs = new JSONObject();
			try {
				//кладем данные
				parametrs.put("command", "set_region_city");
				// Sends the numeric registration id parsed in onCreate, together with the pending
				// city and region code.
				parametrs.put("id_REG", A_First_id_REG);
				parametrs.put("city", CITY);
				parametrs.put("region_code", REGION_CODE);
				//вытаскиваем данные на отправку
				String str_myJson = parametrs.toString();
	            send_CITY_REGION(str_myJson);
			} catch (JSONException e) {}
		}
	}
	//---------------
	private void send_CITY_REGION(String str_myJson) {
		/* Посылаем запрос к серверу */
		isStop = false;
		myClientTask1 = new MyClientTask1(A_First_IP_SERVER, PORT_SERVER, str_myJson);
		myClientTask1.execute();
		progress_top_city_c.setVisibility(ProgressBar.VISIBLE);
	}
	//------------
	MyClientTask1 myClientTask1 ;
	/**
	 * Works like MyClientTask, but its retries rebuild the request through
	 * SAVE_CITY_REGION_TO_SERVER and its reply goes to answer1.
	 */
	public class MyClientTask1 extends AsyncTask<Void, Void, String> {

		String dstAddress;
		int dstPort;
		String msgToServer;

		String response = "";

		MyClientTask1(String addr, int port, String msg){
			dstAddress = addr;
			dstPort = port;
			msgToServer = msg;
		}

		@Override
		protected String doInBackground(Void... arg0) {

			socket = null;
            dataOutputStream = null;
			dataInputStream = null;

			try {
		    	if (isStop) return null;
				socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(
                        socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if(msgToServer != null){
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                response = dataInputStream.readUTF();
				stop = 1;

			} catch (UnknownHostException e) {
				response = "UnknownHostException: " + e;
				return response;
			} catch (IOException e) {
				if (repeat <= 5) {
					try {
						repeat++;
						try {
							TimeUnit.MILLISECONDS.sleep(2000); 	 //пауза 2 сек
						} catch (InterruptedException f) {}
						cancel(true); // отменяем задачу
						// The retry rebuilds the message from the current CITY and REGION_CODE, so
						// any selection changed during the 2 s pause is what gets sent.
						SAVE_CITY_REGION_TO_SERVER();
						return response;
			   
					}	catch (Exception  f) {
						cancel(true);
						Intent intent = new Intent(Client_Profil.this, No_Connection.class);
						intent.putExtra("name_page", "Client_Profil->send_CITY_REGION(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
                        return response;
					}
				} else {
                    Intent intent = new Intent(Client_Profil.this, No_Connection.class);
                    intent.putExtra("name_page", "Client_Profil->send_CITY_REGION(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);
                    return response;
                }
			} finally {
				//закрываем всю музыку подключения
                if(socket != null){
                    try {
                        socket.close();
                    } catch (IOException e) {}
                }
                if(dataOutputStream != null){
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {}
                }
                if(dataInputStream != null){
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {}
                }
			}
			return response;
		}

		@Override
		protected void onCancelled() {
            stop = 0; // сбрасываем флаг соединения
			isStop = false; // разрешаем соединение
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			answer1(response);
			progress_top_city_c.setVisibility(ProgressBar.INVISIBLE);
			stop = 0; // сбрасываем флаг соединения
			isStop = false; // разрешаем соединение
		}
	}

	public void answer1(String str_myJson) {
		//проверяем ответ сервера
		if (str_myJson != null) {
			// Only an exact "Ok" commits the change. The new values are written to the local store
			// and shown only after the server has accepted them.
			if (str_myJson.equals("Ok")) {
				save_flag = 1;
				// меняем данные в профиле и переменных
				A_First_REGION_CODE = REGION_CODE;
				A_First_CITY = CITY;
				A_First_REGION = regions.getRegionByCode(A_First_REGION_CODE);
				DBUse dbUse2 = new DBUse(ctx, "DB_PREF");
				dbUse2.DB_EDIT_PREF("city" , A_First_CITY, 0);
				DBUse dbUse3 = new DBUse(ctx, "DB_PREF");
				dbUse3.DB_EDIT_PREF("region_code" , REGION_CODE, 0);
				tv_city_c.setText(CITY);
				// The region label shows the name picked in the spinner, while A_First_REGION is
				// looked up from the code.
				tv_region_c.setText(REGION);
				// прячем выпадающие списки и кнопку сохранения
				spinner_region_c.setVisibility(View.INVISIBLE);
             	spinner_city_c.setVisibility(View.INVISIBLE);
				ed_new_city.setVisibility(View.INVISIBLE);
				btn_new_city.setVisibility(View.INVISIBLE);
				// Setting the shared city array, kept in Client_Main, to null makes Client_Choose
				// ask the server for the city list again.
				Client_Main.data_city = null; //обнуляем массив городов для обновления
				
				CustomToast.makeText(Client_Profil.this, "Сохранено", Toast.LENGTH_SHORT, "information").show();
			} else if(str_myJson.equals("Not_Ok")) {
				CustomToast.makeText(Client_Profil.this, "Потеря связи с сервером. Выполните сохранение еще раз", Toast.LENGTH_LONG, "error").show();
			}
		}
	}
	// сохраняем список городов
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The shared city array is saved with the instance state, and onRestoreInstanceState
		// writes it back to Client_Main.data_city.
		outState.putStringArray("data_city", Client_Main.data_city);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Client_Main.data_city = savedInstanceState.getStringArray("data_city");
	}
	//----------------------------------------------------------------------------------------------
}
