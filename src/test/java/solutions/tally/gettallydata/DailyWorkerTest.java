/*
 * Runs DailyWorker once through a WorkManager set up for the test and waits until two work entries
 * carry its tag: the finished run and the request it queued for later. It then checks that the run
 * cleared "LogIn" and that the queued request is due within the next day at exactly 1:00 local
 * time.
 */
package solutions.tally.gettallydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import solutions.tally.gettallydata.Changes.Network.DailyWorker;

@RunWith(RobolectricTestRunner.class)
public class DailyWorkerTest {

    /**
     * WorkRequest builders tag each request with the worker's class name, so this finds every
     * DailyWorker entry, whether finished or waiting.
     */
    private static List<WorkInfo> dailyWork(WorkManager workManager) throws Exception {
        return workManager.getWorkInfosByTag(DailyWorker.class.getName()).get();
    }

    @Test
    public void signsOutAndSchedulesItselfForOneAtNight() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LogIn", true).apply();
        // Initialising first makes getInstance return a manager built from this default
        // Configuration.
        WorkManager.initialize(context, new Configuration.Builder().build());
        WorkManager workManager = WorkManager.getInstance(context);

        workManager.enqueue(new OneTimeWorkRequest.Builder(DailyWorker.class).build());
        Screens.waitUntil(() -> {
            try {
                return dailyWork(workManager).size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LogIn", true));
        WorkInfo next = null;
        for (WorkInfo info : dailyWork(workManager)) {
            // Only the queued follow-up is ENQUEUED; the first run has already left that state.
            if (info.getState() == WorkInfo.State.ENQUEUED) next = info;
        }
        String id = next.getId().toString();
        // Room keeps WorkManager's own database off the main thread.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(context)
                .getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
        long runAt = spec.calculateNextRunTime();
        assertTrue(runAt > System.currentTimeMillis());
        // Worked example: run at 13:30, the next 1:00 is 11.5 hours ahead; run at 0:30, it is 30
        // minutes ahead. Both lie within the 24-hour bound.
        assertTrue(runAt - System.currentTimeMillis() <= 24 * 60 * 60 * 1000L);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(runAt);
        assertEquals(1, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, due.get(Calendar.MINUTE));
    }
}
