package fr.evvizo.android.vvm.customui.activities.player.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.activities.contract.PlayerEvents;

/**
 * Handles SCO audio state broadcasts. The receiving context must implement PlayerEvents, or the
 * cast throws ClassCastException.
 */
public class SCOBroadcastReceiver extends BroadcastReceiver {
    private static final AppLogger logger = AppLogger.forClass(SCOBroadcastReceiver.class);
    private PlayerEvents playerEvents;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.playerEvents = (PlayerEvents) context;

        // A missing extra gives -1, the error state. A disconnected or error state turns SCO off,
        // except the sticky state delivered when the receiver is registered, which turns it on.
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        SCOBroadcastReceiver.logger.debug("################################ ON RECEIVE : " + intent.getAction() + " - " + state);

        switch (intent.getAction()) {
            case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                SCOBroadcastReceiver.logger.debug("########## SCO STATE : " + state);
                this.playerEvents.setScoActive(isInitialStickyBroadcast()
                        || (state != AudioManager.SCO_AUDIO_STATE_DISCONNECTED && state != AudioManager.SCO_AUDIO_STATE_ERROR));
                break;
        }
    }
}
