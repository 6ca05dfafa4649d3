/*
 * Click listener that closes the given preferences activity by calling finish on it, whatever view
 * was clicked.
 */
package fr.evvizo.android.vvm.customui.activities;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final VVMPreferencesActivity activity;

    FinishClickListener(VVMPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
