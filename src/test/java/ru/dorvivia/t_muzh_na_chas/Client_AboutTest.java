/*
 * Robolectric test that opens the about screen and checks three things: its text view shows the
 * client_about string resource, the banner slot is a visible banner ad view, and tapping the back
 * image finishes the activity.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Client_AboutTest extends AppTestBase {

    /** Job 5: the about screen shows its text and the banner stand-in; back closes it. */
    @Test
    public void aboutShowsTextAndBanner() {
        Client_About a = Robolectric.buildActivity(Client_About.class).setup().get();
        TextView text = a.findViewById(R.id.tv_about_client);
        assertEquals(a.getResources().getText(R.string.client_about).toString(), text.getText().toString());
        // Equality with the resource passes whatever the resource holds, so this fixed word also
        // pins the content that is shown.
        assertTrue(text.getText().toString().contains("Сообщения"));
        View banner = a.findViewById(R.id.banner_client_about);
        assertTrue(banner instanceof BannerAdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        a.findViewById(R.id.img_client_about_back).performClick();
        assertTrue(a.isFinishing());
    }
}
