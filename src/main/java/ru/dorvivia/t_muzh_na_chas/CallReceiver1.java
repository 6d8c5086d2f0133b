/*
 * On each broadcast, while the stored OPERATOR is not negative, replaces the single static
 * call-state listener with a new one. For incoming numbers that contain any of three fixed digit
 * strings, the listener stores call flag 1 and tries to end the call through the hidden telephony
 * service. For a registered user (REG above 0) who has stored client messages, it strips the
 * prefix from 12- or 11-character numbers. When the number matches phone_master in CLIENT_Message,
 * those rows get ring set to 1. Each database helper opens and closes its own DBHelper.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * On every broadcast, registers a new call-state listener while the stored OPERATOR is 0 or more,
 * in place of the one the previous broadcast registered.
 */
public class CallReceiver1<ITelephony> extends BroadcastReceiver {
    /**
     * Read again from preferences on every broadcast; a negative value skips registering the
     * listener.
     */
    int OPERATOR = 0;
    /**
     * Set to the broadcast's context and captured by the listener, which keeps using it after
     * onReceive returns.
     */
    Context ctx;
    /**
     * Static so that the next broadcast, which gets a new receiver instance, can find and
     * unregister the previous listener.
     */
    static PhoneStateListener listener;

    @Override
    public void onReceive(final Context context, Intent intent) {
        ctx = context;
        OPERATOR = Pref.getInstance(ctx).getOPERATOR();
        if (OPERATOR >= 0) {
            try {
                TelephonyManager telephonymanager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                // Unregistering first keeps one active listener, even though each broadcast
                // creates a new one.
                if (listener != null) telephonymanager.listen(listener, PhoneStateListener.LISTEN_NONE);
                PhoneStateListener phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);
                        // A null number skips both the blocking check and the ring marking.
                        if (incomingNumber != null) {
                            // contains matches anywhere in the string, so these digits match with
                            // any prefix in front of them.
                            if (incomingNumber.contains("9000000001") ||
                                    incomingNumber.contains("9000000002") ||
                                    incomingNumber.contains("9000000003")) {

                                Pref.getInstance(ctx).setCall(1);
                                disconnectCall();
                            }

                            // CLIENT_COUNT_MSG opens the database on each call-state change; the
                            // && skips it when REG is not above 0.
                            if (Pref.getInstance(ctx).getREG() > 0 && CLIENT_COUNT_MSG() > 0 ) {
                                int incomingNumber_size = incomingNumber.length();

                                // Example: "+79991234567" has 12 characters and substring(2) gives
                                // "9991234567"; "89991234567" has 11 characters and substring(1)
                                // gives the same ten digits. Numbers of other lengths are ignored.
                                if (incomingNumber_size == 12) {
                                    int CHECK_PHONE_MASTER = CHECK_PHONE_MASTER(incomingNumber.substring(2));
                                    if (CHECK_PHONE_MASTER > 0) {
                                        SET_MASTER_RING(incomingNumber.substring(2));
                                    }
                                } else if (incomingNumber_size == 11) {
                                    int CHECK_PHONE_MASTER = CHECK_PHONE_MASTER(incomingNumber.substring(1));
                                    if (CHECK_PHONE_MASTER > 0) {
                                        SET_MASTER_RING(incomingNumber.substring(1));
                                    }
                                }
                            }
                        }
                    }
                };
                listener = phoneStateListener;
                telephonymanager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {}
        }
    }


    /**
     * Gets the phone service binder through the hidden ServiceManager classes by reflection and
     * calls endCall on the ITelephony stub. Any exception is swallowed, and the call is then left
     * as it is.
     */
    public void disconnectCall() {
        try {
            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";
            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;
            Method telephonyEndCall;
            Object telephonyObject;
            Object serviceManagerObject;
            telephonyClass = Class.forName(telephonyName);
            // Takes the first nested class of ITelephony as its stub, which relies on the order
            // that getClasses returns.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
            Method getService =
                    serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod(
                    "asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");
            telephonyEndCall.invoke(telephonyObject);
        } catch (Exception e) {}
    }


    //проверить наличие телефона мастера в списке сообщений?
    public int CHECK_PHONE_MASTER(String phone_master_) {
        Cursor cursor;
        int message=0;
        DBHelper dbHelper = new DBHelper(ctx);
        SQLiteDatabase db=null;
        // If opening for writing fails, waits 100 ms and falls back to a readable handle; a
        // failure there propagates out of this method.
        try {db = dbHelper.getWritableDatabase(); }
        catch (SQLiteException ex){
            try {TimeUnit.MILLISECONDS.sleep(100);}
            catch (InterruptedException e1) {}
            db = dbHelper.getReadableDatabase();
        }

        // Counts the rows whose phone_master equals the number passed in, which is bound as a
        // parameter.
        cursor = db.rawQuery("select count(*) as count_ from CLIENT_Message  where phone_master=?;", new String[]{phone_master_});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = cursor.getInt(cursor.getColumnIndexOrThrow("count_"));}
            cursor.close();
        }
        db.close();
        dbHelper.close();
        return message;
    }

    //если телефон мастера есть в списке сообщений клиента, то поставить рингер
    public void SET_MASTER_RING(String phone_Master) {
        try {
            ContentValues cv = new ContentValues();
            DBHelper dbHelper = new DBHelper(ctx);
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException ex) {
                try {TimeUnit.MILLISECONDS.sleep(100);}
                catch (InterruptedException e1) {}
                db = dbHelper.getReadableDatabase();
            }
            // Marks every message row from this master with ring 1 inside one transaction; any
            // error is swallowed.
            cv.put("ring", 1);
            db.beginTransaction();
            db.update("CLIENT_Message", cv, "phone_master=?", new String[]{phone_Master});
            db.setTransactionSuccessful();
            // endTransaction commits because setTransactionSuccessful was called just before it.
            db.endTransaction();
            db.close();
            dbHelper.close();
        }
        catch (Exception e) {}
    }

    //проверить таблицу сообщений на наличие сообщений
    public int CLIENT_COUNT_MSG() {
        Cursor cursor;
        int message=0;
        DBHelper dbHelper = new DBHelper(ctx);
        SQLiteDatabase db=null;
        try {db = dbHelper.getWritableDatabase(); }
        catch (SQLiteException ex){
            try {TimeUnit.MILLISECONDS.sleep(100);}
            catch (InterruptedException e1) {}
            db = dbHelper.getReadableDatabase();
        }

        // Counts all rows; the listener only checks whether the result is above 0.
        cursor = db.rawQuery("select count(*) as count_ from CLIENT_Message ;", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = cursor.getInt(cursor.getColumnIndexOrThrow("count_"));
            }
            cursor.close();
        }
        db.close();
        dbHelper.close();
        return message;
    }

}
