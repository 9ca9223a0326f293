/*
 * Lets the user pick one company from the list passed in the CompList extra and returns the choice
 * to the caller. A tap copies the row's name, id and url into a result intent under ConnectName,
 * AccountID and TRBurl, sets RESULT_OK and closes the screen. GetTallyData reads those keys when
 * it gets request code 2.
 */
package solutions.tally.gettallydata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class CompanyList extends AppCompatActivity {

    private static CompanyAdapter adapter;
    private static ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_list);

        Intent intent = getIntent();
        ArrayList<CompanyInfo> companies = (ArrayList<CompanyInfo>) intent.getSerializableExtra("CompList");
        listView = (ListView) findViewById(R.id.list);
        adapter = new CompanyAdapter(this,
                android.R.layout.simple_list_item_1,
                companies);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                CompanyInfo entry = (CompanyInfo) listView.getItemAtPosition(pos);
                String compName = entry.getName();
                String url = entry.getUrl();
                String accountId = entry.getId();

                Intent result = new Intent();
                result.putExtra("ConnectName", compName);
                result.putExtra("AccountID", accountId);
                result.putExtra("TRBurl",url);
                // Leaving with back instead of a tap gives no RESULT_OK, and the caller ignores
                // that result.
                setResult(RESULT_OK, result);
                finish();
            }
        });

    }
}
