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
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BackgroundPollTest extends AppTestBase {

    /** The notification with this id, and the activity that tapping it starts. */
    static Intent tap(Notification n) throws Exception {
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        n.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static JobInfo pendingPoll(Application app) {
        return shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
    }

    @Test
    public void pollWithoutRegistrationAsksToRegisterAgainAndReArms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Pref.getInstance(app).setREG(1);
        new SetUpAlarm(app, 10000);
        JobInfo job = pendingPoll(app);
        assertEquals(NetAlarm_Job.class.getName(), job.getService().getClassName());
        assertEquals(10000, job.getMinLatencyMillis());

        NetAlarm_Job service = Robolectric.setupService(NetAlarm_Job.class);
        assertTrue(service.onStartJob(null));

        assertEquals(5 * 60000, pendingPoll(app).getMinLatencyMillis());
        assertEquals(0, Pref.getInstance(app).getREG());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1);
        assertNotNull(n);
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Повторите регистрацию"));
        assertEquals(A_First.class.getName(), tap(n).getComponent().getClassName());
    }
}
