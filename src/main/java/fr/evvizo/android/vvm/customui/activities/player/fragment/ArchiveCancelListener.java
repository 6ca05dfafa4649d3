/*
 * Does nothing when the archive dialog's negative button is clicked; the fragment argument is
 * discarded.
 */
package fr.evvizo.android.vvm.customui.activities.player.fragment;

import android.content.DialogInterface;

class ArchiveCancelListener implements DialogInterface.OnClickListener {
    ArchiveCancelListener(PlayerActionFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
