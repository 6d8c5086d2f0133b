/*
 * Checks the notifications the app posts, both from background polling of new messages and orders
 * and after a profile save and a test order. Each test seeds the backend server with users,
 * masters, messages or orders and registers the master on this device. It then triggers
 * NetReceiveMSG or a screen action and waits for the notification id. Finally it inspects the
 * notification's text, its sound defaults and the intent it fires when tapped, using the id lookup
 * and tap helpers of BackgroundPollTest.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.CLIENT;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.MASTER;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.notification;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.registeredHere;
import static ru.dorvivia.t_muzh_na_chas.BackgroundPollTest.tap;

import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class NotificationsTest extends AppTestBase {

    @Test
    public void newMessageAndNewOrderAreNotifiedWithTheSoundSettingAndOpenTheApp() throws Exception {
        server.addUser(CLIENT, "client", "МОСКВА", "77");
        Backend.User master = server.addUser(MASTER, "master", "МОСКВА", "77");
        server.addMaster(MASTER, "Иванов", "Иван", 0, "500");
        server.queueMessage(MASTER, "master", "Новости", "Добро пожаловать", 0);
        server.addOrder(CLIENT, 0, "ул. Ленина, 1", "завтра 10:00", "Течёт кран", 1, master.idReg);
        registeredHere(master);
        // With SOUND_ORDER set to 1, the order notice below has no DEFAULT_SOUND bit, while the
        // message notice keeps it.
        Pref.getInstance(null).setSOUND_ORDER(1);

        // Building NetReceiveMSG starts a poll. Only the order notice (id 1) is waited for, and
        // the message notice (id 100) is expected to be posted by then.
        new NetReceiveMSG(RuntimeEnvironment.getApplication(), null);
        waitUntil(() -> notification(1) != null);

        Notification msg = notification(100);
        assertEquals("Муж на час", shadowOf(msg).getContentTitle().toString());
        assertTrue(shadowOf(msg).getContentText().toString().startsWith("Новое сообщение, "));
        // Masking defaults with DEFAULT_SOUND isolates that one flag, so other default bits do not
        // affect the check.
        assertEquals(Notification.DEFAULT_SOUND, msg.defaults & Notification.DEFAULT_SOUND);
        Notification order = notification(1);
        assertTrue(shadowOf(order).getContentText().toString().startsWith("Персональный ЗАКАЗ, "));
        assertEquals(0, order.defaults & Notification.DEFAULT_SOUND);

        // Tapping the notice opens A_First and passes the notice's own text in the "text" extra.
        Intent opened = tap(order);
        assertEquals(A_First.class.getName(), opened.getComponent().getClassName());
        assertEquals(shadowOf(order).getContentText().toString(), opened.getStringExtra("text"));
    }

    @Test
    public void theProfileSavedAndTestOrderNoticesOpenTheAppToo() throws Exception {
        Backend.User master = server.addUser(MASTER, "master", "МОСКВА", "77");
        registeredHere(master);
        // The MASTER_Profil table is emptied, so the save below starts from a table with no
        // profile rows.
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("MASTER_Profil", null, null);
        Pref.getInstance(null).setCHK1(true);
        Pref.getInstance(null).setEd_spec_cost1("500");
        Master_Profil profil = Robolectric.buildActivity(Master_Profil.class).setup().get();
        ((EditText) profil.findViewById(R.id.ed_surname)).setText("Петров");
        ((EditText) profil.findViewById(R.id.ed_name)).setText("Пётр");
        ((EditText) profil.findViewById(R.id.ed_otchestvo)).setText("Петрович");
        profil.findViewById(R.id.img_profil_apply).performClick();
        // The notice that the profile was saved is posted under id -1.
        waitUntil(() -> notification(-1) != null);
        assertEquals("Ваш профиль успешно обновлен!", shadowOf(notification(-1)).getContentText().toString());
        assertEquals(A_First.class.getName(), tap(notification(-1)).getComponent().getClassName());

        Master_Order orders = Robolectric.buildActivity(Master_Order.class).setup().get();
        orders.findViewById(R.id.img_test_order).performClick();
        // The dialog's next button confirms the test order. Its notice arrives under id 1 with the
        // same text prefix as a real personal order.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();
        waitUntil(() -> notification(1) != null);
        assertTrue(shadowOf(notification(1)).getContentText().toString().startsWith("Персональный ЗАКАЗ, "));
        assertEquals(A_First.class.getName(), tap(notification(1)).getComponent().getClassName());
    }
}
