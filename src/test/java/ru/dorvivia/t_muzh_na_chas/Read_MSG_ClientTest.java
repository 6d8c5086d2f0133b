package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class Read_MSG_ClientTest extends AppTestBase {

    /** A master's offer (will_answer 3) for client order idOrder, as the poll stores it. */
    static int insertOffer(int idOrder, int idRegMaster, String phoneMaster) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date", "12.12.2026 10:00");
        cv.put("msg_title", "Мастер готов выполнить заказ (Электрик)");
        cv.put("message", "Мастер " + idRegMaster + " готов выполнить Ваш заказ.");
        cv.put("flag", 1);
        cv.put("will_answer", 3);
        cv.put("aaa", idOrder);
        cv.put("bbb", "2");
        cv.put("mark", "" + idRegMaster);
        cv.put("phone_master", phoneMaster);
        cv.put("ccc", "1");
        long id = db.insert("CLIENT_Message", null, cv);
        db.close();
        return (int) id;
    }

    static String column(int id, String col) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("select " + col + " from CLIENT_Message where _id=?", new String[]{"" + id});
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        db.close();
        return s;
    }

    static Read_MSG_Client open(int id) {
        return Robolectric.buildActivity(Read_MSG_Client.class, new Intent().putExtra("id", id)).setup().get();
    }

    /** Accepting one master locks the other offers of that order (id 7, not 1), not those of another order. */
    @Test
    public void acceptLocksOtherOffersOfTheSameOrder() {
        int first = insertOffer(7, 501, "9001110001");
        int second = insertOffer(7, 502, "9001110002");
        int other = insertOffer(8, 503, "9001110003");

        Read_MSG_Client a = open(first);
        assertTrue(a.findViewById(R.id.btn_accept_master).isEnabled());
        a.findViewById(R.id.btn_accept_master).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_btn_next).performClick();
        assertFalse(a.findViewById(R.id.btn_accept_master).isEnabled());
        assertEquals(7, Pref.getInstance(a).get_ID_NEW_Order(7));

        // the other master's offer of order 7 gets the lock mark on reading; the code applies
        // the stored mark from the next opening on
        open(second);
        assertEquals("1", column(second, "bbb"));
        Read_MSG_Client b = open(second);
        assertFalse(b.findViewById(R.id.btn_accept_master).isEnabled());
        assertFalse(b.findViewById(R.id.btn_reject_master).isEnabled());
        assertFalse(b.findViewById(R.id.img_call_to_master).isEnabled());

        open(other);
        Read_MSG_Client c = open(other);
        assertTrue(c.findViewById(R.id.btn_accept_master).isEnabled());
        assertTrue(c.findViewById(R.id.btn_reject_master).isEnabled());
        assertEquals("2", column(other, "bbb"));
    }
}
