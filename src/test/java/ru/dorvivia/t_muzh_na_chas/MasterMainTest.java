/*
 * Tests the master's home screen, Master_Main. registerMaster seeds a Moscow master both on the
 * test server and in local DB_PREF and Pref, and other test classes import it together with PHONE.
 * home opens the screen and waits until the progress view is hidden and a count request is on the
 * server's log. The tests check the status label, the order and message counters taken from local
 * tables, and the rating and views stored in Pref. They also cover the block, unknown-user and
 * update dialogs, the menu, switching to client with its once-a-minute limit, the about screen and
 * the check-profile gate.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class MasterMainTest extends AppTestBase {

    static final String PHONE = "9161234567";

    /** A registered master in Moscow, on the stand-in and on the device. */
    static Backend.User registerMaster() {
        // The server's idReg is copied into the local id_REG, so the device and the server refer
        // to the same account.
        Backend.User u = server.addUser(PHONE, "master", "МОСКВА", "77");
        DBUse p = new DBUse(null, "DB_PREF");
        p.DB_EDIT_PREF("type", "master", 0);
        p.DB_EDIT_PREF("city", "МОСКВА", 0);
        p.DB_EDIT_PREF("region_code", "77", 0);
        p.DB_EDIT_PREF("id_REG", Integer.toString(u.idReg), 0);
        Pref.getInstance(null).setPHONE(PHONE);
        Pref.getInstance(null).setREG(1);
        return u;
    }


    /** Master_Main after its count reply has been shown. */
    static Master_Main home() throws InterruptedException {
        // Each call builds a new activity, so it reads whatever the server holds at that moment.
        Master_Main a = Robolectric.buildActivity(Master_Main.class).setup().get();
        // The wait needs both the hidden progress view and a recorded count request before the
        // screen counts as loaded.
        waitUntil(() -> a.findViewById(R.id.progress_m).getVisibility() == View.INVISIBLE
                && !server.requests("count").isEmpty());
        return a;
    }

    @Test
    public void homeShowsStatusRatingViewsAndLocalCounts() throws Exception {
        registerMaster();
        Backend.Master m = server.addMaster(PHONE, "ИВАНОВ", "ИВАН", 0, "500");
        // Marking this phone as paid with 3 is what turns the status label into PRO-3.
        server.markPaid(PHONE, 3);
        Backend.Review r = new Backend.Review();
        r.ocenka = 5;
        m.reviews.add(r);
        m.countView = 12;
        m.dateLastView = "01.12.2026 10:00:00";
        // Statuses 0, 0 and 1 give two current orders, hence the (2) on the orders button.
        for (int status : new int[]{0, 0, 1}) {
            ContentValues cv = new ContentValues();
            cv.put("service_name", "Сантехник");
            cv.put("status", status);
            MasterOrderTest.insert("Master_Order", cv);
        }
        // Flags 1, 1, 1 and 0 give three unread messages, hence the (3) on the messages button.
        for (int flag : new int[]{1, 1, 1, 0}) {
            ContentValues cv = new ContentValues();
            cv.put("msg_title", "Сообщение");
            cv.put("flag", flag);
            MasterOrderTest.insert("MASTER_Message", cv);
        }

        Master_Main a = home();

        assertEquals("PRO-3", text(a, R.id.tv_status_PRO));
        assertEquals("0", text(a, R.id.tv_count_m));
        assertEquals("Текущие заказы(2)", text(a, R.id.btn_activ_order_m));
        assertEquals("Сообщения(3)", text(a, R.id.btn_message));
        Pref p = Pref.getInstance(a);
        // One review rated 5 is stored as average 5.0 over a count of 1.
        assertEquals("5.0/1", p.getRating());
        assertEquals(12, p.getCount_view());
        assertEquals(1, p.getSHOW_STAT_COUNT());
        // The profile-exists flag holds the master's idReg once the server reports a profile.
        assertEquals(m.idReg, p.get_FLAG_PROFIL_EXISTS());

        // the menu opens in place of the tips
        LinearLayout menu = a.findViewById(R.id.menu_m);
        // The menu starts collapsed at height 0. Tapping the menu icon expands it to WRAP_CONTENT
        // and collapses the tips panel to 0.
        assertEquals(0, menu.getLayoutParams().height);
        a.findViewById(R.id.img_menu_m).performClick();
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, menu.getLayoutParams().height);
        assertEquals(0, a.findViewById(R.id.lay_main_podskazka).getLayoutParams().height);
    }

    @Test
    public void blockedGraceAndUnknownMasters() throws Exception {
        registerMaster();
        Backend.Master m = server.addMaster(PHONE, "ИВАНОВ", "ИВАН", 0, "500");
        m.blockUnblock = 1;
        assertEquals("Блокирован", text(home(), R.id.tv_status_PRO));
        // The blocked state is also saved to Pref as 1.
        assertEquals(1, Pref.getInstance(null).getBlock_unblock());

        m.blockUnblock = 0;
        // Unblocked and with no paid PRO status, the master is shown with the grace label.
        assertEquals("Льготный", text(home(), R.id.tv_status_PRO));

        // the server does not know this phone: re-registration
        server.reset();
        Master_Main a = home();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // After the reset the server no longer knows the phone, so a dialog with an exit button
        // appears and REG falls back to 0.
        assertEquals("Выход", ((Button) d.findViewById(R.id.dialog_btn_cansel)).getText().toString());
        assertEquals(0, Pref.getInstance(a).getREG());
    }

    @Test
    public void aNewerVersionReportedGivesTheUpdateDialog() throws Exception {
        registerMaster();
        // The server reports 3.4.0 as the current version, and home then offers the update dialog.
        server.curVersion = "3.4.0";
        Master_Main a = home();

        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString()
                .startsWith("Вам доступна новая версия приложения. Рекомендуем обновить"));
        assertEquals("Обновить", ((Button) d.findViewById(R.id.dialog_btn_next)).getText().toString());
        assertEquals("Не сейчас", ((Button) d.findViewById(R.id.dialog_btn_cansel)).getText().toString());
        d.findViewById(R.id.dialog_btn_cansel).performClick();
        // Choosing not now stores UPDATE as 1.
        assertEquals(1, Pref.getInstance(a).getUPDATE());
    }

    @Test
    public void switchToClient() throws Exception {
        registerMaster();
        Master_Main a = home();
        a.findViewById(R.id.img_menu_m).performClick();
        a.findViewById(R.id.btn_change_profil_m).performClick();
        // The switch waits on a server reply, so the test waits for the activity to finish first.
        waitUntil(a::isFinishing);

        assertEquals("client", new DBUse(a, "DB_PREF").DB_READ_PREF("type"));
        assertEquals("client", server.users.get(PHONE).type);
        assertEquals(Client_Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingAgainWithinAMinuteIsRefused() throws Exception {
        registerMaster();
        // A profile change recorded just now makes a second switch within the minute be refused.
        // The type stays master and the screen stays open.
        server.users.get(PHONE).lastChange = System.currentTimeMillis();
        Master_Main a = home();
        a.findViewById(R.id.img_menu_m).performClick();
        a.findViewById(R.id.btn_change_profil_m).performClick();
        waitUntil(() -> "Менять профиль можно 1 раз в минуту".equals(toast()));
        assertEquals("master", new DBUse(a, "DB_PREF").DB_READ_PREF("type"));
        assertTrue(!a.isFinishing());
    }

    @Test
    public void aboutOpensFromTheQuestionMark() throws Exception {
        registerMaster();
        Master_Main a = home();
        a.findViewById(R.id.img_vopros_m).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Master_About.class.getName(), i.getComponent().getClassName());

        Master_About about = Robolectric.buildActivity(Master_About.class, i).setup().get();
        // The about text comes from the master_about string resource, and the screen holds a
        // banner ad view.
        assertEquals(about.getString(R.string.master_about), text(about, R.id.tv_about_master));
        assertTrue(about.findViewById(R.id.banner_ad_view_about) instanceof BannerAdView);
        about.findViewById(R.id.img_master_about_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void checkProfilNeedsAProfile() throws Exception {
        registerMaster();
        Master_Main a = home();
        a.findViewById(R.id.img_menu_m).performClick();
        a.findViewById(R.id.btn_check_profil).performClick();
        // With no local MASTER_Profil row the check is refused with a toast and no activity
        // starts. After one row is inserted, the same button opens Master_Check_Profil.
        assertEquals("Создайте Профиль", toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        ContentValues cv = new ContentValues();
        cv.put("surname", "ИВАНОВ");
        MasterOrderTest.insert("MASTER_Profil", cv);
        // The menu is still open from the earlier tap, so the button can be clicked again at once.
        a.findViewById(R.id.btn_check_profil).performClick();
        assertEquals(Master_Check_Profil.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
