package solutions.tally.gettallydata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Company picker, started by GetTallyData with request code 2. The chosen company goes back to it
 * as the activity result.
 */
public class CompanyList extends AppCompatActivity {

    private static CompanyAdapter c;
    private static ListView lv;
    private static ArrayList<CompanyInfo> List = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_list);

        if(List.size() > 0)
            List.clear();

        Intent intent = getIntent();
        ArrayList<CompanyInfo> cInf = (ArrayList<CompanyInfo>) intent.getSerializableExtra("CompList");
        lv = (ListView) findViewById(R.id.list);
        // The adapter shows the list passed in the "CompList" extra.
        c = new CompanyAdapter(this,
                android.R.layout.simple_list_item_1,
                cInf);
        lv.setAdapter(c);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                CompanyInfo entry = (CompanyInfo) lv.getItemAtPosition(pos);
                String compName = entry.getName();
                String tUrl = entry.getUrl();
                String aId = entry.getId();

                // The keys "ConnectName", "AccountID" and "TRBurl" must match the ones read in
                // GetTallyData.onActivityResult.
                Intent return_intent = new Intent();
                return_intent.putExtra("ConnectName", compName);
                return_intent.putExtra("AccountID", aId);
                return_intent.putExtra("TRBurl",tUrl);
                setResult(RESULT_OK, return_intent);
                // Closing here delivers RESULT_OK and the data to the caller.
                finish();
            }
        });

    }
}
