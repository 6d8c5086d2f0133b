/*
 * Tests the free profile raise earned by watching ads. MasterProTest's serverMaster and master
 * helpers seed the master with id 57 on the server and on the device. BONUS_COUNT_REKLAM sets how
 * many views make up one day of raise. Each watch raises the counter label, and the test advances
 * the looper clock by five seconds before it expects the watch button to be enabled again. When
 * enough views are counted, the raise button sends up_reklama and a result dialog follows. Success
 * stores BEGIN_DATE_UP, and a refusal leaves it empty.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.click;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.master;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.serverMaster;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 3 of issue 9: the free raise for watched ads (Master_Free_Up_Profil). */
public class MasterFreeUpTest extends AppTestBase {

    @Test
    public void watchedAdsEarnAFreeRaiseForTheMastersOwnId() throws Exception {
        Backend.Master m = serverMaster(57, 0);
        master(57, 0, true);
        // With two views needed per day, the raise button has to stay disabled until the second
        // view counts.
        Pref.getInstance(null).setBONUS_COUNT_REKLAM(2);
        Master_Free_Up_Profil a = Robolectric.buildActivity(Master_Free_Up_Profil.class).setup().get();
        assertEquals("Код профиля: 57", text(a, R.id.ed_profil_kod));
        assertEquals("Каждые 2 просмотров дают 1 сутки поднятия профиля.", text(a, R.id.tv_reklama_up_text3));
        click(a, R.id.btn_reklama);

        for (int i = 1; i <= 2; i++) {
            assertFalse(a.findViewById(R.id.btn_up_reklama).isEnabled());
            click(a, R.id.btn_watch_reklama);
            // The loop counter changes, so its text is copied into a final local that the lambda
            // can capture.
            String watched = "" + i;
            waitUntil(() -> watched.equals(text(a, R.id.tv_watched_reklama)));
            // idleFor moves the main looper's clock forward five seconds and runs what falls due,
            // after which the watch button must be enabled again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(a.findViewById(R.id.btn_watch_reklama).isEnabled());
        }
        assertTrue(a.findViewById(R.id.btn_up_reklama).isEnabled());
        click(a, R.id.btn_up_reklama);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Поднятие профиля выполнено успешно", ((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString());
        // BEGIN_DATE_UP is set only on success, and it starts with today's date in the app's
        // dd.MM.yyyy form.
        assertTrue(Pref.getInstance(null).getBEGIN_DATE_UP().startsWith(Pref.getInstance(null).getDate_ddMMyyyy()));
        JSONObject q = server.requests("up_reklama").get(0);
        assertEquals(57, q.getInt("id_reg"));
        // Two views at two views per day give count_days 1.
        assertEquals(1, q.getInt("count_days"));
        assertTrue(m.upUntil > System.currentTimeMillis());
        // A raise earned with ads records no payment on the server.
        assertTrue(server.payments.isEmpty());
    }

    @Test
    public void refusedRaiseShowsTheServersReasonAndStoresNothing() throws Exception {
        Backend.Master m = serverMaster(57, 0);
        // upUntil one hour ahead makes the server treat this master as already raised.
        m.upUntil = System.currentTimeMillis() + 3600000L;
        master(57, 0, true);
        // One view is enough here, so a single watch enables the raise button.
        Pref.getInstance(null).setBONUS_COUNT_REKLAM(1);
        Master_Free_Up_Profil a = Robolectric.buildActivity(Master_Free_Up_Profil.class).setup().get();
        click(a, R.id.btn_reklama);
        click(a, R.id.btn_watch_reklama);
        waitUntil(() -> "1".equals(text(a, R.id.tv_watched_reklama)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // already raised on the server
        click(a, R.id.btn_up_reklama);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString()
                .startsWith("Вы недавно получали этот бонус. Попробуйте после "));
        // The first dialog is dismissed so the next wait can tell a new dialog apart from d by
        // identity.
        d.findViewById(R.id.dialog_btn_cansel).performClick();

        // blocked on the server
        m.blockUnblock = 1;
        click(a, R.id.btn_up_reklama);
        // This waits for a dialog object other than d, which is the second refusal's dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != d);
        assertEquals("Упс-с. У Вас профиль на сервере блокирован. Необходимо исправить, информация Вам направлялась ранее.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_text)).getText().toString());
        assertEquals("", Pref.getInstance(null).getBEGIN_DATE_UP());
        // Both attempts reached the server, and neither refusal stored a raise start date locally.
        assertEquals(2, server.requests("up_reklama").size());
    }
}
