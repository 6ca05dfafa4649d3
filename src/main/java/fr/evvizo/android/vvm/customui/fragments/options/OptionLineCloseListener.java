package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

/**
 * Dialog button handler that dismisses the dialog for any button id it receives.
 */
class OptionLineCloseListener implements DialogInterface.OnClickListener {
	OptionLineCloseListener(OptionLineFragment fragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
