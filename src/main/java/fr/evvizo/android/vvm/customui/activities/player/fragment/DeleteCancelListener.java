/*
 * Does nothing when the delete dialog's negative button is clicked; the fragment argument is
 * discarded.
 */
package fr.evvizo.android.vvm.customui.activities.player.fragment;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
    DeleteCancelListener(PlayerActionFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
