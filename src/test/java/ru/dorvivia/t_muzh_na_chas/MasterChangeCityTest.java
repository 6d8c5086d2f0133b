/*
 * Tests the master's city-change screen under Robolectric. Each test registers a Moscow master on
 * the test server and in local storage, then opens the screen. It chooses a region and then a city
 * through the two spinners and presses the save button. The open helper waits until the city
 * spinner has an adapter, and select idles the main looper after each choice so that queued
 * listener work runs before the next step. The tests check the labels, the local prefs and the
 * server's user record, and that bad input sends nothing and changes nothing.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.MasterMainTest.PHONE;
import static ru.dorvivia.t_muzh_na_chas.MasterMainTest.registerMaster;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MasterChangeCityTest extends AppTestBase {

    /**
     * Building with setup runs the activity through create, start and resume. The city spinner's
     * adapter arrives later, so without this wait select would call getCount on a null adapter.
     */
    static Master_Change_City open() throws InterruptedException {
        Master_Change_City a = Robolectric.buildActivity(Master_Change_City.class).setup().get();
        waitUntil(() -> ((Spinner) a.findViewById(R.id.spinner_city_c)).getAdapter() != null);
        return a;
    }

    /**
     * Scans every adapter item and selects each one equal to item. If nothing matches, the
     * selection is left unchanged. The looper idle then runs queued main-thread work, such as the
     * item-selected listener.
     */
    static void select(Master_Change_City a, int spinnerId, String item) {
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            if (s.getAdapter().getItem(i).equals(item)) s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void regionAndCityAreChanged() throws Exception {
        registerMaster();
        Master_Change_City a = open();
        assertEquals(PHONE, text(a, R.id.tv_nomer_c));
        assertEquals("МОСКВА", text(a, R.id.tv_city_c));

        // The region comes first because the city spinner's contents follow the chosen region, as
        // the next test checks.
        select(a, R.id.spinner_region_c, "Краснодарский край");
        select(a, R.id.spinner_city_c, "СОЧИ");
        a.findViewById(R.id.btn_new_city).performClick();
        // Saving waits on an asynchronous reply, so the test waits for the saved toast before it
        // reads labels, prefs and server state.
        waitUntil(() -> "Сохранено.".equals(toast()));

        assertEquals("СОЧИ", text(a, R.id.tv_city_c));
        assertEquals("Краснодарский край", text(a, R.id.tv_region_c));
        DBUse pref = new DBUse(a, "DB_PREF");
        assertEquals("СОЧИ", pref.DB_READ_PREF("city"));
        // The chosen region's code, 23, is stored both in local prefs and on the server next to
        // the city.
        assertEquals("23", pref.DB_READ_PREF("region_code"));
        assertEquals("СОЧИ", server.users.get(PHONE).city);
        assertEquals("23", server.users.get(PHONE).regionCode);
    }

    @Test
    public void theCitySpinnerShowsTheChosenRegionsCities() throws Exception {
        registerMaster();
        Master_Change_City a = open();
        select(a, R.id.spinner_region_c, "Краснодарский край");
        Spinner city = a.findViewById(R.id.spinner_city_c);
        // the placeholder, КРАСНОДАР, СОЧИ, НОВОРОССИЙСК, "not listed"
        assertEquals(5, city.getAdapter().getCount());
        // The spinner's own count has to match its adapter's five entries, not only the adapter.
        assertEquals(5, city.getCount());
    }

    @Test
    public void incompleteChoiceOrStraySpaceIsNotSent() throws Exception {
        registerMaster();
        Master_Change_City a = open();
        // Pressing save with nothing chosen only raises the check-your-data toast.
        a.findViewById(R.id.btn_new_city).performClick();
        assertEquals("Проверьте указанные данные", toast());

        // "my city is not listed": typed with a leading space
        select(a, R.id.spinner_region_c, "Краснодарский край");
        select(a, R.id.spinner_city_c, "--моего города нет в списке--");
        EditText ed = a.findViewById(R.id.ed_new_city);
        assertEquals(View.VISIBLE, ed.getVisibility());
        ed.setText(" Анапа");
        a.findViewById(R.id.btn_new_city).performClick();
        assertEquals("Удалите лишний пробел в названии города", toast());

        // Neither refused attempt reached the server's set_region_city handler, and the locally
        // stored city is still Moscow.
        assertTrue(server.requests("set_region_city").isEmpty());
        assertEquals("МОСКВА", new DBUse(a, "DB_PREF").DB_READ_PREF("city"));
    }
}
