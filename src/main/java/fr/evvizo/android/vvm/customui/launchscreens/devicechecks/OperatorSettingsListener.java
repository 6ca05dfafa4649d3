/*
 * Acts as a dialog button listener that opens the system network-operator settings screen through
 * the context of the given NetworkSelectionCheck.
 */
package fr.evvizo.android.vvm.customui.launchscreens.devicechecks;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import it.iliad.android.vvm.R;

class OperatorSettingsListener implements DialogInterface.OnClickListener {

    final NetworkSelectionCheck networkSelectionCheck;

    OperatorSettingsListener(NetworkSelectionCheck networkSelectionCheck) {
        this.networkSelectionCheck = networkSelectionCheck;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // The settings action is named by its literal string.
        Intent intent = new Intent("android.settings.NETWORK_OPERATOR_SETTINGS");
        try {
            networkSelectionCheck.context.startActivity(intent);
            dialog.dismiss();
        } catch (Exception e) {
            Toast.makeText(networkSelectionCheck.context, networkSelectionCheck.context.getString(R.string.toast_settings_problem), Toast.LENGTH_LONG).show();
        }
    }
}
