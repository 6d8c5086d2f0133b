/*
 * Drives the client and master main screens under Robolectric, with a user registered through the
 * BackgroundPollTest helpers, and follows them into the settings and instruction screens. It
 * checks that each screen shows the expected widgets and that clicks change the values held by the
 * Pref singleton. Pref.getInstance(null) is read and written directly, so a value set before an
 * activity is built shapes what that activity shows.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.CLIENT;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.MASTER;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.registeredHere;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    /** Lets the reminder's wait_dlg_settings (30 s) pass on the main looper. */
    static Dialog afterTheWait() {
        // The extra second past the 30 s wait is margin so that the delayed reminder has surely
        // run. getLatestDialog then gives the last dialog shown, or null if none was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theGearOpensSettingsWithTheVersionAndTheSounds() {
        registeredHere(server.addUser(CLIENT, "client", "МОСКВА", "77"));
        Pref.getInstance(null).setSOUND_ORDER(1);
        Client_Main main = Robolectric.buildActivity(Client_Main.class).setup().get();
        main.findViewById(R.id.img_set_c).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings_Main.class.getName(), opened.getComponent().getClassName());
        Settings_Main s = Robolectric.buildActivity(Settings_Main.class, opened).setup().get();

        // This is the version string that Settings_Main shows in this build. A version bump must
        // update it.
        assertEquals("3.3.2", ((TextView) s.findViewById(R.id.tv_cur_ver)).getText().toString());
        RadioButton msgOn = s.findViewById(R.id.r_sound_msg_on_main);
        RadioButton msgOff = s.findViewById(R.id.r_sound_msg_off_main);
        assertTrue(msgOn.isChecked());
        assertTrue(((RadioButton) s.findViewById(R.id.r_sound_order_off_main)).isChecked());

        msgOff.performClick();
        assertFalse(msgOn.isChecked());
        // The checked radio is expected to switch its text colour to opaque white (0xFFFFFFFF).
        assertEquals(0xFFFFFFFF, msgOff.getCurrentTextColor());
        // The msg setting uses the same mapping as the order setting: clicking off stores 1.
        assertEquals(1, Pref.getInstance(null).getSOUND_MSG());
        s.findViewById(R.id.r_sound_order_on_main).performClick();
        assertEquals(0, Pref.getInstance(null).getSOUND_ORDER());

        s.findViewById(R.id.img_settings_main_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void theReminderComesAfterTheWaitAndDontRemindIsKept() {
        registeredHere(server.addUser(CLIENT, "client", "МОСКВА", "77"));
        Client_Main main = Robolectric.buildActivity(Client_Main.class).setup().get();
        Dialog d = afterTheWait();
        assertTrue(d.isShowing());
        assertEquals("Это Важно!", ((TextView) d.findViewById(R.id.tv_dialog_title2)).getText().toString());

        d.findViewById(R.id.dialog_chk_remind2).performClick();
        Button later = d.findViewById(R.id.dialog_btn_later2);
        assertEquals("Ok", later.getText().toString());
        later.performClick();
        assertNull(shadowOf(main).getDialogById(39)); // removeDialog(39)
        assertEquals(1, Pref.getInstance(null).getSETTINGS_CHECK());

        ShadowDialog.reset();
        Robolectric.buildActivity(Client_Main.class).setup();
        assertNull(afterTheWait());
    }

    @Test
    public void instructionsOpenFromTheReminderAndTheSettingsAndOpenTheBatterySetting() {
        // A master sees the same reminder, and its main screen has its own settings icon.
        registeredHere(server.addUser(MASTER, "master", "МОСКВА", "77"));
        Master_Main main = Robolectric.buildActivity(Master_Main.class).setup().get();
        main.findViewById(R.id.img_settings_m).performClick();
        assertEquals(Settings_Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Dialog d = afterTheWait();
        Button go = d.findViewById(R.id.dialog_btn_chk_now2);
        assertEquals("Перейти к инструкции", go.getText().toString());
        go.performClick();
        assertEquals(Settings_M_C.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The checkbox was not ticked on this path, so the reminder setting stays 0 and the
        // reminder will come again.
        assertEquals(0, Pref.getInstance(null).getSETTINGS_CHECK());

        Settings_Main s = Robolectric.buildActivity(Settings_Main.class).setup().get();
        s.findViewById(R.id.btn_settings_main).performClick();
        Intent opened = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings_M_C.class.getName(), opened.getComponent().getClassName());

        Settings_M_C m = Robolectric.buildActivity(Settings_M_C.class, opened).setup().get();
        m.findViewById(R.id.btn_check_whitelist).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The request names the app's own package as a package: URI, which is the form Android
        // requires for ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
        assertEquals("package:ru.dorvivia.t_muzh_na_chas", i.getDataString());
        m.findViewById(R.id.img_settings_back).performClick();
        assertTrue(m.isFinishing());
    }
}
