/*
 * Drives the online session: log in, choose a company, confirm it with the server, then open the
 * dashboard or log out. Login runs in TallyLoginActivity under request code 1 and yields a session
 * id. The company button sends a company-list request, showCompanies parses such a reply and opens
 * CompanyList under request code 2, and the pick is sent on through fetchCompanyName. Session,
 * company and token values are static fields shared by the static reply handlers and the click
 * handlers. An offline link opens the dashboard with the last saved company name.
 */
package solutions.tally.gettallydata;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.tallysolutions.tallyauthenticationlibrary.TallyLoginActivity;
import com.tallysolutions.tallyauthenticationlibrary.a_2;

import java.net.URLEncoder;
import java.util.ArrayList;

import solutions.tally.gettallydata.Changes.Activity.LoginActivity;

public class GetTallyData extends AppCompatActivity {

    /**
     * Holds the most recently created screen; the static reply handlers use it to start
     * CompanyList and to build requests without an instance.
     */
    static AppCompatActivity activity;

    private static String selectedCompanyName;
    private static String connectedCompanyName;
    private static String accountInternalId;
    private static String trbUrl;
    private static String sessionId;
    /**
     * Set to a fresh IdGenerator value for each company-list or company-name request; it is 0
     * until the first of these.
     */
    private static int requestToken;
    static Button loginButton;
    static Button companyButton;
    static Button dashboardButton;
    static Button logoutButton;
    static TextView currentCompanyLabel;

    /**
     * A null or empty list disables the dashboard and hides the company label. Otherwise the list
     * goes to CompanyList, and the pick comes back to onActivityResult under request code 2.
     */
    static void showCompanies(String xml) {
        ArrayList<CompanyInfo> list = TallyXmlParser.parseCompanyConnections(xml);
        if (list == null || list.size() == 0) {
            AppUtils.dismissProgress();
            AppUtils.showToast("No connected company available. Please connect a company.", true);
            dashboardButton.setEnabled(false);
            currentCompanyLabel.setVisibility(View.INVISIBLE);
        } else {
            Intent intent = new Intent(activity, CompanyList.class);
            intent.putExtra("CompList", list);
            activity.startActivityForResult(intent, 2);
        }
    }

    /**
     * Progress is dismissed in both outcomes. A null or blank name disables the dashboard; a real
     * name enables it and shows it in the label, and the dashboard button later passes that name
     * on.
     */
    static void updateConnectedCompany(String xml) {
        connectedCompanyName = TallyXmlParser.getServerCompanyName(xml);
        AppUtils.dismissProgress();
        if (null == connectedCompanyName || connectedCompanyName.equalsIgnoreCase("")) {
            AppUtils.showToast("No connected company available. Please connect a company.", true);
            dashboardButton.setEnabled(false);
            currentCompanyLabel.setVisibility(View.INVISIBLE);
        } else {
            AppUtils.showToast("Connected Company : " + connectedCompanyName, true);
            dashboardButton.setEnabled(true);
            currentCompanyLabel.setVisibility(View.VISIBLE);
            currentCompanyLabel.setText("Connected to " + connectedCompanyName);
        }
    }

    /**
     * Only status 1 counts as logged out: it re-enables login and disables the other three
     * buttons. Any other status leaves every button as it was.
     */
    static void handleLogout(String xml) {
        int status = TallyXmlParser.getStatus(xml);
        AppUtils.dismissProgress();
        if (status == 1) {
            AppUtils.showToast("Successfully logged out", true);
            loginButton.setEnabled(true);
            dashboardButton.setEnabled(false);
            companyButton.setEnabled(false);
            logoutButton.setEnabled(false);
            loginButton.setEnabled(true);
            currentCompanyLabel.setVisibility(View.INVISIBLE);
        } else {
            AppUtils.showToast("Cannot logout now. Try after sometime", true);
        }
    }

    /**
     * Sends the session, a new token, the picked company, the account id and the url, each
     * URL-encoded. If any of them is null, encode throws, the exception is only printed, and the
     * task still starts with an empty url.
     */
    private static void fetchCompanyName() {
        String url = "";
        requestToken = IdGenerator.nextId();

        try {
            url = ("https://tally-server.example/tally/getCompanyName.php?session="
                    + URLEncoder.encode(sessionId, "UTF-8") + "&token="
                    + URLEncoder.encode(String.valueOf(requestToken), "UTF-8")
                    + "&company=" + URLEncoder.encode(selectedCompanyName, "UTF-8")
                    + "&accountinternalid=" + URLEncoder.encode(accountInternalId, "UTF-8")
                    + "&url=" + URLEncoder.encode(trbUrl, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpReportTask getCompanyNameTask = new HttpReportTask("GetCompanyName", url, activity);
        getCompanyNameTask.execute();
    }

    /**
     * No new token is made here; the close request carries the token of the last company request.
     */
    private static void closeSession() {
        String url = "";
        try {
            url = ("https://tally-server.example/tally/closeConnection.php?session="
                    + URLEncoder.encode(sessionId, "UTF-8") + "&token="
                    + URLEncoder.encode(String.valueOf(requestToken), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpReportTask closeSessionTask = new HttpReportTask("TPCLOSESESSION", url, activity);
        closeSessionTask.execute();
    }

    /**
     * Builds its url the same way as the other requests, with the same empty-url fallback, but
     * passes this instance rather than the static field.
     */
    private void fetchCompanyList() {
        String url = "";
        requestToken = IdGenerator.nextId();
        try {
            url = ("https://tally-server.example/tally/getcompanylist.php?session="
                    + URLEncoder.encode(sessionId, "UTF-8") + "&token="
                    + URLEncoder.encode(String.valueOf(requestToken), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpReportTask fetchCompanyListTask = new HttpReportTask("TPGETCOMPANIES", url, this);
        fetchCompanyListTask.execute();
    }

    /**
     * a_2.b receives the flag before the login screen starts; the result comes back to
     * onActivityResult with request code 1.
     */
    protected void launchLogin(boolean testConnection) {
        Intent intent = new Intent(this, TallyLoginActivity.class);
        a_2.b(testConnection);
        startActivityForResult(intent, 1);
    }

    // Request code 1 is the login screen, 2 is the company picker.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // After a successful login the session id is taken from a_2.c, and only company
            // selection and logout become available.
            sessionId = a_2.c();
            companyButton.setEnabled(true);
            logoutButton.setEnabled(true);
            loginButton.setEnabled(false);
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            // A RESULT_OK with no data is ignored, and the earlier company selection stays in
            // place.
            if (data != null) {
                String connectName = data.getStringExtra("ConnectName");
                String accountId = data.getStringExtra("AccountID");
                String url = data.getStringExtra("TRBurl");
                Toast toast = Toast.makeText(GetTallyData.this, connectName, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 100);
                toast.show();
                selectedCompanyName = connectName;
                accountInternalId = accountId;
                trbUrl = url;
                // The picked values are stored before fetchCompanyName runs, because it reads them
                // from the static fields.
                fetchCompanyName();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish does not stop this method, so the layout and listeners below are still set up
        // before the screen closes.
        if (!AppUtils.isLoggedIn(this)) {
            finish();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        setContentView(R.layout.activity_get_tally_data);


        loginButton = (Button) findViewById(R.id.LoginButton);
        companyButton = (Button) findViewById(R.id.Companybutton);
        dashboardButton = (Button) findViewById(R.id.DBbutton);
        logoutButton = (Button) findViewById(R.id.Logoutbutton);

        View offline = findViewById(R.id.offline_tally);
        offline.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // __Demo__ is the fallback when the dashboard button has never saved a company
                // name; it is treated as having no past records.
                String companyName = preferences.getString("CompanyName", "__Demo__");

                if(companyName == "__Demo__") {
                    Toast.makeText(GetTallyData.this,
                            "Offline mode not available, No past records found", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                Intent offlineIntent = new Intent(GetTallyData.this, TallyDashboard.class);
                Bundle bundle = new Bundle();

                bundle.putString("CompanyName",companyName);
                bundle.putString("Mode","Offline");
                offlineIntent.putExtras(bundle);
                // This screen is closed, so going back from the offline dashboard does not return
                // here.
                finish();
                startActivity(offlineIntent);
            }

        });

        currentCompanyLabel = (TextView) findViewById(R.id.CurrentComp);
        // Dashboard, company and logout start disabled and are enabled only as login and company
        // confirmation succeed.
        dashboardButton.setEnabled(false);
        companyButton.setEnabled(false);
        logoutButton.setEnabled(false);
        AppUtils.setActivity(this);
        activity = this;

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_2.a(false);
                launchLogin(true);
            }
        });

        companyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchCompanyList();
            }
        });

        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TallyDashboard.class);
                Bundle bundle = new Bundle();
                // This saved name is what the offline link reads on a later visit.
                bundle.putString("CompanyName", connectedCompanyName);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit().putString("CompanyName", connectedCompanyName).apply();
                bundle.putString("Mode", "Online");
                // CompanyName carries the name the server confirmed, while ConnectedCompanyName
                // carries the name picked in the list.
                bundle.putString("ConnectedCompanyName", selectedCompanyName);
                bundle.putString("AccountInternalId", accountInternalId);
                bundle.putString("TrbUrl", trbUrl);
                bundle.putString("SessionId", sessionId);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSession();
            }
        });

    }
}
