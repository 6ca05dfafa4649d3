/*
 * Keeps the action fragment and, when the archive dialog's positive button is clicked, runs its
 * static archive routine with it.
 */
package fr.evvizo.android.vvm.customui.activities.player.fragment;

import android.content.DialogInterface;

class ArchiveConfirmListener implements DialogInterface.OnClickListener  {
    final PlayerActionFragment fragment;

    ArchiveConfirmListener(PlayerActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PlayerActionFragment.doArchive(fragment);
    }
}
