/*
 * Callbacks that the headset, Bluetooth and SCO receivers invoke on their context to report
 * audio-route changes.
 */
package fr.evvizo.android.vvm.customui.activities.contract;

public interface PlayerEvents {
    void setBluetoothHeadset(boolean state);

    void setHeadsetPlugged(boolean state);

    void setScoActive(boolean state);

    void onBluetoothDisconnected();

    void onBluetoothConnected();

    void updateAudioRoute();
}
