/*
 * Confirm button handler that calls the static resetForwards with the fragment held since
 * construction, whatever button id arrives.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

class OptionVoicemailForwardConfirmListener implements DialogInterface.OnClickListener {
	final OptionVoicemailForwardFragment fragment;

	OptionVoicemailForwardConfirmListener(OptionVoicemailForwardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		OptionVoicemailForwardFragment.resetForwards(fragment);
	}
}
