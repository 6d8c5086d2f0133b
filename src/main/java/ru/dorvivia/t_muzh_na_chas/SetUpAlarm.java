package ru.dorvivia.t_muzh_na_chas;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Schedules the next background poll once, delay milliseconds from now: from Android 8 on as job
 * 1 for NetAlarm_Job, before that as an alarm for NetAlarm_Broadcast. Each run schedules the next.
 */
public class SetUpAlarm {

	public SetUpAlarm(Context ctx, long delay) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The fixed job id 1 makes a new schedule replace any pending poll instead of adding a
			// second one. The job also waits until some network is available.
			JobInfo job = new JobInfo.Builder(1, new ComponentName(ctx, NetAlarm_Job.class))
					.setMinimumLatency(delay)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.build();
			((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
		} else {
			// Request code 0 with the same intent always yields the same PendingIntent, so set()
			// replaces the previous alarm. Elapsed realtime keeps running in sleep, and the alarm
			// wakes the device.
			PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, NetAlarm_Broadcast.class), PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
					.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
		}
	}
}
