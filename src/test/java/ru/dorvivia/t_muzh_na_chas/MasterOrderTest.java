/*
 * Tests the master's order flow. New orders and cancellations arrive through the background poll,
 * and there is a one-time test order. It also covers an order's details with call, chat, map,
 * history and delete, geocoding on the map screen, the history list, and the message list with its
 * deletion rules and read marking. Helpers write rows straight into local tables through DBUse and
 * run the poll by constructing NetReceiveMSG as the scheduled job does. Because poll results land
 * later, tests wait on table contents. Screens are opened with open, and openNext follows the
 * intent the previous screen started last.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: the master's orders, an order's details and map, history, messages. */
public class MasterOrderTest extends AppTestBase {

    /**
     * The same address text goes into local and server orders, so the map intent's extra can be
     * compared with it.
     */
    static final String ADDRESS = "Москва, Тверская 1";
    /**
     * PHONE is the master and CLIENT the customer. This PHONE differs from the one in
     * MasterMainTest, which has its own registerMaster.
     */
    static final String PHONE = "9001112233", CLIENT = "9005556677";

    // ---------------------------------------------------------------- helpers

    static Context app() {
        // The application context, used for Pref, for the notification service and as the poll's
        // context.
        return RuntimeEnvironment.getApplication();
    }

    /** A registered master, as after registration and choosing "Я Мастер": on the server and here. */
    static int registerMaster() {
        // The server's idReg is stored as the local id_REG so that polls ask for this master's
        // data.
        int idReg = server.addUser(PHONE, "master", "МОСКВА", "77").idReg;
        DBUse pref = new DBUse(null, "DB_PREF");
        pref.DB_EDIT_PREF("id_REG", "" + idReg, 0);
        pref.DB_EDIT_PREF("type", "master", 0);
        pref.DB_EDIT_PREF("city", "МОСКВА", 0);
        pref.DB_EDIT_PREF("region_code", "77", 0);
        Pref.getInstance(app()).setPHONE(PHONE);
        Pref.getInstance(app()).setREGION("Москва");
        Pref.getInstance(app()).setREG(1);
        return idReg;
    }

    /** ... with a saved profile (service 0, Сантехник), here and on the server. */
    static void registerMasterWithProfile() {
        // Adds a server master in service 0 and a local MASTER_Profil row with _id 1 on top of the
        // plain registration.
        registerMaster();
        server.addMaster(PHONE, "Иванов", "Иван", 0, "500");
        ContentValues cv = new ContentValues();
        cv.put("_id", 1);
        cv.put("surname", "Иванов");
        insert("MASTER_Profil", cv);
    }

    /** The background poll, as NetAlarm_Job runs it. */
    static void poll() {
        // Only the constructor call is used to run the poll. Its results arrive later, so callers
        // wait on what lands in the local tables.
        new NetReceiveMSG(app(), "NetAlarm_Job");
    }

    static long insert(String table, ContentValues cv) {
        // Inserts into the table named when DBUse is built, and the returned row id is later
        // matched against _id.
        return new DBUse(null, table).DB_Insert(cv, 0);
    }

    /**
     * Stores one fixed order for the given client phone. Status 0 puts it in the current list and
     * status 1 in history, as the tests below show.
     */
    static long addOrder(String phone, int idOrder, int status) {
        ContentValues cv = new ContentValues();
        cv.put("service_name", "Сантехник");
        cv.put("id_REG_clienta", 5);
        cv.put("phone_clienta", phone);
        cv.put("date_order", "12.12.2026 10:00:00");
        cv.put("detali_address", ADDRESS);
        cv.put("detali_date_time", "завтра утром");
        cv.put("detali_text", "Течёт кран");
        cv.put("id_Order", idOrder);
        cv.put("status", status);
        cv.put("bbb", "2");
        return insert("Master_Order", cv);
    }

    static long addMessage(String title, String message, int flag) {
        ContentValues cv = new ContentValues();
        cv.put("date", "12.12.2026 10:00:00");
        cv.put("msg_title", title);
        cv.put("message", message);
        cv.put("flag", flag);
        cv.put("will_answer", 0);
        return insert("MASTER_Message", cv);
    }

    /**
     * Returns the first column of the first row as text, or null if there are no rows. A count
     * therefore comes back as a string such as "1", and the cursor is always closed.
     */
    static String query(String sql, String... args) {
        Cursor c = new DBUse(null, "DB_PREF").DB_READ_CURSOR(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Opens the activity the given one started last. */
    static Activity openNext(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // is followed only once. If nothing was started, next is null and the call below fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A started class that cannot be loaded fails the test as an assertion.
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static void clickRow(Activity a, int listId, int position) {
        ListView lv = a.findViewById(listId);
        // The row is built by the adapter with no view to reuse, so this works before the list is
        // laid out. The position is passed as both position and id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    static String rowText(Activity a, int listId, int position, int textId) {
        ListView lv = a.findViewById(listId);
        // Renders a fresh row view the same way, without layout, and reads one of its text views.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(textId)).getText().toString();
    }

    static void clickDialogButton(int buttonId) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(buttonId).performClick();
    }


    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- job 1: new orders

    @Test
    public void aClientsOrderReachesTheMasterThroughThePoll() throws Exception {
        registerMasterWithProfile();
        server.addUser(CLIENT, "client", "МОСКВА", "77");
        // The server's new order carries an id, which the poll must copy into id_Order with status
        // 0.
        int idOrder = server.addOrder(CLIENT, 0, ADDRESS, "завтра утром", "Течёт кран", 2, 0).id;

        poll();
        // Waiting for exactly one local row also shows that the poll stored no duplicate.
        waitUntil(() -> "1".equals(query("select count(*) from Master_Order")));
        assertEquals("" + idOrder, query("select id_Order from Master_Order where status=0 and phone_clienta=?", CLIENT));
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Есть новый ЗАКАЗ"));

        Activity main = open(Master_Main.class);
        TextView orders = main.findViewById(R.id.btn_activ_order_m);
        // The home screen's orders button counts the order the poll stored.
        assertEquals("Текущие заказы(1)", orders.getText().toString());
        orders.performClick();
        Activity list = openNext(main);
        assertEquals("Сантехник", rowText(list, R.id.list_order_m, 0, R.id.tv_order_service_name_m));
        assertEquals(1, ((ListView) list.findViewById(R.id.list_order_m)).getAdapter().getCount());
    }

    // ---------------------------------------------------------------- job 1: test order

    @Test
    public void theOneTimeTestOrderIsListedAndNotified() throws Exception {
        registerMaster();
        // With CHK3 set, the order list shows the test-order icon.
        Pref.getInstance(app()).setCHK3(true);
        Master_Order list = open(Master_Order.class);
        View testIcon = list.findViewById(R.id.img_test_order);
        assertEquals(View.VISIBLE, testIcon.getVisibility());

        testIcon.performClick();
        assertEquals("Тестовый заказ", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)));
        clickDialogButton(R.id.dialog_btn_next);
        // Accepting the dialog hides the icon at once, and the order is then added to the list.
        assertEquals(View.INVISIBLE, testIcon.getVisibility());
        waitUntil(() -> ((ListView) list.findViewById(R.id.list_order_m)).getAdapter().getCount() == 1);

        // The test order takes the service name at index 2 of Services and id_Order 0.
        assertEquals(new Services().services[2], rowText(list, R.id.list_order_m, 0, R.id.tv_order_service_name_m));
        assertEquals("0", query("select id_Order from Master_Order"));
        // FLAG_TEST_ORDER is set to 1, which is why a freshly opened list no longer offers the
        // icon.
        assertEquals(1, Pref.getInstance(app()).get_FLAG_TEST_ORDER());
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Персональный ЗАКАЗ"));

        // offered only once
        assertEquals(View.INVISIBLE, open(Master_Order.class).findViewById(R.id.img_test_order).getVisibility());
    }

    // ---------------------------------------------------------------- job 2: an order's details

    @Test
    public void anOrderShowsItsClientAndMovesToHistory() {
        registerMaster();
        long rowId = addOrder(CLIENT, 301, 0);
        Master_Order list = open(Master_Order.class);
        clickRow(list, R.id.list_order_m, 0);
        Activity order = openNext(list);

        assertEquals("Сантехник", text(order, R.id.tv_title_order_m_choose));
        assertEquals("Течёт кран", text(order, R.id.tv_order_what_m));
        assertEquals(ADDRESS, text(order, R.id.tv_order_where_m));
        // The client's phone is shown with a +7 prefix. Dialing uses tel:+7…, and the chat link
        // uses the digits 7… without the plus.
        assertEquals("(+79005556677)", text(order, R.id.tv_nomer));
        assertEquals("", text(order, R.id.tv_order_cansel));

        order.findViewById(R.id.img_call_to_client).performClick();
        Intent call = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+79005556677", call.getData().toString());

        order.findViewById(R.id.img_whatsapp_m).performClick();
        assertTrue(shadowOf(order).getNextStartedActivity().getData().toString()
                .startsWith("https://api.whatsapp.com/send/?phone=79005556677&text="));

        order.findViewById(R.id.tv_location).performClick();
        Intent map = shadowOf(order).getNextStartedActivity();
        assertEquals(Map_Google.class.getName(), map.getComponent().getClassName());
        assertEquals(ADDRESS, map.getStringExtra("address_on_map"));

        order.findViewById(R.id.btn_to_history_m).performClick();
        clickDialogButton(R.id.dialog_btn_next);
        assertTrue(order.isFinishing());
        assertEquals("Заказ перенесен в меню \"История заказов\".", toast());
        // Moving to history sets status to 1, and the current list, which shows status 0, is then
        // empty.
        assertEquals("1", query("select status from Master_Order where _id=?", "" + rowId));
        assertEquals(0, ((ListView) open(Master_Order.class).findViewById(R.id.list_order_m)).getAdapter().getCount());
    }

    @Test
    public void deletingAnOrderRemovesIt() {
        registerMaster();
        addOrder(CLIENT, 301, 0);
        Master_Order list = open(Master_Order.class);
        clickRow(list, R.id.list_order_m, 0);
        Activity order = openNext(list);

        order.findViewById(R.id.btn_delete_order_m).performClick();
        // Cancel in the confirmation dialog keeps the order, and only next deletes it.
        clickDialogButton(R.id.dialog_btn_cansel);
        assertEquals("1", query("select count(*) from Master_Order"));

        order.findViewById(R.id.btn_delete_order_m).performClick();
        clickDialogButton(R.id.dialog_btn_next);
        assertTrue(order.isFinishing());
        assertEquals("Заказ удален успешно", toast());
        assertEquals("0", query("select count(*) from Master_Order"));
    }

    @Test
    public void anOrderTheClientCancelledShowsAsCancelled() throws Exception {
        registerMasterWithProfile();
        long rowId = addOrder(CLIENT, 301, 0);
        // A queued REJECT_ORDER message that names id_Order 301 marks the matching local order
        // instead of storing a message.
        server.queueMessage(PHONE, "master", "REJECT_ORDER", "301", 0);

        poll();
        // The poll sets aaa to 1 on the order it rejected, and the test waits for that change.
        waitUntil(() -> "1".equals(query("select aaa from Master_Order where _id=?", "" + rowId)));
        assertEquals("0", query("select count(*) from MASTER_Message"));

        Master_Order list = open(Master_Order.class);
        clickRow(list, R.id.list_order_m, 0);
        Activity order = openNext(list);
        assertEquals("Увы, заказ отменён", text(order, R.id.tv_order_cansel));
        // A cancelled order hides the client's phone, and the call button starts nothing and only
        // shows a toast.
        assertEquals("", text(order, R.id.tv_nomer));
        order.findViewById(R.id.img_call_to_client).performClick();
        assertNull(shadowOf(order).getNextStartedActivity());
        assertEquals("Недоступно, так как от Клиента поступил отказ по данному заказу.", toast());
    }

    // ---------------------------------------------------------------- job 3: the map

    @Test
    public void theMapShowsTheAddressAndGoesBack() {
        Intent intent = new Intent(app(), Map_Google.class).putExtra("address_on_map", ADDRESS);
        ActivityController<Map_Google> c = Robolectric.buildActivity(Map_Google.class, intent).create();
        Address place = new Address(Locale.getDefault());
        place.setLatitude(55.76);
        place.setLongitude(37.61);
        // The geocoder result is set on the shadow after create and before start, so the lookup
        // the screen makes later returns this place.
        shadowOf(c.get().geocoder).setFromLocation(Collections.singletonList(place));
        Map_Google map = c.start().resume().visible().get();
        idle();

        // The map label shows the address followed by the coordinates in parentheses and a
        // newline.
        assertEquals(ADDRESS + " (55.76, 37.61)\n", text(map, R.id.client_map));
        map.findViewById(R.id.img_map_m_back).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void anAddressTheGeocoderCannotPlaceIsReported() {
        Intent intent = new Intent(app(), Map_Google.class).putExtra("address_on_map", "нигде");
        // No geocoder result is set here, so the lookup finds nothing. The label stays empty and a
        // not-found toast appears.
        Map_Google map = Robolectric.buildActivity(Map_Google.class, intent).setup().get();
        idle();

        assertEquals("", text(map, R.id.client_map));
        assertEquals("Адрес не найден на карте", toast());
    }

    // ---------------------------------------------------------------- job 4: history

    @Test
    public void historyListsDoneOrdersWithTheirMapLink() {
        addOrder(CLIENT, 301, 0);
        // Only the status 1 order appears in history, so the list has one row.
        addOrder("9005556688", 302, 1);
        Master_OrderHistory history = open(Master_OrderHistory.class);
        ListView lv = history.findViewById(R.id.list_order_history_m);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Сантехник", rowText(history, R.id.list_order_history_m, 0, R.id.tv_order_service_name_m));

        clickRow(history, R.id.list_order_history_m, 0);
        Activity done = openNext(history);
        assertEquals("Течёт кран", text(done, R.id.tv_order_what_m_h));
        assertEquals(ADDRESS, text(done, R.id.tv_order_where_m_h));

        done.findViewById(R.id.img_location_h).performClick();
        Intent map = shadowOf(done).getNextStartedActivity();
        assertEquals(Map_Google.class.getName(), map.getComponent().getClassName());
        assertEquals(ADDRESS, map.getStringExtra("address_on_map"));
    }

    // ---------------------------------------------------------------- job 5: messages

    @Test
    public void messagesListNewestFirstAndDeleteAllButTheFirstTwo() {
        // The first two rows inserted get _id 1 and 2, and these are the two that deletion keeps.
        addMessage("Добро пожаловать", "a", 0);
        addMessage("Правила", "b", 0);
        addMessage("Старое", "c", 0);
        addMessage("Новое", "d", 1);
        Master_Message msgs = open(Master_Message.class);
        ListView lv = msgs.findViewById(R.id.lv_message_m);
        assertEquals(4, lv.getAdapter().getCount());
        // The list is newest first, so the last message inserted is in row 0.
        assertEquals("Новое", rowText(msgs, R.id.lv_message_m, 0, R.id.tv_master_message));
        TextView unread = lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_master_message);
        TextView read = lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_master_message);
        assertEquals(0xFF000000, unread.getCurrentTextColor());
        // An unread message, flag 1, is drawn opaque black, and a read one grey.
        assertEquals(0xFF6A6A6A, read.getCurrentTextColor());

        msgs.findViewById(R.id.img_delete_msg_m).performClick();
        clickDialogButton(R.id.dialog_btn_next);
        // Deleting all keeps the first two rows, and the list on screen refreshes to two entries.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("1,2", query("select group_concat(_id) from MASTER_Message"));
    }

    @Test
    public void aLongPressDeletesOneMessageButNotTheFirstTwo() {
        addMessage("Добро пожаловать", "a", 0);
        addMessage("Правила", "b", 0);
        addMessage("Новое", "d", 1);
        Master_Message msgs = open(Master_Message.class);
        ListView lv = msgs.findViewById(R.id.lv_message_m);

        deleteByLongPress(lv, 0);
        // The long-press delete removes the newest message, _id 3, at position 0.
        assertEquals("1,2", query("select group_concat(_id) from MASTER_Message"));

        deleteByLongPress(lv, 1);
        // After the refresh, position 1 holds one of the first two rows, so it is refused with a
        // toast and nothing is removed.
        assertEquals("Данную запись не предполагалось удалять", toast());
        assertEquals("1,2", query("select group_concat(_id) from MASTER_Message"));
    }

    static void deleteByLongPress(ListView lv, int position) {
        // The list is laid out before getChildAt, otherwise the child would be missing. The
        // context menu appears as an AlertDialog, and its first item is the delete action.
        idle(); // lays the list out
        lv.showContextMenuForChild(lv.getChildAt(position));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
    }

    // ---------------------------------------------------------------- job 6: read a message

    @Test
    public void readingAMessageMarksItRead() throws Exception {
        registerMaster();
        addMessage("Добро пожаловать", "a", 0);
        server.queueMessage(PHONE, "master", "PRO-статус", "Ваш PRO-статус продлён", 0);
        poll();
        // The poll stores the queued server message as unread, flag 1, and the test waits for it.
        waitUntil(() -> "1".equals(query("select count(*) from MASTER_Message where flag=1")));

        Activity main = open(Master_Main.class);
        TextView messages = main.findViewById(R.id.btn_message);
        // The local welcome message has flag 0, so the home count is only (1).
        assertEquals("Сообщения(1)", messages.getText().toString());
        messages.performClick();
        Activity list = openNext(main);
        // Row 0 is the newest entry, which is the message the poll stored.
        clickRow(list, R.id.lv_message_m, 0);
        Activity read = openNext(list);

        assertEquals("PRO-статус", text(read, R.id.tv_MSG_title));
        assertEquals("Ваш PRO-статус продлён", text(read, R.id.tv_MSG));
        // Opening the message sets its flag to 0, so the home button loses its count.
        assertEquals("0", query("select count(*) from MASTER_Message where flag=1"));
        read.findViewById(R.id.img_MSG_back).performClick();
        assertTrue(read.isFinishing());
        assertEquals("Сообщения", ((TextView) open(Master_Main.class).findViewById(R.id.btn_message)).getText().toString());
    }
}
