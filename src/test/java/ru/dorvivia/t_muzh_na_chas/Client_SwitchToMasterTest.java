/*
 * Robolectric tests of switching a registered client to the master profile from the main screen's
 * menu. The first test follows the switch through to Master_Main, where a second switch made right
 * after is refused. The second test shows that a company admin, with ddd set in DB_PREF, gets a
 * disabled switch button. Both wait for the main screen's progress bar to hide before opening the
 * menu.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Client_SwitchToMasterTest extends AppTestBase {

    /** Job 6: the menu's "Сменить профиль" switches to master; switching back within a minute gets "NotChange". */
    @Test
    public void switchToMasterThenNotAgainWithinAMinute() throws Exception {
        Client_MessageTest.registerClient();
        Client_Main c = Robolectric.buildActivity(Client_Main.class).setup().get();
        waitUntil(() -> c.findViewById(R.id.progress_c).getVisibility() == View.INVISIBLE);
        c.findViewById(R.id.img_menu).performClick();
        assertTrue(c.findViewById(R.id.btn_change_profil_c).isEnabled());

        // The switch stores type master in DB_PREF and on the server, and Client_Main then
        // finishes and starts Master_Main.
        c.findViewById(R.id.btn_change_profil_c).performClick();
        assertEquals("Перед закрытием приложения не забудьте вернуться в нужный профиль!", toast());
        waitUntil(c::isFinishing);
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(Master_Main.class.getName(), next.getComponent().getClassName());
        assertEquals("master", new DBUse(null, "DB_PREF").DB_READ_PREF("type"));
        // The switch leaves CHANGED_PROFIL non-empty in Pref; the refusal below comes right after
        // it.
        assertFalse(Pref.getInstance(null).getCHANGED_PROFIL().isEmpty());
        assertEquals("master", server.users.get(Client_MessageTest.PHONE).type);

        // Master_Main is built from the recorded intent, as the app would start it.
        Master_Main m = Robolectric.buildActivity(Master_Main.class, next).setup().get();
        waitUntil(() -> m.findViewById(R.id.progress_m).getVisibility() == View.INVISIBLE);
        m.findViewById(R.id.btn_change_profil_m).performClick();
        // The refusal arrives as a toast after a background step, so the test waits for it. The
        // type stays master, and no screen is started or finished.
        waitUntil(() -> toast().equals("Менять профиль можно 1 раз в минуту"));
        assertEquals("master", new DBUse(null, "DB_PREF").DB_READ_PREF("type"));
        assertNull(shadowOf(m).getNextStartedActivity());
        assertFalse(m.isFinishing());
    }

    /** A company admin (DB_PREF ddd set) cannot switch: the menu's button is disabled. */
    @Test
    public void aCompanyAdminCannotSwitch() throws Exception {
        Client_MessageTest.registerClient();
        // ddd is written directly and the server is told as well, without polling, so Client_Main
        // already sees an admin at setup.
        new DBUse(null, "DB_PREF").DB_EDIT_PREF("ddd", "РЕМОНТ-СЕРВИС", 0);
        server.makeCompanyAdmin(Client_MessageTest.PHONE, "РЕМОНТ-СЕРВИС");
        Client_Main c = Robolectric.buildActivity(Client_Main.class).setup().get();
        waitUntil(() -> c.findViewById(R.id.progress_c).getVisibility() == View.INVISIBLE);
        c.findViewById(R.id.img_menu).performClick();
        assertFalse(c.findViewById(R.id.btn_change_profil_c).isEnabled());
    }
}
