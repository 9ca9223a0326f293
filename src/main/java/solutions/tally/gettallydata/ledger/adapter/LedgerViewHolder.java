/*
 * Looks up a row's name, opening-balance and closing-balance TextViews once when the row is
 * created, so LedgerAdapter can rebind recycled rows without searching the view tree again.
 */
package solutions.tally.gettallydata.ledger.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import solutions.tally.gettallydata.R;

public final class LedgerViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameView;
    private final TextView openBalView;
    private final TextView closeBalView;

    public LedgerViewHolder(View view) {
        super(view);
        // The casts assume row_layout's name, openBal and closeBal ids are TextViews; a missing id
        // leaves the field null and binding would fail.
        this.nameView = (TextView) view.findViewById(R.id.name);
        this.openBalView = (TextView) view.findViewById(R.id.openBal);
        this.closeBalView = (TextView) view.findViewById(R.id.closeBal);
    }

    public final TextView getName() {
        return this.nameView;
    }

    public final TextView getOpenBal() {
        return this.openBalView;
    }

    public final TextView getCloseBal() {
        return this.closeBalView;
    }
}
