/*
 * Checks the links on the client's main screen: the list of other apps, sharing, rating and the
 * social icons. Each test registers a client, opens Client_Main, clicks a view and reads the next
 * started intent from the activity's shadow, and each read removes one intent. The Telegram icon
 * is clicked twice, once before and once after a package with its name is installed in the shadow
 * package manager.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.CLIENT;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.registeredHere;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherAppsTest extends AppTestBase {

    @Test
    public void otherSoftRowsOpenTheirStorePages() {
        registeredHere(server.addUser(CLIENT, "client", "МОСКВА", "77"));
        Client_Main main = Robolectric.buildActivity(Client_Main.class).setup().get();
        main.findViewById(R.id.btn_other_soft).performClick();
        // The intent Client_Main started is reused to build Other_Soft, so the screen gets the
        // same extras it would get in the app.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Other_Soft.class.getName(), opened.getComponent().getClassName());
        Other_Soft o = Robolectric.buildActivity(Other_Soft.class, opened).setup().get();
        assertEquals("Найди пару", ((TextView) o.findViewById(R.id.tv_soft2)).getText().toString());

        // Both a row's title and its icon start an ACTION_VIEW intent with that app's market URI.
        o.findViewById(R.id.tv_soft2).performClick();
        Intent i = shadowOf(o).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=ru.dorvivia.t_find_the_pair", i.getDataString());
        o.findViewById(R.id.img_soft11).performClick();
        assertEquals("market://details?id=ru.dorvivia.my_farmer", shadowOf(o).getNextStartedActivity().getDataString());

        o.findViewById(R.id.img_other_soft_back).performClick();
        assertTrue(o.isFinishing());
    }

    @Test
    public void shareRateAndSocialIconsStartTheirIntents() {
        registeredHere(server.addUser(CLIENT, "client", "МОСКВА", "77"));
        Client_Main main = Robolectric.buildActivity(Client_Main.class).setup().get();

        main.findViewById(R.id.img_share_link_client).performClick();
        // Sharing goes through a chooser, and the actual ACTION_SEND intent is nested in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=ru.dorvivia.t_muzh_na_chas"));

        main.findViewById(R.id.img_oceniti).performClick();
        assertEquals("market://details?id=ru.dorvivia.t_muzh_na_chas", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.img_instargam_c).performClick();
        assertEquals("https://www.instagram.com/example_handyman_app", shadowOf(main).getNextStartedActivity().getDataString());

        // Telegram: only when its app is installed; otherwise a warning
        main.findViewById(R.id.img_telegram_c).performClick();
        // No package of that name is installed yet, so nothing is started and a toast asks the
        // user to check for the app.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Проверьте наличие приложения Telegram на телефоне", toast());
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // Installing a PackageInfo with the messenger's package name is enough for the next click
        // to start its link.
        shadowOf(main.getPackageManager()).installPackage(telegram);
        main.findViewById(R.id.img_telegram_c).performClick();
        assertEquals("https://t.me/example_handyman_app", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
