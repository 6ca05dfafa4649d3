/*
 * Dialog click listener that only dismisses the dialog and ignores the VvmOptionTest it receives.
 */
package fr.evvizo.android.vvm.customui.launchscreens.vvmchecks;

import android.content.DialogInterface;

class VvmOptionDismissListener implements DialogInterface.OnClickListener {
    VvmOptionDismissListener(VvmOptionTest test) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
