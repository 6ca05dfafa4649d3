/*
 * Widget provider for a single ON/OFF label that connects to or disconnects from the
 * FreeWifi_secure network. onUpdate draws the label and attaches a CONNECT or DISCONNECT
 * broadcast, chosen by the static connected flag, and onReceive carries out that broadcast. The
 * flag is maintained by NetworkReceiver, which onEnabled registers for connectivity changes. The
 * flag is true only when Wi-Fi is on and the active Wi-Fi SSID contains FreeWifi_secure. The
 * receiver does not redraw, so the label follows the flag only at the next onUpdate.
 */
package fr.evvizo.android.vvm.customui.widget.freewifi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.util.WifiConfigHelper;

import it.iliad.android.vvm.R;

import java.util.List;

public class FreeWifiSecureAppWidgetProvider extends AppWidgetProvider {
    private static final AppLogger logger = AppLogger.forClass(FreeWifiSecureAppWidgetProvider.class);


    /**
     * Static because a new provider instance handles each broadcast. The flag lives as long as the
     * process and starts false, so a fresh process shows ON until NetworkReceiver runs.
     */
    private static boolean connected=false;

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Registered on the application context so it keeps receiving after this provider instance
        // is gone. onEnabled runs when the first widget of this provider is placed.
        VoicemailApp.getContext().registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        logger.debug("intent.getAction" + intent);
        if ("CONNECT".equals(intent.getAction())) {
            logger.debug("connect");
            Toast.makeText(context, VoicemailApp.getContext().getString(R.string.freewifi_secure_connect), Toast.LENGTH_LONG).show();

            WifiConfigHelper wh =new WifiConfigHelper();
            // Saves the EAP-SIM config with argument 1. The returned result is not checked, so the
            // search below runs either way.
            wh.saveEapSimConfig(context,1);
            logger.debug("step1");
            //connection wifi
            WifiManager wifiManager = (WifiManager) VoicemailApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            logger.debug("wifiManager =" + wifiManager);

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            // null while Wi-Fi is disabled
            if (configuredNetworks == null) {
                return;
            }
            // The first entry whose quoted SSID matches is switched to. If none matches, the toast
            // is the only visible effect.
            for (WifiConfiguration i : configuredNetworks) {
                logger.debug("WifiConfiguration i =" + i);
                if (i.SSID != null && i.SSID.equals("\"FreeWifi_secure\"")) {
                    logger.debug("step2");
                    wifiManager.disconnect();
                    // Passing true for disableOthers disables every other configured network, so
                    // reconnect() can only join this one.
                    wifiManager.enableNetwork(i.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        } else if ("DISCONNECT".equals(intent.getAction())) {
            logger.debug("disconnect");
            WifiManager wifiManager = (WifiManager) VoicemailApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Only drops the current connection; the saved network configuration stays in place.
            wifiManager.disconnect();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        logger.debug("onUpdate");

        for (int appWidgetId : appWidgetIds) {
            // Each widget gets fresh views. The label names the action a tap will perform, so a
            // connected state shows OFF.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.freewifisecure_appwidget_new);
            Intent intent = new Intent(context, FreeWifiSecureAppWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            if (connected) {
                views.setTextViewText(R.id.switchFreeWifiSecure, "OFF");

                intent = new Intent(context, this.getClass());
                intent.setAction("DISCONNECT");


                // Get the layout for the App Widget and attach an on-click listener
                // to the TextView
                views.setOnClickPendingIntent(R.id.switchFreeWifiSecure,
                        PendingIntent.getBroadcast(context, 0, intent, 0));

            } else {
                views.setTextViewText(R.id.switchFreeWifiSecure, "ON");
                intent = new Intent(context, this.getClass());
                intent.setAction("CONNECT");
                // Get the layout for the App Widget and attach an on-click listener
                // to the TextView
                views.setOnClickPendingIntent(R.id.switchFreeWifiSecure,
                        PendingIntent.getBroadcast(context, 0, intent, 0));

            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }


    }


    /**
     * Inner class, so each instance belongs to the provider that created it. It only updates the
     * static flag and never touches the widget views.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            logger.debug("NetworkReceiver - onReceive...");

            WifiManager mainWifi = (WifiManager) VoicemailApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (mainWifi == null) {
                logger.info("WiFiManager is null");
                return;
            }


            // This list can be null, for example while Wi-Fi is off. In that case isFreeWifi stays
            // false and the flag is cleared.
            List<WifiConfiguration> wifiList = mainWifi.getConfiguredNetworks();
            boolean isFreeWifi = false;


            if (wifiList != null) {
                for (WifiConfiguration i : wifiList) {
                    logger.debug("WifiConfiguration=" + i.SSID);

                    // contains matches the name whether or not it is wrapped in quotes.
                    if (i.SSID.contains("FreeWifi_secure")) {
                        isFreeWifi = true;
                        logger.debug("OK FreeWifi_secure configuration OK=" + i.SSID);
                    } else {
                        logger.debug("KO FreeWifi_secure configuration OK=" + i.SSID);

                    }
                }

            }

            if (!isFreeWifi) {
                connected = false;
            } else {

                // Wi-Fi state is only checked when a matching configuration exists. With Wi-Fi
                // disabled, every connectivity broadcast shows the toast again and clears the
                // flag.
                if (mainWifi.isWifiEnabled()) {

                    ConnectivityManager conMan = (ConnectivityManager) VoicemailApp.getContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
                    logger.debug("networkInfo=" + networkInfo);

                    // With no active network, the flag keeps its previous value.
                    if (networkInfo == null) {
                        logger.debug("no networkConnection...");

                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiInfo winfo = mainWifi.getConnectionInfo();

                        String ssid = winfo.getSSID();

                        // Example: the SSID "FreeWifi_secure", quotes included, contains the name,
                        // so connected becomes true; any other SSID clears it.
                        if (ssid.contains("FreeWifi_secure")) {
                            connected = true;

                        } else {
                            connected = false;
                        }


                        logger.debug("wifi connection..." + ssid + "");


                    } else {
                        logger.debug("no wifi connection en cours...");
                        connected = false;
                    }
                } else {
                    logger.debug("wifi not enabled...");
                    Toast.makeText(context, VoicemailApp.getContext().getString(R.string.freewifi_secure_wifi_not_enabled), Toast.LENGTH_LONG).show();
                    connected = false;


                }
            }

        }
    }


}
