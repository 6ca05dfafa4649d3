package app.network;

import android.net.ConnectivityManager;

import app.log.AppLogger;

import java.lang.reflect.Method;

/**
 * Reaches the legacy ConnectivityManager calls (startUsingNetworkFeature, requestRouteToHost)
 * that are hidden from the SDK; only used below API 21.
 */
public class ConnectivityRouter {
    private static final AppLogger logger = AppLogger.forClass(ConnectivityRouter.class);

    private final ConnectivityManager connectivityManager;

    private ConnectivityRouter(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public static ConnectivityRouter of(ConnectivityManager connectivityManager) {
        return new ConnectivityRouter(connectivityManager);
    }

    /** @return the framework's result, or -1 when the call is not available. */
    public int startUsingFeature(int networkType, String feature) {
        try {
            Method method = ConnectivityManager.class.getMethod("startUsingNetworkFeature", int.class, String.class);
            return (Integer) method.invoke(connectivityManager, networkType, feature);
        } catch (Exception e) {
            logger.error("startUsingNetworkFeature", e);
            return -1;
        }
    }

    /** @return the framework's result, or false when the call is not available. */
    public boolean routeToHost(int networkType, int hostAddress) {
        try {
            Method method = ConnectivityManager.class.getMethod("requestRouteToHost", int.class, int.class);
            return (Boolean) method.invoke(connectivityManager, networkType, hostAddress);
        } catch (Exception e) {
            logger.error("requestRouteToHost", e);
            return false;
        }
    }
}
