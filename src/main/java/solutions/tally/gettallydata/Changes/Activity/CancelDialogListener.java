/*
 * Click listener that cancels the AlertDialog given to its constructor; OfflineOnlineActivity
 * attaches it to the logout dialog's negative button.
 */
package solutions.tally.gettallydata.Changes.Activity;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

final class CancelDialogListener implements View.OnClickListener {
  final AlertDialog dialog;

  @Override
  public final void onClick(View it) {
    this.dialog.cancel();
  }

  CancelDialogListener(AlertDialog dialog) {
    this.dialog = dialog;

  }
}
