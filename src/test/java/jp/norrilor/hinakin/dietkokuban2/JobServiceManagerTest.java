package jp.norrilor.hinakin.dietkokuban2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobServiceManagerTest {
    @Test
    public void startJobStartsStepServiceAndEnds() {
        JobServiceManager job = Robolectric.buildService(JobServiceManager.class).create().get();
        assertFalse(job.onStartJob(null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SensorJobService.class.getName(), started.getComponent().getClassName());
    }
}
