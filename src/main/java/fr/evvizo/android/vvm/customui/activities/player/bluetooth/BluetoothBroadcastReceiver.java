/*
 * Turns Bluetooth headset connection-state broadcasts into PlayerEvents calls on the receiving
 * context. Connected sets the headset flag and fires onBluetoothConnected. Disconnected clears
 * SCO, clears the headset flag and fires onBluetoothDisconnected. Any other state changes no
 * flags. After every connection-state broadcast, the audio route is recomputed.
 */
package fr.evvizo.android.vvm.customui.activities.player.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.activities.contract.PlayerEvents;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    private static final AppLogger logger = AppLogger.forClass(BluetoothBroadcastReceiver.class);
    private PlayerEvents playerEvents;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context must implement PlayerEvents or this cast throws ClassCastException; the
        // field is reassigned on every broadcast.
        this.playerEvents = (PlayerEvents) context;

        // Gives -1 when the extra is absent, which matches neither branch below.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        BluetoothBroadcastReceiver.logger.debug("################################ ON RECEIVE : " + intent.getAction() + " - " + state);

        switch (intent.getAction()) {
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    BluetoothBroadcastReceiver.logger.debug("########### BT CONNECTED !");
                    this.playerEvents.setBluetoothHeadset(true);
                    this.playerEvents.onBluetoothConnected();
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    BluetoothBroadcastReceiver.logger.debug("########### BT DISCONNECTED !");
                    // SCO is cleared before the headset flag, so the disconnect callback sees both
                    // already off.
                    this.playerEvents.setScoActive(false);
                    this.playerEvents.setBluetoothHeadset(false);
                    this.playerEvents.onBluetoothDisconnected();
                }
                this.playerEvents.updateAudioRoute();
                break;
        }
    }
}
