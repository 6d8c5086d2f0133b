/*
 * Drives the background poll against the test server. registeredHere stores a registration in Pref
 * and DB_PREF, server data is seeded, and then either the scheduled NetAlarm_Job or a direct
 * NetReceiveMSG run is started and waited on. The tests check what lands in the local tables and
 * preferences and which requests reached the server. They also check that job 1 is rescheduled
 * five minutes ahead, and that an unregistered device gets a notification.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

public class BackgroundPollTest extends AppTestBase {

    /**
     * Ten-digit numbers used both for the server's users and for the local PHONE preference.
     */
    static final String MASTER = "9161234567", CLIENT = "9031112233";

    /** This device registered as the server's user with that phone; a master also gets a local profile. */
    static void registeredHere(Backend.User u) {
        // Pref holds REG, PHONE and REGION, while DB_PREF holds type, city, region_code and id_REG
        // (stored as text), so a run sees both halves of a registration.
        Pref.getInstance(null).setREG(1);
        Pref.getInstance(null).setPHONE(u.phone);
        Pref.getInstance(null).setREGION(u.city);
        DBUse p = new DBUse(null, "DB_PREF");
        p.DB_EDIT_PREF("type", u.type, 0);
        p.DB_EDIT_PREF("city", u.city, 0);
        p.DB_EDIT_PREF("region_code", u.regionCode, 0);
        p.DB_EDIT_PREF("id_REG", Integer.toString(u.idReg), 0);
        // Only a master gets a MASTER_Profil row, with just a surname filled in.
        if (u.type.equals("master")) {
            ContentValues cv = new ContentValues();
            cv.put("surname", "Иванов");
            new DBUse(null, "MASTER_Profil").DB_Insert(cv, 0);
        }
    }

    /** The values of the query's first column, joined with "|". */
    static String rows(String sql) {
        // The DB_PREF helper only gives access to the database; the sql may name any table, as the
        // tests do.
        Cursor c = new DBUse(null, "DB_PREF").DB_READ_CURSOR(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(s.length() > 0 ? "|" : "").append(c.getString(0));
        c.close();
        return s.toString();
    }

    /** The notification with this id, and the activity that tapping it starts. */
    static Notification notification(int id) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static Intent tap(Notification n) throws Exception {
        // Fails unless the PendingIntent starts an activity; sending it lets the shadow
        // application record the started intent, which is returned.
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        n.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static JobInfo pendingPoll() {
        Application app = RuntimeEnvironment.getApplication();
        // Job id 1 is the one SetUpAlarm uses, so this is whichever poll is currently scheduled.
        return shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
    }

    @Test
    public void theScheduledJobPollsMessagesOrdersAndPaymentSettingsAndReArms() throws Exception {
        Backend.User client = server.addUser(CLIENT, "client", "МОСКВА", "77");
        Backend.User master = server.addUser(MASTER, "master", "МОСКВА", "77");
        server.addMaster(MASTER, "Иванов", "Иван", 0, "500");
        server.queueMessage(MASTER, "master", "Новости", "Добро пожаловать", 0);
        Backend.Order order = server.addOrder(CLIENT, 0, "ул. Ленина, 1", "завтра 10:00", "Течёт кран", 1, master.idReg);
        server.bkCost = 25;
        registeredHere(master);

        // A 10000 ms delay must give job 1 for NetAlarm_Job with exactly that minimum latency.
        new SetUpAlarm(RuntimeEnvironment.getApplication(), 10000);
        JobInfo job = pendingPoll();
        assertEquals(NetAlarm_Job.class.getName(), job.getService().getClassName());
        assertEquals(10000, job.getMinLatencyMillis());
        // Starting the job by hand with null parameters must replace job 1 with one due in 5 ×
        // 60000 = 300000 ms.
        Robolectric.setupService(NetAlarm_Job.class).onStartJob(null);
        assertEquals(5 * 60000, pendingPoll().getMinLatencyMillis());

        // The run is waited on until bkCost = 25 reaches Pref, and only then are the other results
        // checked.
        waitUntil(() -> Pref.getInstance(null).getBK_COST() == 25);
        assertEquals("NetAlarm_Job", server.requests("new_read_msg").get(0).getString("info"));
        assertEquals(1, server.requests("update_db_findorder").size());
        // The ordinary message is stored with flag 1, the mark that Read_MSG clears to 0.
        assertEquals("Новости|Добро пожаловать|1", rows("select msg_title||'|'||message||'|'||flag from MASTER_Message"));
        assertEquals(order.id + "|Сантехник|Течёт кран|1",
                rows("select id_Order||'|'||service_name||'|'||detali_text||'|'||bbb from Master_Order"));
        // The server must have recorded this master among the order's recipients.
        assertTrue(server.orders.get(order.id).sentTo.contains(master.idReg));
    }

    @Test
    public void controlMessagesAreAppliedAndARejectAfterAMessageMarksTheOrder() throws Exception {
        Backend.User master = server.addUser(MASTER, "master", "МОСКВА", "77");
        server.addMaster(MASTER, "Иванов", "Иван", 0, "500");
        registeredHere(master);
        Pref.getInstance(null).setVISIBLE_OR_NOT(1);
        ContentValues cv = new ContentValues();
        cv.put("id_Order", 7);
        cv.put("service_name", "Электрик");
        new DBUse(null, "Master_Order").DB_Insert(cv, 0);
        // Four control messages surround one ordinary message; REJECT_ORDER is queued after the
        // message about order 7.
        server.queueMessage(MASTER, "master", "CITY", "ХИМКИ", 0);
        server.queueMessage(MASTER, "master", "SET_ADMIN", "ООО Ремонт", 0);
        server.queueMessage(MASTER, "master", "BEGIN_DATE_UP", "01.12.2026", 0);
        server.queueMessage(MASTER, "master", "Заказ №7", "Клиент выбрал другого мастера", 0);
        server.queueMessage(MASTER, "master", "REJECT_ORDER", "7", 0);

        // A direct poll without the job; the read_bk request is the sign that the run has got far
        // enough to check.
        new NetReceiveMSG(RuntimeEnvironment.getApplication(), null);
        waitUntil(() -> !server.requests("read_bk").isEmpty());

        // Order 7 gets aaa = 1, only the ordinary title is kept in MASTER_Message, and city, ddd
        // and BEGIN_DATE_UP take the control messages' texts; with VISIBLE_OR_NOT at 1, no
        // master_receive_new_order request is sent.
        assertEquals("1", rows("select aaa from Master_Order where id_Order=7"));
        assertEquals("Заказ №7", rows("select msg_title from MASTER_Message"));
        assertEquals("ХИМКИ", new DBUse(null, "DB_PREF").DB_READ_PREF("city"));
        assertEquals("ООО Ремонт", new DBUse(null, "DB_PREF").DB_READ_PREF("ddd"));
        assertEquals("01.12.2026", Pref.getInstance(null).getBEGIN_DATE_UP());
        assertTrue(server.requests("master_receive_new_order").isEmpty());
    }

    @Test
    public void aClientWithMissingLocalDataIsSyncedAndGetsClientMessages() throws Exception {
        Backend.User client = server.addUser(CLIENT, "client", "КАЗАНЬ", "16");
        Backend.Order order = server.addOrder(CLIENT, 1, "ул. Баумана, 5", "сегодня", "Нет света", 2, 0);
        registeredHere(client);
        // Blank city and region_code must be filled from the server, here with КАЗАНЬ and 16.
        new DBUse(null, "DB_PREF").DB_EDIT_PREF("city", "", 0);
        new DBUse(null, "DB_PREF").DB_EDIT_PREF("region_code", "", 0);

        new NetReceiveMSG(RuntimeEnvironment.getApplication(), null);
        waitUntil(() -> "КАЗАНЬ".equals(new DBUse(null, "DB_PREF").DB_READ_PREF("city"))
                && !rows("select _id from CLIENT_Message").isEmpty());

        assertEquals("16", new DBUse(null, "DB_PREF").DB_READ_PREF("region_code"));
        // The client's message carries the order id in aaa, and a client run sends neither
        // master_receive_new_order nor read_bk.
        assertEquals(order.id + "|2|2", rows("select aaa||'|'||bbb||'|'||will_answer from CLIENT_Message"));
        assertTrue(server.requests("master_receive_new_order").isEmpty());
        assertTrue(server.requests("read_bk").isEmpty());
    }

    @Test
    public void pollWithoutRegistrationAsksToRegisterAgainAndReArms() throws Exception {
        // Only REG is set; nothing else of a registration is stored.
        Pref.getInstance(null).setREG(1);
        Robolectric.setupService(NetAlarm_Job.class).onStartJob(null);

        // Even so, the job is rescheduled and REG drops back to 0. Notification -1 asks to
        // register again and opens A_First when tapped, and no request reaches the server.
        assertEquals(5 * 60000, pendingPoll().getMinLatencyMillis());
        assertEquals(0, Pref.getInstance(null).getREG());
        Notification n = notification(-1);
        assertNotNull(n);
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Повторите регистрацию"));
        assertEquals(A_First.class.getName(), tap(n).getComponent().getClassName());
        assertTrue(server.requests("new_read_msg").isEmpty() && server.requests("sync_data").isEmpty());
    }
}
