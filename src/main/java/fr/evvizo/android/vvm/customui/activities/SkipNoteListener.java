/*
 * Dialog button handler that only saves whether the checkbox is ticked, under the skipNoteMessage
 * preference key; RateAppListener writes the same key and also opens the store page.
 */
package fr.evvizo.android.vvm.customui.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import it.iliad.android.vvm.R;

class SkipNoteListener implements DialogInterface.OnClickListener {
    final CustomUiPlayerActivity activity;
    final CheckBox checkBox;

    SkipNoteListener(CustomUiPlayerActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putBoolean(activity.getString(R.string.skipNoteMessage), checkBox.isChecked());
        editor.apply();
    }
}
