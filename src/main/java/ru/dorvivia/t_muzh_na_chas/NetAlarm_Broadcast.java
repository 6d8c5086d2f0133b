/*
 * Alarm-driven wakeful receiver that first schedules the next alarm, then runs a message check
 * through NetReceiveMSG, and finally releases the wake lock held for the intent. The next alarm is
 * scheduled before the check, so the chain of alarms continues even when the check throws.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

//========================================================================================//
public class NetAlarm_Broadcast extends WakefulBroadcastReceiver {

    Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;

        //-------------------------------------//
        REPEAT();
        //-------------------------------------//
        try {
            // Any exception from the check is swallowed so that completeWakefulIntent below still
            // runs and the wake lock is released.
            new NetReceiveMSG(context, "NetAlarm_Broadcast");
        } catch (Exception e) {
        }

        completeWakefulIntent(intent);
    }

    //--------------------------------------------------------------------------------------//
    private void REPEAT() {
        // перезапуск таймера
        // RUN_REPEAT_ALARM times 60000 is whole minutes in milliseconds, e.g. 15 gives 900000.
        new SetUpAlarm(ctx, Pref.getInstance(ctx).RUN_REPEAT_ALARM * 60000);
    }
}
