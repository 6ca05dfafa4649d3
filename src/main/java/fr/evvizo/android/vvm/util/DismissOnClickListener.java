/*
 * Button handler that only dismisses its own dialog; the PermissionHelper argument is not kept.
 */
package fr.evvizo.android.vvm.util;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener {

    DismissOnClickListener(PermissionHelper owner) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
