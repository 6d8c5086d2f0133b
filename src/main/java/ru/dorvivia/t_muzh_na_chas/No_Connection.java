/*
 * Screen with three choices: close it, email a "No connection" report, or open this app's store
 * page. onCreate gathers the report fields first. The phone and client IP come from Pref, the
 * city, region code, registration id and type come from the first DB_PREF row, and the page name
 * and server message come from the launching intent. The report button turns these fields into a
 * plain-text body, builds an authenticated SMTP session, and hands the message to SendMailTask.
 * SendMailTask sends it off the main thread behind a progress dialog, then closes the screen.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

//========================================================================================//
public class No_Connection extends Activity implements OnClickListener {

    Button btn_alarm, btn_back_error, btn_chk_alarm;
    ImageView img_conn_back;

    /**
     * Any field left unset, whether there is no DB_PREF row or no intent extra, stays null and
     * appears as "null" in the mail text; A_First_id_REG stays 0.
     */
    String date_send, A_First_PHONE, A_First_CITY, A_First_REGION_CODE, A_First_TYPE;
    String A_First_IP_CLIENT, name_page, msgToServer;
    int A_First_id_REG;

    private Multipart _multipart;

    /**
     * This address is used both as the SMTP login and as the From address of the report.
     */
    final private static String username = "sender@app.example";
    final private static String password = "YOUR_PASSWORD";

    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_connection);
        ctx = this;

        btn_back_error = findViewById(R.id.btn_back_error);
        btn_back_error.setOnClickListener(this);

        btn_alarm = findViewById(R.id.btn_alarm);
        btn_alarm.setOnClickListener(this);

        img_conn_back = findViewById(R.id.img_conn_back);
        img_conn_back.setOnClickListener(this);

        btn_chk_alarm = findViewById(R.id.btn_chk_alarm);
        btn_chk_alarm.setOnClickListener(this);

        //-----------------------------------------------------//
        // запросим первоначальную информацию
        A_First_PHONE = Pref.getInstance(ctx).getPHONE();
        // Pref values are read once, so the report reflects the state when the screen opened, not
        // when the button is pressed.
        A_First_IP_CLIENT = Pref.getInstance(ctx).getIP_CLIENT();

        // запросим первоначальную информацию
        DBUse DB_USE = new DBUse(ctx, "DB_PREF");
        String selectQuery = "select * from DB_PREF";
        Cursor c = DB_USE.DB_READ_CURSOR(selectQuery, null);
        // If the cursor is null or the table is empty, the four database fields keep their
        // defaults.
        if (c != null) {
            // Only the first row is read; any further rows are ignored.
            if (c.moveToFirst()) {
                A_First_CITY = c.getString(c.getColumnIndexOrThrow("city"));
                A_First_REGION_CODE = c.getString(c.getColumnIndexOrThrow("region_code"));
                A_First_id_REG = c.getInt(c.getColumnIndexOrThrow("id_REG"));
                A_First_TYPE = c.getString(c.getColumnIndexOrThrow("type"));
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }

        //-----------------------------------------------------//
        Intent intent = getIntent();
        // A missing extra yields null here.
        name_page = intent.getStringExtra("name_page");
        msgToServer = intent.getStringExtra("msgToServer");

        // The date also comes from the moment the screen opened, not from the moment of sending.
        date_send = Pref.getInstance(ctx).getDate();
        //-----------------------------------------------------//
    }

    //--------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------//
    @Override
    public void onClick(View v) {
        // The back button and the back image act the same way, and each tap matches at most one of
        // these separate checks.
        if (v.getId() == R.id.btn_back_error) {
            finish();
        }
        if (v.getId() == R.id.img_conn_back) {
            finish();
        }

        if (v.getId() == R.id.btn_alarm) {
            // The body is a newline, then "info:", then one key=value; entry per line, with
            // msgToServer last and no semicolon, for example "date_send=X;" then " " and a newline
            // before "id_REG=5;".
            String Subject = "No connection";
            String text = "\ninfo:";
            text = text + "\ndate_send=" + date_send + ";";
            text = text + " \nid_REG=" + A_First_id_REG + ";";
            text = text + " \nPHONE=" + A_First_PHONE + ";";

            text = text + " \nCITY=" + A_First_CITY + ";";
            text = text + " \nREGION_CODE=" + A_First_REGION_CODE + ";";
            text = text + " \nTYPE=" + A_First_TYPE + ";";

            text = text + " \nIP_CLIENT=" + A_First_IP_CLIENT + ";";

            text = text + " \nname_page=" + name_page + ";";
            text = text + " \nmsgToServer=" + msgToServer;

            // sendMail returns at once; the actual sending happens in the background task.
            sendMail("feedback@app.example", Subject, text);

        }

        if (v.getId() == R.id.btn_chk_alarm) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_muzh_na_chas"));
                startActivity(intent);
            } catch (Exception e) {
                CustomToast.makeText(this,
                        "Попробуйте еще раз",
                        Toast.LENGTH_SHORT, "warning").show();
            }
        }
    }

    //--------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------//
    private void sendMail(String email, String subject, String messageBody) {
        // A new session is built for each report.
        Session session = createSessionObject();

        try {
            // If building the message fails, the exception is swallowed, no task starts and no
            // dialog appears, so the screen stays open.
            Message message = createMessage(email, subject, messageBody, session);
            new SendMailTask().execute(message);
        } catch (MessagingException e) {
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Wraps the file at the given path in a MIME part, names the part with that same path string,
     * and appends it to _multipart.
     */
    public void addAttachment(String filename) throws Exception {
        BodyPart messageBodyPart = new MimeBodyPart();
        FileDataSource source = new FileDataSource(filename);
        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(filename);

        _multipart.addBodyPart(messageBodyPart);
    }

    private Message createMessage(String email, String subject, String messageBody, Session session) throws MessagingException, UnsupportedEncodingException {
        Message message = new MimeMessage(session);
        // Building an address with a display name can throw UnsupportedEncodingException, which is
        // why this method declares it.
        message.setFrom(new InternetAddress(username, "МУЖ на ЧАС"));
        // The recipient's display name is the address itself.
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(email, email));
        message.setSubject(subject);
        message.setText(messageBody);
        return message;
    }

    private Session createSessionObject() {
        Properties properties = new Properties();
        // Authenticated SMTP on port 587, upgraded to TLS with STARTTLS before login. The system
        // properties "smtp.host" and "smtp.port", when set, point it at another server (a test's).
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.host", System.getProperty("smtp.host", "smtp.mail.ru"));
        properties.put("mail.smtp.port", System.getProperty("smtp.port", "587"));
        // Because mail.smtp.auth is true, the transport asks this authenticator for the login when
        // it connects.
        return Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
    }

    //--------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------//
    private class SendMailTask extends AsyncTask<Message, Void, Void> {
        /**
         * The dialog is created in onPreExecute and dismissed in onPostExecute, both on the UI
         * thread.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user cannot dismiss it and the screen stays
            // blocked until the send returns.
            progressDialog = ProgressDialog.show(No_Connection.this, "Пожалуйста ожидайте", "Идет отправка сообщения об ошибке. Спасибо за информирование.", true, false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // The screen closes after every attempt, because doInBackground swallows send
            // failures.
            finish();
        }

        @Override
        protected Void doInBackground(Message... messages) {
            try {
                // Transport.send connects, sends and closes on its own; only the first message
                // passed in is sent.
                Transport.send(messages[0]);
            } catch (MessagingException e) {
            }
            return null;
        }
    }
}
