/*
 * Applies a night-mode choice from a list dialog. The clicked index picks a mode from the
 * fragment's nightModeValues, which is saved in the fragment's settings and then set as the
 * AppCompat default night mode for the app.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatDelegate;

class OptionAppNightModeListener implements DialogInterface.OnClickListener {
	final OptionAppFragment fragment;

	OptionAppNightModeListener(OptionAppFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int mode = fragment.nightModeValues[which];
		OptionAppFragment.LOG.debug("set value=" + mode);
		fragment.ensureSettings();
		fragment.settings.setNightMode(mode);
		// The mode is applied here before the switch runs, so a value that matches none of the
		// three cases still takes effect.
		AppCompatDelegate.setDefaultNightMode(mode);
		switch (mode) {
			case AppCompatDelegate.MODE_NIGHT_YES: // 2
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				break;
			case AppCompatDelegate.MODE_NIGHT_NO: // 1
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				break;
			case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM: // -1
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				break;
		}
	}
}
