/*
 * Dismiss callback whose onDismiss does nothing; the constructor does not store the
 * PermissionHelper it is given.
 */
package fr.evvizo.android.vvm.util;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;

class DismissListener implements DialogInterface.OnDismissListener {

    DismissListener(PermissionHelper permissionHelper) {}

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
