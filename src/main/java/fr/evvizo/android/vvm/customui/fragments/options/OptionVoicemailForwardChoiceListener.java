package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

/**
 * Stores a value chosen in a forward list dialog as the fragment's noResponseDelay and then passes
 * it to activateForward together with the position given at construction.
 */
class OptionVoicemailForwardChoiceListener implements DialogInterface.OnClickListener {
	final OptionVoicemailForwardFragment fragment;
	final int position;

	OptionVoicemailForwardChoiceListener(OptionVoicemailForwardFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// position selects the value array: 61 reads noResponseValues, 62 reads outOfNetworkValues
		// and 67 reads busyValues. Any other position leaves noResponseDelay unchanged, and that
		// earlier value is still sent to activateForward.
		switch (position) {
			case 61:
				fragment.noResponseDelay = fragment.noResponseValues[which];
				break;
			case 62:
				fragment.noResponseDelay = fragment.outOfNetworkValues[which];
				break;
			case 67:
				fragment.noResponseDelay = fragment.busyValues[which];
				break;
		}
		OptionVoicemailForwardFragment.LOG.debug("set value=" + fragment.noResponseDelay);

		fragment.activateForward(fragment.noResponseDelay, position);
	}
}
