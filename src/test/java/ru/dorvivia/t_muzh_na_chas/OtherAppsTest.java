package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherAppsTest extends AppTestBase {

    @Test
    public void otherSoftRowsOpenTheirStorePages() {
        Other_Soft o = Robolectric.buildActivity(Other_Soft.class).setup().get();
        assertEquals("Найди пару", ((TextView) o.findViewById(R.id.tv_soft2)).getText().toString());

        o.findViewById(R.id.tv_soft2).performClick();
        Intent i = shadowOf(o).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=ru.dorvivia.t_find_the_pair", i.getDataString());
        o.findViewById(R.id.img_soft11).performClick();
        assertEquals("market://details?id=ru.dorvivia.my_farmer", shadowOf(o).getNextStartedActivity().getDataString());

        o.findViewById(R.id.img_other_soft_back).performClick();
        assertTrue(o.isFinishing());
    }
}
