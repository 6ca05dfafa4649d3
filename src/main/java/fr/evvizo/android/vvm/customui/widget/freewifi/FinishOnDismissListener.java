/*
 * Closes the dialog, then finishes the activity that hosts the given configuration fragment.
 * Whatever result the activity has already set stays unchanged, and the screen closes.
 */
package fr.evvizo.android.vvm.customui.widget.freewifi;

import android.content.DialogInterface;

class FinishOnDismissListener implements DialogInterface.OnClickListener {
    final FreeWifiAppWidgetConfigure.ConfigureFragment fragment;
    FinishOnDismissListener(FreeWifiAppWidgetConfigure.ConfigureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The fragment must still be attached when the button is pressed, because this call relies
        // on getActivity().
        fragment.getActivity().finish();
    }
}
