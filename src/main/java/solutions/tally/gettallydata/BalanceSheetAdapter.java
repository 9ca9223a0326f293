/*
 * Binds each TrialBalanceItem to a row inflated from list_item_bs, showing the item name and its
 * closing balance. The sign of the balance becomes a suffix instead of a minus: negative amounts
 * show as their absolute value with "Dr.", positive ones with "Cr.", and zero as plain "0.00". A
 * row view is inflated only when the list has no recycled view to pass in.
 */
package solutions.tally.gettallydata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BalanceSheetAdapter extends ArrayAdapter<TrialBalanceItem> {
  private Context context;
  /**
   * getCount and getItem read this field, which the constructor points at the same list it hands
   * to the superclass.
   */
  ArrayList<TrialBalanceItem> items = new ArrayList<TrialBalanceItem>();

  public BalanceSheetAdapter(Context context, int textViewResourceId, ArrayList<TrialBalanceItem> items) {
    super(context, textViewResourceId, items);
    this.context = context;
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }


  @Override
  public TrialBalanceItem getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the row position, which is why hasStableIds reports false.
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    String name = getItem(position).getName();
    double bal = getItem(position).getClosingBalance();
    String type = "Cr.";
    String balance = "0.00";
    // Example: -1250.5 gives "1250.5 Dr.", 300.0 gives "300.0 Cr.", and 0.0 keeps "0.00" with no
    // suffix.
    if(bal < 0){
      type = "Dr.";
      balance = String.valueOf(Math.abs(bal))+" "+type;
    }
    else if(bal==0)
      balance = "0.00";
    else
      balance = String.valueOf(bal)+" "+type;

    // A recycled row already holds the inflated layout, so only its two text fields need new
    // values.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)
          context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.list_item_bs, parent, false);
    }

    TextView nameView = (TextView) convertView.findViewById(R.id.Parent_txt);
    TextView amountView = (TextView) convertView.findViewById(R.id.TBCrAmt);

    nameView.setText(name);
    amountView.setText(balance);


    return convertView;
  }

}
