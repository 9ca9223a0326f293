/*
 * Shows each CompanyInfo as one row of list_item_company that holds only the company name. Rows
 * are inflated when the list passes no recycled view and reused otherwise. getCount and getItem
 * read the list given to the constructor.
 */
package solutions.tally.gettallydata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CompanyAdapter extends ArrayAdapter<CompanyInfo> {
  private Context context;
  ArrayList<CompanyInfo> items = new ArrayList<CompanyInfo>();

  public CompanyAdapter(Context context, int textViewResourceId, ArrayList<CompanyInfo> items) {
    super(context, textViewResourceId, items);
    this.context = context;
    this.items = items;
  }


  @Override
  public int getCount() {
    return items.size();
  }


  @Override
  public CompanyInfo getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row position is used as the id, so ids are not stable across changes to the list.
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    String name = getItem(position).getName();

    // A recycled view is reused as is; only the Compname text is overwritten below.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)
          context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.list_item_company, parent, false);
    }

    TextView compName = (TextView) convertView.findViewById(R.id.Compname);

    compName.setText(name);

    return convertView;
  }

}
