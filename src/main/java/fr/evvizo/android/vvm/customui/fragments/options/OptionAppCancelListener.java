/*
 * Dialog button handler that closes the dialog it belongs to, whichever button id is passed in.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

class OptionAppCancelListener implements DialogInterface.OnClickListener {
	OptionAppCancelListener(OptionAppFragment fragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
