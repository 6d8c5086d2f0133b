/*
 * Tests Read_MSG_Client, the screen that shows one CLIENT_Message row to a client and acts on it.
 * For an order message it starts or stops a master search. For an offer it can reject, show, call,
 * write to or accept a master. The static helpers write and read CLIENT_Message directly in the
 * app's SQLite database, so a test can fake what the poll stores and open the screen for that row
 * through the "id" extra. Tests then check both the server's state and the row's bbb and flag
 * columns. Client_MessageTest supplies registration, requests and polling, and Client_AdminTest
 * answers dialogs.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Read_MSG_ClientTest extends AppTestBase {

    /** A master's offer (will_answer 3) for client order idOrder, as the poll stores it. */
    static int insertOffer(int idOrder, int idRegMaster, String phoneMaster) {
        // Every helper opens its own connection and closes it again, so no database handle stays
        // open while the activity under test runs.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date", "12.12.2026 10:00");
        cv.put("msg_title", "Мастер готов выполнить заказ (Электрик)");
        cv.put("message", "Мастер " + idRegMaster + " готов выполнить Ваш заказ.");
        cv.put("flag", 1);
        // will_answer 3 marks an offer. aaa holds the order id and mark the master's id_REG, and
        // these are the columns that msgId and the lock between offers of one order match on.
        cv.put("will_answer", 3);
        cv.put("aaa", idOrder);
        // bbb starts as "2", the value an untouched offer keeps. In the tests below, accepting or
        // locking sets it to "1" and rejecting sets it to "0".
        cv.put("bbb", "2");
        cv.put("mark", "" + idRegMaster);
        cv.put("phone_master", phoneMaster);
        cv.put("ccc", "1");
        long id = db.insert("CLIENT_Message", null, cv);
        db.close();
        // insert returns -1 when it fails. Otherwise it returns the new _id, which the tests pass
        // to open.
        return (int) id;
    }

    /**
     * Sets one column of one row by _id. A null value stores SQL NULL, which the last test uses
     * for a missing title.
     */
    static void set(int id, String col, String value) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(col, value);
        db.update("CLIENT_Message", cv, "_id=?", new String[]{"" + id});
        db.close();
    }

    static String column(int id, String col) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // col is pasted into the SQL text, so it must be a real column name; only the id goes in
        // as a bind argument.
        Cursor c = db.rawQuery("select " + col + " from CLIENT_Message where _id=?", new String[]{"" + id});
        // moveToFirst is not checked, so an id with no row makes getString fail instead of
        // returning null.
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        db.close();
        return s;
    }

    /**
     * The "id" extra chooses which CLIENT_Message row the screen loads.
     */
    static Read_MSG_Client open(int id) {
        return Robolectric.buildActivity(Read_MSG_Client.class, new Intent().putExtra("id", id)).setup().get();
    }

    static final String M1 = "9005550001", M2 = "9005550002";

    /** Two masters (Электрик, Москва) on the stand-in and a personal order of the client to the first. */
    static Backend.Order orderToFirstMaster() {
        Client_MessageTest.registerClient();
        server.addUser(M1, "master", "МОСКВА", "77");
        server.addMaster(M1, "ПЕТРОВ", "ПЁТР", 1, "1500");
        server.addUser(M2, "master", "МОСКВА", "77");
        server.addMaster(M2, "СИДОРОВ", "СИДОР", 1, "1200");
        // A cancelled order is added first, so the personal order is the server's second one and
        // matches the "Заказ №2" title checked later.
        server.addOrder(Client_MessageTest.PHONE, 0, "Ленина, 1", "12.12 10:00", "Кран", 2, 0).cancelled = true;
        Backend.Order o = server.addOrder(Client_MessageTest.PHONE, 1, "Ленина, 5", "13.12 10:00", "Розетка", 1,
                server.users.get(M1).idReg);
        // the order form's row
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("service_name", "Электрик");
        // id_Order links this local Client_Order row to the server order. Accepting a master later
        // writes id_REG_mastera and fio_mastera into it.
        cv.put("id_Order", o.id);
        cv.put("id_REG_mastera", server.users.get(M1).idReg);
        db.insert("Client_Order", null, cv);
        db.close();
        return o;
    }

    /** The newest CLIENT_Message row with this will_answer (and, for offers, this master). */
    static int msgId(int willAnswer, String mark) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // ifnull turns a NULL mark into '', so messages without a master match an empty mark.
        // Sorting by _id descending puts the newest row first.
        Cursor c = db.rawQuery("select _id from CLIENT_Message where will_answer=? and ifnull(mark,'')=? order by _id desc",
                new String[]{"" + willAnswer, mark});
        // 0 stands for "no matching row yet", and the polls below repeat until the result is
        // non-zero.
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        db.close();
        return id;
    }

    /** Job 2, an order's message (will_answer 2): start the search, then stop it. */
    @Test
    public void orderMessageStartsAndStopsTheSearch() throws Exception {
        Backend.Order o = orderToFirstMaster();
        // Repeats the app's poll until the order's message has been stored.
        Client_MessageTest.poll(() -> msgId(2, "") != 0);
        int id = msgId(2, "");
        Read_MSG_Client a = open(id);
        assertEquals("Заказ №2 (Электрик)", ((TextView) a.findViewById(R.id.tv_MSG_title_c)).getText().toString());
        assertTrue(a.findViewById(R.id.btn_start_find_master).isEnabled());
        assertFalse(a.findViewById(R.id.btn_stop_find_master).isEnabled());
        assertEquals("0", column(id, "flag"));

        a.findViewById(R.id.btn_start_find_master).performClick();
        waitUntil(() -> toast().equals("Запрос на поиск Мастеров отправлен на сервер."));
        assertTrue(o.searching);
        // The started search is recorded in the row as bbb "1", which disables the start button on
        // the next opening. Stopping sets it back to "0".
        assertEquals("1", column(id, "bbb"));

        // A new activity is built here, so the button states come from the stored bbb and not from
        // the first screen's fields.
        a = open(id);
        assertFalse(a.findViewById(R.id.btn_start_find_master).isEnabled());
        a.findViewById(R.id.btn_stop_find_master).performClick();
        waitUntil(() -> toast().equals("Запрос на остановку поиска Мастеров отправлен на сервер."));
        assertFalse(o.searching);
        assertFalse(a.findViewById(R.id.btn_stop_find_master).isEnabled());
        assertEquals("0", column(id, "bbb"));
    }

    /** Job 2, masters' offers (will_answer 3): reject one; look at, call, write to and accept the other. */
    @Test
    public void offersRejectOneAcceptTheOther() throws Exception {
        Backend.Order o = orderToFirstMaster();
        // Setting searching by hand replaces the start request, so the masters' commands below can
        // answer this order.
        o.searching = true; // the client started the search
        for (String m : new String[]{M1, M2})
            Client_MessageTest.send(new JSONObject().put("command", "master_receive_new_order").put("phone", m));
        String id1 = "" + server.users.get(M1).idReg, id2 = "" + server.users.get(M2).idReg;
        Client_MessageTest.poll(() -> msgId(3, id1) != 0 && msgId(3, id2) != 0);

        Read_MSG_Client b = open(msgId(3, id2));
        b.findViewById(R.id.btn_reject_master).performClick();
        Client_AdminTest.answerDialog();
        waitUntil(() -> toast().equals("Отказ отправлен Мастеру."));
        // rejected holds masters' id_REG values as integers, hence the parse of the string id.
        assertTrue(o.rejected.contains(Integer.parseInt(id2)));
        assertFalse(b.findViewById(R.id.btn_accept_master).isEnabled());
        assertEquals("0", column(msgId(3, id2), "bbb"));

        // box_master is static and outlives each activity, so it is cleared first; otherwise the
        // size check would count masters from earlier screens.
        Read_MSG_Client.box_master.clear();
        Read_MSG_Client a = open(msgId(3, id1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_call_to_master).getVisibility());
        a.findViewById(R.id.btn_look_master_share).performClick();
        ListView lv = a.findViewById(R.id.lv_choose_read_msg);
        // The list gets its adapter only after the server answers, so the wait checks both that
        // the adapter exists and that it has one row.
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        assertEquals("ПЕТРОВ", Read_MSG_Client.box_master.get(0).surname_master);

        a.findViewById(R.id.img_call_to_master).performClick();
        // The dial URI puts +7 in front of the stored ten-digit phone.
        assertEquals("tel:+7" + M1, shadowOf(a).getNextStartedActivity().getData().toString());
        a.findViewById(R.id.img_whatsapp_c).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString()
                .startsWith("https://api.whatsapp.com/send/?phone=7" + M1));

        a.findViewById(R.id.btn_accept_master).performClick();
        Client_AdminTest.answerDialog();
        waitUntil(() -> toast().startsWith("Сообщение доставлено."));
        assertEquals(Integer.parseInt(id1), o.acceptedMaster);
        // Reads the same DB_PREF database, so the accepted master's id and full name are checked
        // where the order form keeps them.
        Cursor c = new DBUse(null, "DB_PREF").DB_READ_CURSOR(
                "select id_REG_mastera, fio_mastera from Client_Order where id_Order=?", new String[]{"" + o.id});
        c.moveToFirst();
        assertEquals(Integer.parseInt(id1), c.getInt(0));
        assertEquals(server.masters.get(M1).fio(), c.getString(1));
        c.close();
        assertFalse(a.findViewById(R.id.btn_accept_master).isEnabled());
        // The accepted offer's bbb is "1", the same value that later marks the other offers of
        // this order as locked.
        assertEquals("1", column(msgId(3, id1), "bbb"));
    }

    /** Accepting one master locks the other offers of that order (id 7, not 1), not those of another order. */
    @Test
    public void acceptLocksOtherOffersOfTheSameOrder() {
        // These offers are written locally, with no server data behind them, so only the screen's
        // local accept and lock logic runs.
        int first = insertOffer(7, 501, "9001110001");
        int second = insertOffer(7, 502, "9001110002");
        int other = insertOffer(8, 503, "9001110003");

        Read_MSG_Client a = open(first);
        assertTrue(a.findViewById(R.id.btn_accept_master).isEnabled());
        a.findViewById(R.id.btn_accept_master).performClick();
        Client_AdminTest.answerDialog();
        assertFalse(a.findViewById(R.id.btn_accept_master).isEnabled());
        // Pref now records the accepted order: asking it for order 7 returns 7.
        assertEquals(7, Pref.getInstance(a).get_ID_NEW_Order(7));

        // the other master's offer of order 7 is locked from its first opening
        Read_MSG_Client b = open(second);
        // The lock is stored in the row as bbb "1" and disables accept, reject and the call icon.
        assertEquals("1", column(second, "bbb"));
        assertFalse(b.findViewById(R.id.btn_accept_master).isEnabled());
        assertFalse(b.findViewById(R.id.btn_reject_master).isEnabled());
        assertFalse(b.findViewById(R.id.img_call_to_master).isEnabled());

        Read_MSG_Client c = open(other);
        assertTrue(c.findViewById(R.id.btn_accept_master).isEnabled());
        assertTrue(c.findViewById(R.id.btn_reject_master).isEnabled());
        // The offer for order 8 keeps its initial bbb "2" and all of its buttons.
        assertEquals("2", column(other, "bbb"));
    }

    /** A company admin gets the copy icon only on a message with a phone and an address, and copies them. */
    @Test
    public void theAdminCopyIconShowsOnlyOnAMessageItCanCopy() {
        Client_MessageTest.registerClient();
        // Storing a company name under ddd sets up the admin case for this screen.
        new DBUse(null, "DB_PREF").DB_EDIT_PREF("ddd", "РЕМОНТ-СЕРВИС", 0);
        // A plain offer has no phone and address to copy, so the icon stays INVISIBLE.
        assertEquals(View.INVISIBLE, open(insertOffer(7, 501, "9001110001")).findViewById(R.id.img_admin_copy).getVisibility());

        int id = insertOffer(8, 502, "9001110002");
        set(id, "message", "Администратор! Для Вашей компании поступил заказ. Телефон: 89005556677. Адрес - МОСКВА, Мира, 1;\n-E-mail: a@b.ru");
        Read_MSG_Client a = open(id);
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_admin_copy).getVisibility());
        a.findViewById(R.id.img_admin_copy).performClick();
        assertEquals("Скопировано", toast());
        assertEquals("9005556677", Pref.getInstance(a).getCLIENT_PHONE());
        assertEquals("МОСКВА, Мира, 1", Pref.getInstance(a).getCLIENT_ADRESS());
    }

    /** Without the order's row the service comes from the title: the master shows his price for it. */
    @Test
    public void withoutTheOrderRowTheTitlesServiceGivesThePrice() throws Exception {
        Client_MessageTest.registerClient();
        server.addUser(M1, "master", "МОСКВА", "77");
        server.addMaster(M1, "ПЕТРОВ", "ПЁТР", 1, "1500");
        Read_MSG_Client.box_master.clear();
        // No Client_Order row exists for order 7, so the service has to be read from "(Электрик)"
        // in the offer's title.
        Read_MSG_Client a = open(insertOffer(7, server.users.get(M1).idReg, M1));
        a.findViewById(R.id.btn_look_master_share).performClick();
        waitUntil(() -> Read_MSG_Client.box_master.size() == 1);
        assertEquals("Электрик", Read_MSG_Client.box_master.get(0).service_master);
        // The master's price comes back as 1500, the cost given to addMaster for this service.
        assertEquals("1500", Read_MSG_Client.box_master.get(0).cost_master);
        ListView lv = a.findViewById(R.id.lv_choose_read_msg);
        // Clicking the row starts a screen with service_id 1, the service number addMaster was
        // given.
        lv.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("service_id", -1));
    }

    /** Without the order's row and with no "(service)" in the title (or no title) nothing is asked, and the screen stays. */
    @Test
    public void withoutTheOrderRowOrAServiceInTheTitleNothingIsAsked() {
        Client_MessageTest.registerClient();
        int id = insertOffer(7, 501, "9001110001");
        // The loop covers a title without parentheses and a NULL title, and neither may send a
        // request or crash the screen.
        for (String title : new String[]{"Мастер готов выполнить заказ", null}) {
            set(id, "msg_title", title);
            Read_MSG_Client.box_master.clear();
            open(id).findViewById(R.id.btn_look_master_share).performClick();
        }
        // Neither opening sent a check_profil_master request to the server.
        assertTrue(server.requests("check_profil_master").isEmpty());
    }
}
