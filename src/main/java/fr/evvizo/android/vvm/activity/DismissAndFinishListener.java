/*
 * Closes the given dialog and finishes the activity. ActivateClickListener sets this listener on
 * the same dialog it passes in, so that dialog is also the one clicked.
 */
package fr.evvizo.android.vvm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {

    final ActivateVVMDialogActivity activity;
    final AlertDialog dialog;

    DismissAndFinishListener(ActivateVVMDialogActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dia, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
