/*
 * Checks A_First on a fresh install: the agreement button is visible, the agreement checkbox
 * exists, the stored id_REG reads "0", and the client address from Pref ends with ver=3.3.2.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class A_FirstTest extends AppTestBase {

    @Test
    public void firstLaunchShowsTheAgreement() {
        A_First a = Robolectric.buildActivity(A_First.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_first).getVisibility());
        assertNotNull(a.findViewById(R.id.check_agreement));
        assertEquals("0", new DBUse(null, "DB_PREF").DB_READ_PREF("id_REG"));
        assertTrue(Pref.getInstance(a).getIP_CLIENT().endsWith("ver=3.3.2"));
    }
}
