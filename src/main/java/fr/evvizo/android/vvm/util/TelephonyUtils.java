/*
 * Static helpers for a voicemail app. They decide whether the device holds one or more SIM cards
 * whose serial number starts with a fixed prefix, and whether that card carries mobile data. They
 * also format durations and message dates, build storage paths, SQL and hex strings, read system
 * properties and debug files, and manage saved Wi-Fi networks. getDualSimStatus is the central
 * flow: on API 22 and later it checks active subscriptions through isIliadSubscription and
 * isDefaultDataSubscription, and on older releases it probes system properties with
 * getSystemProperty and hands a dual-SIM guess to resolveSimStatus. setSyncTime and getSyncTime
 * share one default-preferences key, and getSyncTime renders that value through formatMessageDate.
 */
package fr.evvizo.android.vvm.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.m.AccountColumn;

import it.iliad.android.vvm.R;

import app.log.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TelephonyUtils {
    /**
     * LOG is used for most tracing, while the FileLogger instance only receives a few messages
     * about SIM detection failures and serial numbers.
     */
    private static final AppLogger LOG = AppLogger.forClass(TelephonyUtils.class);
    private static final FileLogger logger = FileLogger.forClass(TelephonyUtils.class);
    public static final int UNSET_INDEX = 0;
    // SIM state (TelephonyManager.SIM_STATE_*), read by ConsumptionInfo
    public static int simState;
    /**
     * Dual-SIM guess produced by the pre-API-22 property probes in getDualSimStatus;
     * resolveSimStatus combines it with the SIM test to pick one of six DualSimStatus values.
     */
    private enum DualSimMode {DUAL_SIM_YES, DUAL_SIM_NO, DUAL_SIM_MAYBE};

    /**
     * Returns whether the given subscription id is the default data subscription. API 24 and later
     * use the public static getter, and older releases call getDefaultDataSubId by reflection. Any
     * failure on that path returns true, so getDualSimStatus then reports SINGLE_SIM_FREE rather
     * than DUAL_SIM_DATA_KO.
     */
    public static boolean isDefaultDataSubscription(final int subscriptionIdFree, final SubscriptionManager subscriptionManager) {
        LOG.debug("checkDataDualSIM subscriptionIdFree = " + subscriptionIdFree + " version " + Build.VERSION.SDK_INT);

        int dataId = -1;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // API 24
            dataId = SubscriptionManager.getDefaultDataSubscriptionId();

        } else {
             try {
                 Class<?> cl = Class.forName("android.telephony.SubscriptionManager");
                 Method anonymous = cl.getMethod("getDefaultDataSubId");
                 // The receiver is null because the method is static; the boxed result is unboxed,
                 // so a null return throws and lands in the catch below.
                 dataId = (Integer) anonymous.invoke(null);

             } catch (Exception e) {
                 LOG.error("Exception ", e);
                 logger.debug("isdualSIM : " + e.getMessage());
                 return true;
             }
        }

        LOG.debug("checkDataDualSIM dataId=" + dataId + ", subscriptionIdFree=" + subscriptionIdFree );
        return dataId == subscriptionIdFree;

    }

    /**
     * Combines the dual-SIM guess with a test on the current SIM. A non-empty serial number
     * decides by its prefix; otherwise the operator code is compared with two fixed codes. With
     * neither, the SIM does not count as Free.
     */
    private static DualSimStatus resolveSimStatus(final Context context, final DualSimMode mode) {
        // Getting the telephony service and serial number needs a Context that can reach
        // TELEPHONY_SERVICE; the result depends only on the card read here and on mode.
        LOG.debug("checkDualSimFree !!!!");
        TelephonyManager telMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String iccId = telMgr.getSimSerialNumber();
        LOG.debug("checkDualSimFree !!!!" + iccId);

        boolean isFree;
        // A non-empty serial number always wins. The operator code is consulted only when the
        // serial is null or empty and the operator is non-null, so a null serial with a null
        // operator yields false.
        if ((iccId != null && iccId.length() != 0) || telMgr.getSimOperator() == null) {
            isFree = iccId != null && iccId.startsWith("893950");
        } else {
            // No serial number: fall back on the SIM operator code
            isFree = telMgr.getSimOperator().compareTo("20815") == 0 || telMgr
                    .getSimOperator().compareTo("22250") == 0;
        }
        LOG.debug("isFree=" + isFree );

        // The two-way SIM test and the three-way mode map onto six statuses; for example, a
        // matching SIM with DUAL_SIM_MAYBE gives DUAL_SIM_MAYBE_FREE.
        if (isFree) {
            switch (mode) {
                case DUAL_SIM_YES:
                    return DualSimStatus.DUAL_SIM_FREE;

                case DUAL_SIM_NO:
                    return DualSimStatus.SINGLE_SIM_FREE;

                case DUAL_SIM_MAYBE:
                    return DualSimStatus.DUAL_SIM_MAYBE_FREE;
            }
        } else {
            switch (mode) {
                case DUAL_SIM_YES:
                    return DualSimStatus.DUAL_SIM_NO_FREE;

                case DUAL_SIM_NO:
                    return DualSimStatus.SINGLE_SIM_NO_FREE;

                case DUAL_SIM_MAYBE:
                    return DualSimStatus.DUAL_SIM_MAYBE_NO_FREE;
            }
        }
        return DualSimStatus.SINGLE_SIM_FREE;
    }

    /**
     * Checks if external storage is available for read and write
     */
    public static boolean isExternalStorageMounted() {
        // Only a writable mount counts: MEDIA_MOUNTED_READ_ONLY and every other state, such as
        // removed or unmounted, return false.
        String state = Environment.getExternalStorageState();
        switch (state) {
            case Environment.MEDIA_MOUNTED:
                return true;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                return false;
            default:
                return false;
        }
    }

    /**
     * Turns a length in seconds into a short label. For example, 125 gives 2 minutes and 125 - 120
     * = 5 seconds, so "2 min 5 s", while 45 gives minutes 0 and just "45 s". The minutes part is
     * left out whenever it is zero, which also holds for negative values above -60, such as -30
     * giving "-30 s".
     */
    public static String formatDuration(long duration)
    {
        Integer minutes = (int)(duration / 60);
        Integer secondes = (int)(duration - (minutes * 60));


        String sDurationDisplay;
        if (minutes > 0) {
            sDurationDisplay = minutes + " min " + secondes + " s";
        } else {
            sDurationDisplay = secondes + " s";
        }

        return sDurationDisplay;
    }

    /**
     * Only the language is checked, so any country variant of French or Italian matches; these
     * locales get the fixed HH:mm layouts in formatMessageDate.
     */
    public static boolean isFrenchOrItalian(Locale locale) {
        return locale.getLanguage().equals("fr") || locale.getLanguage().equals("it");
    }

    /**
     * Builds a relative label for a message time, testing same day, yesterday, the previous week
     * and finally a full date, in that order. French and Italian get fixed 24-hour patterns with
     * the msgprovider strings; other languages use the short time and date-time formats.
     */
    public static String formatMessageDate(final Context c, final Date dateToFormat) {
    	final Locale locale = c.getResources().getConfiguration().locale;
    	// Pattern HH:mm gives a 24-hour time such as 09:05 and is shared by every French or
    	// Italian branch below.
    	SimpleDateFormat simpleDateFormatDay = new SimpleDateFormat("HH:mm");
    	LOG.debug("LOCALE:"+locale.toString());
        Date today = Calendar.getInstance().getTime();
        if (today == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(dateToFormat);
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(today);
    	if (DateUtils.isSameDay(dateCalendar, todayCalendar)) {
    		if (isFrenchOrItalian(locale)) {
                return c.getString(R.string.msgprovider_at) + simpleDateFormatDay.format(dateToFormat);
            }

            // This branch uses the default locale's short time format, not the resource locale
            // read above.
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(dateToFormat);
    	}

        Calendar mCurrentDate = Calendar.getInstance();
        mCurrentDate.setTime(dateToFormat);
        Calendar referenceDate = Calendar.getInstance();
        Date dateNow = new Date();
        referenceDate.setTime(dateNow);
        // referenceDate becomes the same clock time one day earlier, and isSameDay then matches
        // any time on that calendar day.
        referenceDate.add(Calendar.DATE, -1);
    	if (DateUtils.isSameDay(mCurrentDate, referenceDate)) {

    		if (isFrenchOrItalian(locale)) {
                return c.getString(R.string.msgprovider_yesterday) + simpleDateFormatDay.format(dateToFormat);
    		} else {
                return c.getString(R.string.msgprovider_yesterday) + DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(dateToFormat);
            }
    	}

        // Is the day of the date strictly after the day eight days ago?
        referenceDate.add(Calendar.DATE, -7);
    	// Compares era, then year, then day of year, so the test holds across a year boundary.
    	// Example: if today is day 20 of the year, referenceDate is now day 12 (20 - 1 - 7). A
    	// message on day 13 passes and shows its weekday name, while one on day 12 falls through
    	// to the full date. Dates later than today also pass.
    	if (mCurrentDate.get(Calendar.ERA) >= referenceDate.get(Calendar.ERA)
                && (mCurrentDate.get(Calendar.ERA) > referenceDate.get(Calendar.ERA)
                || mCurrentDate.get(Calendar.YEAR) >= referenceDate.get(Calendar.YEAR)
                && (mCurrentDate.get(Calendar.YEAR) > referenceDate.get(Calendar.YEAR)
                || mCurrentDate.get(Calendar.DAY_OF_YEAR) > referenceDate.get(Calendar.DAY_OF_YEAR)))) {

    		if (isFrenchOrItalian(locale)) {
                return mCurrentDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)+" "+c.getString(R.string.msgprovider_at) + simpleDateFormatDay.format(dateToFormat);
    		} else {
    			return mCurrentDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)+" "+DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(dateToFormat);
            }
    	}

    	// Past the week window, French and Italian show day and month and add the year only after
    	// more than 365 whole days. Integer division turns 365.9 days into 365, so the year is
    	// still left out there.
    	if (isFrenchOrItalian(locale)) {
            long time_different = dateNow.getTime() - dateToFormat.getTime();
            long days_different = time_different / (1000 * 60 * 60 * 24);
            if (days_different > 365) {
                return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dateToFormat);
            } else {
                return new SimpleDateFormat("dd/MM HH:mm").format(dateToFormat);
            }
    	}

    	// Other locales get the default locale's short date and time, with no special case for
    	// older years.
    	return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(dateToFormat);
    }

    /**
     * Yields "<external storage root>/Android/<package name>/archives/" with a trailing slash, so
     * callers can append a file name directly; getFilesPath builds the same shape ending in
     * files/.
     */
    public static String getArchivesPath(Context context) {
        return new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/Android/").append(context.getPackageName()).append("/archives/").toString();
    }

    /**
     * Each element must be a byte[] or the cast throws ClassCastException. Encoding uses the
     * DEFAULT flags, so long outputs contain line breaks. The result keeps the input order and
     * length.
     */
    public static String[] encodeBase64Array(Object[] record) {
        int id = 0;
        String[] encodedRecord = new String[record.length];
        for (Object o : record) {
            encodedRecord[id] = android.util.Base64.encodeToString((byte[]) o, android.util.Base64.DEFAULT);
            id++;
        }
        return encodedRecord;
    }

    /**
     * Decodes a string stored as groups of four base-36 digits, one group per byte.
     */
    public static String decodeCompactString(String encoded) {
        // Each four-character group yields one byte, so length / 2 allocates more than needed;
        // count tracks the bytes actually written and bounds the String. A length that is not a
        // multiple of four makes substring throw StringIndexOutOfBoundsException.
        byte[] decoded = new byte[encoded.length() / 2];
        int pos = 0;
        int count = 0;
        while (pos < encoded.length()) {
            int next = pos + 4;
            int value = Integer.parseInt(encoded.substring(pos, next), 36);
            // The group value v splits into v / 256 and v % 256; their sum minus 254, halved, is
            // the byte. For example, v = 32896 gives 128 and 128, and (128 + 128 - 254) / 2 = 1.
            decoded[count] = (byte) ((value / 256 + value % 256 - 254) / 2);
            pos = next;
            count++;
        }
        // The bytes are turned back into text with the platform default charset.
        return new String(decoded, 0, count);
    }

    /**
     * color is a color resource id; before API 23 the deprecated Resources.getColor(int) is used,
     * which takes no theme.
     */
    public static int getColorCompat(Context context, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, color);
        }
        return context.getResources().getColor(color);
    }

    /**
     * Produces "(<ENCODED_VALUE_D>.<column> = '<value>')" for a selection string.
     * appendEscapedSQLString wraps the value in single quotes and doubles any quote inside it, so
     * it's becomes 'it''s'.
     */
    public static String buildSqlEqualsClause(AccountColumn column, String value) {
        StringBuilder s = new StringBuilder();
        s.append("(").append(StringConstants.ENCODED_VALUE_D).append(".").append(column.getColumnName()).append(" = ");
        android.database.DatabaseUtils.appendEscapedSQLString(s, value);
        s.append(")");
        return s.toString();
    }

    /**
     * Each byte becomes two lowercase hex digits and a space. b & 0xFF makes the value
     * non-negative, and adding 0x100 forces three digits so substring(1) keeps a leading zero:
     * 0x0A gives "10a" then "0a ", and -1 gives "1ff" then "ff ". The result ends with a space,
     * and null gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        String s = "";
        if (bytes != null) {
            for (byte b : bytes) {
                s += Integer.toString((b & 0xFF) + 0x100, 16).substring(1) + " ";
            }
        }
        return s;
    }

    /**
     * Returns text that starts with an "abi: " line for Build.CPU_ABI, followed by every line of
     * the file. A missing file yields only that first line; an IOException is logged, and whatever
     * was read before it is kept.
     */
    public static String readDebugFile(String filePath) {
        BufferedReader in;
        StringBuilder builder = new StringBuilder();
        builder.append("abi: "+Build.CPU_ABI+"\n");
        if((new File(filePath)).exists()) {
            try {
                in = new BufferedReader(new FileReader(new File(filePath)));
                try {
                    String line = null;
                    while((line = in.readLine()) != null) {
                        builder.append(line);
                        builder.append("\n");
                    }
                } finally {
                    // close runs even when readLine throws, and a failure in close itself also
                    // reaches the outer catch.
                    in.close();
                }
            } catch(IOException e) {
                LOG.info(e.getLocalizedMessage());
            }
        }
        return builder.toString();
    }

    public static String getFilesPath(Context context) {
        return Environment.getExternalStorageDirectory() + "/Android/" + context.getPackageName() + "/files/";
    }

    /**
     * Saved configurations hold the SSID in double quotes, so the argument is wrapped in quotes
     * before comparing. If several entries match, the last one wins; -1 means no match or no
     * configuration list.
     */
    public static int getNetworkId(final Context context, final String bssid) {
        LOG.debug("getNetworkId " + bssid);
        int networkId = -1;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();

        if (configList != null) {
            LOG.debug("Wifi configList.size() = " + configList.size());
            for (WifiConfiguration myconf : configList) {
                LOG.debug("myconf==" + myconf.SSID + " " + myconf.BSSID + " networkId" + myconf.networkId);
                if (myconf.SSID != null && myconf.SSID.contentEquals("\"" + bssid + "\"")) {
                    networkId = myconf.networkId;
                }
            }
        }

        return networkId;
    }

    /**
     * Retrieve the value of the given system property, or an empty string
     * if it could not be read.
     */
    public static String getSystemProperty(String property) {
        // Runs getprop and keeps only the last line of its output. Standard error is merged into
        // that output, so error text from getprop would come back as the value. Callers in
        // getDualSimStatus lowercase the result and test it with contains.
        Process process;
        String  sPType = "";
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/getprop", property).redirectErrorStream(true);
            process = processBuilder.start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Later lines overwrite earlier ones, so a multi-line value ends up as its
                    // final line.
                    sPType = line;
                }
            } finally {
                process.destroy();
                bufferedReader.close();
            }
        } catch (IOException e) {
            LOG.info(e.getMessage() + " : " + sPType);
        }

        return sPType;
    }

    /**
     * Reads the SYNC_UPDATE timestamp written by setSyncTime and formats it with
     * formatMessageDate. Returns null when the app context is unavailable or nothing has been
     * stored, since 0 is the missing-key default.
     */
    public static String getSyncTime() {
        Context context = VoicemailApp.getContext();

        LOG.debug("getSyncTime for context=" + context);

        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            // On récupère la valeur
            long syncTimeMillis = settings.getLong("SYNC_UPDATE", 0);

            if (syncTimeMillis == 0) {
                return null;
            }

            return TelephonyUtils.formatMessageDate(context, new Date(syncTimeMillis));
        }

        return null;
    }

    /**
     * Results of getDualSimStatus. UNKNOWN_STATUS means the phone-state permission is missing or
     * detection threw; DUAL_SIM_MULTI_FREE means two active subscriptions matched;
     * DUAL_SIM_DATA_KO means exactly one of several matched but is not the default data
     * subscription. DUAL_SIM_MAYBE_* values come only from the pre-API-22 brand checks.
     */
    public enum DualSimStatus { DUAL_SIM_MAYBE_FREE, DUAL_SIM_MAYBE_NO_FREE, DUAL_SIM_FREE, DUAL_SIM_NO_FREE, DUAL_SIM_MULTI_FREE, DUAL_SIM_DATA_KO, SINGLE_SIM_FREE, SINGLE_SIM_NO_FREE, UNKNOWN_STATUS }

    /**
     * null and the empty string count as anonymous, as does any number containing "anon", "locked"
     * or "unavailable". The match is case-sensitive, so "anonymous" qualifies but "Anonymous" does
     * not.
     */
    public static boolean isAnonymousNumber(String from) {
        LOG.debug("isAnonymous number=" + from);
        boolean retVal = false;

        if (from == null) {
            return true;
        }

        if (from.length() == 0 || from.contains("anon") || from.contains("locked") || from.contains("unavailable")) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Détermine l'état Dual SIM et la présence de cartes Iliad.
     * À partir du palier 22, nécessite la permission android.permission.READ_PHONE_STATE.
     *
     * @return l'état détecté, UNKNOWN_STATUS si la détection est impossible.
     */
    public static DualSimStatus getDualSimStatus(Context context) {
        // API 22 and later read the active subscription list, while earlier releases rely on
        // system properties and the device brand.
        LOG.debug("isDualSim - context=" + context);
        if (Build.VERSION.SDK_INT >= 22) {
            LOG.debug("Build.VERSION.SDK_INT >= 22 : " + Build.VERSION.CODENAME);

            // On ne peut pas savoir sans la permission
            if (context.checkCallingOrSelfPermission( "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                LOG.info("isDualSIM : permission not granted");
                return DualSimStatus.UNKNOWN_STATUS;
            }

            try {
                final SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                final List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

                // No active subscription is reported as SINGLE_SIM_NO_FREE, the same result as one
                // non-matching card.
                if (subscriptionInfoList == null || subscriptionInfoList.size() == 0) {
                    LOG.debug("No ILIAD SIM card.");
                    // Pas de sim Iliad.
                    return DualSimStatus.SINGLE_SIM_NO_FREE;

                }

                int subscriptionInfoListSize = subscriptionInfoList.size();
                LOG.debug("subscriptionInfoListSize =" + subscriptionInfoListSize);
                // A single subscription skips the default-data check, so a matching card gives
                // SINGLE_SIM_FREE whatever the data setting.
                if (subscriptionInfoListSize == 1) {
                    SubscriptionInfo i = subscriptionInfoList.get(0);
                    if (isIliadSubscription(i, context)) {
                        LOG.debug("Single sim card Iliad");
                        return DualSimStatus.SINGLE_SIM_FREE;
                    } else {
                        LOG.debug("Single sim card, but not Iliad");
                        return DualSimStatus.SINGLE_SIM_NO_FREE;
                    }
                }

                // With two or more subscriptions, matches are counted. subscriptionIdFree keeps
                // the id of the last match and is only used when exactly one subscription matched.
                int nbSIMIliad = 0;
                int subscriptionIdFree = -1;
                for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                    if (isIliadSubscription(subscriptionInfo, context)) {
                        nbSIMIliad++;
                        subscriptionIdFree = subscriptionInfo.getSubscriptionId();
                        LOG.debug("CARTE SIM Iliad ICCID" + subscriptionInfo.getIccId() + " nbSIMIliad = " + nbSIMIliad);
                    }
                }

                // Only counts 0 to 2 are handled; three matches reach the throw below, which the
                // surrounding catch turns into UNKNOWN_STATUS. From API 28 isIliadSubscription
                // accepts every subscription, so two active subscriptions then give
                // DUAL_SIM_MULTI_FREE.
                switch (nbSIMIliad) {
                    case 2:
                        LOG.debug("More than 1 sim Free !");
                        return DualSimStatus.DUAL_SIM_MULTI_FREE;
                    case 1:
                        LOG.debug("Free sim card OK.");
                        if (isDefaultDataSubscription(subscriptionIdFree, subscriptionManager)) {
                            return DualSimStatus.SINGLE_SIM_FREE;
                        } else {
                            return DualSimStatus.DUAL_SIM_DATA_KO;
                        }
                    case 0:
                        return DualSimStatus.DUAL_SIM_NO_FREE;
                }

                throw new IllegalArgumentException("Incorrect nbSIMIliad = " + nbSIMIliad);

            } catch (Exception e) {
                LOG.info(e.getMessage());
                logger.debug("isDualSIM... " + e.getMessage());
                return DualSimStatus.UNKNOWN_STATUS;
            }

        } else {
            LOG.debug("Build.VERSION.SDK_INT < 22");
            if (Build.VERSION.SDK_INT >= 22) {
                // Should never arrive
                throw new IllegalStateException("should never arrive !");
            }

            // Properties are probed in order and the first hit decides. getSystemProperty returns
            // "" when a property is unreadable, so an empty value fails every test and the next
            // probe runs.
            String brand = Build.BRAND.toLowerCase();

            String cmd_str_0 = "persist.multisim.config";
            String prop_0 = getSystemProperty(cmd_str_0).toLowerCase();
            // persist.multisim.config counts when it is set to any value not containing "none".
            if(prop_0.length() > 0 && !prop_0.contains("none")){
                LOG.debug("isDualSim cause 01");
                return resolveSimStatus(context, DualSimMode.DUAL_SIM_YES);
            } else {
                String cmd_str_1 = "persist.radio.multisim.config";
                String prop_1 = getSystemProperty(cmd_str_1).toLowerCase();
                LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!! multisim = " + prop_1);
                // This property is also rejected when its value contains "single".
                if(prop_1.length() > 0 && !prop_1.contains("none") && !prop_1.contains("single")){
                    LOG.debug("isDualSim cause 02 " + prop_1.length() + " - " + prop_1);
                    return resolveSimStatus(context, DualSimMode.DUAL_SIM_YES);
                } else {
                    String cmd_str_2 = "ro.semc.product.name";
                    String prop_2 = getSystemProperty(cmd_str_2).toLowerCase();
                    if(prop_2.contains("dual")){
                        LOG.debug("isDualSim cause 03");
                        return resolveSimStatus(context, DualSimMode.DUAL_SIM_YES);
                    } else {
                        String cmd_str_3 = "ro.semc.product.name";
                        String prop_3 = getSystemProperty(cmd_str_3).toLowerCase();
                        if(prop_3.contains("duos")){
                            LOG.debug("isDualSim cause 04");
                            return resolveSimStatus(context, DualSimMode.DUAL_SIM_YES);
                        } else {
                            String cmd_str_4 = "ro.multisim.simslotcount";
                            String prop_4 = getSystemProperty(cmd_str_4).toLowerCase();
                            // Any value containing the digit 2 counts as two slots.
                            if(prop_4.contains("2")){
                                LOG.debug("isDualSim cause 05");
                                return resolveSimStatus(context, DualSimMode.DUAL_SIM_YES);
                            } else {
                                String cmd_str_5 = "persist.gemini.sim_num";
                                String prop_5 = getSystemProperty(cmd_str_5).toLowerCase();
                                if(prop_5.contains("2")){
                                    LOG.debug("isDualSim cause 06");
                                    return resolveSimStatus(context, DualSimMode.DUAL_SIM_YES);
                                } else if (brand.contains("enspert")) {
                                    LOG.debug("isDualSim cause 07");
                                    return resolveSimStatus(context, DualSimMode.DUAL_SIM_MAYBE);
                                } else if (brand.contains("acer"))  {
                                    LOG.debug("isDualSim cause 09");
                                    return resolveSimStatus(context, DualSimMode.DUAL_SIM_MAYBE);
                                } else {
                                    // No probe matched, so the device counts as single SIM, though
                                    // resolveSimStatus still tests the card.
                                    return resolveSimStatus(context, DualSimMode.DUAL_SIM_NO);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether a subscription's card matches the 893950 prefix; outside the two early
     * returns, either the subscription's ICC ID or the SIM serial number must start with it. The
     * serial comes from the context's TelephonyManager, not from subInfo, and is read only when
     * READ_PHONE_STATE is granted; otherwise it stays empty.
     */
    public static boolean isIliadSubscription(SubscriptionInfo subInfo, Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            // À partir du palier 28, toute souscription est considérée comme Iliad
            return true;
        }

        String iccId = subInfo.getIccId();

        String simSerialNumber = "";
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            simSerialNumber = telMgr.getSimSerialNumber();
        }

        logger.debug("simSerialNumber =" + simSerialNumber + " iccId=" + iccId);

        if (iccId == null) {
            // ICC ID indisponible : la carte est considérée comme Iliad
            return true;
        }

        // || short-circuits, so the serial number is examined only when the ICC ID lacks the
        // prefix.
        if (iccId.startsWith("893950") || simSerialNumber.startsWith("893950")) {
            return true;
        }
        return false;
    }

    /**
     * Stores the current wall-clock time under SYNC_UPDATE for getSyncTime. apply makes the value
     * visible to later reads in this process at once and writes it to disk later. Nothing happens
     * when the app context is null.
     */
    public static void setSyncTime() {
        Context context = VoicemailApp.getContext();
        LOG.debug("setSyncTime for context=" + context);
        if (context != null) {
            // On récupère les Préférences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // SharedPreferences.Editor permet d'éditer le fichier de préférence
            SharedPreferences.Editor editor = settings.edit();

            // On enregistre l'update
            editor.putLong("SYNC_UPDATE", System.currentTimeMillis());

            editor.apply();
        }
    }

    /**
     * Removes every saved network whose SSID equals the argument exactly. Unlike getNetworkId, no
     * quotes are added, so the argument must match the stored form. Returns true when at least one
     * entry matched, even if removeNetwork reported failure.
     */
    public static boolean removeWifiNetwork(final Context context, final String bssid) {
        LOG.debug("removeWifiNetwork bip " + bssid);

        LOG.debug("removeWifiNetwork bip  2 " + bssid);
        WifiManager wifiManager =  (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            LOG.debug("removeWifiNetwork wifiManager = " + wifiManager);
            if (wifiManager == null) {
                return false;
            }

            boolean isFound = false;

            // The configuration is saved once before the scan and again after each removal.
            wifiManager.saveConfiguration();

            LOG.debug("removeWifiNetwork step 2 ");
            final List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
            LOG.debug("removeWifiNetwork step 3 ");
            if (configList != null) {
                LOG.debug("removeWifiNetwork step 3-1 ");
                for (final WifiConfiguration myconf : configList) {
                    if (myconf != null && myconf.SSID != null) {
                        if (myconf.SSID.equals(bssid)) {
                            isFound = true;
                            boolean isRemovedNetwork = wifiManager.removeNetwork(myconf.networkId);
                            LOG.debug("removeWifiNetwork step 4 isRemovedNetwork="+isRemovedNetwork);

                            wifiManager.saveConfiguration();
                        }

                    }
                }
            }

        return isFound;
    }
}
