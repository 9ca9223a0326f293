/*
 * Binds a list of trial balance items to rows that show a name, an opening amount and a closing
 * amount. An amount is shown as its absolute value with " Dr." when negative, with " Cr." when
 * positive, and as "0.00" when zero. Count, item lookup and ids all read the list given to the
 * constructor. getView reuses a recycled row view when one is passed in.
 */
package solutions.tally.gettallydata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TrialBalanceAdapter extends ArrayAdapter<TrialBalanceItem> {
    private Context context;
    ArrayList<TrialBalanceItem> items = new ArrayList<>();

    public TrialBalanceAdapter(Context context, int resource, ArrayList<TrialBalanceItem> itemList) {
        super(context, resource, itemList);
        this.context = context;
        this.items = itemList;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public TrialBalanceItem getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, which is why hasStableIds reports false.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        String openingText;
        View itemView;
        String name = getItem(i).getName();
        double openingBalance = getItem(i).getOpeningBalance();
        // This value also serves as the opening amount's zero text, so the opening branch has to
        // read it before the closing branch can overwrite it.
        String closingText = "0.00";
        if (openingBalance < 0.0d) {
            // For example, -250.5 becomes "250.5 Dr." and 1500.0 becomes "1500.0 Cr."; plain
            // double formatting adds no thousands separators and no fixed decimals.
            openingText = Math.abs(openingBalance) + " Dr.";
        } else {
            openingText = openingBalance == 0.0d ? closingText : openingBalance + " Cr.";
        }
        double closingBalance = getItem(i).getClosingBalance();
        if (closingBalance < 0.0d) {
            closingText = Math.abs(closingBalance) + " Dr.";
        } else if (closingBalance != 0.0d) {
            closingText = closingBalance + " Cr.";
        }
        if (view == null) {
            itemView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_tb, viewGroup, false);
        } else {
            itemView = view;
        }
        TextView nameView = (TextView) itemView.findViewById(R.id.Parent_txt);
        TextView openingView = (TextView) itemView.findViewById(R.id.TBOpAmt);
        TextView closingView = (TextView) itemView.findViewById(R.id.TBCLAmt);
        nameView.setText(name);
        openingView.setText(openingText);
        closingView.setText(closingText);
        return itemView;
    }
}
