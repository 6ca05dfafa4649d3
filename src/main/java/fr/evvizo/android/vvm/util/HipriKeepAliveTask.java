package fr.evvizo.android.vvm.util;

import android.net.ConnectivityManager;

import java.util.TimerTask;

class HipriKeepAliveTask extends TimerTask {

    final MobileNetworkSwitcher owner;

    HipriKeepAliveTask(MobileNetworkSwitcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Re-requests the HIPRI feature on every tick so the legacy mobile connection is not
        // dropped.
        owner.networkFeatureManager.startUsingFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
    }
}
