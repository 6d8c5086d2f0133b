package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class Client_MessageTest extends AppTestBase {

    static void insertMsg(String title, String message, int flag) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date", "12.12.2026 10:00");
        cv.put("msg_title", title);
        cv.put("message", message);
        cv.put("flag", flag);
        db.insert("CLIENT_Message", null, cv);
        db.close();
    }

    static int count() {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("select count(*) from CLIENT_Message", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    static String rowText(ListView lv, int pos, int id) {
        return ((TextView) lv.getChildAt(pos).findViewById(id)).getText().toString();
    }

    @Test
    public void listNewestFirstDeleteOneAndAll() {
        insertMsg("Первое", "Первое сообщение", 0);
        insertMsg("Второе", "Второе сообщение", 1);
        insertMsg("Истёк срок действия заказа", "Заказ закрыт", 1);

        Client_Message a = Robolectric.buildActivity(Client_Message.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_message_c);
        lv.measure(0, 0); lv.layout(0, 0, 480, 2000);
        assertEquals(3, lv.getChildCount());
        assertEquals("3", rowText(lv, 0, R.id.tv_master_id));
        assertEquals("Истёк срок действия заказа", rowText(lv, 0, R.id.tv_master_message));
        assertEquals("Первое", rowText(lv, 2, R.id.tv_master_message));
        // unread (flag 1) in black, read in grey; the expired order row is pink
        assertEquals(0xFF000000, ((TextView) lv.getChildAt(1).findViewById(R.id.tv_master_message)).getCurrentTextColor());
        assertEquals(0xFF6A6A6A, ((TextView) lv.getChildAt(2).findViewById(R.id.tv_master_message)).getCurrentTextColor());
        assertEquals(0xFFFBCCCC, ((ColorDrawable) lv.getChildAt(0).getBackground()).getColor());

        // a tap opens the message by its _id
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Read_MSG_Client.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("id", 0));

        // long press, "Удалить запись"
        lv.showContextMenuForChild(lv.getChildAt(1));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        assertEquals("Удалить запись", items.getAdapter().getItem(0).toString());
        items.performItemClick(null, 0, 0);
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
