/*
 * Makes one word of the wizard text tappable; a tap opens the system Settings screen or the Wi-Fi
 * settings screen, chosen by which localized string the word equals. FirstLaunchActivity re-runs
 * its current step on resume, so the step is checked again when the user comes back.
 */
package fr.evvizo.android.vvm.customui.launchscreens;

import android.content.Intent;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import it.iliad.android.vvm.R;

class StepLinkSpan extends ClickableSpan {
    final String text;
    final String linkText;
    final FirstLaunchActivity activity;

    StepLinkSpan(FirstLaunchActivity activity, String linkText) {
        super();
        this.activity = activity;
        this.text = linkText;
        this.linkText = linkText;
    }

    @Override
    public void onClick(View widget) {
        FirstLaunchActivity.LOG.debug("tapped on:" + linkText);

        if (linkText.
            equals(activity.
            getString(R.string.fl_selected_parameters)) ||
            linkText.equals(activity.
            getString(R.string.fl_selected_configured))) {
             activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }

        // Tested separately from the first check, so a word equal to strings from both groups
        // opens both screens.
        if (linkText.
            equals(activity.
            getString(R.string.fl_selected_configure)) ||
            linkText.equals(activity.
            getString(R.string.fl_selected_manually))  )
        {
             activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);

    }
}
