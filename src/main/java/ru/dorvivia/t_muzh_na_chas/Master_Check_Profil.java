/*
 * Shows the master where their own profile ranks in the client search for their first checked
 * service. onCreate reads the identity and city from Pref and DB_PREF and clears the shared list,
 * then sends one check_profil_master request. LookProfilTask reads a header with the position and
 * total. When the position is positive it then reads the profile and its photo in parts, and
 * onProgressUpdate turns these into a single list row. Tapping that row opens Client_Choose_Master
 * in check mode.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Проверить профиль: где профиль Мастера стоит в поиске Клиента (check_profil_master со своим
 * id_REG) и как его видят Клиенты. Нажатие на строку открывает Client_Choose_Master (режим 1).
 */
public class Master_Check_Profil extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Static, so the list outlives this activity instance; onCreate clears it before attaching a
	 * new adapter.
	 */
	static ArrayList<ClientGetMaster> box_master = new ArrayList<>();

	ImageView img_check_profil_back;
	TextView tv_profil_m, tv_position_master;
	ListView lv_choose;
	ProgressBar progress_get;
	ClientGetMasterAdapter get_master_adapter;

	Services services = new Services();
	String A_First_PHONE, A_First_IP_SERVER, A_First_CITY, A_First_REGION_CODE;
	int A_First_id_REG;
	/**
	 * Stays 0 when no specialisation checkbox is set.
	 */
	int service_id = 0;
	int PORT_SERVER = 15051;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_check_profil);

		img_check_profil_back = (ImageView) findViewById(R.id.img_check_profil_back);
		img_check_profil_back.setOnClickListener(this);
		tv_profil_m = (TextView) findViewById(R.id.tv_profil_m);
		tv_position_master = (TextView) findViewById(R.id.tv_position_master);
		progress_get = (ProgressBar) findViewById(R.id.progress_get);
		lv_choose = (ListView) findViewById(R.id.lv_choose);
		lv_choose.setOnItemClickListener(this);

		A_First_PHONE = Pref.getInstance(this).getPHONE();
		A_First_IP_SERVER = Pref.getInstance(this).getIP_SERVER();
		A_First_CITY = new DBUse(this, "DB_PREF").DB_READ_PREF("city");
		A_First_REGION_CODE = new DBUse(this, "DB_PREF").DB_READ_PREF("region_code");
		A_First_id_REG = Integer.parseInt(new DBUse(this, "DB_PREF").DB_READ_PREF("id_REG"));

		// позицию смотрим по первой отмеченной специализации
		boolean[] chk = {Pref.getInstance(this).getCHK1(), Pref.getInstance(this).getCHK2(),
				Pref.getInstance(this).getCHK3(), Pref.getInstance(this).getCHK4(),
				Pref.getInstance(this).getCHK5(), Pref.getInstance(this).getCHK6(),
				Pref.getInstance(this).getCHK7(), Pref.getInstance(this).getCHK8(),
				Pref.getInstance(this).getCHK9(), Pref.getInstance(this).getCHK10()};
		// The first checked box wins; for example, CHK1 false and CHK2 true give service_id 1.
		for (int i = 0; i < chk.length; i++) {
			if (chk[i]) {service_id = i; break;}
		}
		tv_profil_m.setText("Услуга: " + services.services[service_id]);

		box_master.clear();
		get_master_adapter = new ClientGetMasterAdapter(this, box_master);
		lv_choose.setAdapter(get_master_adapter);

		GET_JSON_MASTER();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_check_profil_back) {
			finish();
		}
	}

	// запрос к серверу о своем профиле
	private void GET_JSON_MASTER() {
		JSONObject myJson = new JSONObject();
		try {
			myJson.put("command", "check_profil_master");
			myJson.put("phone", A_First_PHONE);
			myJson.put("service_id", service_id);
			myJson.put("city", A_First_CITY);
			myJson.put("region_code", A_First_REGION_CODE);
			// All three photo-check flags are sent as 0.
			myJson.put("chk_foto_master", 0);
			myJson.put("chk_foto_passport", 0);
			myJson.put("chk_foto_work", 0);
			myJson.put("id_REG", A_First_id_REG);

			// execute returns at once, so the progress bar appears while the request is still
			// running and onPostExecute hides it.
			new LookProfilTask(A_First_IP_SERVER, PORT_SERVER, myJson.toString()).execute();
			progress_get.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
		}
	}

	/**
	 * Ответ: JSON {position,count}, затем (если position > 0) JSON профиля, число частей фото
	 * и сами части.
	 */
	public class LookProfilTask extends AsyncTask<Void, JSONObject, Void> {

		String dstAddress;
		int dstPort;
		String msgToServer;
		/**
		 * Written on the background thread before publishProgress, and read in onProgressUpdate
		 * for the "position из count" label.
		 */
		int count = 0, position = 0;

		LookProfilTask(String addr, int port, String myJson) {
			dstAddress = addr;
			dstPort = port;
			msgToServer = myJson;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			try {
				socket = new Socket(dstAddress, dstPort);
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());

				dataOutputStream.writeUTF(msgToServer);
				dataOutputStream.flush();

				JSONObject JS_head = new JSONObject(dataInputStream.readUTF());
				position = JS_head.getInt("position");
				count = JS_head.getInt("count");

				// A position of 0 or less means the profile is absent from the search, and the
				// server sends nothing more.
				if (position > 0) {
					JSONObject JS = new JSONObject(dataInputStream.readUTF());

					StringBuilder foto_str = new StringBuilder();
					int COUNT_FOTO = 0;
					// число частей фото приходит отдельной строкой
					String str_count_foto = dataInputStream.readUTF();
					// An empty count string leaves COUNT_FOTO at 0, and then no photo parts are
					// read.
					if (!str_count_foto.isEmpty()) {COUNT_FOTO = Integer.parseInt(str_count_foto);}
					if (COUNT_FOTO != 0)
						for (int i = 0; i < (COUNT_FOTO + 1); i++) {foto_str.append(dataInputStream.readUTF());}
					JS.put("photo_master", foto_str.toString());
					// The 1-based rank is carried to the UI thread inside the JSON, since
					// onProgressUpdate receives only that object.
					JS.put("id_n", position);
					publishProgress(JS);
				} else {
					// The toast must be shown on the UI thread, and doInBackground is not on it.
					runOnUiThread(new Runnable() {
						public void run() {
							CustomToast.makeText(Master_Check_Profil.this, "Ваш профиль не найден в поиске Клиента, возможно он скрыт, заблокирован или не сохранен.", Toast.LENGTH_LONG, "warning").show();
						}
					});
				}
			} catch (UnknownHostException e) {
			} catch (IOException e) {
				// No retry is made here; the request text is passed to No_Connection together with
				// the page name.
				Intent intent = new Intent(getApplicationContext(), No_Connection.class);
				intent.putExtra("name_page", "Master_Check_Profil->GET_JSON_MASTER()");
				intent.putExtra("msgToServer", msgToServer);
				startActivity(intent);
			} catch (JSONException e) {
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
			return null;
		}

		@Override
		protected void onProgressUpdate(JSONObject... JSON) {
			super.onProgressUpdate(JSON);
			String str_other_service = "";
			try {
				int id_n = JSON[0].getInt("id_n");
				int id_REG_MASTER = JSON[0].getInt("id_REG");
				String str_photo = JSON[0].getString("photo_master");
				String str_surname = JSON[0].getString("surname");
				String str_name = JSON[0].getString("name");
				String str_subname = JSON[0].getString("otchestvo");
				String str_city = JSON[0].getString("city");
				String str_srv_cos = JSON[0].getString("specializacii");
				int flag_passport = JSON[0].getInt("photo_pasport");
				String str_about = JSON[0].getString("about");
				double rating_avg = JSON[0].getDouble("rating_AVG");
				int rating_count = JSON[0].getInt("rating_count");
				String str_rating = rating_avg + "/" + rating_count;
				String str_flag_up = JSON[0].getString("flag_up");
				String str_passport = flag_passport == 1 ? "Да" : "Нет";

				// specializacii is itself a JSON string holding three arrays (json_chk,
				// json_spec_cost and json_spec_text), each indexed by service number.
				JSONObject JS_SPEC = new JSONObject(str_srv_cos);
				JSONArray jArray_CHECK_SPS = JS_SPEC.getJSONArray("json_chk");
				for (int i = 0; i < jArray_CHECK_SPS.length(); i++) {
					// Collects every other checked service, each followed by two spaces; the
					// service being checked is skipped because it is shown separately.
					if (i != service_id) {if (jArray_CHECK_SPS.getBoolean(i)) {str_other_service += services.services[i] + "  ";}}
				}
				JSONArray jArray_COST_SPS = JS_SPEC.getJSONArray("json_spec_cost");
				JSONArray jArray_TEXT_SPS = JS_SPEC.getJSONArray("json_spec_text");
				String str_service = services.services[service_id];
				String last_price = jArray_COST_SPS.getString(service_id);
				String last_text_cost = jArray_TEXT_SPS.getString(service_id);

				// An empty photo string decodes to an empty byte array.
				byte[] decodedString = Base64.decode(str_photo, Base64.DEFAULT);

				// The 1-based position becomes a 0-based value for the row; this task adds at most
				// one row.
				box_master.add(new ClientGetMaster
						(id_n - 1, id_REG_MASTER, decodedString, str_surname, str_name, str_subname, str_city, str_service, last_price, str_passport, str_rating, str_about, last_text_cost, str_other_service, 0, rating_avg, rating_count, str_flag_up));
				get_master_adapter.notifyDataSetChanged();
				// The label shows the rank out of the total, for example "3 из 20".
				tv_position_master.setText(position + " из " + count);
			} catch (JSONException e) {
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Runs whether or not a profile was found or an error was caught, so the progress bar
			// never stays visible.
			progress_get.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's list position and the checked service index are passed on; master_check_profil
		// 1 tells the next screen it was opened from here.
		Intent intent = new Intent(this, Client_Choose_Master.class);
		intent.putExtra("id", position);
		intent.putExtra("service_id", service_id);
		intent.putExtra("master_check_profil", 1);
		startActivity(intent);
	}
}
