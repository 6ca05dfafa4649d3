package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

/**
 * Cancel-style handler for the forward dialogs: it dismisses the dialog regardless of the button
 * id.
 */
class OptionVoicemailForwardCancelListener implements DialogInterface.OnClickListener {
	OptionVoicemailForwardCancelListener(OptionVoicemailForwardFragment fragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
