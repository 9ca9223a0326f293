/*
 * Static helpers shared across screens: one stored activity for toasts, one progress dialog at a
 * time, the login flag from default shared preferences, and conversion between ledger entries and
 * trial balance rows. setActivity has to run before showToast, because the toast is built on the
 * stored activity. showProgress keeps its dialog in a static field so dismissProgress, called
 * later from anywhere, can close it.
 */
package solutions.tally.gettallydata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import solutions.tally.gettallydata.ledger.model.LedgerItem;

public class AppUtils {
    /**
     * Public mutable statics: any class can reassign them, and every later reader sees the new
     * value.
     */
    public static String server = "203.0.113.10:1433";
    public static String username = "YOUR_DB_USER";
    public static String database = "YOUR_DB_NAME";
    public static String password = "YOUR_DB_PASSWORD";

    private static ProgressDialog progressDialog;
    private static AppCompatActivity activity;
    private static Toast toast;

    static void setActivity(AppCompatActivity activity1) {
        activity = activity1;
    }

    static AppCompatActivity getActivity() {
        return activity;
    }

    public static Boolean isLoggedIn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the "LogIn" key has never been written.
        return prefs.getBoolean("LogIn", false);
    }

    public static void showProgress(String title, String content, boolean cancellable, AppCompatActivity activity1) {
        progressDialog = ProgressDialog.show(activity1, title, content, true, cancellable);
    }

    public static Boolean isNotBlank(String obj) {
        // False for null, for an empty string or for whitespace only such as "  "; true once any
        // non-whitespace character is present.
        return obj != null && !obj.trim().isEmpty();
    }

    static void showToast(String message, boolean extended) {
        if (extended) {
            toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        }
        // Anchors the toast at the bottom, 100 pixels up from the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes a second call do nothing.
            progressDialog = null;
        }
    }

    public static ArrayList<TrialBalanceItem> toTrialBalanceItems(ArrayList<LedgerItem> listItems) {
        ArrayList<TrialBalanceItem> trialBalanceItems = new ArrayList<>();
        for (LedgerItem item : listItems) {
            // Arguments follow the constructor order name, closingBalance, openingBalance, so the
            // ledger's opening lands in closingBalance and its closing in openingBalance.
            trialBalanceItems.add(new TrialBalanceItem(item.getName(), Double.valueOf(item.getOpeningBal()), Double.valueOf(item.getClosingBal())));
        }
        return trialBalanceItems;
    }

    public static ArrayList<LedgerItem> toLedgerEntries(ArrayList<TrialBalanceItem> listItems, int type) {
        ArrayList<LedgerItem> ledgerItems = new ArrayList<>();
        for (TrialBalanceItem item : listItems) {
            LedgerItem ledgerItem = new LedgerItem();
            // Every entry produced gets the same type. An empty input gives an
            // empty list.
            ledgerItem.setType(type);
            ledgerItem.setName(item.getName());
            // Opening is read from closingBalance and closing from openingBalance, the reverse of
            // toTrialBalanceItems, so a ledger converted there and back keeps its two balances in
            // place.
            ledgerItem.setOpeningBal(String.valueOf(item.getClosingBalance()));
            ledgerItem.setClosingBal(String.valueOf(item.getOpeningBalance()));
            ledgerItems.add(ledgerItem);
        }
        return ledgerItems;
    }
}
