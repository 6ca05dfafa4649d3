/*
 * Negative-button handler: closes the dialog and finishes the activity without scheduling
 * activation.
 */
package fr.evvizo.android.vvm.activity;

import android.content.DialogInterface;


class CancelClickListener implements DialogInterface.OnClickListener {

    final ActivateVVMDialogActivity activity;

    CancelClickListener(ActivateVVMDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dia, int which) {
        dia.dismiss();
        activity.finish();
    }
}
