/*
 * Fetches one report over HTTP off the main thread and routes the text response to a handler
 * chosen by taskName. onPreExecute shows a progress dialog. doInBackground POSTs to the URL, reads
 * the whole body and records an errorCode when the request fails. onPostExecute runs on the UI
 * thread: it dismisses the progress dialog, then either shows a toast for the error or parses a
 * body containing "<ENVELOPE>" and opens the matching screen. Trial balance and profit-and-loss
 * results are kept in static fields for later readers. For these reasons "Profit and Loss" has to
 * complete before "VertPLGrossProfit", whose handler sends those stored values on.
 */
package solutions.tally.gettallydata;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

public class HttpReportTask extends AsyncTask<Void, String, String> {

    private String url = null;
    private String taskName = null;
    /**
     * This list is static so that TBReport can read it in onCreate, because the trial balance rows
     * are not passed as an intent extra.
     */
    static ArrayList<TrialBalanceItem> trialBalanceItems = new ArrayList<TrialBalanceItem>();
    /**
     * The "Profit and Loss" handler fills this list and nettProfit, and the "VertPLGrossProfit"
     * handler forwards both to PLActivity.
     */
    static ArrayList<TrialBalanceItem> profitLossItems = new ArrayList<TrialBalanceItem>();
    static double nettProfit = 0.000;
    /**
     * 0 means no failure was recorded, -1 means no network, -2 a timeout, and -3 any other IO
     * error. It is written on the background thread and read in onPostExecute.
     */
    private int errorCode = 0;
    private AppCompatActivity activity;

    HttpReportTask(String taskName, String url, AppCompatActivity activity) {
        this.url = url;
        this.taskName = taskName;
        this.activity = activity;
    }

    /**
     * Returns false when there is no active network or it is not connected. It queries the
     * activity from AppUtils.getActivity(), not the activity field.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) AppUtils.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    @Override
    protected String doInBackground(final Void... voids) {
        try {
            if (isNetworkAvailable()) {
                // The POST carries no body. The connect and read timeouts are 15000 ms each, and
                // exceeding either raises SocketTimeoutException.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // readLine drops line breaks, so "<A>\n<B>" is stored as "<A><B>"; the
                // "<ENVELOPE>" check below still works on the joined text.
                while ((line = reader.readLine()) != null)
                    buffer.append(line);
                reader.close();
                return buffer.toString();
            } else {
                errorCode = -1;
            }
        } catch (SocketTimeoutException timeout) {
            errorCode = -2;
        } catch (IOException ignore) {
            errorCode = -3;
        }
        // A null result is the failure signal that onPostExecute checks; the reason travels
        // separately in errorCode.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        AppUtils.dismissProgress();
        if (result == null) {

            String message;
            switch (errorCode) {
                case -1:
                    message = "No Internet Connection Available";
                    break;
                case -2:
                    message = "Request Timed out";
                    break;
                case -3:
                    message = "Not able to connect to the target server";
                    break;
                default:
                    message = "Unknown Error occurred";
                    break;
            }
            AppUtils.showToast(message, true);
        } else {
            // A body without "<ENVELOPE>" is treated as the service being down. A body with one
            // but an unmatched taskName only dismisses the progress dialog.
            if (result.contains("<ENVELOPE>")) {
                // The names are compared ignoring case, and they must match the labels the callers
                // pass in, such as TallyDashboard's report labels.
                if (taskName.equalsIgnoreCase("TPGETCOMPANIES")) {
                    GetTallyData.showCompanies(result);
                } else if (taskName.equalsIgnoreCase("TPCLOSESESSION")) {
                    GetTallyData.handleLogout(result);
                } else if (taskName.equalsIgnoreCase("GetCompanyName")) {
                    GetTallyData.updateConnectedCompany(result);
                } else if (taskName.equalsIgnoreCase("Balance Sheet")) {
                    ArrayList<TrialBalanceItem> items = TallyXmlParser.parseBalanceSheet(result);
                    AppUtils.dismissProgress();
                    if (items != null) {
                        Intent intent = new Intent(activity, BSReport.class);
                        intent.putExtra("DataList", items);
                        intent.putExtra("Mode", "Online");
                        activity.startActivity(intent);
                    } else {
                        AppUtils.showToast("No balance found. Please check report in Tally", true);
                    }
                } else if (taskName.equalsIgnoreCase("Trial Balance")) {

                    // Clearing empties the previous list object, which an earlier TBReport may
                    // still hold as its adapter data.
                    if (trialBalanceItems != null && trialBalanceItems.size() > 0)
                        trialBalanceItems.clear();
                    // items only decides whether to open TBReport. The stored list is a separate
                    // parse of the same response, and that is what TBReport reads.
                    ArrayList<TrialBalanceItem> items = TallyXmlParser.parseDisplayAmounts(result);
                    trialBalanceItems = TallyXmlParser.parseDisplayAmounts(result);
                    AppUtils.dismissProgress();
                    if (items != null && items.size() > 0) {
                        // No data extra is added here, because TBReport reads trialBalanceItems
                        // directly.
                        Intent intent = new Intent(activity, TBReport.class);
                        intent.putExtra("Mode", "Online");
                        activity.startActivity(intent);
                    } else {
                        AppUtils.showToast("No balance found. Please check report in Tally", true);
                    }
                } else if (taskName.equalsIgnoreCase("VertPLGrossProfit")) {
                    // The closing balance stays a string here. PLActivity later parses it with
                    // Double.parseDouble.
                    String closingBal = TallyXmlParser.getClosingBalance(result);
                    AppUtils.dismissProgress();
                    if (closingBal == null) {
                        AppUtils.showToast("No balance found. Please check report in Tally", true);
                        return;
                    }

                    Intent intent = new Intent(activity, PLActivity.class);
                    Bundle companyInfo = new Bundle();
                    companyInfo.putString("GrossProfit", closingBal);
                    intent.putExtra("Mode", "Online");
                    // Both values come from the earlier "Profit and Loss" response, because
                    // fetchGrossProfit starts this task only after that handler has run.
                    intent.putExtra("NettProfit", nettProfit);
                    intent.putExtra("DataList", profitLossItems);
                    intent.putExtras(companyInfo);
                    activity.startActivity(intent);
                } else if (taskName.equalsIgnoreCase("Profit and Loss")) {
                    // These are reset so that each profit-and-loss run sums from zero and does not
                    // append rows to the last run's rows.
                    if (profitLossItems.size() > 0)
                        profitLossItems.clear();
                    nettProfit = 0.0;
                    ArrayList<TrialBalanceItem> items = TallyXmlParser.parseStatementItems(result);
                    AppUtils.dismissProgress();
                    if (items != null) {
                        // Keep only rows with a closing balance and sum them into the nett profit
                        for (int i = 0, len = items.size(); i < len; i++) {
                            double closingBal = items.get(i).getClosingBalance();
                            // Example: balances 500.0, 0.0 and -200.0 keep two rows and give
                            // nettProfit = 300.0.
                            if (closingBal != 0) {
                                profitLossItems.add(items.get(i));
                                nettProfit += closingBal;
                            }
                        }
                        // This starts the second request. Its "VertPLGrossProfit" result opens
                        // PLActivity with the rows and total gathered above.
                        TallyDashboard.fetchGrossProfit();
                    } else {
                        AppUtils.showToast("No balance found. Please check report in Tally", true);
                    }
                }
            } else {
                Toast.makeText(activity, "This service is unavailable right now, Please try later.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is tied to the given activity and is dismissed at the start of onPostExecute.
        AppUtils.showProgress("Example Software", "Loading Data", false, activity);
    }
}
