/*
 * Robolectric tests of the four-screen registration flow. A_First checks the agreement and fetches
 * the registration type. A_Top_City picks a region and city from the server's list or takes a
 * typed name. A_Reg checks the phone and role and sends the sms request. A_Confirm_Reg checks the
 * code, registers the user and opens the main screen. The static helpers open each screen in the
 * state the previous one leaves, hand activity results between A_Reg and A_Top_City by hand, and
 * empty the application's queue of started screens. Outcomes are checked in the server's logged
 * requests, in Pref and in the DB_PREF table.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Registration: A_First, A_Top_City, A_Reg, A_Confirm_Reg (jobs 1-4 of issue 4). */
public class RegistrationTest extends AppTestBase {

    // --- A_First: first launch, agreement, registration type ----------------------------------

    @Test
    public void firstLaunchAgreementAsksTheRegistrationTypeAndOpensReg() throws Exception {
        // typeReg and robotPhone are the values the server returns for get_type_reg, and the test
        // checks that both reach Pref.
        server.typeReg = 2;
        server.robotPhone = "9000000003";
        A_First a = Robolectric.buildActivity(A_First.class).setup().get();
        // check_connect is sent when the screen is created, so the test waits for it before
        // clicking anything.
        waitUntil(() -> server.requests("check_connect").size() == 1);

        a.findViewById(R.id.btn_first).performClick();       // agreement not ticked
        assertEquals("Для продолжения Вы должны принять соглашение", toast());
        // Without the tick, no get_type_reg request is sent.
        assertTrue(server.requests("get_type_reg").isEmpty());

        a.findViewById(R.id.check_agreement).performClick();
        a.findViewById(R.id.btn_first).performClick();
        waitUntil(a::isFinishing);
        // The request carries the app's version in its "ver" field.
        assertEquals("3.3.2", server.requests("get_type_reg").get(0).optString("ver"));
        assertEquals(2, Pref.getInstance(a).getTYPE_REG());
        assertEquals("9000000003", Pref.getInstance(a).getROBOT_PHONE());
        // started() empties the queue, so this shows A_Reg was the only screen started.
        assertEquals(List.of(A_Reg.class.getName()), started());
    }

    // --- A_Top_City: region and city -----------------------------------------------------------

    @Test
    public void cityFromTheServersListOrTypedReachesReg() throws Exception {
        A_Reg a = openReg();

        A_Top_City t = openTopCity(a);
        t.findViewById(R.id.btn_top_city_choose).performClick();   // nothing chosen yet
        assertEquals("Проверьте указанные Регион и Город", toast());
        assertFalse(t.isFinishing());
        select(t, R.id.spinner_region, 6);                           // Республика Татарстан
        Spinner cities = t.findViewById(R.id.spinner_city);
        // The city list follows the chosen region and ends with the "not in list" entry. For this
        // region, index 2 is a city and index 4 is that last entry.
        assertEquals("НАБЕРЕЖНЫЕ ЧЕЛНЫ", cities.getAdapter().getItem(2));
        assertEquals("--моего города нет в списке--", cities.getAdapter().getItem(4));
        select(t, R.id.spinner_city, 2);
        t.findViewById(R.id.btn_top_city_choose).performClick();
        // returnToReg passes A_Top_City's result to A_Reg, which fills the city field and writes
        // the city and the region code to DB_PREF.
        returnToReg(a, t);
        assertEquals("НАБЕРЕЖНЫЕ ЧЕЛНЫ", ((TextView) a.findViewById(R.id.etCity)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.etCity).getVisibility());
        DBUse db = new DBUse(a, "DB_PREF");
        assertEquals("НАБЕРЕЖНЫЕ ЧЕЛНЫ", db.DB_READ_PREF("city"));
        assertEquals("16", db.DB_READ_PREF("region_code"));
        // The region name goes to Pref, while its code goes to DB_PREF.
        assertEquals("Республика Татарстан", Pref.getInstance(a).getREGION());

        // A city the list lacks is typed in.
        t = openTopCity(a);
        select(t, R.id.spinner_region, 1);                           // Москва и область
        select(t, R.id.spinner_city, 5);                             // --моего города нет в списке--
        // Choosing the "not in list" entry shows the free-text city field.
        assertEquals(View.VISIBLE, t.findViewById(R.id.edTopCity).getVisibility());
        ((EditText) t.findViewById(R.id.edTopCity)).setText("Троицк");
        t.findViewById(R.id.btn_top_city_choose).performClick();
        returnToReg(a, t);
        // The typed name is stored in upper case: "Троицк" becomes "ТРОИЦК".
        assertEquals("ТРОИЦК", ((TextView) a.findViewById(R.id.etCity)).getText().toString());
        assertEquals("ТРОИЦК", db.DB_READ_PREF("city"));
        // The region code comes from the chosen region and not from the typed city.
        assertEquals("77", db.DB_READ_PREF("region_code"));
        // Each opening of A_Top_City fetches the list again, so two openings give two get_top_city
        // requests.
        assertEquals(2, server.requests("get_top_city").size());
    }

    @Test
    public void cityListShowsTheCitiesOfTheChosenRegion() throws Exception {
        A_Top_City t = openTopCity(openReg());
        Spinner cities = t.findViewById(R.id.spinner_city);
        select(t, R.id.spinner_region, 6);                           // Республика Татарстан
        assertEquals(5, cities.getCount());                          // the first entry, 3 cities, "not in list"
        select(t, R.id.spinner_region, 1);                           // Москва и область
        // Six entries means four cities between the first entry and the "not in list" entry.
        assertEquals(6, cities.getCount());
    }

    // --- A_Reg: phone and role -----------------------------------------------------------------

    @Test
    public void phoneAndRoleAreConfirmedAndSentBySms() throws Exception {
        A_Reg a = openReg();
        // chooseCity skips the A_Top_City screen and feeds its result straight to A_Reg. The city
        // is sent in upper case, as the request checked below shows.
        chooseCity(a, "Казань", "Республика Татарстан", "16");
        ((EditText) a.findViewById(R.id.etPhone)).setText("9123456789");
        a.findViewById(R.id.btn_master).performClick();
        // The number is shown as +7-XXX-XXX-XXXX in a dialog before anything is sent.
        assertEquals("Внимание!\nПроверьте Ваш номер: +7-912-345-6789", dialogText(R.id.tv_dialog_title));
        assertTrue(dialogText(R.id.tv_dialog_text).contains("ожидайте ЗВОНОК от нашего робота"));
        // No sms request leaves the app until the dialog's next button is clicked.
        assertTrue(server.requests("sms").isEmpty());

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();
        waitUntil(a::isFinishing);
        JSONObject sms = server.requests("sms").get(0);
        Pref p = Pref.getInstance(a);
        assertEquals("9123456789", sms.getString("phone"));
        assertEquals("КАЗАНЬ", sms.getString("city"));
        assertEquals("master", sms.getString("type"));
        assertEquals(1, sms.getInt("operator"));                     // the robot's call
        // The code sent is the one kept in Pref, a six-digit number, and A_Confirm_Reg compares
        // what the user types with it.
        assertEquals(p.getCODE(), sms.getLong("code"));
        assertTrue(p.getCODE() >= 100000 && p.getCODE() <= 999999);
        assertEquals("9123456789", p.getPHONE());
        assertEquals(1, p.getOPERATOR());
        DBUse db = new DBUse(a, "DB_PREF");
        assertEquals("master", db.DB_READ_PREF("type"));
        assertEquals("КАЗАНЬ", db.DB_READ_PREF("city"));
        assertEquals("16", db.DB_READ_PREF("region_code"));
        assertEquals(List.of(A_Confirm_Reg.class.getName()), started());
    }

    @Test
    public void phoneThatBreaksTheRuleIsRefusedAndNothingSent() {
        A_Reg a = openReg();
        chooseCity(a, "Казань", "Республика Татарстан", "16");

        // Each case breaks a different rule: a first digit other than 9, too few digits, and a
        // character that is not a digit, which gets its own message naming the character.
        String[][] cases = {
                {"8123456789", "Проверьте правильность ввода номера и города"},  // not starting with 9
                {"912345678", "Проверьте правильность ввода номера и города"},   // 9 digits
                {"91234-6789", "Номер содержит недопустимый символ '-'"},
        };
        for (String[] c : cases) {
            ((EditText) a.findViewById(R.id.etPhone)).setText(c[0]);
            a.findViewById(R.id.btn_master).performClick();
            assertEquals(c[0], c[1], toast());
            assertNull(c[0], ShadowDialog.getLatestDialog());   // no "Проверьте Ваш номер" dialog
        }
        assertTrue(server.requests("sms").isEmpty());
        // PHONE stays empty, so a refused number is never stored.
        assertEquals("", Pref.getInstance(a).getPHONE());
    }

    // --- A_Confirm_Reg: the code ---------------------------------------------------------------

    @Test
    public void robotsCallFillsTheCodeAndRegistersTheMaster() throws Exception {
        A_Confirm_Reg a = openConfirm("master", 0);
        Context app = RuntimeEnvironment.getApplication();
        // The phone-state broadcast is sent and the looper idled, so pending receiver work runs
        // before the ringing state is set.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // A ringing call from ROBOT_PHONE, as set by openConfirm, counts as the robot's call:
        // Pref's call counter becomes 1.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+79000000001");
        assertEquals(1, Pref.getInstance(app).getCall());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the timer's next tick
        // On that tick the stored code is put into the field and submitted without a click.
        assertEquals("654321", ((EditText) a.findViewById(R.id.et_egree)).getText().toString());
        waitUntil(a::isFinishing);
        JSONObject reg = server.requests("reg").get(0);
        assertEquals(654321, reg.getLong("code"));
        assertEquals("master", reg.getString("type"));
        int id = server.users.get("9123456789").idReg;
        // The id_REG the server returns is stored in DB_PREF as text.
        assertEquals(Integer.toString(id), new DBUse(a, "DB_PREF").DB_READ_PREF("id_REG"));
        assertEquals(1, Pref.getInstance(a).getREG());
        assertEquals(List.of(Master_Main.class.getName()), started());
        // A pending job with id 1 shows that the job was scheduled after registration.
        assertEquals(1, app.getSystemService(JobScheduler.class).getPendingJob(1).getId());   // SetUpAlarm
        waitUntil(() -> !server.requests("new_read_msg").isEmpty());                          // NetReceiveMSG
    }

    @Test
    public void noStoredTypeAsksForTheProfile() throws Exception {
        // An empty type means no role was chosen, so the screen asks for one after it accepts the
        // code.
        A_Confirm_Reg a = openConfirm("", 0);
        ((EditText) a.findViewById(R.id.et_egree)).setText("654321");
        a.findViewById(R.id.btn_confirm_reg).performClick();
        // The reminder dialog appears only after the server has answered, so the test waits for
        // it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Напоминание", dialogText(R.id.tv_dialog_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();   // "Я Клиент"
        assertEquals("client", new DBUse(a, "DB_PREF").DB_READ_PREF("type"));
        assertEquals(List.of(Client_Main.class.getName()), started());
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedLocalWriteIsMendedBySyncData() throws Exception {
        server.addUser("9111111111", "client", "МОСКВА", "77");
        int id = server.addUser("9123456789", "master", "КАЗАНЬ", "16").idReg;
        A_Confirm_Reg a = openConfirm("master", 0);
        // The first write of id_REG is lost (the row is left as it was).
        SQLiteDatabase db = new DBHelper(a).getWritableDatabase();
        // The trigger ignores only the first update of id_REG and deletes the fail_once row while
        // doing so. One write is lost and the next one succeeds.
        db.execSQL("create table fail_once (x)");
        db.execSQL("insert into fail_once values (1)");
        db.execSQL("create trigger lose_id before update of id_REG on DB_PREF when exists (select 1 from fail_once) "
                + "begin delete from fail_once; select raise(ignore); end");
        db.close();

        ((EditText) a.findViewById(R.id.et_egree)).setText("654321");
        a.findViewById(R.id.btn_confirm_reg).performClick();
        waitUntil(a::isFinishing);
        // Because id_REG did not change after the write, the screen sends sync_data tagged
        // "A_Confirm" with the server's id, and then stores that id.
        JSONObject sync = server.requests("sync_data").get(0);
        assertEquals("A_Confirm", sync.getString("info"));
        assertEquals(id, sync.getInt("id_REG"));
        assertEquals(Integer.toString(id), new DBUse(a, "DB_PREF").DB_READ_PREF("id_REG"));
        assertEquals(1, Pref.getInstance(a).getREG());
        assertEquals(List.of(Master_Main.class.getName()), started());
    }

    @Test
    public void failedSyncDataOpensNoConnection() throws Exception {
        A_Confirm_Reg a = openConfirm("master", 0);
        SQLiteDatabase db = new DBHelper(a).getWritableDatabase();   // the write of id_REG is lost
        // This trigger has no fail_once guard, so every write of id_REG is ignored and sync_data
        // cannot repair it.
        db.execSQL("create trigger lose_id before update of id_REG on DB_PREF begin select raise(ignore); end");
        db.close();

        ((EditText) a.findViewById(R.id.et_egree)).setText("654321");
        a.findViewById(R.id.btn_confirm_reg).performClick();
        // The address is changed after the click, and the later sync_data request still uses it.
        a.A_First_IP_SERVER = "127.0.0.2";                            // sync_data finds no server there
        Application app = RuntimeEnvironment.getApplication();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(No_Connection.class.getName(), i.getComponent().getClassName());
        // The failed request reaches No_Connection as JSON text in the msgToServer extra.
        assertEquals("sync_data", new JSONObject(i.getStringExtra("msgToServer")).getString("command"));
    }

    @Test
    public void wrongCodeIsRefusedAndNothingSent() {
        A_Confirm_Reg a = openConfirm("master", 0);
        // The screen shows the number being confirmed in the +7-XXX-XXX-XXXX form.
        assertTrue(((TextView) a.findViewById(R.id.text_confirm)).getText().toString()
                .contains("(+7-912-345-6789)"));
        ((EditText) a.findViewById(R.id.et_egree)).setText("111111");
        a.findViewById(R.id.btn_confirm_reg).performClick();
        assertEquals("Неверный код", toast());
        assertTrue(server.requests("reg").isEmpty());
        assertEquals(0, Pref.getInstance(a).getREG());
        // id_REG keeps "0", the value it had before registration.
        assertEquals("0", new DBUse(a, "DB_PREF").DB_READ_PREF("id_REG"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void afterTheTimerGetTheCodeAgainGoesBackToRegWithTheNextStep() throws Exception {
        A_Confirm_Reg a = openConfirm("client", 0);
        Button again = a.findViewById(R.id.btn_not_come);
        // The resend button stays disabled while the countdown runs.
        assertFalse(again.isEnabled());

        // 181 seconds is just past a three-minute countdown, which stops at "00:00" and enables
        // the resend button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals("00:00", ((TextView) a.findViewById(R.id.tv_timedown)).getText().toString());
        assertTrue(again.isEnabled());
        assertEquals("Получить код по SMS", again.getText().toString());
        // Second_Reg 1 marks a second attempt, and it switches A_Reg to the SMS step checked
        // below.
        assertEquals(1, Pref.getInstance(a).getSecond_Reg());

        again.performClick();
        assertTrue(a.isFinishing());
        assertEquals(List.of(A_Reg.class.getName()), started());

        // A_Reg comes back filled in and now offers the SMS step.
        A_Reg reg = openReg();
        assertEquals("9123456789", ((EditText) reg.findViewById(R.id.etPhone)).getText().toString());
        assertEquals("КАЗАНЬ", ((TextView) reg.findViewById(R.id.etCity)).getText().toString());
        reg.findViewById(R.id.btn_client).performClick();
        assertTrue(dialogText(R.id.tv_dialog_text).contains("ожидайте SMS от нашего робота"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();
        waitUntil(reg::isFinishing);
        assertEquals(0, server.requests("sms").get(0).getInt("operator"));   // by SMS this time
    }

    // --- helpers -------------------------------------------------------------------------------

    /** A_Reg as A_First opens it, with the phone permission granted (the robot's call needs it). */
    static A_Reg openReg() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(A_Reg.class).setup().get();
    }

    /** The user taps the city icon; A_Top_City answers with this choice. */
    static void chooseCity(A_Reg a, String city, String region, String code) {
        a.findViewById(R.id.img_top_city).performClick();
        // This consumes the activity's request. started() then empties the application's queue,
        // which checks that A_Top_City was the only screen started.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(List.of(A_Top_City.class.getName()), started());
        // A_Top_City receives the server port through the PORT_SERVER extra.
        assertEquals(15000, asked.getIntExtra("PORT_SERVER", 0));
        Intent answer = new Intent().putExtra("name_top_city", city)
                .putExtra("name_region", region).putExtra("name_region_code", code);
        // receiveResult delivers the answer to A_Reg as if A_Top_City had finished with this
        // intent.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    /** The user taps A_Reg's city icon and A_Top_City opens with the server's cities. */
    static A_Top_City openTopCity(A_Reg a) throws Exception {
        a.findViewById(R.id.img_top_city).performClick();
        // peek leaves the request queued, so returnToReg can consume it when the result is
        // delivered.
        Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        A_Top_City t = Robolectric.buildActivity(A_Top_City.class, asked).setup().get();
        // The region spinner has no adapter until the server's list has loaded.
        waitUntil(() -> ((Spinner) t.findViewById(R.id.spinner_region)).getAdapter() != null);
        return t;
    }

    static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // Idling the main looper delivers the selection callback, which refills views that depend
        // on it, such as the city list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A_Top_City has finished: A_Reg gets its result. */
    static void returnToReg(A_Reg a, A_Top_City t) {
        assertTrue(t.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        // The request left queued by openTopCity is taken here, and started() clears the
        // application's copy of the same launch.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(List.of(A_Top_City.class.getName()), started());
        // The intent A_Top_City actually set is delivered, so A_Reg reads exactly that screen's
        // extras.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(t).getResultIntent());
    }

    /** A_Confirm_Reg in the state A_Reg leaves after the server took the sms request. */
    static A_Confirm_Reg openConfirm(String type, int typeReg) {
        Pref p = Pref.getInstance(RuntimeEnvironment.getApplication());
        p.setTYPE_REG(typeReg);
        p.setROBOT_PHONE("9000000001");
        p.setPHONE("9123456789");
        // 654321 is the code the confirmation tests either type in or receive through the robot's
        // call.
        p.setCODE(654321);
        p.setREGION("Республика Татарстан");
        DBUse db = new DBUse(null, "DB_PREF");
        db.DB_EDIT_PREF("type", type, 0);
        db.DB_EDIT_PREF("city", "КАЗАНЬ", 0);
        db.DB_EDIT_PREF("region_code", "16", 0);
        return Robolectric.buildActivity(A_Confirm_Reg.class).setup().get();
    }

    /** Class names of the screens started since the last call, oldest first. */
    static List<String> started() {
        List<String> names = new ArrayList<>();
        Intent i;
        // Robolectric returns the newest started intent first, and the loop runs until the queue
        // is empty, so the next check starts from an empty queue.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Inserting at index 0 reverses the newest-first order into oldest-first.
            names.add(0, i.getComponent().getClassName());
        }
        return names;
    }


    static String dialogText(int id) {
        // If no dialog has been shown, getLatestDialog returns null and the next line throws.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
