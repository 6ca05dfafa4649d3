/*
 * Handles the confirm button of the restart prompt by logging it and calling setLocale(true) on
 * the fragment's host listener, for any button id.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

class OptionAppRestartListener implements DialogInterface.OnClickListener {
	final OptionAppFragment fragment;

	OptionAppRestartListener(OptionAppFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		OptionAppFragment.LOG.debug("restart app");
		fragment.getListener().setLocale(true);
	}
}
