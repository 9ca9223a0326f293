/*
 * Shared helpers for the Robolectric tests: they start the report server, reset the signed-in
 * state, poll the main looper until a condition holds, follow the screens the app starts, and read
 * list rows back as text. Tests chain them: an action is performed, then next or forResult waits
 * for the started intent and opens it, and rows or rowsWithHeader turn the shown list into strings
 * to compare with expected values.
 */
package solutions.tally.gettallydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import solutions.tally.gettallydata.Changes.Database.DataBase;
import standin.ReportServerStandIn;

/** Drives the app's screens the way a user and the system do. */
final class Screens {
    /**
     * Resolved against the working directory the tests run from.
     */
    static final Path SAMPLE_DATA = Paths.get("stubs/reportdata");

    static ReportServerStandIn startReportServer(Path data) throws Exception {
        // No plain http port 80: the app's reports go over https.
        return ReportServerStandIn.start(data, 0, 443, Paths.get("stubs/standin.jks"), "standin".toCharArray());
    }

    /** A past sign-in, as LoginActivity leaves it; each test starts with a fresh database. */
    static void signedIn() {
        // The open database is closed before the instance is cleared, so the app has to open a new
        // one.
        if (DataBase.getInstance() != null) DataBase.getInstance().close();
        DataBase.setInstance(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("LogIn", true).putString("Serial", "SER-1").apply();
    }

    /**
     * Each round first runs the main looper's pending work, so results posted to the UI thread
     * land before the check. It fails after 20 seconds and sleeps 20 ms between rounds to let
     * background threads progress.
     */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        // Only the latest toast counts, so a matching toast that is followed by another one is
        // missed.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that `from` has started, once it has started one, opened as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Peeking waits without consuming; this call consumes the intent, so the next call sees
        // the following one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Opens the screen `from` started for a result, lets `user` act on it and hands its result back. */
    static <T extends Activity> void forResult(Activity from, Class<T> type, java.util.function.Consumer<T> user) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // The same request also sits in the plain started queue; taking it out keeps a later call
        // to next from opening this screen again.
        shadowOf(from).getNextStartedActivity();
        T child = Robolectric.buildActivity(type, request.intent).setup().get();
        user.accept(child);
        assertTrue(child.isFinishing());
        // Delivers the child's result code and intent to `from`, as the system would on return.
        shadowOf(from).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of each row of a list, as its adapter draws them. */
    static List<String> rows(ListView list) {
        // Skips the header views: with one header and four rows the adapter counts 5, so the list
        // keeps positions 1 to 4.
        return rowsWithHeader(list).subList(list.getHeaderViewsCount(), list.getAdapter().getCount());
    }

    static List<String> rowsWithHeader(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds and binds a fresh holder for each position instead of reading laid-out
            // children, so rows that are off screen are included.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(texts(holder.itemView));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> parts = new ArrayList<>();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) parts.add(texts(group.getChildAt(i)));
        // Nested groups are flattened depth-first; for example, a name view and an amount view
        // give "Petty Cash | 2400.0 Dr.".
        return String.join(" | ", parts);
    }
}
