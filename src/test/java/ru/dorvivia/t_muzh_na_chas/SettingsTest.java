package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsShowTheVersionAndStoreTheSounds() {
        Pref.getInstance(null).setSOUND_ORDER(1);
        Settings_Main s = Robolectric.buildActivity(Settings_Main.class).setup().get();

        assertEquals("3.3.2", ((TextView) s.findViewById(R.id.tv_cur_ver)).getText().toString());
        RadioButton msgOn = s.findViewById(R.id.r_sound_msg_on_main);
        RadioButton msgOff = s.findViewById(R.id.r_sound_msg_off_main);
        RadioButton orderOn = s.findViewById(R.id.r_sound_order_on_main);
        assertTrue(msgOn.isChecked());
        assertTrue(((RadioButton) s.findViewById(R.id.r_sound_order_off_main)).isChecked());

        msgOff.performClick();
        assertFalse(msgOn.isChecked());
        assertEquals(0xFFFFFFFF, msgOff.getCurrentTextColor());
        assertEquals(1, Pref.getInstance(null).getSOUND_MSG());
        orderOn.performClick();
        assertEquals(0, Pref.getInstance(null).getSOUND_ORDER());

        s.findViewById(R.id.btn_settings_main).performClick();
        assertEquals(Settings_M_C.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.img_settings_main_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void instructionsOpenTheBatterySettingForTheApp() {
        Settings_M_C m = Robolectric.buildActivity(Settings_M_C.class).setup().get();

        m.findViewById(R.id.btn_check_whitelist).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:ru.dorvivia.t_muzh_na_chas", i.getDataString());

        m.findViewById(R.id.img_settings_back).performClick();
        assertTrue(m.isFinishing());
    }
}
