/*
 * Checks with Robolectric which screen the splash screen opens: the sign-in screen when no "LogIn"
 * flag is saved, and the online/offline choice when it is true. Both tests go through one helper
 * that creates the splash and reads the next started intent.
 */
package solutions.tally.gettallydata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import solutions.tally.gettallydata.Changes.Activity.LoginActivity;
import solutions.tally.gettallydata.Changes.Activity.OfflineOnlineActivity;
import solutions.tally.gettallydata.Changes.Activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent nextAfterSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Nothing may start within the first 1000 ms, and something must start by 2000 ms. So the
        // splash's delay has to fall in between, or one of the two assertions fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void opensSignInWhenNoSignInIsSaved() {
        assertEquals(LoginActivity.class.getName(), nextAfterSplash().getComponent().getClassName());
    }

    @Test
    public void opensOnlineOfflineChoiceWhenSignedIn() {
        // The flag is saved before the helper creates the splash, so the splash reads it as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("LogIn", true).apply();
        assertEquals(OfflineOnlineActivity.class.getName(), nextAfterSplash().getComponent().getClassName());
    }
}
