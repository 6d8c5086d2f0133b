/*
 * Robolectric tests of editing the client profile's region and city. Callers register the client
 * first. editWithRegion then opens the profile, taps edit, waits for the region spinner to get its
 * adapter and picks a region, which fills the city spinner. The tests cover three cases: saving a
 * new city, refusing bad input without sending a request, and the city list following the picked
 * region.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class Client_ProfilTest extends AppTestBase {

    static void pick(Spinner s, int position) {
        // Spinner selection listeners run from a posted message, so the looper is idled before the
        // caller reads what the selection changed.
        s.setSelection(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the profile and the region/city choice (get_top_city), with a region picked. */
    static Client_Profil editWithRegion(int region) throws InterruptedException {
        Client_Profil a = Robolectric.buildActivity(Client_Profil.class).setup().get();
        a.findViewById(R.id.img_edit).performClick();
        Spinner regions = a.findViewById(R.id.spinner_region_c);
        // The region list arrives asynchronously, and a pick made before the adapter exists would
        // have nothing to select.
        waitUntil(() -> regions.getAdapter() != null);
        pick(regions, region);
        return a;
    }

    /** Job 3: the profile shows phone, region and city; a new region and city are saved on "Ok". */
    @Test
    public void profileShowsAndSavesANewRegionAndCity() throws Exception {
        Client_MessageTest.registerClient();
        // Region position 3 is the one whose cities include СОЧИ; after the save it shows as
        // "Краснодарский край" with region code 23.
        Client_Profil a = editWithRegion(3);
        assertEquals(Client_MessageTest.PHONE, text(a, R.id.tv_nomer_c));
        assertEquals("Москва и область", text(a, R.id.tv_region_c));
        assertEquals("МОСКВА", text(a, R.id.tv_city_c));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_client_admin).getVisibility());

        Spinner cities = a.findViewById(R.id.spinner_city_c);
        // Five entries: three cities plus the placeholder and the not-in-list entry, which is
        // last.
        assertEquals(5, cities.getAdapter().getCount());
        assertEquals("СОЧИ", cities.getAdapter().getItem(2));
        pick(cities, 2);
        a.findViewById(R.id.btn_new_city).performClick();
        // Saving is a server request whose success shows only as a toast, so the test waits for
        // that toast.
        waitUntil(() -> toast().equals("Сохранено"));

        assertEquals("СОЧИ", text(a, R.id.tv_city_c));
        assertEquals("Краснодарский край", text(a, R.id.tv_region_c));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_new_city).getVisibility());
        // The new city and region code are stored in DB_PREF and also reached the server's user
        // record.
        DBUse db = new DBUse(null, "DB_PREF");
        assertEquals("СОЧИ", db.DB_READ_PREF("city"));
        assertEquals("23", db.DB_READ_PREF("region_code"));
        assertEquals("СОЧИ", server.users.get(Client_MessageTest.PHONE).city);
    }

    /** No city chosen, or a typed city with a space at an end: the warning, and nothing is sent. */
    @Test
    public void aMissingOrSpacedCityIsRefused() throws Exception {
        Client_MessageTest.registerClient();
        Client_Profil a = editWithRegion(3);
        // No city is picked yet, so the save is refused.
        a.findViewById(R.id.btn_new_city).performClick();
        assertEquals("Проверьте указанные данные", toast());

        Spinner cities = a.findViewById(R.id.spinner_city_c);
        // The last entry is the not-in-list choice, which reveals the free-text field.
        pick(cities, cities.getAdapter().getCount() - 1);
        EditText typed = a.findViewById(R.id.ed_new_city);
        assertEquals(View.VISIBLE, typed.getVisibility());
        // Only the trailing space gets this name refused.
        typed.setText("туапсе ");
        a.findViewById(R.id.btn_new_city).performClick();
        assertEquals("Удалите лишний пробел в названии города", toast());

        // Neither refusal sent a set_region_city request, and the stored city is unchanged.
        assertTrue(server.requests("set_region_city").isEmpty());
        assertEquals("МОСКВА", new DBUse(null, "DB_PREF").DB_READ_PREF("city"));
    }

    /** The city spinner counts the picked region's cities, with the placeholder and "not in list". */
    @Test
    public void theCitySpinnerFollowsThePickedRegion() throws Exception {
        Client_MessageTest.registerClient();
        Client_Profil a = editWithRegion(3);
        Spinner cities = a.findViewById(R.id.spinner_city_c);
        // Five entries for region 3 and six for region 1, whose entry at index 4 is ХИМКИ. The
        // count changes without reopening the screen.
        assertEquals(5, cities.getCount());
        pick(a.findViewById(R.id.spinner_region_c), 1);
        assertEquals(6, cities.getCount());
        assertEquals("ХИМКИ", cities.getItemAtPosition(4));
    }
}
