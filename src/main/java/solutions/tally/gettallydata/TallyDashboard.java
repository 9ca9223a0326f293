/*
 * Acts as the home screen for one company. It reads the mode and company name, and in Online mode
 * the session details, from the launching intent into static fields. It then wires buttons to the
 * three reports, the ledger and stock items, and a menu item for changing the password. Online
 * reports build a URL with a fresh token and the URL-encoded session fields, then run an
 * HttpReportTask. Offline reports open the report screen with Mode "Offline" so it reads stored
 * data. The static fields and instance let fetchGrossProfit build its follow-up request without an
 * activity reference, so onCreate must run first.
 */
package solutions.tally.gettallydata;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

import solutions.tally.gettallydata.Changes.Activity.ActivityChangePass;
import solutions.tally.gettallydata.Changes.Activity.LedgerActivity;
import solutions.tally.gettallydata.Changes.Activity.LoginActivity;
import solutions.tally.gettallydata.Changes.Activity.StockItemActivity;

public class TallyDashboard extends AppCompatActivity {
    Button bsButton;
    Button plButton;
    Button tbButton;
    /**
     * Report screens read this through getCompanyName for their "Company:" header.
     */
    private static String companyName;
    /**
     * This and the next three fields are set only in Online mode and are sent, encoded, with every
     * report request.
     */
    private static String connectedCompanyName;
    private static String accountInternalId;
    private static String trbUrl;
    private static String sessionId;
    /**
     * A new value is taken from IdGenerator before each request and sent as the token parameter.
     */
    private static int token;
    /**
     * This is set in onCreate so that the static fetchGrossProfit has an activity to hand to
     * HttpReportTask for its dialog and for starting PLActivity.
     */
    static AppCompatActivity instance;
    /**
     * These labels are used as task names, and HttpReportTask picks its handler by comparing
     * against them while ignoring case.
     */
    String balanceSheetLabel = "Balance Sheet";
    String profitAndLossLabel = "Profit and Loss";
    String trialBalanceLabel = "Trial Balance";
    private static String mode;




    public static String getCompanyName() {
        return companyName;
    }

    /**
     * HttpReportTask calls this after it parses the "Profit and Loss" response. Its
     * "VertPLGrossProfit" result then opens PLActivity.
     */
    static void fetchGrossProfit(){
        token = IdGenerator.nextId();
        String url = "";
        // A null session field makes URLEncoder.encode throw, which leaves url as "". new URL("")
        // then fails with an IOException, and the user sees "Not able to connect to the target
        // server".
        try {
            url = "https://reportserver.example/tally/vertGLProfitLoss.php?session=" + URLEncoder.encode(sessionId, "UTF-8") +
                    "&token=" + URLEncoder.encode(String.valueOf(token), "UTF-8") +
                    "&company=" + URLEncoder.encode(connectedCompanyName, "UTF-8") +
                    "&accountinternalid=" + URLEncoder.encode(accountInternalId, "UTF-8") +
                    "&url=" + URLEncoder.encode(trbUrl, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new HttpReportTask("VertPLGrossProfit", url,instance).execute();

    }

    private void openProfitAndLoss() {
        // Only the online path makes a network request. The offline path lets PLActivity read the
        // type 4 and type 6 data it saved before.
        if(mode.equals("Online")) {
            token = IdGenerator.nextId();
            String url = "";
            try {
                url = "https://reportserver.example/tally/profitAndLoss.php?session=" + URLEncoder.encode(sessionId, "UTF-8") +
                        "&token=" + URLEncoder.encode(String.valueOf(token), "UTF-8") +
                        "&company=" + URLEncoder.encode(connectedCompanyName, "UTF-8") +
                        "&accountinternalid=" + URLEncoder.encode(accountInternalId, "UTF-8") +
                        "&url=" + URLEncoder.encode(trbUrl, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            new HttpReportTask(profitAndLossLabel, url, this).execute();
        }
        else{
            Intent intent = new Intent(this, PLActivity.class);
            intent.putExtra("Mode","Offline");
            startActivity(intent);
        }
    }

    private void openBalanceSheet() {
        if(mode.equals("Online")) {
            token = IdGenerator.nextId();
            String url = "";
            try {
                url = "https://reportserver.example/tally/balanceSheet.php?session=" + URLEncoder.encode(sessionId, "UTF-8") +
                        "&token=" + URLEncoder.encode(String.valueOf(token), "UTF-8") +
                        "&company=" + URLEncoder.encode(connectedCompanyName, "UTF-8") +
                        "&accountinternalid=" + URLEncoder.encode(accountInternalId, "UTF-8") +
                        "&url=" + URLEncoder.encode(trbUrl, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            new HttpReportTask(balanceSheetLabel, url,this).execute();
        }
        else{
            // Sent with Mode "Offline", so BSReport shows stored data instead of a new response.
            Intent intent = new Intent(this, BSReport.class);
            intent.putExtra("Mode","Offline");
            startActivity(intent);
        }
    }

    private void openTrialBalance() {
        if(mode.equals("Online")) {
            token = IdGenerator.nextId();
            String url = "";
            try {
                url = "https://reportserver.example/tally/trialBalance.php?session=" + URLEncoder.encode(sessionId, "UTF-8") +
                        "&token=" + URLEncoder.encode(String.valueOf(token), "UTF-8") +
                        "&company=" + URLEncoder.encode(connectedCompanyName, "UTF-8") +
                        "&accountinternalid=" + URLEncoder.encode(accountInternalId, "UTF-8") +
                        "&url=" + URLEncoder.encode(trbUrl, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            new HttpReportTask(this.trialBalanceLabel, url,this).execute();
        }
        else{
            // TBReport in Offline mode loads its rows from the stored type 5 entries.
            Intent intent = new Intent(this, TBReport.class);
            intent.putExtra("Mode","Offline");
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tally_dashboard);

        if(!AppUtils.isLoggedIn(this)){
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }

        Bundle extras = getIntent().getExtras();
        // The launching intent must supply Mode and CompanyName, and in Online mode also the four
        // session values read below.
        mode = extras.getString("Mode");
        companyName = extras.getString("CompanyName");
        if(mode.equals("Online")) {
            connectedCompanyName = extras.getString("ConnectedCompanyName");
            accountInternalId = extras.getString("AccountInternalId");
            trbUrl = extras.getString("TrbUrl");
            sessionId = extras.getString("SessionId");
        }
        bsButton = (Button) findViewById(R.id.BSbutton);
        plButton = (Button) findViewById(R.id.PLbutton);
        tbButton = (Button) findViewById(R.id.TBbutton);
        TextView companyView = (TextView)findViewById(R.id.ConnectedCompany);
        companyView.setText("Company: "+companyName);
        // fetchGrossProfit depends on this reference, so the profit-and-loss flow needs this
        // activity to have been created.
        instance = this;

        bsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBalanceSheet();
            }
        });
        findViewById(R.id.Ledger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same keys this screen received are passed on, so LedgerActivity gets the
                // same mode and session.
                Bundle companyInfo = new Bundle();
                companyInfo.putString("CompanyName", companyName);
                companyInfo.putString("Mode", mode);
                if(mode.equals("Online")) {
                    companyInfo.putString("ConnectedCompanyName", connectedCompanyName);
                    companyInfo.putString("AccountInternalId", accountInternalId);
                    companyInfo.putString("TrbUrl", trbUrl);
                    companyInfo.putString("SessionId", sessionId);
                }

                Intent intent = new Intent(TallyDashboard.this, LedgerActivity.class);
                intent.putExtras(companyInfo);
                startActivity(intent);
            }
        });
        findViewById(R.id.stockItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This uses the same key set as the ledger button, here for StockItemActivity.
                Bundle companyInfo = new Bundle();
                companyInfo.putString("CompanyName", companyName);
                companyInfo.putString("Mode", mode);
                if(mode.equals("Online")) {
                    companyInfo.putString("ConnectedCompanyName", connectedCompanyName);
                    companyInfo.putString("AccountInternalId", accountInternalId);
                    companyInfo.putString("TrbUrl", trbUrl);
                    companyInfo.putString("SessionId", sessionId);
                }

                Intent intent = new Intent(TallyDashboard.this, StockItemActivity.class);
                intent.putExtras(companyInfo);
                startActivity(intent);
            }
        });
        plButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TallyDashboard.this.openProfitAndLoss();
            }
        });
        tbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TallyDashboard.this.openTrialBalance();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pass, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The only handled item is the change-password entry; all others go to the default
        // handling.
        if(id==R.id.action_changePass){
            Intent intent = new Intent(TallyDashboard.this,ActivityChangePass.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
