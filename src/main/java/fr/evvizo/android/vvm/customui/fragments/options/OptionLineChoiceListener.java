/*
 * Handles a pick in a line-option list dialog. The clicked index selects a value from
 * activateValues, which is stored as the fragment's activationState and then passed to
 * dialActivationCode with the position fixed at construction.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

class OptionLineChoiceListener implements DialogInterface.OnClickListener {
	final OptionLineFragment fragment;
	final int position;

	OptionLineChoiceListener(OptionLineFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.activationState = fragment.activateValues[which];
		OptionLineFragment.LOG.debug("set value=" + fragment.activationState);

		OptionLineFragment.dialActivationCode(fragment, fragment.activationState, position);
	}
}
