/*
 * Applies a language picked from a list dialog. The clicked index selects a code from the
 * fragment's languageCodes, which is stored on the fragment and in its settings before the restart
 * prompt is shown.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

class OptionAppChoiceListener implements DialogInterface.OnClickListener {
	final OptionAppFragment fragment;

	OptionAppChoiceListener(OptionAppFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which must be a valid index into languageCodes, so the dialog items must follow that
		// array's order.
		fragment.currentLanguage = fragment.languageCodes[which];
		OptionAppFragment.LOG.debug("set value=" + fragment.currentLanguage);
		fragment.ensureSettings();
		fragment.settings.setLanguage(fragment.currentLanguage);

		OptionAppFragment.showRestartDialog(fragment);
	}
}
