/*
 * Checks that a server answers before moving on to a role's main screen. The constructor pins the
 * saved server address to the first server and runs CONNECT_START, which builds a check_connect
 * JSON request and starts MyTaskConnect; its reply reaches answer_connect on the UI thread. A
 * reply longer than ten characters with a non-zero flag leads to START, which starts the receiver
 * and a ten-second alarm, may ask for the region code through send_to_server and MyClientTask, and
 * then opens the master or client main screen. The server address is shared state in Pref: the
 * background task may switch it, and later requests read it back.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Check_Connect {
    Context ctx;
    MyTaskConnect myTaskConnect;
    /**
     * When zero, a successful check shows nothing and START is never called.
     */
    int flag;
    /**
     * Compared with "master" and "client" in START to pick the screen; any other value opens
     * neither, and null throws there.
     */
    String TYPE;
    /**
     * When null or empty, START asks the server for it; answer later overwrites it with the reply.
     */
    String REGION_CODE;
    Intent intent;
    /**
     * Only a value above zero lets START request the region code.
     */
    int id_REG;
    MyClientTask myClientTask;

    public Check_Connect(Context ctx, Intent intent, int flag, String TYPE, String REGION_CODE, int id_REG) {
        this.ctx = ctx;
        this.intent = intent;
        this.flag = flag;
        this.TYPE = TYPE;
        this.REGION_CODE = REGION_CODE;
        this.id_REG = id_REG;
        //  принудительно берём сервер 1
        Pref.getInstance(ctx).setIP_SERVER(Pref.getInstance(ctx).IP_SERVER1);
        // The request starts at construction, so creating the object is enough to run the whole
        // check.
        CONNECT_START();
    }

    //запускаем
    public void CONNECT_START() {
        //формируем сообщение
        String str_myJson = "";
        JSONObject obj = new JSONObject();
        // parseInt throws on a missing or non-numeric stored id_REG, and only JSONException is
        // caught below, so then no request is sent.
        String s_id_reg = new DBUse(ctx, "DB_PREF").DB_READ_PREF("id_REG");
        int id_reg = Integer.parseInt(s_id_reg);
        try {
            obj.put("command", "check_connect");
            obj.put("id_reg", id_reg);
            obj.put("phone", Pref.getInstance(ctx).getPHONE());
            obj.put("version", ctx.getResources().getText(R.string.version).toString());
            str_myJson = obj.toString();
            //  отправляем запрос
            String dstAddress = Pref.getInstance(ctx).getIP_SERVER();
            // The check uses SERVER_PORT_2, while send_to_server uses SERVER_PORT_1.
            int dstPort = Pref.getInstance(ctx).SERVER_PORT_2;
            myTaskConnect = new MyTaskConnect(dstAddress, dstPort, str_myJson);
            // execute returns at once and the reply arrives later in onPostExecute, so callers
            // cannot rely on the check being done when this method returns.
            myTaskConnect.execute();
        } catch (JSONException e) {
        }
    }

    /**
     * Sends one check request and hands the raw reply to answer_connect on the UI thread; the
     * reply stays "" when the exchange fails (an unknown host included).
     */
    public class MyTaskConnect extends AsyncTask<Void, Void, String> {
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";
        private ProgressDialog progressDialog;

        MyTaskConnect(String addr, int port, String msg) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msg;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            Socket socket0 = null;

            try {
                InetSocketAddress isa = new InetSocketAddress(dstAddress, dstPort);
                socket0 = new Socket();
                // A three-second probe: connect either succeeds or throws, so a timeout or refusal
                // lands in the catch with socket0 set to null.
                socket0.connect(isa, 3 * 1000);
                boolean flg_con = socket0.isConnected();
                if (flg_con) {
                    progressDialog.dismiss();
                    //сервер отвечает - открываем рабочее соединение
                    socket0.close();
                    // The probe socket is replaced by a fresh connection, opened without the
                    // three-second limit, which carries the actual exchange.
                    socket0 = new Socket(dstAddress, dstPort);
                }
            } catch (Exception e) {
                socket0 = null;
            }

            try {
                //если нет соединения, то подключим вторичный сервер
                if (socket0 == null) {
                    // On a failed probe the saved address toggles: a saved IP_SERVER1 becomes
                    // IP_SERVER2 and any other value becomes IP_SERVER1; that server is then
                    // contacted directly, without a probe, and stays saved for later requests.
                    if (Pref.getInstance(ctx).getIP_SERVER().equals(Pref.getInstance(ctx).IP_SERVER1)) {
                        Pref.getInstance(ctx).setIP_SERVER(Pref.getInstance(ctx).IP_SERVER2);
                    } else {
                        Pref.getInstance(ctx).setIP_SERVER(Pref.getInstance(ctx).IP_SERVER1);
                    }
                    dstAddress = Pref.getInstance(ctx).getIP_SERVER();
                    socket = new Socket(dstAddress, dstPort);
                } else {
                    socket = socket0;
                }

                //настраиваем таймаут на 10 секунд
                socket.setSoTimeout(10000);
                dataOutputStream = new DataOutputStream(
                        socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());

                if (msgToServer != null) {
                    // writeUTF sends a two-byte length followed by modified UTF-8, so the server
                    // must use the same framing; an encoding longer than 65535 bytes throws.
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                // readUTF expects the same length-prefixed framing back; if the ten-second timeout
                // expires or the stream ends, the IOException leaves response as "".
                response = dataInputStream.readUTF();

            } catch (UnknownHostException e) {
                // The reply stays "", so answer_connect shows that the server is not available.
            } catch (IOException e) {
                //ответ остаётся прежним
            } finally {
                // Close errors are ignored so that a reply already read is still returned.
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
        protected void onPreExecute() {
            // The dialog appears on the UI thread before the background work and cannot be
            // cancelled by the user; onPostExecute dismisses it, ignoring errors in case it was
            // already dismissed after a successful probe.
            super.onPreExecute();
            //проверяем соединение
            progressDialog = ProgressDialog.show(ctx, "Информация",
                    "Идет поиск сервера...", true, false);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // The response field is passed instead of result; both hold the same string because
            // doInBackground returns that field.
            answer_connect(response);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On cancellation the field is still "" unless a reply was already read, and
            // answer_connect then shows the error toast.
            answer_connect(response);
        }
    }

    //пришел ответ с сервера
    public void answer_connect(String str) {
        // Drops the finished task so the reference is not kept.
        myTaskConnect = null;
        if ((str == null) || str.isEmpty()) {
            //нет соединения
            CustomToast.makeText(ctx, "Сервер временно не доступен, попробуйте не много позже.", Toast.LENGTH_SHORT, "error").show();
        } else {
            //  смотрим длину ответа, если больше 10, значит сервер ответил,
            // а если меньше, значит ошибка
            if (str.length() > 10) {
                // For example, an eleven-character reply passes the length test while a
                // five-character one shows the long error toast; a success with flag 0 ends here
                // without any screen change.
                if (flag != 0) {
                    START();
                }
            } else {
                CustomToast.makeText(ctx, "Сервер временно не доступен, попробуйте не много позже", Toast.LENGTH_LONG, "error").show();
            }
        }
    }

    /**
     * Runs on the UI thread after a successful check; the two sleeps block that thread for about
     * 300 ms between starting NetReceiveMSG and the alarm and the region request.
     */
    private void START() {
        //запускаем проверяльщик по таймеру
        int delay = 10;
        try {
            new NetReceiveMSG(ctx, null);
            TimeUnit.MILLISECONDS.sleep(200);
        } catch (Exception ignored) {
        }
        // delay 10 becomes 10 * 1000L = 10000 ms; the L makes the product a long.
        new SetUpAlarm(ctx, delay * 1000L);
        try {
            TimeUnit.MILLISECONDS.sleep(100);
        } catch (Exception ignored) {

        }
        // The region request is asynchronous, so the main screen opens before answer stores the
        // region code.
        if ((REGION_CODE == null) || REGION_CODE.isEmpty()) {
            if (id_REG > 0) {
                //возьмем регион с сервера
                String str_myJson = "";
                JSONObject obj = new JSONObject();
                try {
                    obj.put("command", "get_region_code");
                    obj.put("id_REG", id_REG);
                    str_myJson = obj.toString();
                    send_to_server(str_myJson);
                } catch (JSONException e) {
                }
            }
        }

        //перейдем в Мастера
        if (TYPE.equals("master")) {
            //отображаем главную форму

            Intent intent = new Intent(ctx, Master_Main.class);
            // ctx is cast to Activity to finish it, so this path needs an Activity context; any
            // other Context throws ClassCastException.
            ctx.startActivity(intent);
            //закрываем эту форму
            ((Activity) ctx).finish();
        }

        //перейдем в клиента
        if (TYPE.equals("client")) {
            //отображаем главную форму

            Intent intent = new Intent(ctx, Client_Main.class);
            ctx.startActivity(intent);
            //закрываем эту форму
            ((Activity) ctx).finish();
        }

    }

    /**
     * Sends one message to the saved server and passes the reply to answer; unlike MyTaskConnect
     * it has no probe, no fallback server and no read timeout, and a connection or read failure
     * opens the No_Connection screen.
     */
    public class MyClientTask extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyClientTask(String addr, int port, String msg) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msg;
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
                // The reply stays "", so answer() stores no region code.
            } catch (IOException e) {
                //  нет соединения
                //выводим сообщение об отсутствии связи
                Intent intent = new Intent(ctx, No_Connection.class);
                // The extras carry a source label and the unsent message to that screen.
                intent.putExtra("name_page", "A_First->send_to_server(String str_myJson)");
                intent.putExtra("msgToServer", msgToServer);
                // After this the task still finishes normally, so answer runs with an empty reply.
                ctx.startActivity(intent);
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
            // After any failure answer receives "", which empties REGION_CODE but writes nothing
            // to the database.
            answer(response);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void send_to_server(String msgToServer) {

        String dstAddress = Pref.getInstance(ctx).getIP_SERVER();
        // Uses whatever address the check left saved, possibly the second server.
        int dstPort = Pref.getInstance(ctx).SERVER_PORT_1;

        myClientTask = new MyClientTask(dstAddress, dstPort,
                msgToServer);
        myClientTask.execute();

    }

    //ответ приходит сюда
    public void answer(String str) {
        // Any non-null reply replaces REGION_CODE as-is, even "", but only a non-empty one is
        // saved as region_code.
        if (str != null) {
            REGION_CODE = str;
            if (!str.isEmpty()) {
                new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("region_code", REGION_CODE, 0);
            }
        }
    }

}
