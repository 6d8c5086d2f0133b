/*
 * Runs the same check_connect startup as Check_Connect but without a dialog, a reply or a screen
 * change: the constructor resets the saved address to the first server and CONNECT_START builds
 * the request and starts MyTaskConnect. The background step only tests whether the saved server
 * accepts a connection within three seconds and, if not, toggles the saved address in Pref to the
 * other server so later requests use it. answer_connect then just drops the task reference.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only probes the server and switches the saved server address on failure; it never sends the
 * message.
 */
public class Check_Connect1 {
    Context ctx;
    MyTaskConnect myTaskConnect;

    public Check_Connect1(Context ctx) {
        this.ctx = ctx;
        //  принудительно берём сервер 1
        Pref.getInstance(ctx).setIP_SERVER(Pref.getInstance(ctx).IP_SERVER1);
        CONNECT_START();
    }

    //запускаем
    public void CONNECT_START() {
        //формируем сообщение
        String str_myJson = "";
        JSONObject obj = new JSONObject();
        String s_id_reg = new DBUse(ctx, "DB_PREF").DB_READ_PREF("id_REG");
        // parseInt throws on a missing or non-numeric stored id_REG and that is not caught, so no
        // check runs.
        int id_reg = Integer.parseInt(s_id_reg);
        try {
            obj.put("command", "check_connect");
            obj.put("id_reg", id_reg);
            obj.put("phone", Pref.getInstance(ctx).getPHONE());
            obj.put("version", ctx.getResources().getText(R.string.version).toString());
            str_myJson = obj.toString();
            //  отправляем запрос
            String dstAddress = Pref.getInstance(ctx).getIP_SERVER();
            int dstPort = Pref.getInstance(ctx).SERVER_PORT_2;
            // The JSON built above only reaches the task's msgToServer field.
            myTaskConnect = new MyTaskConnect(dstAddress, dstPort, str_myJson);
            myTaskConnect.execute();
        } catch (JSONException e) {
        }
    }

    public class MyTaskConnect extends AsyncTask<Void, Void, String> {
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";

        MyTaskConnect(String addr, int port, String msg) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msg;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            Socket socket = null;

            try {
                try {
                    InetSocketAddress isa = new InetSocketAddress(dstAddress, dstPort);
                    socket = new Socket();
                    socket.connect(isa, 3 * 1000);
                    boolean flg_con = socket.isConnected();
                    if (flg_con) {
                        socket.close();
                        // After a successful probe a second connection is opened and then closed
                        // in finally, so a working server sees two connections and no data.
                        socket = new Socket(dstAddress, dstPort);
                    }
                } catch (Exception e) {
                    //если нет соединения, то переключимся на другой сервер
                    if (Pref.getInstance(ctx).getIP_SERVER().equals(Pref.getInstance(ctx).IP_SERVER1)) {
                        Pref.getInstance(ctx).setIP_SERVER(Pref.getInstance(ctx).IP_SERVER2);
                    } else {
                        Pref.getInstance(ctx).setIP_SERVER(Pref.getInstance(ctx).IP_SERVER1);
                    }
                    // For example, a failing saved IP_SERVER1 leaves IP_SERVER2 saved; dstAddress
                    // is updated but no connection to it is attempted here.
                    dstAddress = Pref.getInstance(ctx).getIP_SERVER();
                }

                // The inner catch takes every Exception, so this line runs whether the probe
                // worked or not.
                response = null;

            } finally {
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
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Passes null; answer_connect ignores its argument.
            answer_connect(response);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            answer_connect(response);
        }
    }

    //пришел ответ с сервера
    public void answer_connect(String str) {
        // Both completion and cancellation end here, only releasing the task.
        myTaskConnect = null;
    }
}
