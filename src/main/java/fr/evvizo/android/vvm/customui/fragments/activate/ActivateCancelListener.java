/*
 * Negative button of the activation dialog: it only dismisses the dialog and leaves the fragment
 * untouched.
 */
package fr.evvizo.android.vvm.customui.fragments.activate;

import android.content.DialogInterface;

class ActivateCancelListener implements DialogInterface.OnClickListener {
    ActivateCancelListener(ActivateFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
