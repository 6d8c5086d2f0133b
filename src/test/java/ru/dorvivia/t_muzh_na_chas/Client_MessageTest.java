package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class Client_MessageTest extends AppTestBase {

    static final String PHONE = "9001234567";

    /** A client registered on the stand-in and in this install (Москва, region 77); returns its id_REG. */
    static int registerClient() {
        int id = server.addUser(PHONE, "client", "МОСКВА", "77").idReg;
        Pref.getInstance(null).setPHONE(PHONE);
        Pref.getInstance(null).setREGION("Москва и область");
        DBUse db = new DBUse(null, "DB_PREF");
        db.DB_EDIT_PREF("id_REG", Integer.toString(id), 0);
        db.DB_EDIT_PREF("type", "client", 0);
        db.DB_EDIT_PREF("city", "МОСКВА", 0);
        db.DB_EDIT_PREF("region_code", "77", 0);
        return id;
    }

    /** Runs the background poll, as the alarm does, until what it brings is stored. */
    static void poll(java.util.function.BooleanSupplier stored) throws InterruptedException {
        new NetReceiveMSG(RuntimeEnvironment.getApplication(), "NetAlarm_Job");
        waitUntil(stored);
    }

    /** What another app sends the stand-in (e.g. a master's poll): one request, the first reply frame. */
    static String send(JSONObject request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 15051)) {
            new DataOutputStream(s.getOutputStream()).writeUTF(request.toString());
            return new DataInputStream(s.getInputStream()).readUTF();
        }
    }

    static int count() {
        Cursor c = new DBUse(null, "DB_PREF").DB_READ_CURSOR("select * from CLIENT_Message", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static String rowText(ListView lv, int pos, int id) {
        return ((TextView) lv.getChildAt(pos).findViewById(id)).getText().toString();
    }

    static void layout(ListView lv) {
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 2000);
    }

    /** Job 1: polled messages listed newest first, unread marked; read one, delete one, delete all. */
    @Test
    public void polledMessagesListedReadDeletedOneAndAll() throws Exception {
        registerClient();
        server.queueMessage(PHONE, "client", "Добро пожаловать", "Спасибо, что выбрали нас", 0);
        server.queueMessage(PHONE, "client", "Новости", "Новые услуги в Вашем городе", 0);
        server.queueMessage(PHONE, "client", "Истёк срок действия заказа", "Заказ №3 закрыт", 0);
        poll(() -> count() == 3);

        ActivityController<Client_Message> ctl = Robolectric.buildActivity(Client_Message.class).setup();
        Client_Message a = ctl.get();
        ListView lv = a.findViewById(R.id.lv_message_c);
        layout(lv);
        assertEquals(3, lv.getChildCount());
        assertEquals("3", rowText(lv, 0, R.id.tv_master_id));
        assertEquals("Истёк срок действия заказа", rowText(lv, 0, R.id.tv_master_message));
        assertEquals("Добро пожаловать", rowText(lv, 2, R.id.tv_master_message));
        assertEquals(0xFFFBCCCC, ((ColorDrawable) lv.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFF000000, ((TextView) lv.getChildAt(2).findViewById(R.id.tv_master_message)).getCurrentTextColor());

        // a tap opens the message by its _id; reading it marks it read (grey) in the list
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Read_MSG_Client.class.getName(), open.getComponent().getClassName());
        Read_MSG_Client r = Robolectric.buildActivity(Read_MSG_Client.class, open).setup().get();
        assertEquals("Спасибо, что выбрали нас", ((TextView) r.findViewById(R.id.tv_MSG_c)).getText().toString());
        ctl.pause().stop().restart().start().resume();
        layout(lv);
        assertEquals(0xFF6A6A6A, ((TextView) lv.getChildAt(2).findViewById(R.id.tv_master_message)).getCurrentTextColor());

        // long press, "Удалить запись"
        lv.showContextMenuForChild(lv.getChildAt(1));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить запись", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals(2, count());
        assertEquals(2, lv.getAdapter().getCount());

        // delete all through dialog 19
        a.findViewById(R.id.img_delete_msg_c).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Будут удалены все текущие сообщения.\nПродолжить удаление?",
                ((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString());
        d.findViewById(R.id.dialog_btn_next).performClick();
        assertEquals(0, count());
        assertEquals(0, lv.getAdapter().getCount());
    }
}
