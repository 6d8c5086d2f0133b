/*
 * Shows one master's profile to a client. onCreate uses the master_check_profil and id extras to
 * pick the master record from one of four other screens' static lists, fills the views from it,
 * and starts a background download of the master's work photos. Unless the profile is the viewer's
 * own, it also records a once-a-day view locally and reports it to the server. Taps open the
 * avatar or a work photo full size, start an order, or fetch the master's feedback records. Each
 * network call is an AsyncTask that opens its own socket, writes one JSON command with writeUTF
 * and reads UTF-framed replies; the photo and feedback tasks share the repeat counter that drives
 * their retries.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener; every tappable view goes through onClick, which tells
 * views apart by view id.
 */
public class Client_Choose_Master extends Activity implements View.OnClickListener {
    Intent intent;
    Context ctx;

    ImageView img_choose_master_back, img_chosen_master,img_otziv, pic_work1,  pic_work2, pic_work3 ,  pic_work4 , pic_work5;
    TextView tv_choose_master, tv_chosen_service, tv_chosen_pasport, tv_chosen_cost, tv_other_service, tv_otziv;
    EditText ed_chosen_aboutservice;
    Button btn_vizov_mastera;
    ProgressBar progress_get_master;

    //IP сервера
    String A_First_IP_SERVER;

    /**
     * All three tasks use this port, together with A_First_IP_SERVER, which onCreate reads from
     * Pref.
     */
    int PORT_SERVER = 15051;

    String A_First_PHONE;
    /**
     * id is the master's position in the source list, not a server id; id_REG is the master's
     * registration id taken from that record and sent to the server; own_id_REG is the viewer's
     * own, read from the local preference database.
     */
    int id, id_REG, own_id_REG, service_id;
    /**
     * Selects the source list: 0 Client_Choose, 1 Master_Check_Profil, 2 Read_MSG_Client, 3
     * Client_Order_Choose. Any other value matches no branch, leaving id_REG at 0 and the views
     * unfilled.
     */
    int master_check_profil = 0;
    /**
     * Retry counter shared by MyClientTask and MyTaskOtziv: values 0..5 allow another attempt,
     * 6..9 open No_Connection, and 10 or more suppress both.
     */
    int repeat = 0;

    // Фото работ мастера
    static ArrayList<ClientPicWork> box_pic = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_choose_master);
        ctx = this;
        // Every view field is bound here, before LOAD and the tasks run, because both write
        // straight into these fields.
        progress_get_master = (ProgressBar) findViewById(R.id.progress_get_master);
        img_choose_master_back = (ImageView) findViewById(R.id.img_choose_master_back);
        img_choose_master_back.setOnClickListener(this);
        img_chosen_master = (ImageView) findViewById(R.id.img_chosen_master);
        img_chosen_master.setOnClickListener(this);

        img_otziv = (ImageView) findViewById(R.id.img_otziv);
        img_otziv.setOnClickListener(this);
        tv_otziv = (TextView) findViewById(R.id.tv_otziv);

        pic_work1 = (ImageView) findViewById(R.id.pic_work1);
        pic_work2 = (ImageView) findViewById(R.id.pic_work2);
        pic_work3 = (ImageView) findViewById(R.id.pic_work3);
        pic_work4 = (ImageView) findViewById(R.id.pic_work4);
        pic_work5 = (ImageView) findViewById(R.id.pic_work5);
        pic_work1.setOnClickListener(this);
        pic_work2.setOnClickListener(this);
        pic_work3.setOnClickListener(this);
        pic_work4.setOnClickListener(this);
        pic_work5.setOnClickListener(this);

        btn_vizov_mastera = (Button) findViewById(R.id.btn_vizov_mastera);
        btn_vizov_mastera.setOnClickListener(this);

        tv_choose_master = (TextView) findViewById(R.id.tv_choose_master);
        tv_chosen_service = (TextView) findViewById(R.id.tv_chosen_service);
        tv_chosen_pasport = (TextView) findViewById(R.id.tv_chosen_pasport);
        tv_chosen_cost = (TextView) findViewById(R.id.tv_chosen_cost);
        tv_other_service = (TextView) findViewById(R.id.tv_other_service);
        ed_chosen_aboutservice = (EditText) findViewById(R.id.ed_chosen_aboutservice);
        A_First_PHONE = Pref.getInstance(ctx).getPHONE();

        A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();

        // Integer.parseInt needs the stored id_REG value to be decimal text; any other value
        // throws NumberFormatException here.
        own_id_REG = Integer.parseInt(new DBUse(ctx, "DB_PREF").DB_READ_PREF("id_REG"));

        intent = getIntent();
        // With no extras, the 0 defaults select position 0 of the Client_Choose list.
        id = intent.getIntExtra("id", 0);
        service_id = intent.getIntExtra("service_id", 0);
        master_check_profil = intent.getIntExtra("master_check_profil", 0);

        // Only source 0 keeps the order button visible; the other three hide it, so ordering is
        // offered only when coming from Client_Choose. id must be a valid position in whichever
        // list is chosen.
        if(master_check_profil == 0) {
            id_REG = Client_Choose.box_master.get(id).id_master;}
        if(master_check_profil == 1) {
            id_REG = Master_Check_Profil.box_master.get(id).id_master;
            btn_vizov_mastera.setVisibility(View.INVISIBLE);}
        if(master_check_profil == 2) {
            id_REG = Read_MSG_Client.box_master.get(id).id_master;
            btn_vizov_mastera.setVisibility(View.INVISIBLE);}
        if(master_check_profil == 3) {
            id_REG = Client_Order_Choose.box_master.get(id).id_master;
            btn_vizov_mastera.setVisibility(View.INVISIBLE);}

        // Both calls depend on id_REG and on the source chosen above, so they must stay after
        // those branches.
        LOAD();
        GET_PHOTO_WORK();

        // The own-profile check keeps a master's visits to their own profile out of the daily
        // count.
        if (id_REG != own_id_REG) PREVIEW_COUNT_MASTER(id_REG); //Сколько смотрели профиль данного мастера
    }

    /**
     * The checks are separate ifs rather than else-ifs, but view ids are distinct, so at most one
     * branch acts per tap.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.img_choose_master_back) {
            // 10 is above both thresholds in the tasks' IOException handlers, so a task still
            // running after finish neither retries nor opens No_Connection.
            repeat = 10;  // На всякий, чтоб не открывалось Окно Нет Связи,
            // Если ноль, то получается первый  запуск GET_PHOTO  был удачен, а гдето дальше "зависал" сервер,
            finish();
        }

// GET_PHOTO_WORK__ начало__________________________________________________________

        if (v.getId() == R.id.img_chosen_master) {
            // The avatar opens full size only if the record holds avatar bytes; the intent carries
            // id_photo 5 together with id and the source number.
            if (master_check_profil == 0) {
            if (Client_Choose.box_master.get(id).avatar.length > 0) {
                Intent intent = new Intent(this, Client_Big_Photo.class);
                intent.putExtra("id_photo", 5);
                intent.putExtra("id", id);
                intent.putExtra("master_check_profil", 0);
                startActivity(intent);}}

            if (master_check_profil == 1) {
                if (Master_Check_Profil.box_master.get(id).avatar.length > 0) {
                Intent intent = new Intent(this, Client_Big_Photo.class);
                intent.putExtra("id_photo", 5);
                intent.putExtra("id", id);
                intent.putExtra("master_check_profil", 1);
                startActivity(intent);}}

            if (master_check_profil == 2) {
                if (Read_MSG_Client.box_master.get(id).avatar.length > 0) {
                    Intent intent = new Intent(this, Client_Big_Photo.class);
                intent.putExtra("id_photo", 5);
                intent.putExtra("id", id);
                intent.putExtra("master_check_profil", 2);
                startActivity(intent);}}

            if (master_check_profil == 3) {
                if (Client_Order_Choose.box_master.get(id).avatar.length > 0) {
                    Intent intent = new Intent(this, Client_Big_Photo.class);
                    intent.putExtra("id_photo", 5);
                    intent.putExtra("id", id);
                    intent.putExtra("master_check_profil", 3);
                    startActivity(intent);}}
        }

        // Each work-photo view maps to a fixed list position, 0..4. The size check covers photos
        // that have not arrived or were not sent, and an empty byte array opens nothing. Positions
        // line up with views because the list is cleared first and photos are published in order
        // 0, 1, 2 and so on.
        if (v.getId() == R.id.pic_work1) {
            if(box_pic.size() > 0) {
                if(box_pic.get(0).pic.length > 0) {
                    Intent intent = new Intent(this, Client_Big_Photo.class);
                    intent.putExtra("id_photo", 0);
                    startActivity(intent);
                }}}

        if (v.getId() == R.id.pic_work2) {
            if(box_pic.size() > 1) {
                if(box_pic.get(1).pic.length > 0) {
                    Intent intent = new Intent(this, Client_Big_Photo.class);
                    intent.putExtra("id_photo", 1);
                    startActivity(intent);
                }}}

        if (v.getId() == R.id.pic_work3) {
            if(box_pic.size() > 2) {
                if(box_pic.get(2).pic.length > 0) {
                    Intent intent = new Intent(this, Client_Big_Photo.class);
                    intent.putExtra("id_photo", 2);
                    startActivity(intent);
                }}}

        if (v.getId() == R.id.pic_work4) {
            if(box_pic.size() > 3) {
                if(box_pic.get(3).pic.length > 0) {
                    Intent intent = new Intent(this, Client_Big_Photo.class);
                    intent.putExtra("id_photo", 3);
                    startActivity(intent);
                }}}

        if (v.getId() == R.id.pic_work5) {
            if(box_pic.size() > 4) {
                if(box_pic.get(4).pic.length > 0) {
                    Intent intent = new Intent(this, Client_Big_Photo.class);
                    intent.putExtra("id_photo", 4);
                    startActivity(intent);

                }}}
// GET_PHOTO_WORK__ конец___________________________________________________________

        if (v.getId() == R.id.btn_vizov_mastera) {

            if(own_id_REG != id_REG)  //Самому себе конечно нельзя заказывать
            {
                // Only id is passed; the order screen does not receive the source number.
                Intent intent = new Intent(this, Client_Vizov_Mastera.class);
                intent.putExtra("id", id);
                startActivity(intent);
            }
            else
                CustomToast.makeText(this, "Вы не можете делать заказ самому себе.", Toast.LENGTH_SHORT, "error").show();
        }

        // Each tap starts a new MyTaskOtziv whose res starts empty, so the shown text is rebuilt
        // rather than added to the previous tap's text.
        if (v.getId() == R.id.img_otziv) {
          RECEIVE_OTZIV();
        }

    }

    /**
     * Copies the chosen master record into the views; the four branches are the same apart from
     * the source list. The name line joins surname, name and otch with single spaces.
     */
    public void LOAD() {
        String str_surname_name_otch;
        byte[] arr_choose_master_avatar;
        if (master_check_profil == 0) {
            str_surname_name_otch = Client_Choose.box_master.get(id).surname_master + " " +
                    Client_Choose.box_master.get(id).name_master + " " + Client_Choose.box_master.get(id).otch_master;
            tv_choose_master.setText(str_surname_name_otch);
            arr_choose_master_avatar = Client_Choose.box_master.get(id).avatar;
            // decodeByteArray returns null for bytes that are not an image, which leaves the
            // avatar view empty.
            Bitmap bitmap = BitmapFactory.decodeByteArray(arr_choose_master_avatar, 0, arr_choose_master_avatar.length);
            img_chosen_master.setImageBitmap(bitmap);
            tv_chosen_service.setText(Client_Choose.box_master.get(id).service_master);
            tv_chosen_pasport.setText(Client_Choose.box_master.get(id).pasport_master);
            tv_chosen_cost.setText(Client_Choose.box_master.get(id).cost_master);
            ed_chosen_aboutservice.setText(Client_Choose.box_master.get(id).about_service);
            tv_other_service.setText(Client_Choose.box_master.get(id).other_service);
        }

        if (master_check_profil == 1) {
            str_surname_name_otch = Master_Check_Profil.box_master.get(id).surname_master + " " +
                    Master_Check_Profil.box_master.get(id).name_master + " " + Master_Check_Profil.box_master.get(id).otch_master;
            tv_choose_master.setText(str_surname_name_otch);
            arr_choose_master_avatar = Master_Check_Profil.box_master.get(id).avatar;
            Bitmap bitmap = BitmapFactory.decodeByteArray(arr_choose_master_avatar, 0, arr_choose_master_avatar.length);
            img_chosen_master.setImageBitmap(bitmap);
            tv_chosen_service.setText(Master_Check_Profil.box_master.get(id).service_master);
            tv_chosen_pasport.setText(Master_Check_Profil.box_master.get(id).pasport_master);
            tv_chosen_cost.setText(Master_Check_Profil.box_master.get(id).cost_master);
            ed_chosen_aboutservice.setText(Master_Check_Profil.box_master.get(id).about_service);
            tv_other_service.setText(Master_Check_Profil.box_master.get(id).other_service);
        }

        if (master_check_profil == 2) {
            str_surname_name_otch = Read_MSG_Client.box_master.get(id).surname_master + " " +
                    Read_MSG_Client.box_master.get(id).name_master + " " + Read_MSG_Client.box_master.get(id).otch_master;
            tv_choose_master.setText(str_surname_name_otch);
            arr_choose_master_avatar = Read_MSG_Client.box_master.get(id).avatar;
            Bitmap bitmap = BitmapFactory.decodeByteArray(arr_choose_master_avatar, 0, arr_choose_master_avatar.length);
            img_chosen_master.setImageBitmap(bitmap);
            tv_chosen_service.setText(Read_MSG_Client.box_master.get(id).service_master);
            tv_chosen_pasport.setText(Read_MSG_Client.box_master.get(id).pasport_master);
            tv_chosen_cost.setText(Read_MSG_Client.box_master.get(id).cost_master);
            ed_chosen_aboutservice.setText(Read_MSG_Client.box_master.get(id).about_service);
            tv_other_service.setText(Read_MSG_Client.box_master.get(id).other_service);
        }

        if (master_check_profil == 3) {
            str_surname_name_otch = Client_Order_Choose.box_master.get(id).surname_master + " " +
                    Client_Order_Choose.box_master.get(id).name_master + " " + Client_Order_Choose.box_master.get(id).otch_master;
            tv_choose_master.setText(str_surname_name_otch);
            arr_choose_master_avatar = Client_Order_Choose.box_master.get(id).avatar;
            Bitmap bitmap = BitmapFactory.decodeByteArray(arr_choose_master_avatar, 0, arr_choose_master_avatar.length);
            img_chosen_master.setImageBitmap(bitmap);
            tv_chosen_service.setText(Client_Order_Choose.box_master.get(id).service_master);
            tv_chosen_pasport.setText(Client_Order_Choose.box_master.get(id).pasport_master);
            tv_chosen_cost.setText(Client_Order_Choose.box_master.get(id).cost_master);
            ed_chosen_aboutservice.setText(Client_Order_Choose.box_master.get(id).about_service);
            tv_other_service.setText(Client_Order_Choose.box_master.get(id).other_service);
        }
    }

    /**
     * Builds {command: get_photo_work, id_REG} and starts the download. MyClientTask's IOException
     * handler also calls this for a retry. JSON errors and the declared exceptions are swallowed,
     * so a failure here shows nothing.
     */
    private void GET_PHOTO_WORK() { //Клиент просит сервер выслать ему фото работ
            JSONObject jo_myJson_o = new JSONObject();
            try {
                jo_myJson_o.put("command", "get_photo_work");
                jo_myJson_o.put("id_REG", id_REG);
                GET_PHOTO(jo_myJson_o.toString());
            } catch (JSONException | InterruptedException | ExecutionException | TimeoutException e) {
            }
    }

    /**
     * Only execute is called here. The progress bar shown after it is hidden in onPostExecute.
     */
    private void GET_PHOTO(String str_myJson) throws InterruptedException, ExecutionException, TimeoutException {
        MyClientTask operation = new MyClientTask(A_First_IP_SERVER, PORT_SERVER, str_myJson);
        operation.execute();
        progress_get_master.setVisibility(View.VISIBLE);
    }

    /**
     * Downloads work photos in the background. Read order: one UTF count of photos, then for each
     * photo a UTF count of chunks followed by the chunks themselves. The concatenated chunks form
     * that photo's Base64 text, which is passed to onProgressUpdate as {i, photo_work}.
     */
    public class MyClientTask extends AsyncTask<Void, JSONObject, Void> {
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";
        MyClientTask(String addr, int port, String str_myJson) {
            dstAddress = addr;
            dstPort = port;
            this.msgToServer = str_myJson;
        }
        @Override
        protected Void doInBackground(Void... arg0) {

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

                // readUTF blocks until the server replies; the reply is the photo count as decimal
                // text, for example "3".
                String resp = dataInputStream.readUTF();
                response = resp;
                int need = 0;

                if (resp != null) {need  = Integer.parseInt(resp);}
                // The list is emptied on the UI thread, where it is read, before any photo is
                // published, so positions 0..4 refer only to this load. Because the list is
                // static, it is also cleared for any other screen holding the reference.
                runOnUiThread(() -> box_pic.clear());

                // With a count of 0 nothing more is read. The list is still cleared above, so
                // photos left from an earlier load are dropped.
                if(need != 0) {

                    for(int i = 0; i < need; i++) {

                    String resp_parts_need = dataInputStream.readUTF(); // количество частей фото, сами части читаются далее

                    int int_parts_need = 0;
                    // An empty part count is treated as 0, which skips the chunk loop and
                    // publishes an empty string for that photo.
                    if (!(resp_parts_need.isEmpty())) {
                        int_parts_need = Integer.parseInt(resp_parts_need);
                    }

                    StringBuilder str_photo_work = new StringBuilder();

                        if (int_parts_need != 0) {
                           // Reads int_parts_need + 1 chunks, so a part count of 2 consumes three
                           // UTF strings. The server must send exactly this many, or the following
                           // reads fall out of step. Each chunk is limited by readUTF's 65535-byte
                           // framing.
                           for (int index_photo = 0; index_photo < int_parts_need + 1; index_photo++) {
                               str_photo_work.append(dataInputStream.readUTF());
                }
                }

                // i is the loop index, so photos are numbered 0..need-1 in the order received.
                JSONObject jo_rec = new JSONObject();
                jo_rec.put("i", i);
                jo_rec.put("photo_work", str_photo_work.toString());

                // publishProgress hands the object to onProgressUpdate on the UI thread. Both it
                // and the clear posted above go through the main thread's queue, so the clear runs
                // before this photo is added.
                publishProgress(jo_rec);
                        }}

            } catch (UnknownHostException e) {

            } catch (IOException e) {
                // Retry path: with repeat at 0..5 the counter goes up, the thread waits 2 seconds,
                // the task cancels itself and a new download starts. A cancelled task skips
                // onPostExecute, so repeat is not reset between retries. Failures at repeat 0..5
                // therefore give six retries, and the seventh failure, at repeat 6, opens
                // No_Connection.
                if (repeat <= 5) {
                    try {
                        repeat++;
                        try {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException ie) {
                        }
                        cancel(true);
                        GET_PHOTO_WORK(); // повторная попытка
                    } catch (Exception ex) {
                        // If starting the retry throws, the task cancels and opens No_Connection
                        // instead, passing the page name and the command it sent.
                        cancel(true);
                        Intent intent = new Intent(Client_Choose_Master.this, No_Connection.class);
                        intent.putExtra("name_page", "Client_Choose_Master->GET_PHOTO(String str_myJson)");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                } else if (repeat < 10) {
                    // Reached with repeat at 6..9. A value of 10, set by the back button, skips
                    // this as well, so a closed screen does not open No_Connection.
                    Intent intent = new Intent(Client_Choose_Master.this, No_Connection.class);
                    intent.putExtra("name_page", "Client_Choose_Master->GET_PHOTO(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);
                }
            } catch (JSONException e) {

            } finally {

                // Each close has its own try, so a failure closing one resource does not stop the
                // others from closing; all three run whether or not the transfer succeeded.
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

        /**
         * Runs on the UI thread once per photo: decodes the Base64 text, shows the image in the
         * view chosen by i, and appends the bytes to box_pic.
         */
        protected void onProgressUpdate(JSONObject... jo_values) {

            super.onProgressUpdate(jo_values);
            byte[] photo_byte_array = new byte[0];
            String str_photo_byte_array = null;
            // Starts at 0, but the branches below always set it before it is used.
            int id_photo = 0;
            try {
                str_photo_byte_array = jo_values[0].getString("photo_work"); //Хранится как строка
                int i_pic = jo_values[0].getInt("i"); //Номер картинки получаемой с сервера
                // decodeByteArray returns null for bytes that are not an image, and the view is
                // then cleared.
                photo_byte_array = Base64.decode(str_photo_byte_array, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(photo_byte_array, 0, photo_byte_array.length);
                    // The index sent by the server picks the view. Only indexes 0..4 have a view.
                    // Any other index keeps id_photo at -1 and still adds the bytes to the list.
                    if (i_pic == 0) {   //та которая собственно сейчас пришла по захвату Онлайн из сети
                        pic_work1.setImageBitmap(bitmap);
                        id_photo=0;}
                    else id_photo = -1;

                    if (i_pic == 1) {
                        pic_work2.setImageBitmap(bitmap);
                        id_photo=1;}

                    if (i_pic == 2) {
                        pic_work3.setImageBitmap(bitmap);
                        id_photo=2;}

                    if (i_pic == 3) {
                        pic_work4.setImageBitmap(bitmap);
                        id_photo=3;}

                    if (i_pic == 4) {
                        pic_work5.setImageBitmap(bitmap);
                        id_photo=4;}

                // Photos are added in arrival order, so a list position equals i only while the
                // server sends i in sequence. An empty photo string decodes to an empty array,
                // which onClick will not open.
                box_pic.add(new ClientPicWork(id_photo, photo_byte_array));


            } catch (JSONException e) {
            }
        }
        @Override
        protected void onPostExecute(Void result) {

            // Runs only if the task was not cancelled. It hides the progress bar and resets
            // repeat, so the next failure again gets the full set of retries.
            progress_get_master.setVisibility(View.INVISIBLE);

            repeat = 0;
            super.onPostExecute(result);
        }
    }

//************************ Отзыв о работе *******************************************

    public void RECEIVE_OTZIV() {
        // Builds {command: get_otziv, id_REG}; called from the img_otziv tap and again from
        // MyTaskOtziv's retry path.
        JSONObject jo_myJson_o = new JSONObject();
        try {
            jo_myJson_o.put("command", "get_otziv");
            jo_myJson_o.put("id_REG", id_REG);
            GET_OTZIV(jo_myJson_o.toString());
        } catch (JSONException | InterruptedException | ExecutionException | TimeoutException e) {
        }
    }

    /**
     * The progress bar shown here is hidden again in MyTaskOtziv.onPostExecute.
     */
    private void GET_OTZIV(String str_myJson) throws InterruptedException, ExecutionException, TimeoutException {
        MyTaskOtziv operation = new MyTaskOtziv(A_First_IP_SERVER, PORT_SERVER, str_myJson);
        operation.execute();
        progress_get_master.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the master's feedback records in the background: one UTF count, then that many UTF
     * strings, each a JSON object with date_rating, text_rating and ocenka, shown one by one as
     * they arrive.
     */
    public class MyTaskOtziv extends AsyncTask<Void, JSONObject, String> {
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";
        /**
         * Text built up from this task's records; each new task starts with it empty.
         */
        String res = "";
        MyTaskOtziv(String addr, int port, String str_myJson) {
            dstAddress = addr;
            dstPort = port;
            this.msgToServer = str_myJson;
        }
        @Override
        protected String doInBackground(Void... arg0) {

            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;
            InputStream inputStream = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(
                        socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                // This is the same socket stream as the one wrapped above; finally also closes it.
                inputStream = socket.getInputStream();

                if (msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                String resp = dataInputStream.readUTF();
                response = resp;
                int need = 0;

                if (resp != null) {
                    need  = Integer.parseInt(resp);}

                    if(need != 0) {
                        int id_otziv = 0;
                        for(int i = 0; i < need; i++) {
                             String rec_review = dataInputStream.readUTF();
                             // A record that is not valid JSON throws JSONException, which ends
                             // the loop; records already published stay on screen.
                             JSONObject jo_rec = new JSONObject(rec_review);
                             // Numbers records downward: with need 3 they get ids 3, 2 and 1, so
                             // the first record received shows the highest number.
                             id_otziv = need - i;
                             jo_rec.put("id", id_otziv);
                             publishProgress(jo_rec);
                        }
                    }
                    else
                    {
                        // With a count of 0, response is set empty, and onPostExecute shows the
                        // placeholder text instead of records.
                        response ="";
                    }
            } catch (UnknownHostException e) {

            } catch (IOException e) {
                // Same retry rule as MyClientTask and the same repeat counter, so failures in both
                // tasks draw on one shared budget.
                if (repeat <= 5) {
                    try {
                        repeat++;
                        try {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException ie) {
                        }
                        cancel(true);
                        RECEIVE_OTZIV(); // повторная попытка
                    } catch (Exception ex) {
                        cancel(true);
                        Intent intent = new Intent(Client_Choose_Master.this, No_Connection.class);
                        intent.putExtra("name_page", "Client_Choose_Master->GET_OTZIV(String str_myJson)");
                        intent.putExtra("msgToServer", msgToServer);
                        startActivity(intent);
                    }
                } else if (repeat < 10) {
                    Intent intent = new Intent(Client_Choose_Master.this, No_Connection.class);
                    intent.putExtra("name_page", "Client_Choose_Master->GET_OTZIV(String str_myJson)");
                    intent.putExtra("msgToServer", msgToServer);
                    startActivity(intent);
                }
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
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {

                    }
                }
            }
            return null;
        }

        /**
         * Appends one record to res and shows the whole text, so entries appear in arrival order.
         */
        protected void onProgressUpdate(JSONObject... jo_values) {

            super.onProgressUpdate(jo_values);

            // Objects with three or fewer keys are ignored; because doInBackground adds id, a
            // record needs at least three server keys besides it. If any of the three fields is
            // missing, JSONException skips that record.
            if(jo_values[0].length() > 2) {

                try {
                    String date_rating = jo_values[0].getString("date_rating");
                    String text_rating = jo_values[0].getString("text_rating");
                    String ocenka_rating = jo_values[0].getString("ocenka");
                    int id_otziv = jo_values[0].getInt("id");

                    // Timestamps in the dd.MM.yyyy HH:mm:ss form are cut to the date part; a
                    // string the input pattern cannot parse is shown as received.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

                    try {
                        Date date = inputFormat.parse(date_rating);
                        date_rating = outputFormat.format(date);
                    }
                    catch (ParseException e) {

                    }
                    res = res + "*  *  *   Отзыв: " + id_otziv + ", дата: " + date_rating + ", оценка: " + ocenka_rating + "\n" + text_rating + "\n\n";
                    tv_otziv.setText(res);
                }
                catch (JSONException e) {
                }
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs only if the task was not cancelled; it hides the progress bar and resets
            // repeat.
            progress_get_master.setVisibility(View.INVISIBLE);
            repeat = 0;
            // response is empty when the server sent a count of 0, or when no count was read
            // before an error.
            if(response.isEmpty())tv_otziv.setText("Ваш отзыв может быть первым");
            super.onPostExecute(result);
        }
    }


// ***************************** Смотрел ли за день   ********************************

    public void PREVIEW_COUNT_MASTER(int id_REG) {   //Функция сколько раз клиент смотрел профиль мастера (не больше 1 раза в день)

        // Keeps at most one view per master per calendar day in the local MASTER_Looked table and
        // reports to the server only when that row is inserted or changed. For example, a row
        // dated an earlier day is updated to today and SEND_PREVIEW_COUNT runs. Opening the same
        // profile again that day finds today's string and sends nothing.
        ContentValues cv = new ContentValues();
        DBHelper2 dbHelper = new DBHelper2(this);
        SQLiteDatabase db;
        try {
            // If the writable database cannot be opened, the code falls back to a readable handle.
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException ex){
            db = dbHelper.getReadableDatabase();
        }

        Date currentDate = new Date(); //Сегодняшняя дата
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()); //Формат краткой даты
        // Days are compared as dd.MM.yyyy strings in the default locale and time zone, so a new
        // day starts at local midnight.
        String str_curr_datetime = dateFormat.format(currentDate);

        // Only the first matching row is read.
        Cursor c_looked = db.rawQuery("select * from MASTER_Looked where id_REG=?", new String[]{Integer.toString(id_REG)});

                if (c_looked != null) {
                    int id_looked = 0;
                    String date_look = "";

                    if (c_looked.moveToFirst()) {
                        // A found row is recognised by a non-zero _id. If there is no row,
                        // id_looked stays 0 and the insert branch runs.
                        id_looked = c_looked.getInt(c_looked.getColumnIndexOrThrow("_id")); //id записи
                        date_look = c_looked.getString(c_looked.getColumnIndexOrThrow("date_look"));
                    }

                if (id_looked != 0) {  //Если запись в БД имеется  id больше нуля, в базе может быть только одна запись

                if (!str_curr_datetime.equals(date_look)) { //Перезаписываем только если не равно, а если равно -посылать не надо, уже смотрел сегодня
                    cv.clear();
                    cv.put("date_look", str_curr_datetime); //дата, когда смотрели профиль мастера
                    db.beginTransaction();                                                         //займем монопольный доступ к БД
                    db.update("MASTER_Looked", cv, "_id=?", new String[]{Integer.toString(id_looked)});
                    db.setTransactionSuccessful();
                    // The report is sent only after the local write is committed. Nothing waits
                    // for the server's reply or checks it.
                    db.endTransaction();

                    SEND_PREVIEW_COUNT(); // вызываем и отсылаем на сервер в табл. просмотр раз в день
                }
                }
                else
                {
                    cv.clear();
                    cv.put("date_look", str_curr_datetime); //дата, когда смотрели профиль мастера в первый раз
                    cv.put("id_REG", id_REG);                 //id мастера

                    db.beginTransaction();                                                         //займем монопольный доступ к БД
                    db.insert("MASTER_Looked", null, cv);
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    SEND_PREVIEW_COUNT(); // вызываем и отсылаем на сервер в табл. просмотр раз в день
                }
                }

        // The cursor, database and helper are all closed before returning; the report started
        // above runs on its own socket and needs none of them.
        if (c_looked != null) c_looked.close();
        db.close();
        dbHelper.close();
    }

//*********************************** Отправить на сервер ***************************************
private void  SEND_PREVIEW_COUNT() {
    // Builds {command: preview, phone, id_REG_mastera} from the client's phone and the viewed
    // master's id_REG, then runs PREVIEW_Task; a JSON error drops the report.
    JSONObject jo_myJson_i = new JSONObject();
    try {
        jo_myJson_i.put("command", "preview");
        jo_myJson_i.put("phone", A_First_PHONE);     // телефон клиента который просматривал чужой профиль
        jo_myJson_i.put("id_REG_mastera", id_REG);  // id_REG того, чей профиль смотрел клиент
        PREVIEW_Task preview_task = new PREVIEW_Task(A_First_IP_SERVER, PORT_SERVER, jo_myJson_i.toString());
        preview_task.execute();
    } catch (JSONException e) {
    }
}

    /**
     * Sends one command and reads one UTF reply, which onPostExecute receives but does not use.
     * Unlike the other two tasks it has no retry: any IOException opens No_Connection at once,
     * whatever the value of repeat.
     */
    public class PREVIEW_Task extends AsyncTask<Void, Void, String> {
        String dstAddress;
        int dstPort;
        String msgToServer;
        String response = "";
        PREVIEW_Task(String addr, int port, String str_myJson) {
            dstAddress = addr;
            dstPort = port;
            this.msgToServer = str_myJson;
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

                // readUTF blocks until the reply arrives, so the socket stays open until the
                // server answers.
                response = dataInputStream.readUTF();

            } catch (UnknownHostException e) {
            }
            catch (IOException e) {
                Intent intent = new Intent(Client_Choose_Master.this, No_Connection.class);
                intent.putExtra("name_page", "Client_Choose_Master->send_to_server(String str_myJson)" +
                        " /SEND_PREVIEW_COUNT/");
                intent.putExtra("msgToServer", msgToServer);
                startActivity(intent);
            }
            finally {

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
        }
    }

}
