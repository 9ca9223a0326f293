/*
 * Signs a user in against a SQL Server table over JDBC and, on success, records the session and
 * opens OfflineOnlineActivity. A button click validates the email and password fields, then signIn
 * shows a progress dialog and runs LoginTask. LoginTask's onPreExecute copies the field text into
 * the email and password properties, which doInBackground binds into the query. The background
 * step sets an error code that onPostExecute turns either into a toast or, on success, into saved
 * preferences, a one-time DailyWorker schedule and the next screen. View lookups go through
 * findViewCached.
 */
package solutions.tally.gettallydata.Changes.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputEditText;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solutions.tally.gettallydata.AppUtils;
import solutions.tally.gettallydata.Changes.Network.DailyWorker;
import solutions.tally.gettallydata.R;
import solutions.tally.gettallydata.ViewIds;

public final class LoginActivity extends AppCompatActivity {
  private HashMap viewCache;

  public final boolean isValidEmail(String target) {
    Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", 2);
    Matcher matcher = pattern.matcher((CharSequence)target);
    boolean matches = matcher.matches();
    return matches;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_login);
    Button _btn = (Button)this.findViewCached(ViewIds.login);
    ((Button)_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        TextInputEditText _email = (TextInputEditText)LoginActivity.this.findViewCached(ViewIds.email);
        TextInputEditText emailInput = _email;
        String emailText = String.valueOf(emailInput.getText());
        // Checks run in order and stop at the first failure, each putting its message on the
        // offending field: an email rejected by AppUtils.isNotBlank, a malformed email, then a
        // rejected password; signIn is called only when all three pass.
        if (!AppUtils.isNotBlank(emailText)) {
          _email = (TextInputEditText)LoginActivity.this.findViewCached(ViewIds.email);
          emailInput = _email;
          emailInput.setError((CharSequence)"Required");
        } else {
          Boolean isValid = AppUtils.isNotBlank(emailText);
          CharSequence message;
          if (isValid && !LoginActivity.this.isValidEmail(emailText)) {
              _email = (TextInputEditText)LoginActivity.this.findViewCached(ViewIds.email);
              emailInput = _email;
              message = (CharSequence)"Not Vaild E-mail";
              emailInput.setError((CharSequence)message);
          } else {
            TextInputEditText _password = (TextInputEditText)LoginActivity.this.findViewCached(ViewIds.password);
            TextInputEditText passwordInput = _password;
            String passwordText = String.valueOf(passwordInput.getText());
            if (!AppUtils.isNotBlank(passwordText)) {
              _password = (TextInputEditText)LoginActivity.this.findViewCached(ViewIds.password);
              passwordInput = _password;
              message = (CharSequence)"Required";
              passwordInput.setError(message);
            } else {
              LoginActivity activity = LoginActivity.this;
              TextInputEditText passwordField = (TextInputEditText)LoginActivity.this.findViewCached(ViewIds.password);
              TextInputEditText passwordFieldInput = passwordField;
              String passwordValue = String.valueOf(passwordFieldInput.getText());

              activity.signIn(emailText, passwordValue);
            }
          }
        }
      }
    });
  }

  private String email = "";
  public final String getEmail() {
    return this.email;
  }

  public final void setEmail(String value) {
    this.email = value;
  }

  /**
   * errorCode stays 0 on success, becomes 1 when connecting or querying throws, and becomes 2 when
   * no user row matches; rs keeps the matched row so onPostExecute can read its serial number.
   */
  public final class LoginTask extends AsyncTask<String, String, String> {
    private int errorCode;
    public ResultSet rs;

    /**
     * Runs on the UI thread, so the field text is copied into the activity's properties here,
     * before doInBackground, which does not touch views and reads the values back through getEmail
     * and getPassword.
     */
    @Override
    protected void onPreExecute() {
      TextInputEditText _email = (TextInputEditText)LoginActivity.this.findViewCached(ViewIds.email);
      TextInputEditText it = _email;
      LoginActivity.this.setEmail(String.valueOf(it.getText()));
      TextInputEditText _password = (TextInputEditText)LoginActivity.this.findViewCached(ViewIds.password);
      it = _password;
      LoginActivity.this.setPassword(String.valueOf(it.getText()));
    }

    @Override
    protected String doInBackground(String[] params) {
      try {
        // Loads the jTDS driver class so that DriverManager can resolve the jdbc:jtds:sqlserver
        // URL built below from the AppUtils server and database values.
        Class.forName("net.sourceforge.jtds.jdbc.Driver");

        StringBuilder urlBuilder = new StringBuilder();
        StringBuilder withServer = urlBuilder.append("jdbc:jtds:sqlserver://").append(AppUtils.server).append(";");
        StringBuilder withDatabaseKey = withServer.append("databaseName=");
        StringBuilder withDatabase = withDatabaseKey.append(AppUtils.database);
        StringBuilder withSeparator = withDatabase.append(";");
        StringBuilder withSecurity = withSeparator.append("integratedSecurity=").append(true);
        String connString = withSecurity.toString();
        Connection con = DriverManager.getConnection(connString, AppUtils.username, AppUtils.password);

        Calendar it = Calendar.getInstance();
        Date currentDate = it.getTime();

        StringBuilder builder = new StringBuilder();
        // A row qualifies only if its active sessions are below the allowed maximum, its username
        // and password match the bound parameters, and today's date is earlier than the stored
        // expiry date; today is written as MM/dd/yyyy and read back with SQL Server style 101. A
        // user whose expiry date is today is therefore refused.
        StringBuilder queryBuilder = builder.append("select * from tbl_tally_application_users where numActiveUsers < numMaxAllowed and txtUsername = ? and txtPassword = ? and " + " CONVERT(date, \'")
                .append(new SimpleDateFormat("MM/dd/yyyy").format(currentDate))
                .append("\', 101) < CONVERT(date, txtExpiryDate, 101)");
        String query = queryBuilder.toString();

        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, LoginActivity.this.getEmail());
        ps.setString(2, LoginActivity.this.getPassword());
        this.rs = ps.executeQuery();

        if (this.rs.next()) {
            // Count one more active session for this serial number
            PreparedStatement update = con.prepareStatement("update tbl_tally_application_users set numActiveUsers = ISNULL(numActiveUsers,0) + 1 where txtSerialNumber = ?");
            // Only the first matching row is read, and the update raises the counter on every row
            // that shares its serial number.
            update.setString(1, this.rs.getString("txtSerialNumber"));
            update.execute();
        } else {
          this.errorCode = 2;
        }
      } catch (Exception e) {
        this.errorCode = 1;
        e.printStackTrace();
      } catch (Error e) {
        this.errorCode = 1;
        e.printStackTrace();
      }

      // onPostExecute ignores this return value and decides only from errorCode.
      return "0";
    }

    @Override
    protected void onPostExecute(String r) {
      try {
        AppUtils.dismissProgress();
        // Errors are checked before anything else, with code 2 tested first; both error paths show
        // a long toast, leave the preferences untouched and keep the user on this screen.
        int code = this.errorCode;
        if (code == 2) {
          Toast.makeText(LoginActivity.this, "Invalid credentials or extra sessions encountered, Please try again later", 1).show();
          return;
        }
        if (code == 1) {
          Toast.makeText(LoginActivity.this, "We cannot reach our database right now, Please try again later", 1).show();
          return;
        }
        Context context = LoginActivity.this.getApplicationContext();
        // FirstLogIn defaults to true, so the worker is scheduled on the first successful sign-in,
        // and the flag is then cleared so that later sign-ins do not enqueue it again.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FirstLogIn", true)) {
          // Run DailyWorker first at the next 01:00
          Calendar currentDate = Calendar.getInstance();
          Calendar dueDate = Calendar.getInstance();
          // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND, which gives today at
          // 01:00:00. If that moment has passed, it moves a day ahead: at 14:30 the target becomes
          // tomorrow at 01:00 and the delay is 10.5 hours, or 37,800,000 ms; at 00:30 it stays
          // today and the delay is 30 minutes.
          dueDate.set(11, 1);
          dueDate.set(12, 0);
          dueDate.set(13, 0);
          if (dueDate.before(currentDate)) {
            dueDate.add(11, 24);
          }

          long timeDiff = dueDate.getTimeInMillis() - currentDate.getTimeInMillis();
          OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(DailyWorker.class);
          workBuilder.setInitialDelay(timeDiff, TimeUnit.MILLISECONDS);
          OneTimeWorkRequest work = workBuilder.build();
          WorkManager.getInstance(LoginActivity.this.getApplicationContext()).enqueue(work);
          PreferenceManager.getDefaultSharedPreferences(LoginActivity.this.getApplicationContext()).edit().putBoolean("FirstLogIn", false).apply();
        }

        // SplashActivity reads LogIn on the next launch, and LogoutTask later uses Serial to
        // release this session; both preferences are written with apply, which stores them
        // asynchronously.
        LoginActivity.this.setSignedIn(true);
        PreferenceManager.getDefaultSharedPreferences(LoginActivity.this.getApplicationContext()).edit().putBoolean("LogIn", true).apply();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this.getApplicationContext()).edit();
        // getString reads from the row that next() positioned in doInBackground; a checked
        // SQLException from it reaches the catch below.
        editor.putString("Serial", this.rs.getString("txtSerialNumber")).apply();
        LoginActivity.this.finish();
        Activity activity = LoginActivity.this;
        activity.startActivity(new Intent(activity, OfflineOnlineActivity.class));
      } catch (Throwable thrown) {
        // The generic rethrow lets any throwable leave onPostExecute unchanged, because this
        // override cannot declare checked exceptions.
        throw rethrow(thrown);
      }
    }

    // Rethrows any throwable, checked ones from the ResultSet included, without wrapping it
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private String password = "";
  public final String getPassword() {
    return this.password;
  }

  public final void setPassword(String value) {
    this.password = value;
  }

  public final void setSignedIn(boolean signedIn) {
  }

  /**
   * LoginTask takes the credentials from the input fields in its onPreExecute rather than from
   * these arguments; the progress dialog shown here is dismissed in onPostExecute.
   */
  public final void signIn(String username, String pass) {
    AppUtils.showProgress("Acme Softworks", "Signing In", false, LoginActivity.this);
    (new LoginTask()).execute(new String[0]);
  }

  /**
   * Creates the map on first use and caches each lookup by id, so repeated calls skip
   * findViewById; a null result is stored, but because a null get counts as a miss, that id is
   * looked up again on the next call.
   */
  public View findViewCached(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }
}
