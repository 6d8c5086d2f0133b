/*
 * Lets a registered user earn profile-raise days by passing a server reachability check that also
 * constructs ad objects, then sends the earned days to the server as a JSON command. Two tab
 * buttons switch between a panel promoting another app and the ad panel by collapsing layout
 * heights in SET_PARAM. Each watch press runs MyTaskConnect1, whose callback answer_connect1 bumps
 * watchedCount and arms a timer that turns watched counts into COUNT_DAY_UP and unlocks the raise
 * button. The raise button calls UP_REKLAMA, which sends the request through MyTaskUP; the reply
 * goes to answer, which picks a message and shows it in managed dialog 54 through the shared
 * TEXT_INFO field. The downtimer, repeat and task fields carry state between these steps.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so every widget click, including the dialog's exit button,
 * is routed through onClick by view id.
 */
public class Master_Free_Up_Profil extends Activity implements View.OnClickListener, View.OnLongClickListener {
    Context ctx;
    TextView textView16;
    String TEXT_INFO;
    Button btn_install_find_pair, btn_game, btn_reklama, btn_watch_reklama, btn_up_reklama;
    TextView tv_reklama_up_text3, tv_watched_reklama;
    /**
     * Number of watched ads needed per raise day; it is the divisor in startdowntimer's onFinish.
     */
    int BONUS_COUNT_REKLAM;
    int id_REG;
    String bonus_date = "", bonus_date_after24 = "";

    ImageView img_bonus_back, img_install_find_pair, img_dialog;
    Button dialog_btn_next, dialog_btn_cansel;
    LinearLayout.LayoutParams lParams_game, lParams_reklama;
    LinearLayout lay_game, lay_reklama;
    /**
     * dialog_FLAG is set when dialog 54 is built and checked before removing it. watchedCount
     * lives only in this instance and starts at 0 on each creation. COUNT_DAY_UP is whole days
     * earned.
     */
    int dialog_FLAG, watchedCount = 0, COUNT_DAY_UP = 0;
    EditText ed_profil_kod;
    /**
     * Shared by both timers; starting either one cancels whichever is running.
     */
    CountDownTimer downtimer;
    MyTaskConnect1 myTaskConnect1;
    ProgressBar progress_reklama;
    MyTaskUP myTaskUP;
    /**
     * Counts failed MyTaskUP attempts across the chain of retried tasks; reset to 0 after a task
     * completes and on back.
     */
    int repeat = 0;
    DBUse dbuse;
    TextView tv_dialog_title, tv_dialog_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_free_up_profil);


        progress_reklama = (ProgressBar) findViewById(R.id.progress_reklama);
        btn_install_find_pair = (Button) findViewById(R.id.btn_install_find_pair);
        btn_install_find_pair.setOnClickListener(Master_Free_Up_Profil.this);

        btn_game = (Button) findViewById(R.id.btn_game);
        btn_game.setOnClickListener(Master_Free_Up_Profil.this);
        btn_reklama = (Button) findViewById(R.id.btn_reklama);
        btn_reklama.setOnClickListener(Master_Free_Up_Profil.this);
        btn_game.setTextColor(Color.RED);

        textView16 = (TextView) findViewById(R.id.textView16);
        textView16.setOnLongClickListener(Master_Free_Up_Profil.this);

        btn_watch_reklama = (Button) findViewById(R.id.btn_watch_reklama);
        btn_watch_reklama.setOnClickListener(Master_Free_Up_Profil.this);
        btn_up_reklama = (Button) findViewById(R.id.btn_up_reklama);
        btn_up_reklama.setOnClickListener(Master_Free_Up_Profil.this);
        // Stays disabled until startdowntimer's onFinish finds at least one full day earned.
        btn_up_reklama.setEnabled(false);
        tv_watched_reklama = (TextView) findViewById(R.id.tv_watched_reklama);
        tv_watched_reklama.setText("" + watchedCount);


        tv_reklama_up_text3 = (TextView) findViewById(R.id.tv_reklama_up_text3);
        BONUS_COUNT_REKLAM = Pref.getInstance(ctx).getBONUS_COUNT_REKLAM();

        String before = getResources().getText(R.string.reklama_up_text3).toString();
        // The string resource holds a "$" placeholder that is replaced by the required count, so a
        // count of 3 puts "3" where "$" was.
        String after = before.replace("$", "" + BONUS_COUNT_REKLAM);
        tv_reklama_up_text3.setText(after);


        lay_game = (LinearLayout) findViewById(R.id.lay_game);
        lParams_game = (LinearLayout.LayoutParams) lay_game.getLayoutParams();
        lay_reklama = (LinearLayout) findViewById(R.id.lay_reklama);
        lParams_reklama = (LinearLayout.LayoutParams) lay_reklama.getLayoutParams();
        // The screen opens on the game tab.
        SET_PARAM(1);

        img_bonus_back = (ImageView) findViewById(R.id.img_bonus_back);
        img_bonus_back.setOnClickListener(Master_Free_Up_Profil.this);

        img_install_find_pair = (ImageView) findViewById(R.id.img_install_find_pair);
        img_install_find_pair.setOnClickListener(Master_Free_Up_Profil.this);


        ed_profil_kod = (EditText) findViewById(R.id.ed_profil_kod);
        dbuse = new DBUse(ctx, "DB_PREF");
        // A stored id of 0 means no profile has been registered yet, so a prompt is shown instead
        // of the profile code.
        if (Integer.parseInt(dbuse.DB_READ_PREF("id_REG")) != 0) {
            ed_profil_kod.setText(getResources().getText(R.string.profil_kod).toString() + Integer.parseInt(dbuse.DB_READ_PREF("id_REG")));
        } else {
            ed_profil_kod.setText("создайте профиль");
        }
        // The reader is only needed to fill the profile code, so the reference is dropped here.
        dbuse = null;

    }

    @Override
    protected void onDestroy() {
        // Only the references to the tasks are dropped; the tasks themselves are not cancelled.
        // The timer is cancelled so its onFinish does not touch views after destruction.
        if (myTaskConnect1 != null) {
            try {
                myTaskConnect1 = null;
            } catch (Exception e) {
            }
        }

        if (myTaskUP != null) {
            try {
                myTaskUP = null;
            } catch (Exception e) {
            }
        }
        if (dbuse != null) {
            try {
                dbuse = null;
            } catch (Exception e) {
            }
        }
        if (downtimer != null) {
            downtimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * pos 0 collapses both panels, 1 shows the game panel, 2 shows the ad panel; the visible tab's
     * button turns red. Any other value leaves the heights unchanged.
     */
    private void SET_PARAM(int pos) {
        if (pos == 0) {
            lParams_game.height = 0;
            lParams_reklama.height = 0;
            btn_reklama.setTextColor(Color.BLACK);
            btn_game.setTextColor(Color.BLACK);

        } else if (pos == 1) {
            lParams_game.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lParams_reklama.height = 0;
            btn_game.setTextColor(Color.RED);
            btn_reklama.setTextColor(Color.BLACK);

        } else if (pos == 2) {
            lParams_game.height = 0;
            lParams_reklama.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            btn_game.setTextColor(Color.BLACK);
            btn_reklama.setTextColor(Color.RED);
        }
        // The params are reassigned so the height changes take effect and trigger a new layout.
        lay_game.setLayoutParams(lParams_game);
        lay_reklama.setLayoutParams(lParams_reklama);
    }

    @Override
    public void onClick(View v) {
        // Opens the market app's listing for the promoted app; the button and its image do the
        // same thing.
        if (v.getId() == R.id.btn_install_find_pair || v.getId() == R.id.img_install_find_pair) {
            Intent playstore_Intent = new Intent(Intent.ACTION_VIEW);
            playstore_Intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_find_the_pair"));
            startActivity(playstore_Intent);
        }

        if (v.getId() == R.id.img_bonus_back) {
            finish();
            // repeat is reset so a later screen instance does not inherit a used-up retry budget.
            repeat = 0;
        }


        if (v.getId() == R.id.btn_game) {
            SET_PARAM(1);
        }
        if (v.getId() == R.id.btn_reklama) {
            SET_PARAM(2);
        }
        if (v.getId() == R.id.btn_watch_reklama) {
            // Disabled to prevent overlapping probes; either timer's onFinish re-enables it.
            btn_watch_reklama.setEnabled(false);
            CONNECT_START_new();
        }
        if (v.getId() == R.id.btn_up_reklama) {
            // Extra guard besides the disabled state: a raise is only sent when at least one day
            // has been earned.
            if (COUNT_DAY_UP >= 1) {
                UP_REKLAMA();
            }
        }

        if (v.getId() == R.id.dialog_btn_cansel) {
            if (dialog_FLAG == 54) {
                // removeDialog discards the managed dialog, so the next showDialog(54) rebuilds it
                // with the current TEXT_INFO instead of reusing the old text.
                removeDialog(54);
            }
        }

    }//end  onClick


    /**
     * Reachability probe: it only tries to open a connection to the server and reports "connected"
     * or "no_connected"; nothing is sent.
     */
    public class MyTaskConnect1 extends AsyncTask<Void, Void, String> {
        String dstAddress = "";
        int dstPort = 0;
        String msgToServer = "";
        String response = "";
        String connectionStatus = "";

        MyTaskConnect1(String addr, int port, String message) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = message;
        }

        @Override
        protected String doInBackground(Void... params) {
            Socket socket = null;
            try {
                SocketAddress socketAddr = new InetSocketAddress(dstAddress, dstPort);
                socket = new Socket();
                try {
                    // Fails after 3 seconds if the server does not accept the connection.
                    socket.connect(socketAddr, 3000);
                    if (socket.isConnected()) {
                        socket.close();
                        // The second socket is opened with the blocking constructor, which has no
                        // timeout; if it fails, the inner catch reports no_connected.
                        socket = new Socket(dstAddress, dstPort);
                        connectionStatus = "connected";
                    }
                } catch (Exception s) {
                    connectionStatus = "no_connected";
                }
            } catch (Exception e) {
                connectionStatus = "no_connected";
            } finally {
                // Runs on every path, so the returned value is always the status; it stays empty
                // only if no branch set it.
                response = connectionStatus;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }

            return response;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled probe reports through the same handler as a finished one, so the watch
            // button still gets re-enabled.
            answer_connect1(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            answer_connect1(response);

        }

    }

    public void answer_connect1(String result) {
        myTaskConnect1 = null;
        // An empty result gets the short toast and the 3-second cooldown, the same as a failed
        // connection.
        if (result == null || result.isEmpty()) {
            CustomToast.makeText(Master_Free_Up_Profil.this, "Сервер временно не доступен или у вас отключен интернет.\nПроверьте интернет и попробуйте не много позже.", Toast.LENGTH_SHORT, "error").show();
            startdowntimer1();
            return;
        }
        if (result.equals("connected")) {
////start Yandex ads
            try {
                // Only construction happens here; the references are discarded, and any exception
                // is ignored so counting still goes ahead.
                YandexAdInterstitial yandexAdInterstitial = new YandexAdInterstitial(Master_Free_Up_Profil.this);
            } catch (Exception n) {
            }
            try {
                YandexAdRewarded yandex_reward_ads = new YandexAdRewarded(Master_Free_Up_Profil.this);
            } catch (Exception n) {
            }

//////////////end   Yandex ads
            try {
                // Each successful probe counts as one watched ad, and the 5-second timer then
                // re-evaluates the earned days.
                watchedCount++;
                tv_watched_reklama.setText(watchedCount + "");
                startdowntimer();
            } catch (Exception ec) {

            }
        } else {
            CustomToast.makeText(Master_Free_Up_Profil.this, "Сервер временно не доступен или у вас отключен интернет.\nПроверьте интернет и попробуйте не много позже", Toast.LENGTH_LONG, "error").show();
            startdowntimer1();
        }

    }


    public void CONNECT_START_new() {
        myTaskConnect1 = null;
        // The probe sends no message, so it is created with an empty one.
        myTaskConnect1 = new MyTaskConnect1(Pref.getInstance(ctx).getIP_SERVER(), Pref.getInstance(ctx).SERVER_PORT_2, "");
        myTaskConnect1.execute();
    }


    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.textView16) {

        }
        return false;
    }
/***************************** COUNT DOWN TIMER***********************************************/

    public void startdowntimer() {
        if (downtimer != null) {
            downtimer.cancel();
        }

        // 5 seconds in total with 1-second ticks; only onFinish does any work.
        downtimer = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long millis) {


            }

            @Override
            public void onFinish() {
                // Integer division: with BONUS_COUNT_REKLAM 3 and watchedCount 7, COUNT_DAY_UP
                // becomes 2 and the raise button is enabled; with 2 watched it becomes 0 and the
                // button stays disabled.
                COUNT_DAY_UP = watchedCount / BONUS_COUNT_REKLAM;
                if (COUNT_DAY_UP >= 1) {
                    btn_up_reklama.setEnabled(true);
                } else {
                    btn_up_reklama.setEnabled(false);
                }
                btn_watch_reklama.setEnabled(true);
            }
        };
        downtimer.start();
    }
    public void startdowntimer1() {
        if (downtimer != null) {
            downtimer.cancel();
        }

        // A 3-second cooldown after a failed or empty probe before the watch button works again.
        downtimer = new CountDownTimer(3000, 1000) {

            @Override
            public void onTick(long millis) {


            }

            @Override
            public void onFinish() {
                btn_watch_reklama.setEnabled(true);
            }
        };
        downtimer.start();
    }

    /**
     * Builds the raise request and starts MyTaskUP. It is also called again from MyTaskUP's
     * background thread when retrying.
     */
    public void UP_REKLAMA() {
        String str_myJson = "";
        id_REG = Integer.parseInt(new DBUse(ctx, "DB_PREF").DB_READ_PREF("id_REG"));
        // Only a registered user sends anything; otherwise the press has no visible effect.
        if (Pref.getInstance(ctx).getREG() > 0) {
            bonus_date = Pref.getInstance(ctx).getBEGIN_DATE_UP();
            // With no stored start date, a fixed default timestamp in the same format is used.
            if (bonus_date.isEmpty()) {
                bonus_date = "20.01.2021 00:00:00";
            }
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            String currentDateAndTime = sdf.format(date);

            try {
                Date date_init = sdf.parse(bonus_date);
                // With COUNT_DAY_UP 2, 2*24*3600*1000 = 172,800,000 ms, which is 48 hours after
                // the stored start. On a "Second" reply, answer overwrites this with the server's
                // date.
                Date date_COUNT24h = new Date(date_init.getTime() + (COUNT_DAY_UP * 24 * 3600 * 1000));
                bonus_date_after24 = sdf.format(date_COUNT24h);
                // The request carries the current time, not the computed date, and only this value
                // is stored on an "Ok" reply.
                bonus_date = currentDateAndTime;
                JSONObject obj;
                try {
                    obj = new JSONObject();
                    obj.put("command", "up_reklama");
                    obj.put("id_reg", id_REG);

                    obj.put("phone", Pref.getInstance(ctx).getPHONE());
                    obj.put("version", getResources().getText(R.string.version).toString());
                    obj.put("bonus_date", bonus_date);
                    obj.put("count_days", COUNT_DAY_UP);
                    str_myJson = "";
                    str_myJson = obj.toString();
                    myTaskUP = null;
                    myTaskUP = new MyTaskUP(Pref.getInstance(ctx).getIP_SERVER(), Pref.getInstance(ctx).SERVER_PORT_2, str_myJson);
                    myTaskUP.execute();
                    // The progress bar stays visible until onPostExecute of a task that was not
                    // cancelled.
                    progress_reklama.setVisibility(View.VISIBLE);
                } catch (JSONException e) {

                }

            } catch (ParseException e) {

            }

        }
    }

    /**
     * Sends one JSON request and reads one reply over a fresh socket. On I/O failure it retries by
     * starting a new task, up to the limit held in repeat.
     */
    public class MyTaskUP extends AsyncTask<Void, Void, String> {
        String dstAddress = "";
        int dstPort = 0;
        String msgToServer = "";
        String response = "";
        Socket socket = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;

        MyTaskUP(String addr, int port, String message) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = message;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if (msgToServer != null) {
                    // writeUTF adds a 2-byte length prefix; readUTF expects the reply in the same
                    // framing and blocks until it arrives.
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }
                response = dataInputStream.readUTF();

            } catch (UnknownHostException e) {
            } catch (IOException e) {
                // Retries while repeat is 0 through 5: six retries, seven attempts in all. On the
                // next failure repeat is 6, and the No_Connection screen opens.
                if (repeat <= 5) {
                    try {
                        repeat++;
                        try {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException i) {

                        }
                        // Cancelling skips this task's onPostExecute, so repeat is not reset and
                        // the progress bar stays visible for the retry started by UP_REKLAMA.
                        this.cancel(true);
                        UP_REKLAMA();
                    } catch (Exception d) {
                        this.cancel(true);
                        Intent no_connect = new Intent(Master_Free_Up_Profil.this, No_Connection.class);
                        no_connect.putExtra("name_page", "Master_Free_Up_Profil->UP_REKLAMA(String str_myJson)");
                        no_connect.putExtra("msgToServer", msgToServer);
                        startActivity(no_connect);

                    }
                } else {
                    // This task is not cancelled, so its onPostExecute still runs: it hides the
                    // progress bar, passes an empty reply to answer (no dialog) and resets repeat.
                    Intent no_connect = new Intent(Master_Free_Up_Profil.this, No_Connection.class);
                    no_connect.putExtra("name_page", "Master_Free_Up_Profil->UP_REKLAMA(String str_myJson)");
                    no_connect.putExtra("msgToServer", msgToServer);
                    startActivity(no_connect);
                }
            } finally {
                // The socket and both streams are closed on every path; close errors are ignored.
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
            progress_reklama.setVisibility(View.INVISIBLE);
            answer(response);
            // Reset after a completed task so the next press gets the full retry budget.
            repeat = 0;

        }

    }


    public void answer(String str_answer) {
        if (str_answer != null) {
            // Replies longer than two characters are parsed as JSON; shorter ones are checked
            // against the codes "b" and "e".
            if (str_answer.length() > 2) {
                try {
                    JSONObject questionsObj = new JSONObject(str_answer);
                    // A missing "ver_chk", "block" or "result" key throws JSONException and leads
                    // to the generic message below.
                    String ver_chk = questionsObj.getString("ver_chk");
                    int block = questionsObj.getInt("block");
                    // block 1 is an active profile, and the server's version must match this app's
                    // version string exactly before the result is read.
                    if (block == 1) {
                        if (ver_chk.equals(getResources().getText(R.string.version).toString())) {
                            String result = questionsObj.getString("result");
                            if (result.equals("Ok")) {
                                TEXT_INFO = "Поднятие профиля выполнено успешно";
                                showDialog(54);

                                // Stored only on success; it becomes the start date for the next
                                // request's calculation.
                                Pref.getInstance(ctx).setBEGIN_DATE_UP(bonus_date);
                            }
                            if (result.equals("Second")) {
                                // The server supplies the date until which the bonus is
                                // unavailable, and it is shown in the message.
                                bonus_date_after24 = questionsObj.getString("bonus_date_on_server");
                                TEXT_INFO = "Вы недавно получали этот бонус. Попробуйте после " + bonus_date_after24 + " (+/-30минут)";
                                showDialog(54);
                            }
                            if (result.equals("Not_Found")) {
                                TEXT_INFO = "Упс-с. Ваш профиль не найден на сервере. Нужно переустановить приложение и создать профиль по новой.";
                                showDialog(54);
                            }
                        } else {
                            TEXT_INFO = "Упс-с. У Вас старая версия приложения, необходимо сначала обновить.";
                            showDialog(54);
                        }
                    } else if (block == 0) {
                        TEXT_INFO = "Упс-с. У Вас нет профиля на сервере, нужно переустановить приложение и создать его заново.";
                        showDialog(54);
                    } else if (block == -1) {
                        TEXT_INFO = "Упс-с. У Вас профиль на сервере блокирован. Необходимо исправить, информация Вам направлялась ранее.";
                        showDialog(54);
                    }

                } catch (JSONException e) {
                    TEXT_INFO = "Упс-с. Что-то пошло не так. Проверьте обновление.";
                    showDialog(54);
                }
            } else {
                // Any other short reply, including an empty one, shows no dialog.
                if (str_answer.equals("b")) {
                    TEXT_INFO = "У Вас старая версия приложения, необходимо обновить.";
                    showDialog(54);
                }
                if (str_answer.equals("e")) {
                    TEXT_INFO = "Что-то пошло не так. Проверьте обновление.";
                    showDialog(54);
                }
            }
        } else {
            TEXT_INFO = "Что-то пошло не так. Проверьте обновление.";
            showDialog(54);

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 54) {
            // Recorded so onClick knows the exit button belongs to this dialog.
            dialog_FLAG = 54;
            //create a dialog
            LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.dialog_custom_msg, null);
            img_dialog = (ImageView) v.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);
            dialog_btn_cansel = (Button) v.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(Master_Free_Up_Profil.this);
            dialog_btn_cansel.setText("Выход");
            dialog_btn_next = (Button) v.findViewById(R.id.dialog_btn_next);
            // Only the exit button is shown; the next button is hidden.
            dialog_btn_next.setVisibility(View.INVISIBLE);
            tv_dialog_title = (TextView) v.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");
            tv_dialog_text = (TextView) v.findViewById(R.id.tv_dialog_text);
            // The text is set only when the dialog is created, which is why onClick removes the
            // dialog instead of just dismissing it.
            tv_dialog_text.setText(TEXT_INFO);

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(v);
            // The dialog cannot be cancelled, so it closes only through the exit button and
            // onClick.
            adb.setCancelable(false);
            return adb.create();

        }

        return super.onCreateDialog(id);
    }


}
