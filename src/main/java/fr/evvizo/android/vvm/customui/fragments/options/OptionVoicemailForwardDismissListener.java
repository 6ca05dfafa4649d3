package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

/**
 * Dismisses the dialog it is attached to when clicked, regardless of which button id is passed.
 */
class OptionVoicemailForwardDismissListener implements DialogInterface.OnClickListener {
	OptionVoicemailForwardDismissListener(OptionVoicemailForwardFragment fragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
