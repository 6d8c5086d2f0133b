package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.RegistrationTest.dialogText;
import static ru.dorvivia.t_muzh_na_chas.RegistrationTest.started;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Later starts through A_First and Check_Connect; no server: the start's toast and No_Connection (jobs 5-6 of issue 4). */
public class LaterStartTest extends AppTestBase {

    @Test
    public void registeredStartChecksTheServerFetchesTheRegionAndOpensTheMainScreen() throws Exception {
        // The server knows this phone as a master in region 16, while the install stores the same
        // id with an empty region code, so the code has to come from the server.
        int id = server.addUser("9123456789", "master", "КАЗАНЬ", "16").idReg;
        registered("master", "", id);
        A_First a = Robolectric.buildActivity(A_First.class).setup().get();
        // The first-start button stays hidden for a registered install.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_first).getVisibility());
        waitUntil(a::isFinishing);
        // The first check_connect request carries the stored id and phone.
        JSONObject check = server.requests("check_connect").get(0);
        assertEquals(id, check.getInt("id_reg"));
        assertEquals("9123456789", check.getString("phone"));
        assertEquals(List.of(Master_Main.class.getName()), started());
        DBUse db = new DBUse(a, "DB_PREF");
        // The region code may be stored after the main screen has already started, so it is
        // awaited on its own.
        waitUntil(() -> "16".equals(db.DB_READ_PREF("region_code")));
        assertEquals(id, server.requests("get_region_code").get(0).getInt("id_REG"));
    }

    @Test
    public void registeredWithNoTypeChoosesTheProfileInDialog31() {
        // Each entry holds the button text, the type then stored and the screen then started. The
        // client answer is the dialog's next button and the master answer is its cancel button.
        String[][] choices = {{"Я Клиент", "client", Client_Main.class.getName()},
                {"Я Мастер", "master", Master_Main.class.getName()}};
        for (String[] c : choices) {
            // With an empty type, A_First asks which profile to use instead of starting a main
            // screen.
            registered("", "16", 7);
            A_First a = Robolectric.buildActivity(A_First.class).setup().get();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals("Напоминание", dialogText(R.id.tv_dialog_title));
            assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_first).getVisibility());

            int button = c[1].equals("client") ? R.id.dialog_btn_next : R.id.dialog_btn_cansel;
            assertEquals(c[0], ((Button) d.findViewById(button)).getText().toString());
            d.findViewById(button).performClick();

            assertEquals(c[1], new DBUse(a, "DB_PREF").DB_READ_PREF("type"));
            assertEquals(c[2], started().get(0));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void startWithNoServerShowsTheToastAndStays() throws Exception {
        startAtAndSeeTheToast("127.0.0.2"); // nothing listens there
    }

    @Test
    public void startWithAnUnknownServerNameShowsTheToastAndStays() throws Exception {
        startAtAndSeeTheToast("server.invalid"); // no such host
    }

    /** A registered master starts with the server at this address: the toast shows, the screen stays. */
    private static void startAtAndSeeTheToast(String serverAddress) throws Exception {
        registered("master", "16", 7);
        Pref p = Pref.getInstance(RuntimeEnvironment.getApplication());
        // Both address fields are set, so neither of them reaches the test server.
        p.IP_SERVER1 = p.IP_SERVER2 = serverAddress;
        A_First a = Robolectric.buildActivity(A_First.class).setup().get();
        // Waits for either outcome, a toast or finishing, so a wrong outcome fails the assertions
        // instead of timing out.
        waitUntil(() -> !toast().isEmpty() || a.isFinishing());
        assertEquals("Сервер временно не доступен, попробуйте не много позже.", toast());
        assertFalse(a.isFinishing());
        assertEquals(List.of(), started());
    }

    @Test
    public void regionAskedOfAnUnknownServerNameIsNotStored() throws Exception {
        int id = server.addUser("9123456789", "master", "КАЗАНЬ", "16").idReg;
        registered("master", "", id);
        A_First a;
        // The address changes inside the block, after the check has already gone to the working
        // server. Only the region request made later uses the unknown host.
        synchronized (server) { // the stand-in answers the check only after this block
            a = Robolectric.buildActivity(A_First.class).setup().get();
            Pref.getInstance(a).setIP_SERVER("server.invalid"); // the region request finds no such host
        }
        waitUntil(a::isFinishing);
        assertEquals(List.of(Master_Main.class.getName()), started());
        // Two seconds of idling the main looper let the failed region request finish and run any
        // posted callback before the stored value is checked.
        long end = System.currentTimeMillis() + 2000; // time for the region request to fail
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The region code stays empty, so the failed lookup wrote nothing.
        assertEquals("", new DBUse(a, "DB_PREF").DB_READ_PREF("region_code"));
    }

    @Test
    public void failedSendOpensNoConnection() throws Exception {
        Pref p = Pref.getInstance(RuntimeEnvironment.getApplication());
        p.IP_SERVER1 = p.IP_SERVER2 = "127.0.0.2"; // nothing listens there
        A_Reg a = RegistrationTest.openReg();
        RegistrationTest.chooseCity(a, "Казань", "Республика Татарстан", "16");
        ((EditText) a.findViewById(R.id.etPhone)).setText("9123456789");
        a.findViewById(R.id.btn_client).performClick();
        // Confirming in the dialog starts the background send to the dead address.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();

        // A_Reg tries again every 2 s, six times, before it gives up.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The No_Connection intent is read from the application's shadow rather than the
        // activity's.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(No_Connection.class.getName(), i.getComponent().getClassName());
        // The extras name the failing method and carry the undelivered JSON, an sms command.
        assertEquals("A_Reg->send_to_server(String str_myJson)", i.getStringExtra("name_page"));
        assertEquals("sms", new JSONObject(i.getStringExtra("msgToServer")).getString("command"));
        // After the failure the phone is not stored and A_Reg stays open.
        assertEquals("", p.getPHONE());
        assertFalse(a.isFinishing());

        No_Connection n = Robolectric.buildActivity(No_Connection.class, i).setup().get();
        assertEquals("Сообщить об ошибке", ((Button) n.findViewById(R.id.btn_alarm)).getText().toString());
        n.findViewById(R.id.btn_back_error).performClick();
        assertTrue(n.isFinishing());
    }

    /** A registered install: REG=1, this id_REG, phone and city stored. */
    static void registered(String type, String regionCode, int idReg) {
        Pref p = Pref.getInstance(RuntimeEnvironment.getApplication());
        p.setREG(1);
        p.setPHONE("9123456789");
        p.setREGION("Республика Татарстан");
        DBUse db = new DBUse(null, "DB_PREF");
        db.DB_EDIT_PREF("id_REG", Integer.toString(idReg), 0);
        // An empty type leads A_First to the profile dialog, and an empty region code leads to
        // asking the server for it.
        db.DB_EDIT_PREF("type", type, 0);
        db.DB_EDIT_PREF("city", "КАЗАНЬ", 0);
        db.DB_EDIT_PREF("region_code", regionCode, 0);
    }
}
