package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration: A_First, A_Top_City, A_Reg, A_Confirm_Reg (jobs 1-4 of issue 4). */
public class RegistrationTest extends AppTestBase {

    // --- A_Reg: phone and role -----------------------------------------------------------------

    @Test
    public void phoneThatBreaksTheRuleIsRefusedAndNothingSent() {
        A_Reg a = openReg();
        chooseCity(a, "Казань", "Республика Татарстан", "16");

        String[][] cases = {
                {"8123456789", "Проверьте правильность ввода номера и города"},  // not starting with 9
                {"912345678", "Проверьте правильность ввода номера и города"},   // 9 digits
                {"91234-6789", "Номер содержит недопустимый символ '-'"},
        };
        for (String[] c : cases) {
            ((EditText) a.findViewById(R.id.etPhone)).setText(c[0]);
            a.findViewById(R.id.btn_master).performClick();
            assertEquals(c[0], c[1], toastText());
            assertNull(c[0], ShadowDialog.getLatestDialog());   // no "Проверьте Ваш номер" dialog
        }
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_reg).getVisibility());
        assertEquals("", Pref.getInstance(a).getPHONE());
    }

    // --- A_Confirm_Reg: the code ---------------------------------------------------------------

    @Test
    public void wrongCodeIsRefusedAndNothingSent() {
        A_Confirm_Reg a = openConfirm("master", 0);
        assertTrue(((TextView) a.findViewById(R.id.text_confirm)).getText().toString()
                .contains("(+7-912-345-6789)"));
        ((EditText) a.findViewById(R.id.et_egree)).setText("111111");
        a.findViewById(R.id.btn_confirm_reg).performClick();
        assertEquals("Неверный код", toastText());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_confirm).getVisibility());
        assertEquals(0, Pref.getInstance(a).getREG());
        assertEquals("0", new DBUse(a, "DB_PREF").DB_READ_PREF("id_REG"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void afterTheTimerGetTheCodeAgainGoesBackToRegWithTheNextStep() {
        A_Confirm_Reg a = openConfirm("client", 0);
        Button again = a.findViewById(R.id.btn_not_come);
        assertFalse(again.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals("00:00", ((TextView) a.findViewById(R.id.tv_timedown)).getText().toString());
        assertTrue(again.isEnabled());
        assertEquals("Получить код по SMS", again.getText().toString());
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
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(A_Top_City.class.getName(), asked.getComponent().getClassName());
        assertEquals(15000, asked.getIntExtra("PORT_SERVER", 0));
        Intent answer = new Intent().putExtra("name_top_city", city)
                .putExtra("name_region", region).putExtra("name_region_code", code);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    /** A_Confirm_Reg in the state A_Reg leaves after the server took the sms request. */
    static A_Confirm_Reg openConfirm(String type, int typeReg) {
        Pref p = Pref.getInstance(RuntimeEnvironment.getApplication());
        p.setTYPE_REG(typeReg);
        p.setROBOT_PHONE("9000000001");
        p.setPHONE("9123456789");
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
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            names.add(0, i.getComponent().getClassName());
        }
        return names;
    }

    static String toastText() {
        if (ShadowToast.getLatestToast() == null) return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
