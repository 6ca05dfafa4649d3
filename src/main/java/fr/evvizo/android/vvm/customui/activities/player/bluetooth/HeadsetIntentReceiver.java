/*
 * Turns wired headset plug broadcasts into PlayerEvents calls on the receiving context, then asks
 * for the audio route to be recomputed; other actions are ignored.
 */
package fr.evvizo.android.vvm.customui.activities.player.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.activities.contract.PlayerEvents;

public class HeadsetIntentReceiver extends BroadcastReceiver {
    private static final AppLogger logger = AppLogger.forClass(HeadsetIntentReceiver.class);
    private PlayerEvents playerEvents;

    @Override
    public void onReceive(Context context, Intent intent) {
        HeadsetIntentReceiver.logger.debug("HeadsetIntentReceiver - onReceive");
        // Requires the context to implement PlayerEvents; otherwise the cast throws.
        this.playerEvents = (PlayerEvents) context;

        String action = intent.getAction();

        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // The state extra is 0 for unplugged and 1 for plugged; a missing extra yields -1.
            int state = intent.getIntExtra("state", -1);
            // Boxed so that null can mark an unknown state, which leaves the plugged flag at its
            // previous value.
            Boolean headsetPluggedState = null;
            switch (state) {
                case 0:
                    HeadsetIntentReceiver.logger.debug("Headset is unplugged");
                    headsetPluggedState = false;
                    break;
                case 1:
                    HeadsetIntentReceiver.logger.debug("Headset is plugged");
                    headsetPluggedState = true;
                    break;
                default:
                    HeadsetIntentReceiver.logger.debug("I have no idea what the headset state is");
                    break;
            }
            if (headsetPluggedState != null) {
                this.playerEvents.setHeadsetPlugged(headsetPluggedState);
            }
            // Runs even for an unknown state, so the route is refreshed from the flags already
            // held.
            this.playerEvents.updateAudioRoute();
        }
    }
}
