/*
 * Screen where a master picks a PRO-status term and sends a purchase request to the server. The
 * radio buttons set PRO_status to 1, 2, 3 or 6, and the pay button checks block_unblock, a local
 * profile row and a chosen term before going further. BUY_PRO_STATUS builds a JSON command and
 * hands it to ProGooglePayTask, which writes it to a socket with writeUTF and reads one UTF reply
 * off the main thread. onPostExecute passes that reply to answer; on "Ok" it stores the payment
 * date, saves a message row and returns to Master_Main. proGooglePayTask holds the running task
 * and answer clears it.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Master_Pro_GooglePay extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {


    ImageView img_pro_googlepay_back;
    Button btn_google_pay;
    /**
     * Read from Pref in onCreate. Only the value 1 lets the pay button go on; any other value
     * shows the "already active" toast.
     */
    int block_unblock;
    ProGooglePayTask proGooglePayTask;
    RadioButton radio_google_pay_0, radio_google_pay_1, radio_google_pay_2, radio_google_pay_3;
    /**
     * Chosen term, 0 until a radio button is checked and then 1, 2, 3 or 6. answer uses the same
     * number as the PRO level in the text and as the number of months.
     */
    int PRO_status = 0;
    /**
     * Date string from Pref, taken on a successful purchase and written both to Pref and to the
     * saved message row.
     */
    String CHECK_PAY;
    ProgressBar progress_pro_googlepay;

    /**
     * Profile values loaded once in onCreate; BUY_PRO_STATUS reuses them for the request body and
     * the server address.
     */
    String
            A_First_PHONE,
            A_First_CITY,
            A_First_IP_SERVER;
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_pro_google_pay);

        progress_pro_googlepay = (ProgressBar) findViewById(R.id.progress_pro_googlepay);

        img_pro_googlepay_back = (ImageView) findViewById(R.id.img_pro_googlepay_back);
        img_pro_googlepay_back.setOnClickListener(this);

        radio_google_pay_0 = (RadioButton) findViewById(R.id.radio_google_pay_0);
        radio_google_pay_1 = (RadioButton) findViewById(R.id.radio_google_pay_1);
        radio_google_pay_2 = (RadioButton) findViewById(R.id.radio_google_pay_2);
        radio_google_pay_3 = (RadioButton) findViewById(R.id.radio_google_pay_3);
        radio_google_pay_0.setOnCheckedChangeListener(this);
        radio_google_pay_1.setOnCheckedChangeListener(this);
        radio_google_pay_2.setOnCheckedChangeListener(this);
        radio_google_pay_3.setOnCheckedChangeListener(this);
        radio_google_pay_0.setTextColor(Color.BLACK);
        radio_google_pay_1.setTextColor(Color.BLACK);
        radio_google_pay_2.setTextColor(Color.BLACK);
        radio_google_pay_3.setTextColor(Color.BLACK);
        // Everything starts unchecked, so PRO_status stays 0 and the pay button warns until a term
        // is picked.
        radio_google_pay_0.setChecked(false);
        radio_google_pay_1.setChecked(false);
        radio_google_pay_2.setChecked(false);
        radio_google_pay_3.setChecked(false);

        btn_google_pay = (Button) findViewById(R.id.btn_google_pay);
        btn_google_pay.setOnClickListener(this);

        A_First_PHONE = Pref.getInstance(ctx).getPHONE();
        A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
        DBUse db_use = new DBUse(ctx, "DB_PREF");
        A_First_CITY = db_use.DB_READ_PREF("city");
        // Loaded once here, so a change made elsewhere while this screen is open is not seen by
        // onClick.
        block_unblock = Pref.getInstance(ctx).getBlock_unblock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the reference is cleared here; AsyncTask.cancel is not called on the task.
        if (proGooglePayTask != null) {
            proGooglePayTask = null;
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.img_pro_googlepay_back) {
            finish();
        }

        if (v.getId() == R.id.btn_google_pay) {
            // Three checks in order: block_unblock must be 1, a local profile with _id 1 must
            // exist, and a term must be chosen. Each failure shows its own toast.
            if (block_unblock == 1) {
                if (CHECK_LOCAL_PROFIL() == 1) {
                    if (PRO_status == 0) {
                        CustomToast.makeText(Master_Pro_GooglePay.this, "Необходимо выбрать PRO-статус", 1, "warning").show();
                    } else {
                        GOOGLE_PAY();
                        // Blocks the UI thread for 200 ms after GOOGLE_PAY returns; an interrupt
                        // just ends the pause early.
                        try {
                            TimeUnit.MILLISECONDS.sleep(200L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                } else {
                    CustomToast.makeText(Master_Pro_GooglePay.this, "Для начала создайте Профиль", 0, "warning").show();
                }
            } else {
                CustomToast.makeText(Master_Pro_GooglePay.this, "Ваш профиль итак Активен, оплата не требуются.", 0, "warning").show();
            }
        }
    }

    /**
     * Returns the _id of the first MASTER_Profil row, or 0 when the table is empty. onClick
     * accepts only an _id of exactly 1, so any other stored id counts as no profile.
     */
    private int CHECK_LOCAL_PROFIL() {
        int A_First_CHECK_PROFIL = 0;
        DBHelper db_helper = new DBHelper(Master_Pro_GooglePay.this);
        SQLiteDatabase db;
        // If opening for writing throws SQLiteException, the read-only handle is enough for the
        // select below.
        try {
            db = db_helper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = db_helper.getReadableDatabase();
        }

        Cursor c = db.rawQuery("select P._id from MASTER_Profil as P ;", null);
        if (c != null) {
            if (c.moveToFirst()) {
                A_First_CHECK_PROFIL = c.getInt(c.getColumnIndexOrThrow("_id"));
            }
            // Cursor, database and helper are all closed before returning, so each call opens them
            // fresh.
            c.close();
        }
        db.close();
        db_helper.close();
        return A_First_CHECK_PROFIL;
    }

    private void GOOGLE_PAY() {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mapping is button 0 to 1, button 1 to 2, button 2 to 3 and button 3 to 6. Checking a
        // button sets PRO_status and whitens its label; unchecking only restores black text, so
        // PRO_status keeps the last checked value.
        if (buttonView.getId() == R.id.radio_google_pay_0) {
            if (buttonView.isChecked()) {
                PRO_status = 1;
                radio_google_pay_0.setTextColor(Color.WHITE);
            } else {
                radio_google_pay_0.setTextColor(Color.BLACK);
            }
        }
        if (buttonView.getId() == R.id.radio_google_pay_1) {
            if (buttonView.isChecked()) {
                PRO_status = 2;
                radio_google_pay_1.setTextColor(Color.WHITE);
            } else {
                radio_google_pay_1.setTextColor(Color.BLACK);
            }
        }
        if (buttonView.getId() == R.id.radio_google_pay_2) {
            if (buttonView.isChecked()) {
                PRO_status = 3;
                radio_google_pay_2.setTextColor(Color.WHITE);
            } else {
                radio_google_pay_2.setTextColor(Color.BLACK);
            }
        }
        if (buttonView.getId() == R.id.radio_google_pay_3) {
            if (buttonView.isChecked()) {
                PRO_status = 6;
                radio_google_pay_3.setTextColor(Color.WHITE);
            } else {
                radio_google_pay_3.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Builds the request with command, PRO_status, date_pay, phone, city and id_REG. It then
     * starts the socket task on SERVER_PORT_2 and shows the progress bar, which onPostExecute
     * hides.
     */
    private void BUY_PRO_STATUS() {

        JSONObject PRO_STATUS = new JSONObject();
        try {
            PRO_STATUS.put("command", "buy_pro_status");
            PRO_STATUS.put("PRO_status", PRO_status);
            PRO_STATUS.put("date_pay", Pref.getInstance(ctx).getDate());
            PRO_STATUS.put("phone", A_First_PHONE);
            PRO_STATUS.put("city", A_First_CITY);
            DBUse db_use = new DBUse(ctx, "DB_PREF");
            // id_REG is stored as text and parsed here; a non-numeric value throws
            // NumberFormatException, which the JSONException catch does not take.
            PRO_STATUS.put("id_REG", Integer.parseInt(db_use.DB_READ_PREF("id_REG")));
        } catch (JSONException ignored) {
        }
        proGooglePayTask = new ProGooglePayTask(A_First_IP_SERVER, Pref.getInstance(ctx).SERVER_PORT_2, PRO_STATUS.toString());
        proGooglePayTask.execute();
        progress_pro_googlepay.setVisibility(View.VISIBLE);
    }

    /**
     * One request and one reply per task: connect, send the message as a writeUTF frame (2-byte
     * length plus modified UTF-8), then read one readUTF frame.
     */
    public class ProGooglePayTask extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        /**
         * response starts empty, so a connect, write or read failure returns "" rather than null.
         */
        String response = "", msgToServer;

        ProGooglePayTask(String addr, int port, String mgs) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = mgs;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            DataOutputStream dos = null;
            DataInputStream dis = null;
            Socket socket = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                dos = new DataOutputStream(socket.getOutputStream());
                dis = new DataInputStream(socket.getInputStream());
                // With a null message nothing is sent, but the task still waits for a reply.
                if (msgToServer != null) {
                    dos.writeUTF(msgToServer);
                    dos.flush();
                }
                // Blocks until the server sends a full UTF frame or the connection fails.
                response = dis.readUTF();

            } catch (UnknownHostException e) {
            } catch (IOException e) {
            } finally {
                // Closing the socket also closes its streams; the later closes are then no-ops
                // whose errors are ignored.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                    }
                }
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                    }
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Passes the response field, which holds the same value as result.
            answer(response);
            progress_pro_googlepay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts on the exact reply text. "Ok" records the purchase, while "Cur_Yes" and "Error" show
     * alerts. Any other reply of two or more characters does nothing, and a shorter one, such as
     * the "" returned on a network failure, shows the server-error alert.
     */
    public void answer(String response) {
        // Clearing the field marks that no request is running.
        proGooglePayTask = null;

        if (response != null) {
            if (response.length() >= 2) {
                if (response.equals("Ok")) {
                    // The payment date comes from Pref.getDate, not from the server reply.
                    CHECK_PAY = Pref.getInstance(ctx).getDate();
                    Pref.getInstance(ctx).setCHECK_PAY(CHECK_PAY);

                    ContentValues values = new ContentValues();
                    // With PRO_status 3, the text names PRO-3 and a term of 3 months.
                    String AlertDialog_Text = "Уважаемый МАСТЕР!" + "\n\n"
                            + "Вы успешно приобрели статус PRO-" + PRO_status + "." + "\n"
                            + "Данный статус должен отображаться в нижнем левом углу на главной странице. Если его нет - перезапустите приложение."
                            + "\n\n" + "Срок действия статуса составляет " + PRO_status + " мес."
                            + " По окончании срока Вам будет направлено уведомление." + "\n\n"
                            + "С уважением, Администратор.";
                    values.put("date", CHECK_PAY);
                    values.put("msg_title", "Оплата PRO-" + PRO_status);
                    values.put("message", AlertDialog_Text);
                    values.put("flag", 1);
                    values.put("will_answer", 0);
                    DBUse db_use = new DBUse(ctx, "MASTER_Message");
                    db_use.DB_Insert(values, 0);

                    try {
                        // Any exception from NetReceiveMSG is swallowed, so the toast and
                        // navigation below still run.
                        new NetReceiveMSG(this, "Buy_PRO_status");
                    } catch (Exception ignored) {
                    }

                    CustomToast.makeText(Master_Pro_GooglePay.this, "Ваш статус PRO-" + PRO_status + ".\n" +
                            "Детали в меню \"Сообщения\".", 1, "information").show();
                    Intent intent = new Intent(Master_Pro_GooglePay.this, Master_Main.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing Master_Main in the task and
                    // removes the screens above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
                if (response.equals("Cur_Yes")) {
                    alert("Ошибка! Пожалуйста, сообщите нам об этой ошибке, мы все исправим.");
                }
                if (response.equals("Error")) {
                    alert("Ошибка на сервере! Пожалуйста, сообщите нам об этой ошибке, мы все исправим.");
                }
            } else alert("Ошибка на сервере! Пожалуйста, сообщите нам об этой ошибке, мы все исправим.");
        } else {
            CustomToast.makeText(Master_Pro_GooglePay.this, "response=null", 0, "error").show();
        }

    }

    /**
     * Modal message with a single OK button that only dismisses the dialog.
     */
    void alert(String mess) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(mess);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }


}
