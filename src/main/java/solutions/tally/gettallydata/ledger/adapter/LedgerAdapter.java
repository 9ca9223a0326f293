/*
 * Feeds a RecyclerView from a list of LedgerItem objects: onCreateViewHolder inflates row_layout
 * rows wrapped in LedgerViewHolder, and onBindViewHolder fills each row's three text views from
 * the item at that position. The list is stored by reference, not copied, so its size at each
 * getItemCount call decides how many rows the RecyclerView shows.
 */
package solutions.tally.gettallydata.ledger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import solutions.tally.gettallydata.R;
import solutions.tally.gettallydata.ledger.model.LedgerItem;

public final class LedgerAdapter extends RecyclerView.Adapter<LedgerViewHolder> {
    private final ArrayList<LedgerItem> items;
    private final Context context;
    /**
     * Prefix for each row's name line; for example, text "Ledger" and name "Cash" display as
     * "Ledger : Cash".
     */
    private final String text;

    public LedgerAdapter(ArrayList<LedgerItem> items, Context context, String text) {
        super();
        this.items = items;
        this.context = context;
        this.text = text;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(LedgerViewHolder holder, int position) {
        TextView view = holder.getName();
        view.setText(text + " : " + items.get(position).getName());
        view = holder.getOpenBal();
        view.setText("Opening Balance : " + items.get(position).getOpeningBal());
        view = holder.getCloseBal();
        view.setText("Closing Balance : " + items.get(position).getClosingBal());
    }

    @Override
    public LedgerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the row's layout params while leaving the
        // RecyclerView to attach the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.row_layout, parent, false);
        return new LedgerViewHolder(v);
    }
}
