package fr.evvizo.android.vvm.util;

import android.annotation.TargetApi;
import android.content.DialogInterface;

/**
 * Does nothing on dismiss; the PermissionHelper argument is not kept.
 */
class DismissListener implements DialogInterface.OnDismissListener {

    DismissListener(PermissionHelper permissionHelper) {}

    @TargetApi(23)
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
