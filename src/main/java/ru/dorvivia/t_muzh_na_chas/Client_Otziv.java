/*
 * Lets a client rate and review the master of an open order from the shared list
 * Client_Order.order_box, then sends the review to the server. The send button runs the checks in
 * onClick, and SEND_OTZIV builds the JSON request. SEND_to_SERVER then starts MyClientTask and
 * shows the progress bar. The task writes one UTF string over a socket and reads one reply, which
 * onPostExecute hands to answer. On an "Ok" reply, SEND_to_HISTORY marks the order's row as
 * history, removes it from the shared list and shows dialog 38. Leaving with unsent edits first
 * asks through dialog 10.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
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

public class Client_Otziv extends Activity implements View.OnClickListener,
		TextWatcher, RatingBar.OnRatingBarChangeListener {

	/**
	 * Root layout of the screen, handed to Hide_KeyBoard and dropped again in onDestroy.
	 */
	View view;
	ImageView img_otziv_back, img_otziv, img_dialog1;
	EditText ed_otziv;
	TextView tv_ocenka, tv_otziv, tv_dialog_title1, tv_dialog_text1;
	Button dialog_btn_back1, dialog_btn_cansel1, dialog_btn_agree1;
	ProgressBar progress_otziv;
	RatingBar ratingBar;
	Context ctx;
	Hide_KeyBoard hide;

	Intent intent;
	/**
	 * position indexes Client_Order.order_box. FLAG_DLG holds the id of the last dialog built (10
	 * or 38), and onClick uses it to tell apart the shared dialog buttons.
	 */
	int position, FLAG_DLG;

	/**
	 * flag becomes 1 after any text edit or rating change and never resets; it decides whether
	 * back asks for confirmation. Sending needs a rating (RATING above 0).
	 */
	int maxLengthEdit = 300, flag = 0, own_id_REG;
	/**
	 * Last value from the rating bar; 0 means no star has been chosen.
	 */
	float RATING = 0;

	String A_First_IP_SERVER;
	/**
	 * repeat counts reconnect attempts across retry tasks and is reset to 0 in onPostExecute.
	 */
	int PORT_SERVER = 15051, repeat = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_otziv);
		ctx = this;

		progress_otziv = (ProgressBar) findViewById(R.id.progress_otziv);

		img_otziv_back = (ImageView) findViewById(R.id.img_otziv_back);
		img_otziv_back.setOnClickListener(this);

		img_otziv = (ImageView) findViewById(R.id.img_otziv);
		img_otziv.setOnClickListener(this);

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(this);

		tv_otziv = (TextView) findViewById(R.id.tv_otziv);
		ed_otziv = (EditText) findViewById(R.id.ed_otziv);
		ed_otziv.addTextChangedListener(this);
		ed_otziv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLengthEdit) });
		// Starts the counter at "0/300", the LengthFilter limit set just above.
		tv_otziv.setText(ed_otziv.length() + "/" + maxLengthEdit);

		tv_ocenka = (TextView) findViewById(R.id.tv_ocenka);
		tv_ocenka.setText("Оценка = " + RATING);

		DBUse use = new DBUse(ctx, "DB_PREF");
		// Integer.parseInt throws NumberFormatException if the stored id_REG is not a whole
		// number, so the screen needs a saved registration id.
		own_id_REG = Integer.parseInt(use.DB_READ_PREF("id_REG"));
		A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();

		intent = getIntent();
		position = intent.getIntExtra("position", 0);
		// An empty order_box (the app process was killed and this screen restored) closes the
		// screen; the order list behind it loads the orders anew.
		if (position >= Client_Order.order_box.size()) {
			finish();
			return;
		}

		view = findViewById(R.id.id_lay_otziv);
		hide = new Hide_KeyBoard(getApplicationContext(), this, view);
	}

	@Override
	protected void onDestroy() {
		if (view != null) {
			view = null;
		}
		if (hide != null) {
			hide = null;
		}
		super.onDestroy();
	};

	@Override
	public void onClick(View v) {

		// With edits pending (flag 1), back opens dialog 10, which offers to send first. With no
		// edits, the screen simply closes.
		if (v.getId() == R.id.img_otziv_back) {
			if (flag == 1) {
				showDialog(10);
			} else {
				finish();
			}
		}

		// While a send is under way (its progress bar shows) another tap sends nothing, so one
		// reply alone moves the order to history.
		if (v.getId() == R.id.img_otziv
				&& progress_otziv.getVisibility() != View.VISIBLE) {
			if (RATING == 0) {
				CustomToast.makeText(
						Client_Otziv.this,
						"Оцените мастера, прежде чем отправить отзыв.",
						Toast.LENGTH_LONG, "warning").show();
			} else {

				// A single character counts as empty. For example, "a" is rejected and "ok" is
				// sent.
				if (ed_otziv.getText() == null
						|| ed_otziv.getText().toString().length() <= 1) {
					CustomToast.makeText(Client_Otziv.this,
							"Напишите хотя бы несколько слов отзыва",
							Toast.LENGTH_SHORT, "warning").show();
				} else {
					SEND_OTZIV();
				}

				// Blocks the main thread for 200 ms after every rated tap, whether or not a send
				// started. An interrupt is ignored.
				try {
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (Exception e) {
				}

			}
		}

		// "Нет" closes the screen from either dialog. In dialog 10 that drops the review unsent;
		// in dialog 38 it skips rating the app.
		if (v.getId() == R.id.dialog_btn_back1) {
			if (FLAG_DLG == 10)
				removeDialog(10);
			if (FLAG_DLG == 38)
				removeDialog(38);
			finish();
		}

		// Only dialog 10 shows a cancel button; dialog 38 hides it. Cancel just removes the dialog
		// and keeps the screen open.
		if (v.getId() == R.id.dialog_btn_cansel1) {
			if (FLAG_DLG == 10)
				removeDialog(10);
		}

		if (v.getId() == R.id.dialog_btn_agree1) {

			if (FLAG_DLG == 10) {
				removeDialog(10);
				// The same checks as the send button: a rating and some words.
				onClick(img_otziv);
			}

			// Dialog 38 opens the store page only when RATING is at least 4. Below 4, its only
			// button is "Ok", which just closes. The catch covers startActivity throwing when no
			// app can open a market link.
			if (FLAG_DLG == 38) {

				if (RATING >= 4) {
					try {
						Intent marketIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=ru.dorvivia.t_muzh_na_chas"));
						startActivity(marketIntent);
					} catch (Exception e) {
						CustomToast.makeText(this,
								"Попробуйте еще раз", Toast.LENGTH_SHORT,
								"warning").show();
					}
				}
				// Each button path removes its dialog, so the next showDialog calls onCreateDialog
				// again. The dialog is rebuilt with the current RATING, and FLAG_DLG is set anew.
				removeDialog(38);
				finish();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		flag = 1;
		if (ed_otziv.getEditableText() == s) {
			// Keeps the counter in step with the text. For example, 42 characters show "42/300".
			tv_otziv.setText(ed_otziv.length() + "/" + maxLengthEdit);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// fromUser is not checked, so any rating change sets flag, including one made in code.
		flag = 1;
		RATING = rating;
		tv_ocenka.setText("Оценка = " + RATING);
	}

	// --------Диалоговое окно---------------------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == 10) {

			FLAG_DLG = 10;

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both dialogs inflate the same layout and share one set of button ids. This is why
			// onClick needs FLAG_DLG to know which dialog was tapped.
			View layout = inflater.inflate(R.layout.dialog_custom_msg1, null);

			img_dialog1 = (ImageView) layout.findViewById(R.id.img_dialog1);
			img_dialog1.setImageResource(R.drawable.small_client);

			dialog_btn_back1 = (Button) layout
					.findViewById(R.id.dialog_btn_back1);
			dialog_btn_back1.setOnClickListener(this);
			dialog_btn_back1.setText("Нет");

			dialog_btn_cansel1 = (Button) layout
					.findViewById(R.id.dialog_btn_cansel1);
			dialog_btn_cansel1.setOnClickListener(this);
			dialog_btn_cansel1.setText("Отмена");

			dialog_btn_agree1 = (Button) layout
					.findViewById(R.id.dialog_btn_agree1);
			dialog_btn_agree1.setOnClickListener(this);
			dialog_btn_agree1.setText("Да");

			tv_dialog_title1 = (TextView) layout
					.findViewById(R.id.tv_dialog_title1);
			tv_dialog_title1.setText("Внимание!");

			tv_dialog_text1 = (TextView) layout
					.findViewById(R.id.tv_dialog_text1);
			tv_dialog_text1
					.setText("Вы желаете отправить данный отзыв?");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			// Not cancelable, so the back key cannot dismiss the dialog. Only its buttons close
			// it, and each of them also removes it.
			builder.setCancelable(false);
			return builder.create();
		}

		if (id == 38) {

			FLAG_DLG = 38;

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_custom_msg1, null);

			img_dialog1 = (ImageView) layout.findViewById(R.id.img_dialog1);
			img_dialog1.setImageResource(R.drawable.small_client);

			// The back button gets this activity as its listener only in the RATING >= 4 branch
			// below. Under 4, it is hidden.
			dialog_btn_back1 = (Button) layout
					.findViewById(R.id.dialog_btn_back1);

			dialog_btn_cansel1 = (Button) layout
					.findViewById(R.id.dialog_btn_cansel1);
			dialog_btn_cansel1.setVisibility(View.INVISIBLE);

			dialog_btn_agree1 = (Button) layout
					.findViewById(R.id.dialog_btn_agree1);
			dialog_btn_agree1.setOnClickListener(this);

			tv_dialog_title1 = (TextView) layout
					.findViewById(R.id.tv_dialog_title1);
			tv_dialog_title1.setText("Информация");

			tv_dialog_text1 = (TextView) layout
					.findViewById(R.id.tv_dialog_text1);

			// The threshold is 4. A rating of 3.5 shows only "Ok", while 4.0 offers "Оценить",
			// which opens the store page.
			if (RATING < 4) {

				dialog_btn_back1.setVisibility(View.INVISIBLE);
				dialog_btn_agree1.setText("Ok");
				tv_dialog_text1
						.setText("Ваш отзыв отправлен, а заказ перенесен в меню \"История заказов\".");

			} else {

				dialog_btn_back1.setText("Нет");
				dialog_btn_back1.setOnClickListener(this);

				dialog_btn_agree1.setText("Оценить");
				tv_dialog_text1
						.setText("Ваш отзыв отправлен, а заказ перенесен в меню \"История заказов\"."
								+ "\n\nБудем признательны, если оцените наше приложение.\nЖелаете оценить?");

			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setCancelable(false);
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Builds the request from the order at position and the current form. The request carries the
	 * command "otziv", the master and server order ids, the date from Pref, the text, the float
	 * rating, the client's own id and the app version string. If building the JSON throws, nothing
	 * is sent and no progress bar appears.
	 */
	private void SEND_OTZIV() {
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}

		Pref pref = Pref.getInstance(ctx);
		String date_rating = pref.getDate();
		String text_rating = ed_otziv.getText().toString();

		JSONObject myJSON = new JSONObject();
		try {
			myJSON.put("command", "otziv");
			myJSON.put("id_REG_mastera",
					Client_Order.order_box.get(position).id_REG_mastera);
			myJSON.put("id_ORDER",
					Client_Order.order_box.get(position).id_Order_Server);
			myJSON.put("date_rating", date_rating);
			myJSON.put("text_rating", text_rating);
			myJSON.put("ocenka", RATING);
			myJSON.put("id_REG_clienta", own_id_REG);
			myJSON.put("version", getResources().getText(R.string.version)
					.toString());
			SEND_to_SERVER(myJSON.toString());

		} catch (JSONException e) {
		}

		db.close();
		dbHelper.close();

	}

	private void SEND_to_SERVER(String str_myJson) {

		// The host comes from Pref in onCreate and the port is fixed at 15051.
		MyClientTask myClientTask = new MyClientTask(A_First_IP_SERVER,
				PORT_SERVER, str_myJson);
		myClientTask.execute();

		// The progress bar stays visible until onPostExecute hides it. While it shows, onClick
		// ignores further send taps.
		progress_otziv.setVisibility(View.VISIBLE);
	}

	/**
	 * One connection carries one request and one reply. writeUTF writes a 2-byte length and then
	 * modified UTF-8, so the encoded text must stay within 65535 bytes. A 300-character review
	 * needs at most 900 bytes for its text.
	 */
	public class MyClientTask extends AsyncTask<Void, Void, String> {

		String dstAddress, msgToServer;
		int dstPort;
		/**
		 * Stays "" when any exception occurs, so answer then shows the "try again" toast.
		 */
		String response = "";

		MyClientTask(String addr, int port, String str_myJson) {
			dstAddress = addr;
			dstPort = port;
			msgToServer = str_myJson;
		}

		@Override
		protected String doInBackground(Void... arg0) {

			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;

			try {
				socket = new Socket(dstAddress, dstPort);
				dataOutputStream = new DataOutputStream(
						socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());

				if (msgToServer != null) {
					dataOutputStream.writeUTF(msgToServer);
					dataOutputStream.flush();
				}

				response = dataInputStream.readUTF();

			} catch (UnknownHostException e) {
			} catch (IOException e) {

				// retry up to several times, then open the no-connection screen
				if (repeat <= 5) {

					try {

						repeat++;

						try {
							TimeUnit.MILLISECONDS.sleep(2000);
						} catch (InterruptedException e1) {
						}

						this.cancel(true);
						SEND_OTZIV();

					} catch (Exception e1) {
						this.cancel(true);

						Intent intent = new Intent(Client_Otziv.this,
								No_Connection.class);
						intent.putExtra("name_page",
								"Client_Otziv->SEND_to_SERVER(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
					}
				} else {

					Intent intent = new Intent(Client_Otziv.this,
							No_Connection.class);
					intent.putExtra("name_page",
							"Client_Otziv->SEND_to_SERVER(String str_myJson)");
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A cancelled task never reaches onPostExecute, so the progress bar and repeat are
			// left to the task that replaced it. After the No_Connection screen opens, the task is
			// not cancelled: this runs with an empty response and resets repeat.
			answer(response);
			repeat = 0;
			progress_otziv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Expects a reply such as {"str_text":"Ok"}. "Ok" moves the order to history, and any other
	 * str_text is shown as a warning toast. A reply without str_text throws JSONException and gets
	 * the "try again" toast.
	 */
	public void answer(String str_myJson) {

		String str_otvet = "";

		// Replies of two characters or fewer (no reply came), or not valid JSON, ask the user to
		// try again.
		if (str_myJson != null && !str_myJson.equals("")
				&& str_myJson.length() > 2) {
			JSONObject myJSON = null;

			try {
				myJSON = new JSONObject(str_myJson);
				str_otvet = myJSON.getString("str_text");

				if (str_otvet.equals("Ok")) {

					SEND_to_HISTORY();

				} else {
					CustomToast.makeText(
							Client_Otziv.this,
							str_otvet,
							Toast.LENGTH_LONG, "warning").show();
				}

			} catch (JSONException e) {
				CustomToast.makeText(this, "Попробуйте еще раз",
						Toast.LENGTH_SHORT, "warning").show();
			}
		} else {
			CustomToast.makeText(this, "Попробуйте еще раз",
					Toast.LENGTH_SHORT, "warning").show();
		}
	}

	/**
	 * Writes the review into the local row whose _id is the order's id_order and sets history to
	 * 1. It then drops the order from the shared list and shows dialog 38. The update reads
	 * order_box.get(position), so it must run before the remove below.
	 */
	public void SEND_to_HISTORY() {
		DBHelper dbHelper = new DBHelper(this);
		ContentValues contentValues = new ContentValues();

		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}

		String otziv_text = ed_otziv.getText().toString();
		// Stored as a float, so half stars such as 4.5 are kept.
		Float otziv_ocenka = RATING;
		int history = 1;

		contentValues.put("otziv_text", otziv_text);
		contentValues.put("otziv_ocenka", otziv_ocenka);
		contentValues.put("history", history);

		String table = "Client_Order";

		db.beginTransaction();
		int rows_affecred = db.update(table, contentValues, "_id=?",
				new String[] { Integer
						.toString(Client_Order.order_box.get(position).id_order) });

		db.setTransactionSuccessful();
		db.endTransaction();

		db.close();
		dbHelper.close();

		// The review button on Client_Order_Choose is hidden too, so the same order cannot be
		// reviewed again from there.
		img_otziv_back.setVisibility(View.INVISIBLE);
		Client_Order_Choose.btn_otziv.setVisibility(View.INVISIBLE);

		Client_Order.order_box.remove(position);
		// Refreshes the shared adapter so the list behind this screen no longer shows the order.
		Client_Order.order_adapter.notifyDataSetChanged();

		// Dialog 38 reads RATING to choose between the plain "Ok" text and the offer to rate the
		// app.
		showDialog(38);
	}

}
