package fr.evvizo.android.vvm.customui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import app.log.AppLogger;

import java.util.List;

/**
 * Runs while the FreeWifi widget is ON or AUTO. On start and on every connectivity change it
 * stores the current Wi-Fi name under "wifi" in the FreeWifi_secure preferences (the widget shows
 * it), and switches back to a configured FreeWifi_secure network when the phone is on another one.
 */
public class FreeWifiSecureService extends Service {
    private static final AppLogger logger = AppLogger.forClass(FreeWifiSecureService.class);

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkWifi();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkWifi();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    private void checkWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // networkId -1: no Wi-Fi link
        String ssid = info.getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID ? "" : info.getSSID().replace("\"", "");
        logger.debug("checkWifi ssid=" + ssid);
        getSharedPreferences("fr.evvizo.android.vvm.FreeWifi_secure", Context.MODE_PRIVATE)
                .edit().putString("wifi", ssid).apply();

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (!ssid.equals("FreeWifi_secure") && configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                if ("\"FreeWifi_secure\"".equals(config.SSID)) {
                    wifiManager.enableNetwork(config.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        }
    }
}
