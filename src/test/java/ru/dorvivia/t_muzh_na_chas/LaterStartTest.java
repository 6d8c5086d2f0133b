package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dorvivia.t_muzh_na_chas.RegistrationTest.dialogText;
import static ru.dorvivia.t_muzh_na_chas.RegistrationTest.started;
import static ru.dorvivia.t_muzh_na_chas.RegistrationTest.toastText;

import android.app.Dialog;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Later starts through A_First and Check_Connect, and a start with no server (jobs 5-6 of issue 4). */
public class LaterStartTest extends AppTestBase {

    @Test
    public void registeredWithNoTypeChoosesTheProfileInDialog31() {
        String[][] choices = {{"Я Клиент", "client", Client_Main.class.getName()},
                {"Я Мастер", "master", Master_Main.class.getName()}};
        for (String[] c : choices) {
            registered("", "16");
            A_First a = Robolectric.buildActivity(A_First.class).setup().get();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals("Напоминание", dialogText(R.id.tv_dialog_title));
            assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_first).getVisibility());

            int button = c[1].equals("client") ? R.id.dialog_btn_next : R.id.dialog_btn_cansel;
            assertEquals(c[0], ((android.widget.Button) d.findViewById(button)).getText().toString());
            d.findViewById(button).performClick();

            assertEquals(c[1], new DBUse(a, "DB_PREF").DB_READ_PREF("type"));
            assertEquals(c[2], started().get(0));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void startWithNoServerShowsTheToastAndStays() throws Exception {
        registered("master", "16");
        A_First a = Robolectric.buildActivity(A_First.class).setup().get();
        waitUntil(() -> toastText() != null);
        assertEquals("Сервер временно не доступен, попробуйте не много позже.", toastText());
        assertFalse(a.isFinishing());
        assertEquals(List.of(), started());
    }

    /** A registered install: REG=1, id_REG 7, phone and city stored. */
    static void registered(String type, String regionCode) {
        Pref p = Pref.getInstance(RuntimeEnvironment.getApplication());
        p.setREG(1);
        p.setPHONE("9123456789");
        p.setREGION("Республика Татарстан");
        DBUse db = new DBUse(null, "DB_PREF");
        db.DB_EDIT_PREF("id_REG", "7", 0);
        db.DB_EDIT_PREF("type", type, 0);
        db.DB_EDIT_PREF("city", "КАЗАНЬ", 0);
        db.DB_EDIT_PREF("region_code", regionCode, 0);
    }
}
