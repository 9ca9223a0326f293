/*
 * Stand-in for the device's part in starting the app: with the account database and report server
 * stand-ins running and AppUtils.server pointed at the first, it launches the app's MAIN/LAUNCHER
 * activity under Robolectric, lets the splash delay pass, opens the screen the app asks for and
 * prints that screen: its activity and the texts of its views. Then it stops everything and ends.
 * Started by ./start.sh (see README).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import solutions.tally.gettallydata.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceLauncher {

    public static void main(String[] args) throws Exception {
        AccountDbStandIn database = AccountDbStandIn.start(1433);
        ReportServerStandIn reports = ReportServerStandIn.start(Paths.get("stubs/reportdata"), 80, 443,
                Paths.get("stubs/standin.jks"), "standin".toCharArray());
        boolean ok = JUnitCore.runClasses(DeviceLauncher.class).wasSuccessful();
        reports.stop();
        database.stop();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        AppUtils.server = "127.0.0.1:1433";
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        print(shown.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? "\"" + text.getText() + "\""
                    : "(empty, hint \"" + text.getHint() + "\")";
            System.out.println("  " + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + ": " + shown);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
