/*
 * Receives the result of the cellular request made by
 * MobileNetworkSwitcher.forceMobileConnectionForAddress. When the network becomes available it
 * binds the whole process to it and sets the owner's callbackDone flag, which ends that method's
 * wait with success; the other callbacks only log.
 */
package fr.evvizo.android.vvm.util;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

class WifiMobileNetworkCallback extends ConnectivityManager.NetworkCallback {

    final MobileNetworkSwitcher owner;

    WifiMobileNetworkCallback(MobileNetworkSwitcher owner) {
        this.owner = owner;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onAvailable(Network network) {
        MobileNetworkSwitcher.log.debug("requestNetwork onAvailable() " + network.toString() + " - " + android.os.Process.myPid());
        // Binding makes later sockets of this process use the cellular network even while wifi is
        // up. API 21 and 22 use the static setProcessDefaultNetwork, while API 23 and above use
        // bindProcessToNetwork on the owner's ConnectivityManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Lollipop version
            MobileNetworkSwitcher.debugLog.debug("ChangeWifiMobile - NET3");
            ConnectivityManager.setProcessDefaultNetwork(network);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MobileNetworkSwitcher.debugLog.debug("ChangeWifiMobile - NET4");
            owner.connectivityManager.bindProcessToNetwork(network);
        }
        MobileNetworkSwitcher.debugLog.debug("ChangeWifiMobile - exit = true :)");
        // Set only after binding, so in program order the process is already bound when the flag
        // becomes true.
        owner.callbackDone = true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        MobileNetworkSwitcher.debugLog.debug("ChangeWifiMobile - requestNetwork onCapabilitiesChanged() " + network.toString() + " - " + networkCapabilities.toString());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        MobileNetworkSwitcher.debugLog.debug("ChangeWifiMobile - requestNetwork onLinkPropertiesChanged() " + network.toString() + " - " + linkProperties.toString());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onLosing(Network network, int maxMsToLive) {
        MobileNetworkSwitcher.debugLog.debug("ChangeWifiMobile - requestNetwork onLosing() " + network.toString() + " - "+maxMsToLive);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onLost(Network network) {
        // Losing the network only logs; neither the process binding nor callbackDone is changed
        // here.
        MobileNetworkSwitcher.debugLog.debug("ChangeWifiMobile - requestNetwork onLost() " + network.toString());
    }
}
