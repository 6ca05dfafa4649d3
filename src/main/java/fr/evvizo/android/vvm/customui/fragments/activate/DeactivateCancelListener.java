/*
 * Negative button of the deactivation dialog: it only dismisses the dialog and leaves the fragment
 * untouched.
 */
package fr.evvizo.android.vvm.customui.fragments.activate;

import android.content.DialogInterface;

class DeactivateCancelListener implements DialogInterface.OnClickListener {
    DeactivateCancelListener(ActivateFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
