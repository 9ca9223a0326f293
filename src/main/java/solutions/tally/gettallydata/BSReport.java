/*
 * Shows a balance-sheet list that comes either from the launching intent or from the local
 * database, chosen by the Mode extra. In online mode the received rows are shown and also written
 * to the database as type 3 rows on a background thread. In any other mode the type 3 rows saved
 * earlier are read back and converted for display. Any exception during setup is printed, and the
 * screen is left as far as it got.
 */
package solutions.tally.gettallydata;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import solutions.tally.gettallydata.Changes.Database.DataBase;
import solutions.tally.gettallydata.ledger.model.LedgerItem;

public class BSReport extends AppCompatActivity {
    private ArrayList<TrialBalanceItem> reportRows;

    private static BalanceSheetAdapter adapter;
    private static ListView listView;

    // Replaces the stored rows of type 3 with the rows received online.
    private void saveReportInBackground() {
        // Each call starts its own single-thread executor, so the save runs off the main thread
        // while the list is already on screen.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Old type 3 rows are removed before inserting, so repeated online visits replace
                // the saved report instead of adding to it.
                DataBase.Companion.getDatabase(BSReport.this).dataItemDao().deleteByType(3);

                ArrayList<LedgerItem> rows = new ArrayList<>();
                for (TrialBalanceItem item : reportRows) {
                    LedgerItem entity = new LedgerItem();
                    // Must match the type used by deleteByType and findAllByType, or the offline path
                    // will not find these rows.
                    entity.setType(3);
                    entity.setOpeningBal(String.valueOf(item.getClosingBalance()));
                    entity.setName(item.getName());
                    entity.setClosingBal(String.valueOf(item.getOpeningBalance()));
                    rows.add(entity);
                }

                DataBase.Companion.getDatabase(BSReport.this).dataItemDao().insertAll(rows);
            }
        });
    }

    protected void onCreate(Bundle save)
    {
        super.onCreate(save);
        setContentView(R.layout.activity_bsreport);
        String mode;

        try {
            listView = (ListView) findViewById(R.id.BSList);
            reportRows = new ArrayList<>();

            Intent intent = getIntent();
            // Without a Mode extra, mode is null and equals throws; the catch below then leaves
            // the list with no adapter.
            mode = intent.getStringExtra("Mode");


            if (mode.equals("Online")) {
                reportRows = (ArrayList<TrialBalanceItem>) intent.getSerializableExtra("DataList");
                saveReportInBackground();
            } else {
                reportRows = AppUtils.toTrialBalanceItems((ArrayList) DataBase.Companion
                        .getDatabase(this).dataItemDao().findAllByType(3));
            }

            String company = TallyDashboard.getCompanyName();
            TextView companyView = (TextView) findViewById(R.id.ConnectedCompany);
            companyView.setText("Company: " + company);

            adapter = new BalanceSheetAdapter(this, android.R.layout.simple_list_item_1, reportRows);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
