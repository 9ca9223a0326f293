/*
 * Lists the trial balance rows through TrialBalanceAdapter, under the connected company's name. In
 * Online mode the rows are taken from HttpReportTask.trialBalanceItems, which is filled before
 * this activity starts, and are saved as type 5 database entries. Otherwise the rows are loaded
 * from those stored entries.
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

public class TBReport extends AppCompatActivity {
    private static ListView tbList;
    private static TrialBalanceAdapter adapter;
    /**
     * saveItemsToDatabase reads this field, so it has to be assigned before that call.
     */
    private ArrayList<TrialBalanceItem> items = new ArrayList<TrialBalanceItem>();

    // Replaces the stored trial balance rows so they can be shown offline
    void saveItemsToDatabase() {
        // The delete runs before the insert on one background thread, so only the newest trial
        // balance stays stored.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DataBase.Companion.getDatabase(TBReport.this).dataItemDao().deleteByType(5);
                DataBase.Companion.getDatabase(TBReport.this).dataItemDao().insertAll(AppUtils.toLedgerEntries(items,5));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbreport);
        try {
            tbList = findViewById(R.id.TBList);
            items =  new ArrayList<TrialBalanceItem>();


                Intent intentInfo = getIntent();
                String dataMode = intentInfo.getStringExtra("Mode");
                // If the Mode extra is missing, dataMode is null and equals throws. The catch
                // prints the error and nothing is listed.
                if(dataMode.equals("Online")) {
                    // This shares the static list object rather than copying it, so a later trial
                    // balance response that clears that list also empties this adapter's data.
                    items = HttpReportTask.trialBalanceItems;
                    saveItemsToDatabase();
                }
                else {
                    // Offline rows are the type 5 entries that the online branch saved on an
                    // earlier visit.
                    items = AppUtils.toTrialBalanceItems((ArrayList) DataBase.Companion.getDatabase(TBReport.this).dataItemDao().findAllByType(5));
                }

            String comName = TallyDashboard.getCompanyName();
            TextView connectedCompanyName = (TextView)findViewById(R.id.ConnectedCompanytb);
            connectedCompanyName.setText("Company: "+comName);
            adapter = new TrialBalanceAdapter(this, android.R.layout.simple_list_item_1, items);
            tbList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
