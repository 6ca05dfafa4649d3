/*
 * Routes the app's traffic over cellular data even while wifi is up, and undoes that on request.
 * On API 21 and above, forceMobileConnectionForAddress registers a WifiMobileNetworkCallback for a
 * cellular internet network. It then blocks for up to about 30 seconds until that callback binds
 * the process to the network and sets callbackDone. Below API 21 it enables the HIPRI mobile
 * feature through ConnectivityRouter, resolves the target host and requests a route to each
 * resolved address. Both paths can leave a registered callback or a keep-alive Timer running
 * HipriKeepAliveTask, and cancelMobileConnection releases them.
 */
package fr.evvizo.android.vvm.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.NetworkRequest;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.cellinfo.CellSnapshot;
import app.log.AppLogger;
import app.network.ConnectivityRouter;

import fr.evvizo.android.vvm.VoicemailApp;

import it.iliad.android.vvm.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

/**
 * Switches the network used by the application between wifi and mobile data.
 */
public class MobileNetworkSwitcher {
    static final AppLogger log = AppLogger.forClass(MobileNetworkSwitcher.class);
    static final FileLogger debugLog = FileLogger.forClass(MobileNetworkSwitcher.class);

    /**
     * Package-visible so WifiMobileNetworkCallback can bind the process through it; obtained from
     * the application context.
     */
    ConnectivityManager connectivityManager;

    /**
     * Wraps connectivityManager for the legacy HIPRI calls; HipriKeepAliveTask also uses it to
     * re-request the feature on each tick.
     */
    ConnectivityRouter networkFeatureManager;

    /**
     * Non-null only while a keep-alive task is scheduled; cancelMobileConnection cancels and
     * clears it.
     */
    private Timer timer = null;

    /**
     * Set to true by WifiMobileNetworkCallback.onAvailable and read by the wait loop in
     * forceMobileConnectionForAddress, which resets it to false when it stops waiting so the next
     * call waits afresh.
     */
    boolean callbackDone = false;

    /**
     * The callback currently registered through requestNetwork on API 21 and above, or null when
     * none is registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;

    private Context context;

    public MobileNetworkSwitcher(Context context) {
        debugLog.debug("ChangeWifiMobile - constructor");
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkFeatureManager = ConnectivityRouter.of(this.connectivityManager);
        // Prints network debug info
        NetworkInfo netInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The constructor only logs the wifi and mobile connection states; either NetworkInfo can
        // be null, which is logged as not connected.
        boolean isConnected = false;
        if (netInfo != null) {
            isConnected = netInfo.isConnected();
        }
        netInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnectedMobile = false;
        if (netInfo != null) {
            isConnectedMobile = netInfo.isConnected();
        }
        debugLog.debug("ChangeWifiMobile - Wifi connected: " + isConnected);
        debugLog.debug("ChangeWifiMobile - Mobile connected: " + isConnectedMobile);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VoicemailApp.getContext());
        // Cell details are gathered only when the debug preference is on, and only with the coarse
        // location permission on API 17 and above.
        if (sharedPreferences.getBoolean(VoicemailApp.getContext().getString(R.string.prefkey_debug), false)) {
            // Get cell identifier
            int permissionCheck = ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    final CellSnapshot homemadeCell = new CellSnapshot(context);
                    debugLog.debug("[CELL INFO] homemadeCell = " + homemadeCell);
                    int lac = homemadeCell.getLacTac();
                    if (lac == 3981 || lac == 3982 || lac == 3983)
                        debugLog.debug(" FEMTO ! lac = " + lac);
                } else {
                    debugLog.debug("[CELL INFO] can't get cell info, permissions not granted");
                }
            } else {
                debugLog.debug("[CELL INFO] Can't get cell info, Build.VERSION.SDK_INT= " + Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * Releases whatever forceMobileConnectionForAddress left active: it stops the keep-alive timer
     * and, on API 21 and above, unregisters the network callback. Each part is checked for null
     * first, so a call with nothing active only logs.
     */
    public void cancelMobileConnection() {
        debugLog.debug("ChangeWifiMobile - cancel3G");
        if (timer == null) {
            debugLog.debug("ChangeWifiMobile - timer is null");
        } else {
            debugLog.debug("ChangeWifiMobile -cancel and purge timer");
            // cancel stops future runs and purge drops cancelled tasks from the queue; the field
            // is cleared so a later call finds nothing to cancel.
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.networkCallback == null) {
                debugLog.debug("ChangeWifiMobile - mNetworkCallback is already null");
            } else {
                debugLog.debug("ChangeWifiMobile -unregister networkCallBack and set it to null");
                connectivityManager.unregisterNetworkCallback(networkCallback);
                // Clearing the field lets the next forceMobileConnectionForAddress create a fresh
                // callback instead of unregistering this one again.
                networkCallback = null;
            }
        } else {
            debugLog.debug("ChangeWifiMobile - Nothing to do, version < LOLIPOP");
        }
    }

    /**
     * Forces the traffic to the given address over the mobile network, even when wifi is used
     */
    public boolean forceMobileConnectionForAddress(String address) {
        log.debug("forceMobileConnectionForAddress address=" + address + " Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT + " =?" + Build.VERSION_CODES.LOLLIPOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            debugLog.debug("Version " + Build.VERSION.SDK_INT + " >= Lolipop(21)");
            debugLog.debug("ChangeWifiMobile - forceMobileConnectionForAddress Target Api(21) - VoicemailApp net " + android.os.Process.myPid());
            NetworkRequest.Builder networkBuilder = new NetworkRequest.Builder();
            networkBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            networkBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            log.debug("Build.VERSION.SDK_INT ? " +  Build.VERSION.SDK_INT);
            // Without CHANGE_NETWORK_STATE the method returns false before any callback is created
            // or registered.
            if(context.checkCallingOrSelfPermission("android.permission.CHANGE_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
                log.info("forceMobileConnectionForAddress : permission not granted");
                debugLog.debug("ChangeWifiMobile - forceMobileConnectionForAddress : permission not granted !");
                return false;
            } else {
                debugLog.debug("ChangeWifiMobile - initCallback");
                boolean networSwitchOK = true;
                // When cancelMobileConnection was not called since the last request, that request
                // is released first, so the callback can be requested again.
                if (networkCallback == null) {
                    debugLog.debug("ChangeWifiMobile - instantiate networkCallback");
                    networkCallback = new WifiMobileNetworkCallback(this);
                } else {
                    debugLog.debug("ChangeWifiMobile - mNetworkCallback should be null here");
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                NetworkRequest networkrequest = networkBuilder.build();
                debugLog.debug("ChangeWifiMobile - 1 - before requestNetwork networkRequest " + networkrequest + " networlCallBack =" + networkCallback);
                // requestNetwork returns at once and the result arrives asynchronously through
                // onAvailable, which is why the loop below polls callbackDone.
                connectivityManager.requestNetwork(networkrequest, networkCallback);
                debugLog.debug("ChangeWifiMobile - 2 - after requestNetwork networkRequest " + networkrequest + " networlCallBack =" + networkCallback);
                // Wait that the connection is done (and callback changes the boolean)
                synchronized (this) {
                    debugLog.debug("ChangeWifiMobile - waitRequestNetwork - exit=" + callbackDone);
                    // callbackDone is checked and then the thread sleeps one second, up to 30
                    // times. The check runs about once a second for counter 0 through 29, and when
                    // counter reaches 30 the loop falls through to false, roughly 30 seconds after
                    // the request. The calling thread stays blocked for that whole time.
                    int counter = 0;
                    while (true) {
                        if (counter < 30) {
                            try {
                                debugLog.debug("Counter " + counter);
                                if (callbackDone) {
                                    debugLog.debug("good, connected !");
                                    networSwitchOK = true;
                                    break;
                                }
                                counter++;
                                Thread.sleep(1000);
                                continue;
                            } catch (InterruptedException e) {
                                // An interrupt or any other exception during the wait ends it with
                                // false instead of resuming the count.
                                debugLog.debug("ChangeWifiMobile - InterruptedException = " + e.getStackTrace()[0]);
                                log.error("InterruptedException", e);
                            } catch (Exception e) {
                                debugLog.debug("ChangeWifiMobile - Exception =" + e.getStackTrace()[0]);
                                log.error("Exception", e);
                            }
                        }
                        // Timed out or interrupted
                        networSwitchOK = false;
                        break;
                    }
                    // Reset after every wait, successful or not, so a stale true cannot satisfy
                    // the next call.
                    callbackDone = false;
                }
                debugLog.debug("ChangeWifiMobile - network switch ok : " + networSwitchOK);
                return networSwitchOK;
            }
        } else {
            // Pre-Lollipop path: enables the legacy HIPRI feature, then routes each address of the
            // target host over it.
            if (connectivityManager == null) {
                log.debug("ConnectivityManager is null, cannot try to force a mobile connection");
                return false;
            }

            // Check if we already have mobile connectivity
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
            final NetworkInfo.State mobDataState = networkInfo.getState();
            log.debug("TYPE_MOBILE_HIPRI network state: " + mobDataState);

            // CONNECTING also counts as success, so the method returns true at once without
            // waiting and without starting a keep-alive timer.
            if (mobDataState.compareTo(State.CONNECTED) == 0 || mobDataState.compareTo(State.CONNECTING) == 0) {
                // Already connected, do nothing
                return true;
            } else {
                // Start requesting mobile data
                int resultInt = networkFeatureManager.startUsingFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                log.debug("startUsingNetworkFeature for enableHIPRI result: " + resultInt);

                // -1 is taken as failure and 0 as needing no further setup; any other value
                // continues to the host routing below.
                if (-1 == resultInt) {
                    log.info("Wrong result of startUsingNetworkFeature, maybe problems");
                    return false;
                }
                if (0 == resultInt) {
                    log.debug("No need to perform additional network settings");
                    // Timer is needed to make sure this connection keeps alive
                    this.timer = new Timer();
                    // The first re-request comes after 10 seconds and then every 10 seconds, until
                    // cancelMobileConnection cancels the timer.
                    this.timer.scheduleAtFixedRate(new HipriKeepAliveTask(this), 10000, 10000);
                    return true; // No need to do something else
                }

                // Format the address if neccessary in order to get just a host name without any protocol, slashes, port number etc
                // to increase probability of success when finding host through DNS

                String sourceAddress = address;
                final int endOfProtocol = address.indexOf("://");
                if (endOfProtocol > 0) {
                    address = address.substring(endOfProtocol + 3);
                }

                final int endOfPort = address.indexOf(':');
                if (endOfPort >= 0) {
                    address = address.substring(0, endOfPort);
                }

                final int slash = address.indexOf('/');
                if (slash >= 0) {
                    address = address.substring(0, slash);
                }

                final int question = address.indexOf('?');
                if (question >= 0) {
                    address = address.substring(0, question);
                }

                log.debug("Source address: " + sourceAddress);
                log.debug("Destination host address to route: " + address);

                // If stripping left nothing, as with ":993", which is cut at index 0 to "", the
                // original string is resolved instead.
                if (TextUtils.isEmpty(address)) {
                    address = sourceAddress;
                }

                // Transform the host name to integer representation
                int[] addrs;
                try {
                    final InetAddress[] hostAddresses = InetAddress.getAllByName(address);
                    final ArrayList<Integer> addressList = new ArrayList<>();
                    for (InetAddress hostAddress : hostAddresses) {
                        final byte[] addrBytes = hostAddress.getAddress();
                        addressList.add((addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16
                                | (addrBytes[1] & 0xff) << 8 | addrBytes[0] & 0xff);
                    }
                    addrs = new int[addressList.size()];
                    final Iterator<Integer> iterator = addressList.iterator();
                    for (int i = 0; i < addrs.length; i++) {
                        addrs[i] = iterator.next();
                    }
                } catch (UnknownHostException e) {
                    log.info(e.getLocalizedMessage());
                    // An unresolvable host makes the method return false without requesting any
                    // route.
                    addrs = null;
                }
                if (addrs == null) {
                    return false;
                } else {
                    boolean allRoutesOk = true;
                    // Request routing to each address of the host
                    log.debug("hostAddresses.length = " + addrs.length);
                    for (int index = 0; index < addrs.length; index++) {
                        if (-1 == addrs[index]) {
                            log.debug("Wrong host address transformation, result was -1");
                            return false;
                        } else {
                            // Below code is needed to update the mobile network state before checking it in
                            // requestRouteToHost
                            int counter = 0;
                            // Polls the HIPRI state once a second, up to 30 times, and stops early
                            // on CONNECTED or on any exception. The route request below is sent
                            // whatever the state is after the wait, and once connected, later
                            // addresses pass this loop at once.
                            while (counter < 30) {
                                try {
                                    NetworkInfo.State checkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
                                    log.debug("checkState = " + checkState);
                                    if (checkState == NetworkInfo.State.CONNECTED) {
                                        log.debug("checkState : BREAKING ");
                                        break;
                                    }
                                    counter++;
                                    Thread.sleep(1000);
                                    continue;
                                } catch (InterruptedException e) {
                                    log.error("InterruptedException", e);
                                } catch (Exception e) {
                                    log.error("Exception", e);
                                }
                                break;
                            }

                            // Actual request
                            boolean resultBoolean = networkFeatureManager.routeToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, addrs[index]);
                            log.debug("requestRouteToHost result " + index + " : " + resultBoolean + " - " + addrs[index]);
                            if (resultBoolean == false) {
                                log.debug("Wrong requestRouteToHost result: expected true, but was false " + addrs[index]);
                                allRoutesOk = false;
                            }
                        }
                    }
                    // The keep-alive timer starts only when every route was granted; after any
                    // refusal the method returns false and no new timer is started.
                    if (allRoutesOk) {
                        // Timer is needed to make sure this connection keeps alive
                        this.timer = new Timer();
                        this.timer.scheduleAtFixedRate(new HipriKeepAliveTask(this), 10000, 10000);
                    }
                    return allRoutesOk;
                }
            }
        }
    }
}
