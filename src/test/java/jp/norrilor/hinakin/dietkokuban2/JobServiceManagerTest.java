/*
 * Checks that pressing OK on the configure screen leaves a scheduled job whose service, when run,
 * starts SensorJobService and reports that it is finished. It reaches the screen through
 * DietKokubanConfigureActivityTest's startAccepted and reads the pending job back from
 * JobScheduler by the activity's JOB_ID. It then builds that job's service class by name under
 * Robolectric and calls onStartJob directly.
 */
package jp.norrilor.hinakin.dietkokuban2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobServiceManagerTest {
    @Test
    public void jobScheduledByOkStartsStepServiceAndEnds() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The click on config2ok is what schedules the job; everything after only inspects its
        // effects.
        new DietKokubanConfigureActivityTest().startAccepted().findViewById(R.id.config2ok).performClick();
        JobInfo scheduled = ((JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(DietKokubanConfigureActivity.JOB_ID);
        // Drops services started during configuration, so getNextStartedService below sees only
        // what onStartJob starts.
        shadowOf(application).clearStartedServices();

        // The class is taken from the JobInfo rather than named here, so the test runs whichever
        // service the activity registered.
        JobService job = (JobService) Robolectric.buildService(Class.forName(scheduled.getService().getClassName())
                .asSubclass(Service.class)).create().get();
        // A false return tells the scheduler that no work is still running after the call.
        assertFalse(job.onStartJob(null));
        assertEquals(SensorJobService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
