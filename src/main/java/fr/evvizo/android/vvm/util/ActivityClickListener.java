/*
 * Dialog button handler that, whichever button is pressed, has the owning PermissionHelper open
 * the app settings screen for the activity it was built with.
 */
package fr.evvizo.android.vvm.util;

import android.app.Activity;
import android.content.DialogInterface;

class ActivityClickListener implements DialogInterface.OnClickListener {

    final PermissionHelper owner;

    final Activity activity;

    ActivityClickListener(PermissionHelper owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.openAppSettings(activity);
    }
}
