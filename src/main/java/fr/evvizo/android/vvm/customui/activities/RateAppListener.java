/*
 * Dialog button handler that first stores the checkbox state under the skipNoteMessage preference
 * key, then opens this app's store details page through a view intent; when no activity can handle
 * that intent, a short toast reports it instead.
 */
package fr.evvizo.android.vvm.customui.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Toast;

import it.iliad.android.vvm.R;

class RateAppListener implements DialogInterface.OnClickListener {
    final CustomUiPlayerActivity activity;
    final CheckBox checkBox;

    RateAppListener(CustomUiPlayerActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putBoolean(activity.getString(R.string.skipNoteMessage), checkBox.isChecked());
        // apply queues the write asynchronously, so the store launch below does not wait on the
        // disk write.
        editor.apply();
        try {
            // The package name comes from the application context, so the page opened is this
            // app's own listing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), R.string.toast_impossible_launch_playstore, Toast.LENGTH_SHORT).show();
        }
    }
}
