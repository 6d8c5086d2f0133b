/*
 * Checks that the alarm button on No_Connection mails a diagnostic report over SMTP. The test
 * points the app at a local SmtpStandIn server through the smtp.host and smtp.port system
 * properties. It fills Pref and the DB_PREF table with identity values and opens the screen with
 * the failed page and request as extras. It then parses the captured mail and looks for each
 * key=value; entry in its body.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import smtp.SmtpStandIn;

public class NoConnectionReportTest extends AppTestBase {

    @Test
    public void theReportButtonMailsTheDiagnostic() throws Exception {
        try (SmtpStandIn smtp = new SmtpStandIn()) {
            // System properties are shared by the whole JVM, which is why the finally block clears
            // both of them for later tests.
            System.setProperty("smtp.host", "127.0.0.1");
            System.setProperty("smtp.port", Integer.toString(smtp.port()));
            Pref.getInstance(null).setPHONE("9161234567");
            Pref.getInstance(null).setIP_CLIENT("127.0.0.1 ver=3.3.2");
            DBUse pref = new DBUse(null, "DB_PREF");
            pref.DB_EDIT_PREF("id_REG", "42", 0);
            pref.DB_EDIT_PREF("city", "Казань", 0);
            pref.DB_EDIT_PREF("region_code", "16", 0);
            pref.DB_EDIT_PREF("type", "client", 0);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), No_Connection.class)
                    .putExtra("name_page", "Client_Main").putExtra("msgToServer", "{\"command\":\"count\"}");
            No_Connection n = Robolectric.buildActivity(No_Connection.class, intent).setup().get();

            n.findViewById(R.id.btn_alarm).performClick();
            // The mail count below is checked only once isFinishing is true, so the test depends
            // on the screen finishing after it has handed the mail to the server.
            waitUntil(n::isFinishing);

            assertEquals(1, smtp.mails().size());
            SmtpStandIn.Mail mail = smtp.mails().get(0);
            assertEquals("sender@app.example", mail.user);
            assertEquals("feedback@app.example", mail.to.get(0));
            // The raw DATA text is parsed back into a MimeMessage, so the subject and body are
            // read as decoded values and not as raw headers.
            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(mail.data.getBytes(StandardCharsets.UTF_8)));
            assertEquals("No connection", m.getSubject());
            String body = m.getContent().toString();
            // (?s) lets .* run across line breaks. Only a digit after date_send= is required,
            // because the send time changes from run to run.
            assertTrue(body.matches("(?s).*date_send=[0-9].*"));
            for (String line : new String[]{"id_REG=42;", "PHONE=9161234567;", "CITY=Казань;", "REGION_CODE=16;",
                    "TYPE=client;", "IP_CLIENT=127.0.0.1 ver=3.3.2;", "name_page=Client_Main;", "msgToServer={\"command\":\"count\"}"}) {
                assertTrue(line, body.contains(line));
            }
        } finally {
            System.clearProperty("smtp.host");
            System.clearProperty("smtp.port");
        }
    }
}
