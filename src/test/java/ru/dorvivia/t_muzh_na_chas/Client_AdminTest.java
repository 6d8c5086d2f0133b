/*
 * Robolectric tests of the company-admin screen, run against the shared `server` from AppTestBase.
 * adminController reaches Client_Admin the way a user does: it registers a client, has the server
 * make that client a company admin, and polls until the company name is stored in DB_PREF under
 * ddd. It then follows the profile's admin button. Every test but the adapter one starts there.
 * The tests cover attaching and detaching a master by phone, the phone-length check, a reply that
 * outlives the closed screen, a retried list request, and row colouring when a list row is reused.
 * Dialogs are answered with answerDialog and background work is awaited with waitUntil.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class Client_AdminTest extends AppTestBase {

    /**
     * Ten digits, a length the screen accepts, unlike the nine-digit number in
     * aPhoneOfTheWrongLengthIsRefused.
     */
    static final String MASTER = "9007770001";


    /** The open dialog's text, then its "Ok"/"Продолжить". */
    static String answerDialog() {
        // Only the most recently shown dialog is read, so callers first wait until the expected
        // dialog is the latest one. The text is read before the click because the click may close
        // this dialog or open the next.
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString();
        d.findViewById(R.id.dialog_btn_next).performClick();
        return text;
    }

    /** A company admin: the server's SET_ADMIN reaches DB_PREF ddd through the poll; the profile's admin button opens Client_Admin. */
    static ActivityController<Client_Admin> adminController() throws Exception {
        Client_MessageTest.registerClient();
        server.makeCompanyAdmin(Client_MessageTest.PHONE, "РЕМОНТ-СЕРВИС");
        // The admin button is asserted visible right after the profile is set up, so the profile
        // is built only once ddd holds the company name.
        Client_MessageTest.poll(() -> "РЕМОНТ-СЕРВИС".equals(new DBUse(null, "DB_PREF").DB_READ_PREF("ddd")));
        Client_Profil p = Robolectric.buildActivity(Client_Profil.class).setup().get();
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_client_admin).getVisibility());
        p.findViewById(R.id.btn_client_admin).performClick();
        // Under Robolectric the click only records the intent. The same intent then builds
        // Client_Admin, so any extras the profile adds reach the admin screen.
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(Client_Admin.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(Client_Admin.class, i).setup();
    }

    static Client_Admin openAdmin() throws Exception {
        return adminController().get();
    }

    /** Job 4: attach a master by phone, list the company's masters, detach one by a long press. */
    @Test
    public void attachListAndDetachAMaster() throws Exception {
        Client_Admin a = openAdmin();
        server.addUser(MASTER, "master", "МОСКВА", "77");
        // Registers the phone on the server as a master with a name and a city. These are the
        // values the list row shows later.
        server.addMaster(MASTER, "ИВАНОВ", "ИВАН", 0, "1000");

        ((EditText) a.findViewById(R.id.ed_add_nomer_master)).setText(MASTER);
        a.findViewById(R.id.img_add_nomer_master).performClick();
        // The attach runs in the background, and its result dialog appears only once the reply is
        // handled.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Номер успешно добавлен к Вашей компании.", answerDialog());
        assertTrue(server.companies.get("РЕМОНТ-СЕРВИС").members.containsKey(MASTER));

        a.findViewById(R.id.btn_admin_look).performClick();
        ListView lv = a.findViewById(R.id.lv_admin_look_master);
        // Waits for an adapter holding exactly one row, the master just attached.
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // ListView creates child views only during layout; without this, getChildAt would return
        // null.
        Client_MessageTest.layout(lv);
        View row = lv.getChildAt(0);
        assertEquals("ИВАНОВ ИВАН ", ((TextView) row.findViewById(R.id.tv_fio_company_master)).getText().toString());
        assertEquals(MASTER, ((TextView) row.findViewById(R.id.tv_phone_company_master)).getText().toString());
        assertEquals("МОСКВА", ((TextView) row.findViewById(R.id.tv_city_company_master)).getText().toString());

        // Calls the long-press listener directly with position 0 instead of simulating a touch.
        // The first dialog is the confirmation, and answering it starts the detach.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
        assertTrue(answerDialog().startsWith("Данный мастер\n(ИВАНОВ ИВАН , " + MASTER + ")"));
        // The list empties only after the detach reply, and the success dialog is read after that,
        // so the two dialogs are answered in this order.
        waitUntil(() -> lv.getAdapter().getCount() == 0);
        assertEquals("Номер успешно удален из Вашей компании.", answerDialog());
        assertTrue(server.companies.get("РЕМОНТ-СЕРВИС").members.isEmpty());
        // Index 1 is the second add_company_master request, the detach that follows the attach; it
        // differs from the attach by flag_company "0".
        assertEquals("0", server.requests("add_company_master").get(1).getString("flag_company"));
    }

    /** A phone of the wrong length (or none) gets the warning, and nothing is sent. */
    @Test
    public void aPhoneOfTheWrongLengthIsRefused() throws Exception {
        Client_Admin a = openAdmin();
        EditText phone = a.findViewById(R.id.ed_add_nomer_master);
        a.findViewById(R.id.img_add_nomer_master).performClick();
        // With the field empty, the click is refused before anything is sent.
        assertEquals("Проверьте введенный номер", toast());
        // Nine digits, one short of MASTER, are refused the same way.
        phone.setText("900777000");
        a.findViewById(R.id.img_add_nomer_master).performClick();
        assertEquals("Проверьте введенный номер", toast());
        // The progress bar staying invisible and the empty request log both show that no request
        // was started.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_admin_c).getVisibility());
        assertTrue(server.requests("add_company_master").isEmpty());
    }

    /** Back while an attach request runs: its answer shows no dialog on the closed screen. */
    @Test
    public void backDuringAnAttachShowsNoDialogAfterwards() throws Exception {
        ActivityController<Client_Admin> ctl = adminController();
        Client_Admin a = ctl.get();
        ((EditText) a.findViewById(R.id.ed_add_nomer_master)).setText(MASTER);
        a.findViewById(R.id.img_add_nomer_master).performClick();
        // The task is captured before back, so it can still be awaited after the activity is
        // destroyed.
        AsyncTask<?, ?, ?> task = a.myTaskSetCompanyMaster;
        a.findViewById(R.id.img_admin_c_back).performClick();
        // Runs the rest of the lifecycle, so the reply arrives after the activity is destroyed.
        ctl.pause().stop().destroy();
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // getLatestDialog stays null, so the attach reply opened no dialog at any point.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A list request whose first connection fails is retried: the shown list comes back and the spinner goes. */
    @Test
    public void aFailedListRequestIsRetriedAndTheListComes() throws Exception {
        Client_Admin a = openAdmin();
        server.addUser(MASTER, "master", "МОСКВА", "77");
        server.addMaster(MASTER, "ИВАНОВ", "ИВАН", 0, "1000");
        // Puts the master straight into the company's member map, with a date string as the value,
        // so the list shows one master without any attach request.
        server.companies.get("РЕМОНТ-СЕРВИС").members.put(MASTER, "01.12.2026");
        ListView lv = a.findViewById(R.id.lv_admin_look_master);
        a.findViewById(R.id.btn_admin_look).performClick();
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        Client_MessageTest.layout(lv);

        String ip = Pref.getInstance(a).getIP_SERVER();
        // The address is swapped only around the click. The request the click starts tries the
        // dead address, and the retry, which reads the restored address, reaches the server.
        Pref.getInstance(a).setIP_SERVER("127.0.0.2"); // nothing listens there
        a.findViewById(R.id.btn_admin_look).performClick();
        Pref.getInstance(a).setIP_SERVER(ip);
        waitUntil(() -> a.findViewById(R.id.progress_admin_c).getVisibility() == View.INVISIBLE);
        // Two requests in all: one from the first look and one from the retry. The attempt on the
        // dead address never reached the server, and the list still holds its single master.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(2, server.requests("company_master_get").size());
    }

    /** A row view reused for a master without info text is not left red from the master it showed before. */
    @Test
    public void aReusedRowIsRedOnlyForAMasterWithInfo() {
        // Builds the adapter directly, with no server or activity. The first master has a
        // non-empty info string and the second an empty one.
        ArrayList<Box_CompanyMaster> masters = new ArrayList<>();
        masters.add(new Box_CompanyMaster(1, 501, "ИВАНОВ", "ИВАН", "", MASTER, "МОСКВА", "77", "Работаю без выходных", 0));
        masters.add(new Box_CompanyMaster(2, 502, "ПЕТРОВ", "ПЁТР", "", "9007770002", "МОСКВА", "77", "", 0));
        Box_CompanyMasterAdapter adapter = new Box_CompanyMasterAdapter(RuntimeEnvironment.getApplication(), masters);
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent);
        assertTrue(red(row));
        // Passing the previous row as convertView makes the adapter reuse it. The row must lose
        // the red background it got for the first master.
        row = adapter.getView(1, row, parent);
        assertFalse(red(row));
    }

    static boolean red(View row) {
        Drawable d = row.findViewById(R.id.lay_company_master_n).getBackground();
        // Red means a ColorDrawable of exactly this colour; any other background, or none, counts
        // as not red.
        return d instanceof ColorDrawable && ((ColorDrawable) d).getColor() == 0xFFFF5C5C;
    }
}
