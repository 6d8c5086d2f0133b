/*
 * Exercises the client's order screens. anOrderToIvanov puts a personal order on the server and
 * writes two Client_Order rows straight into the database: one current (history 0) and one in
 * history (history 1) that already has a review. The tests walk from Client_Order to
 * Client_Order_Choose, to Client_Otziv, or to Client_OrderHistory and Client_OrderHistory_Choose,
 * each time building the next activity from the last started intent. The checks cover the status
 * dialog, cancel and delete, a cancel that reaches no server, review checks and sending, and taps
 * that land while a background task is still running. Static lists such as box_master and
 * order_box keep state between screens, and the tests clear or inspect them directly.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The client's current orders, one order's details, cancelling, the review and the history. */
public class ClientOrdersTest extends AppTestBase {

    /**
     * Set by anOrderToIvanov, which each test calls first; the tests compare server-side results
     * on these objects.
     */
    Backend.Master ivanov;
    Backend.Order order;

    /** A personal order to ИВАНОВ on the stand-in, stored as Client_Order writes it, plus an order in history. */
    void anOrderToIvanov() {
        ivanov = ClientOrderFormTest.clientAndMasterOnServer();
        // Arguments: client phone, service 0, address, date-time, text, type 1 (personal) and the
        // master's id. The returned order's fields are copied into the local row below.
        order = server.addOrder(ClientOrderFormTest.PHONE, 0, "МОСКВА, Ленина, 5", "12.12.2026 18:00", "Течёт кран", 1, ivanov.idReg);
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The current row: history 0 and bbb "1", with the server order's id as id_Order.
        // Client_Order's list later shows exactly one row, so this row alone is listed and the
        // history row below is left out.
        db.execSQL("insert into Client_Order (service_name, id_REG_mastera, fio_mastera, cost, date_order, detali_address, "
                + "detali_date_time, detali_text, id_Order, history, bbb) values (?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{"Сантехник", ivanov.idReg, "ИВАНОВ ИВАН", 1500, order.date, order.address, order.dateTime,
                        order.text, order.id, 0, "1"});
        // The history row: history 1, id_Order 99, no cost or bbb, and a stored review text with
        // rating 5. It appears only in Client_OrderHistory.
        db.execSQL("insert into Client_Order (service_name, id_REG_mastera, fio_mastera, detali_address, detali_date_time, "
                + "detali_text, id_Order, history, otziv_text, otziv_ocenka) values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{"Электрик", ivanov.idReg, "ИВАНОВ ИВАН", "МОСКВА, Мира, 1", "01.12.2026", "Розетка", 99, 1, "Хорошо", 5});
        db.close();
        // box_master is static, so entries from an earlier test would otherwise show as the
        // order's master.
        Client_Order_Choose.box_master.clear();
    }

    /** Client_Order, then its first row opened. */
    /** Opens the review screen from the order's "review" button. */
    static Client_Otziv openReview(Client_Order_Choose o) {
        // The review button only records a started intent; Client_Otziv is built from it so its
        // extras carry over.
        o.findViewById(R.id.btn_otziv).performClick();
        return Robolectric.buildActivity(Client_Otziv.class, shadowOf(o).getNextStartedActivity()).setup().get();
    }

    static Client_Order_Choose openFirstOrder() {
        Client_Order orders = Robolectric.buildActivity(Client_Order.class).setup().get();
        ListView list = orders.findViewById(R.id.list_order_c);
        // The list has exactly one row even though two Client_Order rows exist; the one with
        // history 1 is not listed.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Сантехник", ((TextView) row.findViewById(R.id.tv_order_service_name_c)).getText().toString());
        // performItemClick with a null view at position 0 is enough to start the order screen,
        // which is then built from the recorded intent.
        list.performItemClick(null, 0, 0);
        Intent toOrder = shadowOf(orders).getNextStartedActivity();
        return Robolectric.buildActivity(Client_Order_Choose.class, toOrder).setup().get();
    }

    @Test
    public void aCurrentOrderShowsItsDetailsStatisticsAndMaster() throws Exception {
        anOrderToIvanov();
        Client_Order_Choose o = openFirstOrder();
        assertEquals("Сантехник", text(o, R.id.tv_title_order_c_choose));
        assertEquals("Течёт кран", text(o, R.id.tv_order_what));
        assertEquals("МОСКВА, Ленина, 5", text(o, R.id.tv_order_where));
        assertEquals("ИВАНОВ ИВАН", text(o, R.id.tv_order_c_fio_mastera));
        // An empty cancel label means the order is not cancelled.
        assertEquals("", text(o, R.id.tv_msg_cansel));

        o.findViewById(R.id.img_order_stat_c).performClick();
        // The status dialog appears only after a background step, so the test waits for it before
        // reading its text.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        String stat = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_text)).getText().toString();
        // Either of the two status texts is accepted; the order type must be shown as
        // "Персональный".
        assertTrue(stat, stat.contains("Отправлен Мастеру") || stat.contains("Ожидает Мастера"));
        assertTrue(stat, stat.contains("Персональный"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();

        o.findViewById(R.id.btn_look_master).performClick();
        // The master is loaded in the background into the static box_master, and its single entry
        // must carry the order's master id.
        waitUntil(() -> Client_Order_Choose.box_master.size() == 1);
        assertEquals(ivanov.idReg, Client_Order_Choose.box_master.get(0).id_master);
        ((ListView) o.findViewById(R.id.lv_choose_order)).performItemClick(null, 0, 0);
        Intent toMaster = shadowOf(o).getNextStartedActivity();
        assertEquals(Client_Choose_Master.class.getName(), toMaster.getComponent().getClassName());
        // The profile is opened with master_check_profil 3, unlike the search path, which passes
        // only an "id".
        assertEquals(3, toMaster.getIntExtra("master_check_profil", 0));
    }

    @Test
    public void anOrderIsCancelledThenDeletedButNotDeletedWhileActive() throws Exception {
        anOrderToIvanov();
        Client_Order_Choose o = openFirstOrder();
        o.findViewById(R.id.img_del_order_c).performClick();
        // Delete is refused while the order is active; it works only after a cancel.
        assertEquals("Нельзя удалять действующий заказ. Сначала отмените его", toast());

        o.findViewById(R.id.btn_cansel_order).performClick();
        // The cancel confirmation's "next" button sends the cancel; the label changes only after
        // the reply, so the test waits on it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();
        waitUntil(() -> text(o, R.id.tv_msg_cansel).equals("(ОТМЕНЁН)"));
        assertTrue(order.cancelled);
        // The local row gets aaa "1" and the server order is marked cancelled; the cancel button
        // is then disabled.
        assertEquals("1", ClientOrderFormTest.one("select aaa from Client_Order where history=0", "aaa"));
        assertTrue(!o.findViewById(R.id.btn_cansel_order).isEnabled());

        // The second delete shows a confirmation dialog. Confirming closes the screen and removes
        // the only current row, leaving no row with history 0.
        o.findViewById(R.id.img_del_order_c).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        delete.findViewById(R.id.dialog_btn_next).performClick();
        assertTrue(o.isFinishing());
        assertEquals("0", ClientOrderFormTest.one("select count(*) as n from Client_Order where history=0", "n"));
    }

    @Test
    public void aCancelThatReachesNoServerLeavesTheOrderActive() throws Exception {
        anOrderToIvanov();
        // Hosts under .invalid never resolve, so the cancel request fails and the screen must show
        // its retry toast.
        Pref.getInstance(null).setIP_SERVER("nohost.invalid");
        Client_Order_Choose o = openFirstOrder();
        o.findViewById(R.id.btn_cansel_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();
        // The hidden progress bar marks the end of the failed attempt. After it the label, the
        // local aaa flag and the server order must all be unchanged.
        waitUntil(() -> o.progress_get.getVisibility() == View.INVISIBLE);
        assertEquals("Что-то пошло не так, повторите через 1 минуту", toast());
        assertEquals("", text(o, R.id.tv_msg_cansel));
        // The negated equals also passes when aaa is null, which it is in the row as inserted.
        assertTrue(!"1".equals(ClientOrderFormTest.one("select aaa from Client_Order where history=0", "aaa")));
        assertTrue(!order.cancelled);
    }

    @Test
    public void backWhileTheMasterLoadsLeavesNoMasterBehind() throws Exception {
        anOrderToIvanov();
        Client_Order_Choose o = openFirstOrder();
        Client_Order_Choose.LookProfilTask task;
        // Holding the server's lock keeps the look-up click and the back tap in one block, so the
        // back tap lands while the task is still pending.
        synchronized (server) {
            o.findViewById(R.id.btn_look_master).performClick();
            task = o.lookProfilTask;
            o.findViewById(R.id.img_order_c_choose_back).performClick();
        }
        // Waiting for FINISHED and then idling the main looper lets the task's main-thread result
        // step run. box_master must still be empty afterwards.
        waitUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, Client_Order_Choose.box_master.size());
    }

    @Test
    public void anOrderOpenedAfterTheSystemBackKeyShowsItsMaster() throws Exception {
        anOrderToIvanov();
        Client_Order_Choose o = openFirstOrder();
        o.findViewById(R.id.btn_look_master).performClick();
        // box_master already holds one entry from the first open when the second open loads again.
        // The wait checks that the new list shows one master, not two.
        waitUntil(() -> Client_Order_Choose.box_master.size() == 1);
        o.onBackPressed();
        Client_Order_Choose again = openFirstOrder();
        again.findViewById(R.id.btn_look_master).performClick();
        ListView list = again.findViewById(R.id.lv_choose_order);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    @Test
    public void aReviewIsSentAndTheOrderMovesToHistory() throws Exception {
        anOrderToIvanov();
        Client_Otziv review = openReview(openFirstOrder());
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(3);
        // The float rating is shown as "3.0".
        assertEquals("Оценка = 3.0", text(review, R.id.tv_ocenka));
        ((EditText) review.findViewById(R.id.ed_otziv)).setText("Пришёл вовремя");
        // "Пришёл вовремя" has 14 characters, counted against a limit of 300.
        assertEquals("14/300", text(review, R.id.tv_otziv));
        review.findViewById(R.id.img_otziv).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals(1, ivanov.reviews.size());
        assertEquals(3.0, ivanov.reviews.get(0).ocenka, 0);
        assertEquals("Пришёл вовремя", ivanov.reviews.get(0).text);
        // A sent review is stored in the order's row and moves it to history (history "1"). The
        // server keeps the review on the master with its rating and text.
        assertEquals("Пришёл вовремя", ClientOrderFormTest.one("select * from Client_Order where id_Order=" + order.id, "otziv_text"));
        assertEquals("1", ClientOrderFormTest.one("select * from Client_Order where id_Order=" + order.id, "history"));
        Dialog done = ShadowDialog.getLatestDialog();
        // The closing dialog's agree button finishes the review screen.
        done.findViewById(R.id.dialog_btn_agree1).performClick();
        assertTrue(review.isFinishing());
    }

    @Test
    public void aReviewWithoutRatingOrWordsIsRefusedAndNotSent() throws Exception {
        anOrderToIvanov();
        Client_Otziv review = openReview(openFirstOrder());
        review.findViewById(R.id.img_otziv).performClick();
        // The rating is checked first; with a rating but empty text the text warning follows.
        // Neither attempt sends an "otziv" request.
        assertEquals("Оцените мастера, прежде чем отправить отзыв.", toast());
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(5);
        review.findViewById(R.id.img_otziv).performClick();
        assertEquals("Напишите хотя бы несколько слов отзыва", toast());
        assertTrue(server.requests("otziv").isEmpty());
    }

    @Test
    public void aReviewWithWordsButNoRatingIsRefusedAndNotSent() throws Exception {
        anOrderToIvanov();
        Client_Otziv review = openReview(openFirstOrder());
        ((EditText) review.findViewById(R.id.ed_otziv)).setText("Пришёл вовремя");
        review.findViewById(R.id.img_otziv).performClick();
        // Text alone does not pass; the rating warning still comes first.
        assertEquals("Оцените мастера, прежде чем отправить отзыв.", toast());
        assertTrue(server.requests("otziv").isEmpty());
    }

    @Test
    public void aSecondTapOnSendWhileTheFirstIsUnderWayLeavesTheOtherOrderCurrent() throws Exception {
        anOrderToIvanov();
        // A second current order from the same client is added, so the list has two rows with
        // history 0.
        Backend.Order second = server.addOrder(ClientOrderFormTest.PHONE, 0, "МОСКВА, Мира, 7", "13.12.2026 10:00", "Нет света", 1, ivanov.idReg);
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("insert into Client_Order (service_name, id_REG_mastera, fio_mastera, detali_address, detali_date_time, "
                + "detali_text, id_Order, history, bbb) values (?,?,?,?,?,?,?,?,?)",
                new Object[]{"Электрик", ivanov.idReg, "ИВАНОВ ИВАН", second.address, second.dateTime, second.text, second.id, 0, "1"});
        db.close();
        Client_Order orders = Robolectric.buildActivity(Client_Order.class).setup().get();
        ((ListView) orders.findViewById(R.id.list_order_c)).performItemClick(null, 0, 0);
        Client_Order_Choose o = Robolectric.buildActivity(Client_Order_Choose.class, shadowOf(orders).getNextStartedActivity()).setup().get();
        Client_Otziv review = openReview(o);
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(5);
        ((EditText) review.findViewById(R.id.ed_otziv)).setText("Пришёл вовремя");
        // Two taps in a row must produce one "otziv" request, move only the first order to history
        // and leave one entry in order_box.
        review.findViewById(R.id.img_otziv).performClick();
        review.findViewById(R.id.img_otziv).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && review.progress_otziv.getVisibility() != View.VISIBLE);
        // The pause and the looper idle give any late second attempt time to finish before the
        // counts are checked.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, server.requests("otziv").size());
        assertEquals("1", ClientOrderFormTest.one("select * from Client_Order where id_Order=" + order.id, "history"));
        assertEquals("0", ClientOrderFormTest.one("select * from Client_Order where id_Order=" + second.id, "history"));
        assertEquals(1, Client_Order.order_box.size());
    }

    @Test
    public void historyListsTheReviewedOrdersAndShowsOne() {
        anOrderToIvanov();
        Client_OrderHistory history = Robolectric.buildActivity(Client_OrderHistory.class).setup().get();
        ListView list = history.findViewById(R.id.list_orderhistory_c);
        // Only the row with history 1 is listed. Its fields, including the date-time column in
        // tv_order_when_h, come from the inserted history row.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Client_OrderHistory_Choose one = Robolectric.buildActivity(Client_OrderHistory_Choose.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        assertEquals("Электрик", text(one, R.id.tv_title_order_c_choose_h));
        assertEquals("Розетка", text(one, R.id.tv_order_what_h));
        assertEquals("МОСКВА, Мира, 1", text(one, R.id.tv_order_where_h));
        assertEquals("01.12.2026", text(one, R.id.tv_order_when_h));
        assertEquals("ИВАНОВ ИВАН", text(one, R.id.tv_order_c_fio_mastera_h));
    }

    @Test
    public void orderScreensRestoredWithEmptyListsCloseInsteadOfCrashing() {
        anOrderToIvanov();
        // Clearing the static lists imitates screens restored without their data; at position 0
        // both screens must finish instead of reading an empty list.
        Client_OrderHistory.order_box_h.clear();
        Client_OrderHistory_Choose one = Robolectric.buildActivity(Client_OrderHistory_Choose.class,
                new Intent().putExtra("position", 0)).setup().get();
        assertTrue(one.isFinishing());
        Client_Order.order_box.clear();
        Client_Otziv review = Robolectric.buildActivity(Client_Otziv.class, new Intent().putExtra("position", 0)).setup().get();
        assertTrue(review.isFinishing());
    }
}
