/*
 * Closes the dialog, then finishes the activity that hosts the given configuration fragment. The
 * widget result is left as it was, so the configure screen exits without a completed setup.
 */
package fr.evvizo.android.vvm.customui.widget.freewifi;

import android.content.DialogInterface;

class FinishOnDismissAltListener implements DialogInterface.OnClickListener {
    final FreeWifiAppWidgetConfigure.ConfigureFragment fragment;
    FinishOnDismissAltListener(FreeWifiAppWidgetConfigure.ConfigureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // getActivity() must still return the hosting activity here, so the fragment has to remain
        // attached while the dialog is visible.
        fragment.getActivity().finish();
    }
}
