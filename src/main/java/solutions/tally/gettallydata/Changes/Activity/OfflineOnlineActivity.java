/*
 * Home screen after sign-in that offers online sync, offline viewing of the last saved company,
 * and logout. onCreate sends users who are not logged in to LoginActivity and wires three buttons.
 * The logout button opens a confirmation dialog whose positive button runs LogoutTask. LogoutTask
 * reads the Serial preference that LoginActivity saved and decrements the active-session count for
 * it on SQL Server. On success it clears the LogIn and Serial preferences and returns to
 * LoginActivity.
 */
package solutions.tally.gettallydata.Changes.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;

import solutions.tally.gettallydata.AppUtils;
import solutions.tally.gettallydata.GetTallyData;
import solutions.tally.gettallydata.R;
import solutions.tally.gettallydata.TallyDashboard;
import solutions.tally.gettallydata.ViewIds;

public final class OfflineOnlineActivity extends AppCompatActivity {
  private HashMap viewCache;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_offline_online);
    // When AppUtils.isLoggedIn is false, the activity finishes and opens LoginActivity, but the
    // rest of onCreate still runs, because finish takes effect only after this method returns.
    if (!AppUtils.isLoggedIn(this)) {
      this.finish();
      this.startActivity(new Intent(this, LoginActivity.class));
    }

    ActionBar actionBar = this.getSupportActionBar();
    // A missing action bar is treated as fatal and throws, so the activity's theme must supply
    // one.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
    } else {
      throw new NullPointerException();
    }

    actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(false);
    } else {
      throw new NullPointerException();
    }

    Button button = (Button)this.findViewCached(ViewIds.online);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        OfflineOnlineActivity.this.finish();
        OfflineOnlineActivity.this.startActivity(new Intent(OfflineOnlineActivity.this, GetTallyData.class));
      }
    });
    button = (Button)this.findViewCached(ViewIds.offline);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        Context context = OfflineOnlineActivity.this.getApplicationContext();
        // CompanyName falls back to the __Demo__ marker when nothing has been saved, and that
        // marker means there is no offline data; any other value is passed to TallyDashboard
        // together with Mode set to Offline.
        String cmp = PreferenceManager.getDefaultSharedPreferences(context).getString("CompanyName", "__Demo__");
        if ("__Demo__".equals(cmp)) {
          Toast.makeText(OfflineOnlineActivity.this, "Offline mode not available, No past records found", Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(OfflineOnlineActivity.this, TallyDashboard.class);
          Bundle b = new Bundle();
          b.putString("CompanyName", cmp);
          b.putString("Mode", "Offline");
          intent.putExtras(b);
          OfflineOnlineActivity.this.finish();
          OfflineOnlineActivity.this.startActivity(intent);
        }

      }
    });
    button = (Button)this.findViewCached(ViewIds.Logoutbutton);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OfflineOnlineActivity.this);
        LayoutInflater inflater = OfflineOnlineActivity.this.getLayoutInflater();

        // The dialog's buttons live in the inflated dialog_bg view, so the positive and negative
        // ids are looked up in vi rather than in the activity layout.
        View vi = inflater.inflate(R.layout.dialog_bg, null);
        builder.setView(vi);
        final AlertDialog dialog = builder.create();
        vi.findViewById(ViewIds.positive).setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View it) {
            // Progress appears before the task starts and is dismissed in
            // LogoutTask.onPostExecute; the dialog is cancelled right away instead of waiting for
            // the result.
            AppUtils.showProgress("Acme Softworks", "Logging out", false, OfflineOnlineActivity.this);
            (new OfflineOnlineActivity.LogoutTask()).execute("");
            dialog.cancel();
          }
        });
        vi.findViewById(ViewIds.negative).setOnClickListener(new CancelDialogListener(dialog));
        dialog.show();
      }
    });
  }

  /**
   * Uses the same lazy per-id cache as LoginActivity: the map is created on the first call, and an
   * id whose lookup returned null is looked up again on each call.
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

  /**
   * errorCode stays 0 unless the background step throws, in which case it becomes 1; serial is
   * filled on the UI thread before the database work starts.
   */
  public final class LogoutTask extends AsyncTask<String, String, String> {
    private int errorCode;
    private String serial = "";

    @Override
    protected void onPreExecute() {
      // Serial defaults to an empty string when no sign-in has stored one.
      String savedSerial = PreferenceManager.getDefaultSharedPreferences(OfflineOnlineActivity.this.getApplicationContext()).getString("Serial", "");
      if (savedSerial == null) {
        throw new NullPointerException();
      }

      this.serial = savedSerial;
    }

    @Override
    protected String doInBackground(String[] params) {
      try {
        Class.forName("net.sourceforge.jtds.jdbc.Driver");


        StringBuilder urlBuilder = new StringBuilder();
        StringBuilder withServer = urlBuilder.append("jdbc:jtds:sqlserver://").append(AppUtils.server).append(";");
        StringBuilder withDatabaseKey = withServer.append("databaseName=");
        StringBuilder withDatabase = withDatabaseKey.append(AppUtils.database);
        StringBuilder withSeparator = withDatabase.append(";");
        StringBuilder withSecurity = withSeparator.append("integratedSecurity=").append(true);
        String connString = withSecurity.toString();
        // Uses the same connection string as LoginTask; the update below lowers the count only
        // while it is above zero, so a repeated logout leaves it at zero rather than negative.
        Connection con =
                DriverManager.getConnection(connString, AppUtils.username, AppUtils.password);
        // Release one active session for this serial number
        PreparedStatement statement = con.prepareStatement("update tbl_Tally_Application_Users set numActiveUsers = numActiveUsers - 1 where txtSerialNumber = ? and numActiveUsers >0");
        statement.setString(1, this.serial);
        statement.execute();
        con.close();
      } catch (Exception e) {
        this.errorCode = 1;
        e.printStackTrace();
      } catch (Error e) {
        this.errorCode = 1;
        e.printStackTrace();
      }

      return "0";
    }

    @Override
    protected void onPostExecute(String r) {
      AppUtils.dismissProgress();
      // On failure the login preferences stay as they are, so the user remains signed in and can
      // retry; on success LogIn becomes false, which SplashActivity reads on the next launch, and
      // Serial is emptied.
      if (this.errorCode == 1) {
        Toast.makeText(OfflineOnlineActivity.this, "We cannot reach our database right now, Please try again later", Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(OfflineOnlineActivity.this, "You have been successfully logged out", Toast.LENGTH_LONG).show();
        Context context = OfflineOnlineActivity.this.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LogIn", false).apply();
        context = OfflineOnlineActivity.this.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Serial", "").apply();
        Intent intent = new Intent(OfflineOnlineActivity.this, LoginActivity.class);
        OfflineOnlineActivity.this.finish();
        OfflineOnlineActivity.this.startActivity(intent);
      }

    }
  }

}
