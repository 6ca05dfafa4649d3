/*
 * Guesses from the device maker, the model and the kernel version string whether the firmware
 * handles the EAP-SIM Wi-Fi network. It also adds the FreeWifi_secure network with an IMSI-based
 * identity. saveEapSimConfig picks one of three ways to set the enterprise fields by API level,
 * then adds and saves the network and, depending on status, enables or disables it.
 */
package fr.evvizo.android.vvm.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.log.AppLogger;
import it.iliad.android.vvm.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WifiConfigHelper {

    private static final AppLogger log = AppLogger.forClass(WifiConfigHelper.class);

    /**
     * detectFirmwareCompat returns UNKNOWN when no rule matches or the build fields are missing,
     * and it never returns OS_NO.
     */
    public enum FirmwareCompat {
        FW_COMPAT_UNKNOWN,    //INCOMPATIBILITY UNKNOWN
        FW_COMPAT_YES,        //SOME valid compatibility is known
        FW_COMPAT_NO,         //SOME valid incompatibility is known
        FW_COMPAT_OS_NO;
    }
    
    /**
     * Rules are checked in order and the first match wins: a OnePlus device is YES even when
     * /proc/version mentions cyanogen, and a cyanogen kernel is NO even on a Samsung.
     */
    public FirmwareCompat detectFirmwareCompat() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if ((null == manufacturer) || (null == model)) {
            return FirmwareCompat.FW_COMPAT_UNKNOWN;
        }
        
        // A null result from readDebugFile just skips the cyanogen test.
        String buildVersion = TelephonyUtils.readDebugFile("/proc/version");
        
        String modelLC = model.toLowerCase();
        String manufacturerLC = manufacturer.toLowerCase();
        
        if (manufacturerLC.contains("oneplus")) {
            return FirmwareCompat.FW_COMPAT_YES;
        }
        
        if ((buildVersion != null) && buildVersion.toLowerCase().contains("cyanogen")) {
            return FirmwareCompat.FW_COMPAT_NO;
        }
        
        if (modelLC.contains("htc")) {
            return FirmwareCompat.FW_COMPAT_YES;
        }
        
        // The specific Nexus models must come before the generic nexus rule; a model such as Nexus
        // 6P also contains nexus 6 and so gets YES.
        if (modelLC.contains("nexus 6")) {
            return FirmwareCompat.FW_COMPAT_YES; 
        }
        
        if (modelLC.contains("nexus 5x")) {
            return FirmwareCompat.FW_COMPAT_YES; 
        }
        
        if (modelLC.contains("nexus")) {
            return FirmwareCompat.FW_COMPAT_NO; 
        }
        
        // Samsung is matched exactly, unlike the substring tests used for the other makers.
        if (manufacturerLC.equals("samsung")) {
            return FirmwareCompat.FW_COMPAT_YES;
        }

        if (manufacturerLC.contains("sony")) {
            return FirmwareCompat.FW_COMPAT_YES;
        }

        // Both conditions must hold, so other LG models fall through to UNKNOWN.
        if (manufacturerLC.contains("lge") && modelLC.contains("p940")) {
            return FirmwareCompat.FW_COMPAT_NO;
        }
        
        return FirmwareCompat.FW_COMPAT_UNKNOWN;
    }

    /**
     * status 2 also connects to the new network and status 1 disables it; any other value only
     * adds and saves it. Returns the saveConfiguration result, or false without an IMSI.
     */
    public boolean saveEapSimConfig(Context context, int status) {
        log.debug("saveEapSIMConfig context=" + context + " status=" + status);
        
        String  key = null;
        String imsi = null;

        // Without READ_PHONE_STATE the IMSI can't be read, imsi stays null and nothing is added.
        if ( ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED) {

            final TelephonyManager telephonyManager = 
                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telephonyManager.getSubscriberId();
            // The EAP identity is the digit 1, then the IMSI, then a fixed 3GPP realm.
            key = "1"+imsi+"@wlan.mnc015.mcc208.3gppnetwork.org";
        }

        log.debug( "EAP RECEIVED : username:" + key + " SSID:" + "FreeWifi_secure");

        if (imsi == null) {
            return false;
        }
        
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // This string resource is used only in the pre-18 reflection branch.
        String password = context.getString(R.string.free_wifi_secure);

        WifiConfiguration config = new WifiConfiguration();

        // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
        config.SSID = "\"FreeWifi_secure\"";
        config.priority = -999;
        config.hiddenSSID = false;

        // Each BitSet is cleared before its bits are set so only the listed options remain: 802.1X
        // and WPA-EAP key management, CCMP and TKIP ciphers, and the WPA and RSN protocols.
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

        config.allowedGroupCiphers.clear();
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        config.allowedPairwiseCiphers.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        config.allowedProtocols.clear();
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        log.debug("currentapiVersion " + currentApiVersion);

        // Below API 18 WifiEnterpriseConfig does not exist, so the enterprise fields are reached
        // by reflection. The two later branches run the same code and differ only in their log
        // text.
        if (currentApiVersion  < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {

                // The nested EnterpriseField class is found by name among the public member
                // classes.
                Class<?>[] wcClasses = WifiConfiguration.class.getClasses();
                Class<?> wcEnterpriseField = null;
                for (Class<?> wcClass : wcClasses)
                if (wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                    wcEnterpriseField = wcClass;
                    break;
                }

                Field wcefAnonymousId = null, wcefCaCert = null, wcefClientCert = null, wcefEap = null, wcefIdentity = null, wcefPassword = null, wcefPrivateKey = null, wcefPhase2 = null;
                Field[] wcefFields = WifiConfiguration.class.getFields();
                for (Field wcefField : wcefFields) {
                    if (wcefField.getName().equals("anonymous_identity"))
                        wcefAnonymousId = wcefField;
                    else if (wcefField.getName().equals("ca_cert"))
                        wcefCaCert = wcefField;
                    else if (wcefField.getName().equals("client_cert"))
                        wcefClientCert = wcefField;
                    else if (wcefField.getName().equals("eap"))
                        wcefEap = wcefField;
                    else if (wcefField.getName().equals("identity"))
                        wcefIdentity = wcefField;
                    else if (wcefField.getName().equals("password"))
                        wcefPassword = wcefField;
                    else if (wcefField.getName().equals("phase2"))
                        wcefPhase2 = wcefField;
                    else if (wcefField.getName().equals("private_key"))
                        wcefPrivateKey  = wcefField;
                }

                Method wcefSetValue = null;
                for (Method wcefMethod : wcEnterpriseField.getMethods())
                    if (wcefMethod.getName().trim().equals("setValue"))
                        wcefSetValue = wcefMethod;


                // A missing class, field or method makes these calls throw, and the catch below
                // prints the exception; the network is then added without enterprise settings.
                wcefSetValue.invoke(wcefEap.get(config), password);
                wcefSetValue.invoke(wcefPhase2.get(config), "");
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }else if (currentApiVersion >= Build.VERSION_CODES.KITKAT_WATCH) {
            try {

                WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
                // EAP-SIM authenticates with the SIM, so only the identity and the method are set
                // here.
                enterpriseConfig.setIdentity(key);
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);

                config.enterpriseConfig = enterpriseConfig;
                log.debug("WifiConfig Lollipop : " + config.toString());

            }catch (Exception e) {
                log.info("Could not configure WifiEnterpriseConfig" + e.getMessage());
            }

        } else {
            try {

                WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
                enterpriseConfig.setIdentity(key);
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);

                config.enterpriseConfig = enterpriseConfig;
                log.debug("WifiConfig Kiktat : " + config.toString());

            }catch (Exception e) {
                log.info("Could not configure WifiEnterpriseConfig" + e.getMessage());
            }

        }

        // addNetwork returns the new network id, or -1 on failure, and the calls below pass it on
        // unchanged.
        int res = wm.addNetwork(config);
        log.debug("add Network returned " + res );
        log.debug("addNetwork res="+res);

        boolean b = wm.saveConfiguration();
        log.debug("Save configuration returned " + b);

        if (status == 2) {
            wm.disconnect();
            // false leaves other configured networks enabled; the disconnect and reconnect around
            // this call make the device pick a network again.
            boolean enabled = wm.enableNetwork(res, false);
            wm.reconnect();

            log.debug("enableNetwork returned " + enabled);
        } else if (status == 1) {
            boolean disabled = wm.disableNetwork(res);
            log.debug("disableNetwork returned " + disabled);
        }

        return b;
    }
}
