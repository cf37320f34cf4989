/*
 * Scheduled job whose only work is to launch SensorJobService, as a foreground service from
 * Android O on and as a plain started service before that. Returning false tells the scheduler the
 * job is already finished.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.work.Configuration;

public class JobServiceManager extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        new Configuration.Builder().setJobSchedulerJobIdRange(0, 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(new Intent(getApplicationContext(), SensorJobService.class));
            return false;
        }
        getApplicationContext().startService(new Intent(getApplicationContext(), SensorJobService.class));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        // Returning true asks the scheduler to reschedule a job stopped early.
        return true;
    }
}
