/*
 * Robolectric tests of the Master_Spec screen, where a master ticks services, enters a cost and a
 * description for each, and saves them to Pref. Each test clicks views on one built activity, then
 * checks Pref and a second, freshly built activity, so saving has to happen before the second
 * build.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MasterSpecTest extends AppTestBase {


    @Test
    public void theTenServicesAreShownAndTheChosenOnesStored() {
        // setup() takes the activity through create, start and resume before any view is read.
        Master_Spec a = Robolectric.buildActivity(Master_Spec.class).setup().get();
        assertEquals("Сантехник", ((TextView) a.findViewById(R.id.tv_spec_name1)).getText().toString());
        assertEquals("Компьютерная помощь", ((TextView) a.findViewById(R.id.tv_spec_name10)).getText().toString());
        // A cost field stays disabled until its row's checkbox is ticked, and clicking that
        // checkbox enables it.
        assertFalse(a.findViewById(R.id.ed_spec_cost2).isEnabled());

        a.findViewById(R.id.chk_spec_chk2).performClick();
        assertTrue(a.findViewById(R.id.ed_spec_cost2).isEnabled());
        ((EditText) a.findViewById(R.id.ed_spec_cost2)).setText("0750");
        ((EditText) a.findViewById(R.id.ed_spec_text2)).setText("Розетки, люстры");
        // The counter measures the text against a limit of 300: "Розетки, люстры" is 15
        // characters, so it reads 15/300.
        assertEquals("15/300", ((TextView) a.findViewById(R.id.tv_02)).getText().toString());
        a.findViewById(R.id.img_profil_apply).performClick();

        assertEquals("Сохранено", toast());
        Pref p = Pref.getInstance(a);
        assertTrue(p.getCHK2());
        // The typed cost "0750" is stored as "750", so leading zeros are dropped on save, while
        // the unticked row 1 keeps an empty cost.
        assertEquals("750", p.getEd_spec_cost2());
        assertEquals("Розетки, люстры", p.getEd_spec_text2());
        assertFalse(p.getCHK1());
        assertEquals("", p.getEd_spec_cost1());

        // the next visit shows what was stored
        Master_Spec b = Robolectric.buildActivity(Master_Spec.class).setup().get();
        assertTrue(((CheckBox) b.findViewById(R.id.chk_spec_chk2)).isChecked());
        assertEquals("750", ((EditText) b.findViewById(R.id.ed_spec_cost2)).getText().toString());
    }

    @Test
    public void emptyCostIsStoredAsZeroAndUnsavedChangesAskBeforeLeaving() {
        Master_Spec a = Robolectric.buildActivity(Master_Spec.class).setup().get();
        a.findViewById(R.id.chk_spec_chk5).performClick();
        // Leaving with an unsaved tick does not finish the screen at once; it shows a dialog, and
        // agreeing in it saves and then finishes.
        a.findViewById(R.id.img_spec_back).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
        d.findViewById(R.id.dialog_btn_agree1).performClick();
        assertTrue(a.isFinishing());
        assertTrue(Pref.getInstance(a).getCHK5());
        // A row ticked with no cost typed is stored as "0", not as an empty string.
        assertEquals("0", Pref.getInstance(a).getEd_spec_cost5());

        // unchecking a stored row clears its cost and text
        Master_Spec b = Robolectric.buildActivity(Master_Spec.class).setup().get();
        b.findViewById(R.id.chk_spec_chk5).performClick();
        b.findViewById(R.id.img_profil_apply).performClick();
        assertFalse(Pref.getInstance(b).getCHK5());
        assertEquals("", Pref.getInstance(b).getEd_spec_cost5());
    }
}
