/*
 * Drives the sign-in, sign-out and password-change screens through Robolectric and checks field
 * errors, toasts and the default preferences "LogIn" and "Serial". One AccountDbStandIn is started
 * on port 1433 for the whole class, and each test first points the static AppUtils.server at it.
 * Screens are opened with Screens.open or Screens.next, and outcomes that arrive later are awaited
 * with waitForToast.
 */
package solutions.tally.gettallydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static solutions.tally.gettallydata.Screens.next;
import static solutions.tally.gettallydata.Screens.waitForToast;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import solutions.tally.gettallydata.Changes.Activity.ActivityChangePass;
import solutions.tally.gettallydata.Changes.Activity.LoginActivity;
import solutions.tally.gettallydata.Changes.Activity.OfflineOnlineActivity;
import standin.AccountDbStandIn;

/** Sign-in, sign-out and change of password against the account database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Shared by every test: it is started once before the first test and stopped after the last.
     */
    private static AccountDbStandIn database;

    @BeforeClass
    public static void startDatabase() throws Exception {
        database = AccountDbStandIn.start(1433);
    }

    @AfterClass
    public static void stopDatabase() {
        database.stop();
    }

    @Before
    public void pointAtStandIn() {
        // Reset before each test because AppUtils.server is static and one test moves it to port
        // 1; without this, tests that run after that one would sign in against nothing.
        AppUtils.server = "127.0.0.1:1433";
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Opens a new LoginActivity on each call, fills both fields, taps the button and returns at
     * once. Field errors are read straight afterwards, while replies from the server are awaited
     * by the caller.
     */
    private static LoginActivity signIn(String email, String password) {
        LoginActivity login = Screens.open(LoginActivity.class, new Intent());
        field(login, R.id.email).setText(email);
        field(login, R.id.password).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void signInMarksEachMissingOrMalformedField() {
        // Both the empty and the all-blank email count as missing, and "user@example" gets the
        // malformed-address message.
        assertEquals("Required", signIn("", "secret").<EditText>findViewById(R.id.email).getError().toString());
        assertEquals("Required", signIn("   ", "secret").<EditText>findViewById(R.id.email).getError().toString());
        assertEquals("Not Vaild E-mail", signIn("user@example", "secret").<EditText>findViewById(R.id.email).getError().toString());
        // With a valid email, the email error stays clear and only the empty password is flagged.
        LoginActivity login = signIn("user@example.com", "");
        assertNull(field(login, R.id.email).getError());
        assertEquals("Required", field(login, R.id.password).getError().toString());
    }

    @Test
    public void signInIsRefusedByTheAccountDatabase() {
        LoginActivity login = signIn("user@example.com", "secret");
        waitForToast("Invalid credentials or extra sessions encountered, Please try again later");
        // A refusal leaves the user signed out and keeps the login screen open.
        assertFalse(prefs().getBoolean("LogIn", false));
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInTellsWhenTheDatabaseCannotBeReached() {
        // Nothing listens on port 1, so the connection fails and the unreachable message is shown
        // instead of the refusal one.
        AppUtils.server = "127.0.0.1:1";
        signIn("user@example.com", "secret");
        waitForToast("We cannot reach our database right now, Please try again later");
        assertFalse(prefs().getBoolean("LogIn", false));
    }

    @Test
    public void signOutAsksThenSignsOut() {
        prefs().edit().putBoolean("LogIn", true).putString("Serial", "SER-1").apply();
        OfflineOnlineActivity choice = Screens.open(OfflineOnlineActivity.class, new Intent());

        choice.findViewById(R.id.Logoutbutton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first tap only asks; declining closes the dialog and leaves the user signed in.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.negative).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("LogIn", false));

        choice.findViewById(R.id.Logoutbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        waitForToast("You have been successfully logged out");
        assertFalse(prefs().getBoolean("LogIn", true));
        // Serial is emptied rather than removed, so reading it with a null default returns the
        // empty string.
        assertEquals("", prefs().getString("Serial", null));
        next(choice, LoginActivity.class);
    }

    @Test
    public void changeOfPasswordFromTheDashboardMenu() {
        prefs().edit().putBoolean("LogIn", true).putString("Serial", "SER-1").apply();
        TallyDashboard board = Screens.open(TallyDashboard.class,
                new Intent().putExtra("Mode", "Offline").putExtra("CompanyName", "Acme Traders"));
        // clickMenuItem returns true when the menu handled the item, which here starts
        // ActivityChangePass.
        assertTrue(shadowOf(board).clickMenuItem(R.id.action_changePass));
        ActivityChangePass change = next(board, ActivityChangePass.class);

        int[] fields = {R.id.oldPass, R.id.pass, R.id.rePass};
        // Each round taps update while the next field is still empty, expects "Required" on that
        // field, then fills it. After three rounds all three fields hold "new-secret".
        for (int id : fields) {
            change.findViewById(R.id.update).performClick();
            assertEquals("Required", field(change, id).getError().toString());
            field(change, id).setText("new-secret");
        }
        field(change, R.id.rePass).setText("other-secret");
        change.findViewById(R.id.update).performClick();
        assertEquals("Doesn't match with password above", field(change, R.id.rePass).getError().toString());

        // The stand-in holds no account, so no old password matches and nothing is changed.
        field(change, R.id.rePass).setText("new-secret");
        change.findViewById(R.id.update).performClick();
        waitForToast("Invalid credentials, Please try again");
        assertFalse(change.isFinishing());
    }
}
