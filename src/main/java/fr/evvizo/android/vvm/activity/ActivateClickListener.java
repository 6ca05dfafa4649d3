/*
 * Handles the positive button of the activation dialog. It schedules activation and shows a short
 * wait toast. It then opens a warning dialog whose OK button dismisses that dialog and finishes
 * the activity, and finally closes the original dialog.
 */
package fr.evvizo.android.vvm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.util.DialogBuilder;

import it.iliad.android.vvm.R;

class ActivateClickListener implements DialogInterface.OnClickListener {

    final ActivateVVMDialogActivity activity;

    ActivateClickListener(ActivateVVMDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dia, int which) {
        VoicemailApp.scheduleActivation();
        // activity.activity is the activity itself, set in its onCreate, and serves as the toast
        // context.
        Toast toast = Toast.makeText(activity.activity, activity.getString(R.string.toast_activate_wait),
                Toast.LENGTH_SHORT);
        toast.show();
        AlertDialog alertDialog = new DialogBuilder(activity, false, R.string.dialog_activatewarn_title).createAlertDialog();
        alertDialog.setMessage(activity.getString(R.string.dialog_activatewarn_msg, "https://nimbus.example/account/"));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DismissAndFinishListener(activity, alertDialog));
        alertDialog.show();
        dia.dismiss();
    }
}
