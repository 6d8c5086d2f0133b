/*
 * Job-scheduler counterpart of the alarm receiver. On start it schedules the next alarm through
 * SetUpAlarm from the RUN_REPEAT_ALARM preference in minutes, runs the NetReceiveMSG check, and
 * reports the job finished. If the system stops the job early, it still reschedules the alarm.
 * cancel removes the scheduled job with id 1.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

//========================================================================================//
public class NetAlarm_Job extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        //-------------------------------------//
        REPEAT();
        //-------------------------------------//
        try {
            new NetReceiveMSG(this, "NetAlarm_Job");
        } catch (Exception e) {
        }

        // false turns off JobScheduler's retry for this run; repetition comes only from the REPEAT
        // call above.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Rescheduling here keeps the alarm chain alive when the system stops the job, and
        // returning true asks the system to retry the job.
        REPEAT();
        return true;
    }

    //--------------------------------------------------------------------------------------//
    private void REPEAT() {
        // перезапуск таймера
        new SetUpAlarm(this, Pref.getInstance(this).RUN_REPEAT_ALARM * 60000);
    }

    //--------------------------------------------------------------------------------------//
    public static void cancel(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Only the job registered under id 1 is cancelled; jobs with other ids are untouched.
        jobScheduler.cancel(1);
    }
}
