/*
 * Shows whether the FreeWifi_secure Wi-Fi network is saved and connected, and offers buttons to
 * configure, connect or disconnect it. onViewCreated binds the status text and the three buttons,
 * creates the NetworkReceiver and gets the WifiManager, then calls refreshWifiState once. onResume
 * registers that receiver for connectivity broadcasts and onPause unregisters it, so each
 * broadcast received while the fragment is resumed runs refreshWifiState again. Below Android Q
 * the refresh reads saved networks and the active connection to pick which buttons to show; from Q
 * on it only starts a scan and logs what it finds.
 */
package fr.evvizo.android.vvm.customui.fragments.options.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.util.CarrierPrivilegeChecker;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.WifiConfigHelper;

import it.iliad.android.vvm.R;

import java.util.ArrayList;
import java.util.List;

public class FreeWifiSecureFragment extends Fragment implements View.OnClickListener {
    private static final AppLogger logger = AppLogger.forClass(FreeWifiSecureFragment.class);
    private static final FileLogger utilLogger = FileLogger.forClass(FreeWifiSecureFragment.class);
    /**
     * Created in onViewCreated; stays null until then, and onResume and onPause pass it straight
     * to the context.
     */
    private NetworkReceiver networkReceiver;
    /**
     * Fetched through the application context in onViewCreated. Only the pre-Q path of
     * refreshWifiState checks it for null; every other use assumes it is set.
     */
    private WifiManager wifiManager;
    private TextView statusView;
    private Button configureButton;
    private Button connectButton;
    private Button disconnectButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_wifi_secure, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        //Unregister BroadcastReceiver when app is not visible.
        VoicemailApp.getContext().unregisterReceiver(this.networkReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregisterReceiver call in onPause. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        VoicemailApp.getContext().registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Rebuilds the status text and button states from the system's Wi-Fi state. Below Q, each
     * saved network is tested in turn, then Wi-Fi enablement and the active connection decide the
     * final state. From Q on, the UI is left as it is and only scan results are logged.
     */
    private void refreshWifiState() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            if (this.wifiManager == null) {
                logger.info("WiFiManager is null");
            } else {
                List<WifiConfiguration> liste = this.wifiManager.getConfiguredNetworks();
                boolean isConfigure = false;

                if (liste != null) {
                    for (WifiConfiguration w : liste) {
                        logger.debug("WifiConfiguration="+w.SSID);
                        // Saved SSIDs come back wrapped in double quotes, so a substring test
                        // matches them without stripping the quotes. Trace for the saved list
                        // [Home, FreeWifi_secure, Office]: Home calls showNeedConfigured,
                        // FreeWifi_secure sets the configured text and hides configure, and Office
                        // is skipped because isConfigure is already true.
                        if (w.SSID.contains("FreeWifi_secure")) {
                            isConfigure = true;
                            logger.debug("OK FreeWifi_secure configuration OK="+w.SSID);
                            statusView.setText(VoicemailApp.getContext().getString(R.string.freewifi_secure_configured));
                            this.configureButton.setEnabled(true);
                            this.configureButton.setVisibility(View.GONE);
                        } else {
                            logger.debug("KO FreeWifi_secure configuration OK="+w.SSID);
                            // A network listed after FreeWifi_secure leaves it shown as configured.
                            if (!isConfigure) {
                                showNeedConfigured();
                            }
                        }
                    }
                }

                if (isConfigure) {
                    // With Wi-Fi off only the text changes; the buttons keep the state the loop
                    // left them in.
                    if (!this.wifiManager.isWifiEnabled()) {
                        logger.debug("wifi not enabled...");
                        statusView.setText(VoicemailApp.getContext().getString(R.string.freewifi_secure_wifi_not_enabled));
                    } else {
                        ConnectivityManager connectivityManager =
                                (ConnectivityManager) VoicemailApp.getContext()
                                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        logger.debug("networkInfo="+networkInfo);
                        // No active network: nothing on screen is changed, so the text set in the
                        // loop stays.
                        if(networkInfo == null) {
                            logger.debug("no networkConnection...");
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // The connection SSID is also quoted, so the same substring test is
                            // used.
                            String currentSSID = this.wifiManager.getConnectionInfo().getSSID();
                            if (currentSSID.contains("FreeWifi_secure")) {
                                statusView.setText(VoicemailApp.getContext().getString(R.string.freewifi_secure_connected));
                                this.configureButton.setEnabled(false);
                                this.configureButton.setVisibility(View.GONE);
                                this.connectButton.setVisibility(View.GONE);
                                this.connectButton.setEnabled(false);
                                this.disconnectButton.setVisibility(View.VISIBLE);
                                this.disconnectButton.setEnabled(true);
                            } else {
                                showNotConnected();
                            }
                            logger.debug("wifi connection..." + currentSSID);
                        } else {
                            logger.debug("no wifi connection en cours...");
                            statusView.setText(VoicemailApp.getContext().getString(R.string.freewifi_secure_no_wifi_connection));
                            showNotConnected();
                        }
                    }
                } else {
                    // Reached when no saved SSID matched or the saved list was null.
                    showNeedConfigured();
                }
            }
        } else {
            logger.debug("CAS 2 !!!!!!!!");
            // One-shot receiver. It is registered just before the scan and unregisters itself on
            // the first result, so each refresh adds at most one receiver.
            final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // One scan, one result: the receiver lets go once it has it.
                    VoicemailApp.getContext().unregisterReceiver(this);
                    // False means the system did not refresh its results for this scan, so only
                    // older results are available.
                    boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                    logger.debug("onReceive wifiScanReceiver");
                    if (success) {
                        logScanResults(FreeWifiSecureFragment.this);
                    } else {
                        // scan failure handling
                        logScanFailure();
                    }
                }
            };

            // Registered before startScan so that a result broadcast sent right away is not
            // missed.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            VoicemailApp.getContext().registerReceiver(wifiScanReceiver, intentFilter);

            boolean success = wifiManager.startScan();
            // When startScan returns false no result broadcast is expected, so the receiver is
            // removed here rather than in onReceive.
            if (!success) {
                // scan failure handling
                VoicemailApp.getContext().unregisterReceiver(wifiScanReceiver);
                logScanFailure();
            }
        }
    }

    /**
     * Static, and takes the fragment so that the anonymous receiver can reach its wifiManager. It
     * only logs: the list as a whole, then each entry.
     */
    private static void logScanResults(FreeWifiSecureFragment fragment) {
        List<ScanResult> results = fragment.wifiManager.getScanResults();
        logger.debug("scanSuccess results=" + results);
        for (ScanResult scanResult : results) {
            logger.debug("scanSuccess result=" + scanResult);
        }

    }

    private void logScanFailure() {
        logger.debug("scanFailure");
        // handle failure: new scan did NOT succeed, consider using old scan results: these are the OLD results!
        List<ScanResult> results = wifiManager.getScanResults();
        logger.debug("scanFailure results=" + results);
        for (ScanResult scanResult : results) {
            logger.debug("scanFailure result=" + scanResult);
        }
    }

    @Override
    public void onClick(View v) {
        // All three buttons share this listener, set in onViewCreated, so the view id picks the
        // action.
        switch (v.getId()) {
            case R.id.buttonConfigure:
                utilLogger.debug("Click on configure");
                logger.debug("Configure Freewifi_secure...");

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    WifiConfigHelper wifiConfigHelper = new WifiConfigHelper();
                    // Below Q, saving the network is delegated to WifiConfigHelper.
                    wifiConfigHelper.saveEapSimConfig(getContext(), 2);
                } else {
                    // The carrier-privilege result is only logged; it does not change which path
                    // runs.
                    logger.debug("Carrierprivileges="+CarrierPrivilegeChecker.hasCarrierPrivileges(VoicemailApp.getContext()));

                    // Builds a suggestion for the SSID held in a string resource, using
                    // WPA3-Enterprise with EAP-SIM, so the device authenticates with the SIM
                    // rather than a password.
                    WifiNetworkSuggestion.Builder myBuilder = new WifiNetworkSuggestion.Builder();
                    myBuilder.setSsid(VoicemailApp.getContext().getString(R.string.free_wifi_secure));
                    myBuilder.setIsHiddenSsid(false);

                    WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
                    enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);
                    myBuilder.setWpa3EnterpriseConfig(enterpriseConfig);

                    logger.debug("builder=" + myBuilder.toString());
                    WifiNetworkSuggestion networkSuggestion = myBuilder.build();

                    final List<WifiNetworkSuggestion> list = new ArrayList<>();
                    list.remove(networkSuggestion);
                    list.add(networkSuggestion);

                    // The system returns a status code. Only success is told apart, and either
                    // outcome is just logged; the screen is not updated.
                    int status = this.wifiManager.addNetworkSuggestions(list);
                    logger.debug("status =" + status);

                    if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                        logger.debug("YES !!!!!!!!");
                    } else {
                        logger.debug("NO !!!!!!!!");
                    }
                }

                break;
            case R.id.buttonConnect:
                utilLogger.debug("Click on connect");
                logger.debug("connect Freewifi_secure...");
                // Unlike the substring tests in refreshWifiState, this needs the exact quoted
                // SSID.
                List<WifiConfiguration> wifiConfigurationList =  wifiManager.getConfiguredNetworks();

                // The saved-network list is null while Wi-Fi is off.
                if (wifiConfigurationList != null) {
                    for( WifiConfiguration config : wifiConfigurationList ) {
                        if( config.SSID != null && config.SSID.equals("\"FreeWifi_secure\"") ) {
                            // Drops the current link, enables the matching network with
                            // attemptConnect set to true (which also disables the other saved
                            // networks), then asks the system to reconnect.
                            this.wifiManager.disconnect();
                            this.wifiManager.enableNetwork(config.networkId, true);
                            this.wifiManager.reconnect();
                            break;
                        }
                    }
                }
                // Disabled even when no saved network matched. showNotConnected turns it back on
                // on a later refresh.
                this.connectButton.setEnabled(false);

                break;
            case R.id.buttonDisconnect:
                utilLogger.debug("Click on disconnect");
                logger.debug("disconnect Freewifi_secure...");
                this.wifiManager.disconnect();
                // Stays disabled until a connectivity broadcast runs refreshWifiState, which sets
                // the buttons again.
                this.disconnectButton.setEnabled(false);
                break;
        }

    }

    /**
     * Leaves only the configure button visible and enabled.
     */
    private void showNeedConfigured() {
        this.statusView.setText(VoicemailApp.getContext().getString(R.string.freewifi_secure_need_configured));
        this.configureButton.setEnabled(true);
        this.configureButton.setVisibility(View.VISIBLE);
        this.connectButton.setVisibility(View.GONE);
        this.connectButton.setEnabled(false);
        this.disconnectButton.setVisibility(View.GONE);
        this.disconnectButton.setEnabled(false);
    }

    /**
     * Leaves only the connect button visible and enabled; configure is hidden because the network
     * is already saved.
     */
    private void showNotConnected() {
        this.statusView.setText(VoicemailApp.getContext().getString(R.string.freewifi_secure_not_connected));
        this.configureButton.setEnabled(false);
        this.configureButton.setVisibility(View.GONE);
        this.connectButton.setVisibility(View.VISIBLE);
        this.connectButton.setEnabled(true);
        this.disconnectButton.setVisibility(View.GONE);
        this.disconnectButton.setEnabled(false);
    }

    /**
     * An inner class so that it can call the enclosing fragment's refreshWifiState. It ignores the
     * intent's content and treats any broadcast as a reason to refresh.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("NetworkReceiver - onReceive...");
            refreshWifiState();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views must be bound before refreshWifiState runs at the end of this method, because
        // it writes to all of them.
        this.statusView = view.findViewById(R.id.stateFreeWifiSecure);

        this.configureButton = view.findViewById(R.id.buttonConfigure);
        this.configureButton.setOnClickListener(this);

        this.connectButton = view.findViewById(R.id.buttonConnect);
        this.connectButton.setOnClickListener(this);

        this.disconnectButton = view.findViewById(R.id.buttonDisconnect);
        this.disconnectButton.setOnClickListener(this);

        // onResume registers and onPause unregisters this instance, so both depend on it having been created
        // here.
        this.networkReceiver = new NetworkReceiver();

        // Uses the application context, so the WifiManager is not tied to the fragment's activity.
        // It must be set before the refresh below.
        this.wifiManager =
                (WifiManager) VoicemailApp.getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

        // Sets the initial state before any connectivity broadcast arrives.
        refreshWifiState();
    }
}
