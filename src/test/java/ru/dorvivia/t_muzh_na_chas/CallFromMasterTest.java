/*
 * Checks how an incoming call is handled on a registered client's device. CLIENT_Message rows
 * whose phone_master matches the caller get ring set, and Client_Message then paints those rows
 * green. A phone-state broadcast is sent and the looper idled before the shadow TelephonyManager
 * reports the ringing number.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CallFromMasterTest extends AppTestBase {

    /**
     * Inserts one client message from the given master and leaves ring at its default.
     */
    static void message(String phoneMaster) {
        ContentValues cv = new ContentValues();
        cv.put("msg_title", "Мастер откликнулся");
        cv.put("message", "Готов приехать");
        cv.put("phone_master", phoneMaster);
        new DBUse(null, "CLIENT_Message").DB_Insert(cv, 0);
    }

    /**
     * Joins the ring values in insert order, one character per row in these tests.
     */
    static String rings() {
        Cursor c = new DBUse(null, "CLIENT_Message").DB_READ_CURSOR("select ring from CLIENT_Message order by _id", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0));
        c.close();
        return s.toString();
    }

    @Test
    public void aCallingMasterMarksHisMessages() {
        Application app = RuntimeEnvironment.getApplication();
        // Both phone permissions are granted and REG is set to 1 first. The caller's number
        // arrives with the +7 prefix, while phone_master holds ten digits.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        Pref.getInstance(app).setREG(1);
        message("9161234567");
        message("9031112233");
        message("9161234567");

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+79161234567");

        // Rows 1 and 3 share the caller's number, so rings() gives 1, 0, 1, that is "101".
        assertEquals("101", rings());
        Client_Message list = Robolectric.buildActivity(Client_Message.class).setup().get();
        ListView lv = list.findViewById(R.id.lv_message_c);
        // Measuring and laying out the ListView makes it create its row views, so getChildAt can
        // return them.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 2000);
        // newest first: the rows of the caller are green, the other master's is not
        assertEquals(0xFF70EF5F, ((ColorDrawable) lv.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFFCCCCCC, ((ColorDrawable) lv.getChildAt(1).getBackground()).getColor());
        assertEquals(0xFF70EF5F, ((ColorDrawable) lv.getChildAt(2).getBackground()).getColor());
    }

    @Test
    public void aCallIsHandledOnceWhateverTheNumberOfBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        Pref.getInstance(app).setREG(1);
        message("9161234567");
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // The trigger adds one row to ring_writes for each row written in the ring column, so
        // marking the same message twice would show a count above 1.
        db.execSQL("create table ring_writes (x)");
        db.execSQL("create trigger count_ring after update of ring on CLIENT_Message "
                + "begin insert into ring_writes values (1); end");

        for (int i = 0; i < 3; i++) {   // the phone state changed three times before
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+79161234567");

        // After three broadcasts and one ringing state, the single message is marked once: ring is
        // 1 and ring_writes holds one row.
        assertEquals("1", rings());
        Cursor c = db.rawQuery("select count(*) from ring_writes", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
    }
}
