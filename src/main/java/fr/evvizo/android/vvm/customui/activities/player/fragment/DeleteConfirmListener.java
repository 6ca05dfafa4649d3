/*
 * Keeps the action fragment and, when the delete dialog's positive button is clicked, runs its
 * static delete routine with it.
 */
package fr.evvizo.android.vvm.customui.activities.player.fragment;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final PlayerActionFragment fragment;

    DeleteConfirmListener(PlayerActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PlayerActionFragment.deleteMessage(fragment);
    }
}
