/*
 * WorkManager job that sets the "LogIn" preference to false and then chains its next run by
 * enqueueing a new one-time request timed for the coming 1:00 AM.
 */
package solutions.tally.gettallydata.Changes.Network;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class DailyWorker extends Worker {

    public DailyWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    // Clears the login flag and schedules itself again for the next 1:00 AM
    @Override
    public ListenableWorker.Result doWork() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("LogIn", false).apply();
        Calendar currentDate = Calendar.getInstance();
        Calendar dueDate = Calendar.getInstance();
        dueDate.set(Calendar.HOUR_OF_DAY, 1);
        dueDate.set(Calendar.MINUTE, 0);
        dueDate.set(Calendar.SECOND, 0);
        // If 1:00 today has already passed, the target moves to tomorrow. At 23:30 the delay is 1
        // h 30 min, while at 00:30 the target stays today and the delay is 30 min. Milliseconds
        // are not cleared, so the target keeps the current millisecond.
        if (dueDate.before(currentDate)) {
            dueDate.add(Calendar.HOUR_OF_DAY, 24);
        }
        long timeDiff = dueDate.getTimeInMillis();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DailyWorker.class).setInitialDelay(timeDiff - currentDate.getTimeInMillis(), TimeUnit.MILLISECONDS).build();
        WorkManager.getInstance(getApplicationContext()).enqueue(request);

        ListenableWorker.Result result = ListenableWorker.Result.success();
        return result;
    }
}
