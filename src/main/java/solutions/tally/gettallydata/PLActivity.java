/*
 * Shows the profit and loss report: a header with gross and nett profit and the company name,
 * followed by one ProfitLossAdapter row per statement item. In Online mode the figures come from
 * the extras set by HttpReportTask and are also saved to the database on a background thread. In
 * any other mode they are read back from that database. The summary is stored as one type 4
 * LedgerItem, with gross profit in openingBal and nett profit in closingBal, and the rows as type
 * 6 entries, so the offline path reads exactly what the online path wrote.
 */
package solutions.tally.gettallydata;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import solutions.tally.gettallydata.Changes.Database.DataBase;
import solutions.tally.gettallydata.ledger.model.LedgerItem;

public class PLActivity extends AppCompatActivity {
    private static ListView plList;
    private static ProfitLossAdapter adapter;

    // Replaces the stored profit and loss summary and rows so they can be shown offline
    private void storeReport(final String openingBal, final String closingBal, final ArrayList<TrialBalanceItem> items){
        // A new single-thread executor runs the four calls in order off the main thread, so the
        // deletes finish before the inserts.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
            // Deleting both types first keeps only the latest report, one type 4 summary plus its
            // type 6 rows.
            DataBase.Companion.getDatabase(PLActivity.this).dataItemDao().deleteByType(4);
                DataBase.Companion.getDatabase(PLActivity.this).dataItemDao().deleteByType(6);
                LedgerItem dataItem = new LedgerItem();
                // The opening and closing slots are reused to hold gross profit and nett profit;
                // the offline branch reads them back the same way.
                dataItem.setOpeningBal(openingBal);
                dataItem.setClosingBal(closingBal);
                dataItem.setType(4);
            DataBase.Companion.getDatabase(PLActivity.this).dataItemDao().insert(dataItem);
                DataBase.Companion.getDatabase(PLActivity.this).dataItemDao().insertAll(AppUtils.toLedgerEntries(items,6));
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pl);
        try {
            Intent intentInfo;
            Bundle selectedCompany;
            double balNetProfit;
            String balGrossProfit;
            ArrayList<TrialBalanceItem> data;
            intentInfo = getIntent();
            selectedCompany = intentInfo.getExtras();
            data = new ArrayList<TrialBalanceItem>();
            // If the Mode extra is missing, getString returns null and equals throws. The catch
            // below then prints the error and the list stays empty.
            if(selectedCompany.getString("Mode").equals("Online")){
                balGrossProfit = selectedCompany.getString("GrossProfit");
                // If the NettProfit extra is missing, the value falls back to 0.000 and is shown
                // as "0.00".
                balNetProfit = intentInfo.getDoubleExtra("NettProfit",0.000);
                data = (ArrayList<TrialBalanceItem>) intentInfo.getSerializableExtra("DataList");
                storeReport(balGrossProfit,String.valueOf(balNetProfit),data);
            }
            else {
                // The offline read runs on the UI thread and relies on a summary that an earlier
                // online visit stored.
                LedgerItem dataItem = DataBase.Companion.getDatabase(PLActivity.this).dataItemDao().findByType(4);
                balGrossProfit = dataItem.getOpeningBal();
                balNetProfit = Double.valueOf(dataItem.getClosingBal());
                data =  AppUtils.toTrialBalanceItems((ArrayList) DataBase.Companion.getDatabase(PLActivity.this).dataItemDao().findAllByType(6));
            }
            // A gross profit string that is not numeric throws NumberFormatException here, and the
            // catch leaves the screen without its header or rows.
            double grossProfit = Double.parseDouble(balGrossProfit);

            String grossType = "Gross Profit";
            String grossProfitL = "0.00";
            // Example: -4200.0 becomes the label "Gross Loss" with the amount "4200.0 Dr.", and
            // 1500.0 becomes "Gross Profit" with "1500.0 Cr.".
            if (grossProfit < 0) {
                grossType = "Gross Loss";
                grossProfitL = String.valueOf(Math.abs(grossProfit)) + " Dr.";
            } else if (grossProfit == 0)
                grossProfitL = "0.00";
            else
                grossProfitL = String.valueOf(grossProfit) + " Cr.";

            String type = "Nett Profit";
            String nettProfit = "0.00";
            // Nett profit uses the same sign rule. Zero keeps the label "Nett Profit" and the
            // amount "0.00".
            if (balNetProfit < 0) {
                type = "Nett Loss";
                nettProfit = String.valueOf(Math.abs(balNetProfit)) + " Dr.";
            } else if (balNetProfit != 0)
                nettProfit = String.valueOf(balNetProfit) + " Cr.";

            View view;
            plList = findViewById(R.id.PLList);
            LayoutInflater inflater = (LayoutInflater)
                    this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The footer layout is inflated without a parent because it is attached to the list as
            // a header view below.
            view = inflater.inflate(R.layout.pl_footer, null, false);

            TextView grossProfitT = (TextView) view.findViewById(R.id.GpT);
            TextView netProfitT = (TextView) view.findViewById(R.id.NPT);
            TextView netProfitAmt = (TextView) view.findViewById(R.id.NPAmt);
            TextView grossProfitAmt = (TextView) view.findViewById(R.id.GPAmt);
            netProfitT.setText(type);
            grossProfitT.setText(grossType);
            netProfitAmt.setText(nettProfit);
            grossProfitAmt.setText(grossProfitL);

            String comName = TallyDashboard.getCompanyName();
            TextView connectedCompanyName = (TextView)view.findViewById(R.id.ConnectedCompanypl);
            connectedCompanyName.setText("Company: "+comName);

            // The header is added before setAdapter, so it sits above the first profit and loss
            // row.
            plList.addHeaderView(view);
            adapter = new ProfitLossAdapter(this, android.R.layout.simple_list_item_1, data);
            plList.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
