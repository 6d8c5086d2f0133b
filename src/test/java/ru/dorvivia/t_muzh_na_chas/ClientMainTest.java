/*
 * Checks Client_Main for a client registered both locally and on the test server, with two masters
 * in МОСКВА. The tests cover the masters count, the ten services, and the sliding menu with counts
 * from the local tables. They also cover the update dialog shown when the server has a newer
 * version, and the dialog that chooses between searching masters and an order form. home() builds
 * the activity and waits until the count, loaded in the background, is shown.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The client's home screen: the count, the services, the menu, and the kind of order. */
public class ClientMainTest extends AppTestBase {

    /** The client of ClientOrderFormTest, registered on the stand-in too, with two masters in its city. */
    static void clientWithTwoMasters() {
        // The client is added to the server first so that its idReg can be passed to
        // registerClient.
        ClientOrderFormTest.registerClient(server.addUser(ClientOrderFormTest.PHONE, "client", "МОСКВА", "77").idReg);
        server.addUser("9004445566", "master", "МОСКВА", "77");
        server.addMaster("9004445566", "ИВАНОВ", "ИВАН", 0, "1500");
        server.addUser("9004445567", "master", "МОСКВА", "77");
        server.addMaster("9004445567", "СИДОРОВ", "ОЛЕГ", 1, "700");
    }

    static Client_Main home() throws InterruptedException {
        Client_Main home = Robolectric.buildActivity(Client_Main.class).setup().get();
        waitUntil(() -> home.tv_count_c != null && home.tv_count_c.getText().length() > 0);
        return home;
    }

    @Test
    public void homeShowsTheCountTheServicesAndTheMenuWithLocalCounts() throws Exception {
        clientWithTwoMasters();
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // One current order (history 0), one past order (history 1) and one unread message (flag
        // 1).
        db.execSQL("insert into Client_Order (service_name, id_Order, history) values (?, ?, ?)", new Object[]{"Сантехник", 1, 0});
        db.execSQL("insert into Client_Order (service_name, id_Order, history) values (?, ?, ?)", new Object[]{"Электрик", 2, 1});
        db.execSQL("insert into CLIENT_Message (msg_title, message, flag) values (?, ?, ?)", new Object[]{"Заказ", "Текст", 1});
        db.close();

        Client_Main home = home();
        // The count shows the two masters added in МОСКВА.
        assertEquals("2", ((TextView) home.findViewById(R.id.tv_count_c)).getText().toString());
        ListView services = home.findViewById(R.id.list_service);
        assertEquals(10, services.getAdapter().getCount());
        assertEquals("Сантехник", ((java.util.Map<?, ?>) services.getAdapter().getItem(0)).get("text"));
        assertTrue(home.findViewById(R.id.btn_change_profil_c).isEnabled());
        // While curVersion is not raised on the server, no dialog opens.
        assertEquals(null, ShadowDialog.getLatestDialog());

        LinearLayout menu = home.findViewById(R.id.menu);
        // The menu is hidden at height 0, and each img_menu click toggles it between 0 and
        // WRAP_CONTENT.
        assertEquals(0, menu.getLayoutParams().height);
        home.findViewById(R.id.img_menu).performClick();
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, menu.getLayoutParams().height);
        // Only the history-0 order and the flag-1 message are counted, giving (1) on both buttons.
        assertEquals("Текущие заказы(1)", ((Button) home.findViewById(R.id.btn_activ_order_c)).getText().toString());
        assertEquals("Сообщения(1)", ((Button) home.findViewById(R.id.btn_message_c)).getText().toString());
        home.findViewById(R.id.img_menu).performClick();
        assertEquals(0, menu.getLayoutParams().height);
    }

    @Test
    public void aNewerVersionOnTheServerGivesTheUpdateDialogUntilTheMenuLocks() throws Exception {
        clientWithTwoMasters();
        // 3.4.0 is newer than the 3.3.2 that A_FirstTest finds in the client address; UPDATE
        // starts at 2.
        server.curVersion = "3.4.0";
        Pref.getInstance(null).setUPDATE(2);
        Client_Main home = Robolectric.buildActivity(Client_Main.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) update.findViewById(R.id.tv_dialog_text)).getText().toString().contains("новая версия"));
        // Cancelling raises UPDATE from 2 to 3.
        update.findViewById(R.id.dialog_btn_cansel).performClick();
        assertEquals(3, Pref.getInstance(null).getUPDATE());

        // At UPDATE 3 the menu stays at height 0 and the dialog returns with Выход on its cancel
        // button, which finishes the activity.
        home.findViewById(R.id.img_menu).performClick();
        assertEquals(0, home.findViewById(R.id.menu).getLayoutParams().height);
        update = ShadowDialog.getLatestDialog();
        assertEquals("Выход", ((Button) update.findViewById(R.id.dialog_btn_cansel)).getText().toString());
        update.findViewById(R.id.dialog_btn_cansel).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aServiceAsksHowToOrderAndOpensTheSearchOrTheOrderForm() throws Exception {
        clientWithTwoMasters();
        Client_Main home = home();
        ListView services = home.findViewById(R.id.list_service);
        // Position 1 is Электрик in Services order, and the dialog keeps Next disabled until a
        // radio button is chosen.
        services.performItemClick(null, 1, 1);
        Dialog how = ShadowDialog.getLatestDialog();
        assertFalse(how.findViewById(R.id.dialog_btn_next).isEnabled());
        RadioButton choose = how.findViewById(R.id.dialog_rbtn1), toAll = how.findViewById(R.id.dialog_rbtn2);
        // The two radio buttons exclude each other: checking rbtn2 after rbtn1 leaves only rbtn2
        // checked.
        choose.performClick();
        toAll.performClick();
        assertFalse(choose.isChecked());
        assertTrue(toAll.isChecked());
        // Choice 2 opens Client_Vizov_Mastera with the service index and dlg_rbtn 2, and stores
        // ORDER_TYPE "2".
        how.findViewById(R.id.dialog_btn_next).performClick();
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals(Client_Vizov_Mastera.class.getName(), form.getComponent().getClassName());
        assertEquals(1, form.getIntExtra("service_id", -1));
        assertEquals(2, form.getIntExtra("dlg_rbtn", 0));
        assertEquals("2", Pref.getInstance(null).getORDER_TYPE());

        // Position 0 with choice 1 opens the search, Client_Choose, with the client's city
        // instead, and ORDER_TYPE becomes "1".
        services.performItemClick(null, 0, 0);
        how = ShadowDialog.getLatestDialog();
        ((RadioButton) how.findViewById(R.id.dialog_rbtn1)).performClick();
        how.findViewById(R.id.dialog_btn_next).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Client_Choose.class.getName(), search.getComponent().getClassName());
        assertEquals(0, search.getIntExtra("service_id", -1));
        assertEquals("МОСКВА", search.getStringExtra("city"));
        assertEquals("1", Pref.getInstance(null).getORDER_TYPE());
    }
}
