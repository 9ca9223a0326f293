/*
 * Lets the user change their password. Tapping the update button checks the old, new and repeat
 * fields in turn and stops at the first one that fails, marking it with an error. When all three
 * pass, a progress dialog is shown and a PasswordUpdateTask starts. Its onPreExecute reads both
 * passwords and the stored serial on the UI thread, doInBackground runs a conditional SQL update
 * over the jTDS JDBC driver, and onPostExecute dismisses the progress and reports the outcome in a
 * toast. All view lookups go through findView, which caches views by id.
 */
package solutions.tally.gettallydata.Changes.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputEditText;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;

import solutions.tally.gettallydata.AppUtils;
import solutions.tally.gettallydata.R;
import solutions.tally.gettallydata.ViewIds;

public final class ActivityChangePass extends AppCompatActivity {
    /**
     * Created on the first findView call and maps view id (autoboxed Integer key) to View.
     */
    private HashMap viewCache;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any findView call, or findViewById has nothing to search
        // and returns null.
        this.setContentView(R.layout.activity_change_pass);
        ((Button)this.findView(ViewIds.update)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Only the first field that AppUtils.isNotBlank rejects gets an error on a given
                // tap; later fields are not checked until the earlier ones pass.
                TextInputEditText field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.oldPass);
                if (!AppUtils.isNotBlank(String.valueOf(field.getText()))) {
                    field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.oldPass);
                    field.setError("Required");
                } else {
                    field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.pass);
                    if (!AppUtils.isNotBlank(String.valueOf(field.getText()))) {
                        field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.pass);
                        field.setError("Required");
                    } else {
                        field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.rePass);
                        if (!AppUtils.isNotBlank(String.valueOf(field.getText()))) {
                            field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.rePass);
                            field.setError("Required");
                        } else {
                            field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.rePass);
                            String rePassText = String.valueOf(field.getText());
                            field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.pass);
                            // Exact, case-sensitive comparison of the repeat text with the new
                            // password; a mismatch puts the error on the repeat field.
                            if (!rePassText.equals(String.valueOf(field.getText()))) {
                                field = (TextInputEditText)ActivityChangePass.this.findView(ViewIds.rePass);
                                field.setError("Doesn't match with password above");
                            } else {
                                // The empty-string argument is ignored, because doInBackground
                                // reads the values that onPreExecute copies into the task.
                                AppUtils.showProgress("Example Tech", "Updating password", false, ActivityChangePass.this);
                                (new PasswordUpdateTask()).execute(new String[] {""});
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Returns the cached view for id, or looks it up with findViewById and stores it. A stored
     * null is found again as null and falls through to a fresh lookup.
     */
    public View findView(int id) {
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
     * Runs in order: onPreExecute fills the three string fields, doInBackground uses them and sets
     * resultCode, and onPostExecute acts on resultCode.
     */
    public final class PasswordUpdateTask extends AsyncTask<String, String, String> {
        private String password = "";
        private String oldPassword = "";
        private String serialNumber = "";
        /**
         * 0 means success, 1 means the connection or update threw, and 2 means no row matched the
         * serial and old password.
         */
        private int resultCode;

        @Override
        protected String doInBackground(String... params) {
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                Connection con = DriverManager.getConnection("jdbc:jtds:sqlserver://" + AppUtils.server + ";databaseName=" + AppUtils.database + ";integratedSecurity=true", AppUtils.username, AppUtils.password);
                // A wrong old password or serial matches no row, so it changes nothing and the
                // update count is zero.
                String query = "update tbl_tally_application_users set txtPassword = ? where txtSerialNumber = ? and txtPassword = ?";
                PreparedStatement statement = con.prepareStatement(query);
                statement.setString(1, this.password);
                statement.setString(2, this.serialNumber);
                statement.setString(3, this.oldPassword);
                int updated = statement.executeUpdate();
                // Any nonzero count, including several matched rows, leaves resultCode at 0 and
                // counts as success.
                if (updated == 0) {
                    this.resultCode = 2;
                }
                con.close();
            } catch (Exception ex) {
                this.resultCode = 1;
                ex.printStackTrace();
            } catch (Error err) {
                this.resultCode = 1;
                err.printStackTrace();
            }

            return "0";
        }

        @Override
        protected void onPostExecute(String r) {
            AppUtils.dismissProgress();
            if(resultCode == 1){
                Toast.makeText(ActivityChangePass.this, "We cannot reach our database right now, Please try again later", Toast.LENGTH_LONG).show();
            }else if(resultCode == 2){
                Toast.makeText(ActivityChangePass.this, "Invalid credentials, Please try again", Toast.LENGTH_LONG).show();
            }else{
                // Uses the application context so the toast outlives the activity, which finishes
                // right after.
                Toast.makeText(ActivityChangePass.this.getApplicationContext(), "Password has been changed.", Toast.LENGTH_LONG).show();
                finish();
                onBackPressed();
            }
        }

        @Override
        protected void onPreExecute() {
            TextInputEditText passField = (TextInputEditText) findView(ViewIds.pass);
            password = String.valueOf(passField.getText());
            oldPassword = String.valueOf(((TextInputEditText) findView(ViewIds.oldPass)).getText());

            // The serial comes from the default shared preferences under "Serial"; if none is
            // stored, the empty string is used in the query.
            this.serialNumber = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Serial", "");
        }
    }
}
