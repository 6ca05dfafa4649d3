/*
 * Runs a home-screen widget that shows phone usage figures, which it reads from one shared
 * ConsumptionInfo, in a small or a large RemoteViews layout. System widget callbacks and this
 * provider's own click broadcasts both arrive through onReceive. onReceive first works out night
 * mode, then lets the base class dispatch the standard callbacks, then handles the four custom
 * actions. Each widget's layout size, shown usage type and national flag are stored per widget id
 * in a private preferences file. getLayout reads those values, refreshes the usage data and builds
 * the views, and the builders wire every clickable area back to this provider as a broadcast.
 */
package fr.evvizo.android.vvm.customui.widget.usage;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.customui.prefs.WidgetPrefs;
import fr.evvizo.android.vvm.message.ConsumptionInfo;
import fr.evvizo.android.vvm.scheduling.UsageWorkScheduler;
import fr.evvizo.android.vvm.util.UserSettings;

import it.iliad.android.vvm.R;

import java.text.SimpleDateFormat;

/**
 * AppWidgetProvider is a BroadcastReceiver, and the system may create a fresh instance for each
 * broadcast, so anything that must outlive one call is kept in static fields or in preferences.
 */
public class UsageAppWidgetProvider extends AppWidgetProvider {

    /**
     * Reassigned from the default shared preferences on every onReceive; it is only used there to
     * build the UserSettings that supplies the night-mode choice.
     */
    private SharedPreferences preferences;
    private static final AppLogger log = AppLogger
            .forClass(UsageAppWidgetProvider.class);


    /**
     * The layout builders put these custom action strings on intents aimed explicitly at this
     * class, so a click on a widget comes back to onReceive as one of these actions.
     */
    private static final String ACTION_NEXT = "fr.evvizo.android.vvm.customui.widget.conso.ACTION_NEXT";
    private static final String ASK_REFRESH = "fr.evvizo.android.vvm.customui.widget.conso.ASK_REFRESH";
    private static final String ACTION_CONSO = "fr.evvizo.android.vvm.customui.widget.conso.ACTION_CONSO";
    private static final String ACTION_NATIONAL = "fr.evvizo.android.vvm.customui.widget.conso.ACTION_NATIONAL";

    // Name of the preferences file holding the per-widget settings
    private static final String WIDGET_PREFS_NAME = "fr.evvizo.android.vvm.customui.widget.conso.ConsoAppWidgetProvider";

    private static final SimpleDateFormat formatCompleteDate = new SimpleDateFormat(
            "dd/MM/yy HH:mm:ss");

    /**
     * Per-widget keys: "type" holds 0 to 3 for the usage row the small layout shows, "layout"
     * holds 0 for large or 1 for small, and "national" is a boolean; the code treats -1 as "not
     * yet stored".
     */
    private static String typeKey = "type";
    private static String layoutKey = "layout";
    private static String nationalKey = "national";

    /**
     * One lazily created ConsumptionInfo shared by every widget and every callback;
     * ensureInfoConso builds it from whichever context reaches it first.
     */
    private static ConsumptionInfo infoConso;

    /**
     * Static so that the value onReceive sets is seen by the static layout builders; it stays
     * false until the first broadcast has been received.
     */
    static boolean nightMode = false;



    /**
     * Called when the size of a widget has changed; chooses the small or the large layout
     * from the new minimum height and redraws the widget.
     *
     * @param context context
     * @param appWidgetManager appWidgetManager
     * @param appWidgetId appWidgetId
     * @param newOptions newOptions
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The size options bundle exists only from API 16, so on older versions a resize changes
        // nothing and the stored layout stays in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            log.debug("onAppWidgetOptionsChanged appWidgetId=" + appWidgetId + ", density=" + WidgetPrefs.getDensityBucket(context)
                    + ", minHeight=" + minHeight);
            // For example a minHeight of 110 dp stores 1 (small), while 112 or 180 stores 0
            // (large); getLayout reads this key on every later redraw.
            if (minHeight < 112) {
                // small layout
                WidgetPrefs.saveIntPref(context, WIDGET_PREFS_NAME,
                        appWidgetId, layoutKey, 1);
            } else {
                // large layout
                WidgetPrefs.saveIntPref(context, WIDGET_PREFS_NAME,
                        appWidgetId, layoutKey, 0);
            }
            // The widget is redrawn right away so that the new size is shown without waiting for
            // the next update; getLayout also calls update on the shared data.
            ensureInfoConso(context);
            infoConso.update();
            appWidgetManager.updateAppWidget(appWidgetId, getLayout(context, appWidgetId));
        }
    }


    /**
     * Redraws every widget and initialises the displayed usage type of new widgets.
     *
     * @param context context
     * @param appWidgetManager appWidgetManager
     * @param appWidgetIds appWidgetIds
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log.debug(" onUpdate");
        ensureInfoConso(context);
        infoConso.update();
        for (int appWidgetId : appWidgetIds) {

            // For a new widget the layout key is still -1, so getLayout chooses the large layout,
            // which ignores the type; a small layout built here would see type -1, match no case
            // and keep the row's default texts.
            RemoteViews rv = getLayout(context, appWidgetId);

            int type = WidgetPrefs.loadIntPref(context, WIDGET_PREFS_NAME,
                    appWidgetId, typeKey);
            /*
            first creation
             */
            if (type == -1) {
                // A new widget starts on voice (0), so that ACTION_NEXT cycles from a known value.
                WidgetPrefs.saveIntPref(context, WIDGET_PREFS_NAME,
                        appWidgetId, typeKey, 0);
            }
            // Logs the value read before the save, so a new widget logs -1 here.
            log.debug("----------> onUpdate load=" + type);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * Reads the stored layout and national flag for the widget, refreshes the shared usage data
     * and hands off to the matching builder; every redraw in this class goes through here.
     */
    private static RemoteViews getLayout(Context context, int appWidgetId) {
        int layout = WidgetPrefs.loadIntPref(context, WIDGET_PREFS_NAME,
                appWidgetId, layoutKey);

        boolean isNational = WidgetPrefs.loadBooleanPref(context, WIDGET_PREFS_NAME,
                appWidgetId, nationalKey);

        ensureInfoConso(context);
        infoConso.update();

        log.debug("[layout]" + layout + " isNational = " + isNational);

        // 0 or unset means the large layout
        if (layout != 0 && layout != -1) {
            return getSmallLayout(context, appWidgetId, isNational);
        } else {
            return getLargeLayout(context, appWidgetId, isNational);
        }
    }


    /**
     * Builds the compact layout, which shows one usage category at a time, chosen by the stored
     * type, together with the billing period, the last-update label, the national or international
     * label and all click targets.
     */
    private static RemoteViews getSmallLayout(Context context, int appWidgetId,
                                              boolean isNational) {
        RemoteViews rv;
        if (UsageAppWidgetProvider.nightMode) {
            rv = new RemoteViews(context.getPackageName(), R.layout.app_widget_conso_small_layout_night);
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.app_widget_conso_small_layout);
        }
        // Every widget gets the same intent with request code 0, so all of them share one
        // PendingIntent that opens the app's usage tab.
        Intent intent = createConsoIntent(context);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int type = WidgetPrefs.loadIntPref(context, WIDGET_PREFS_NAME,
                appWidgetId, typeKey);

        int red = context.getResources().getColor(R.color.free_red);
        int grey = context.getResources().getColor(R.color.free_dark_grey);

        ensureInfoConso(context);
        // update detailed label
        rv.setTextViewText(R.id.conso_head_textView,
                infoConso.getBillingPeriod());
        ensureInfoConso(context);
        rv.setTextViewText(R.id.maj_conso_head_textView, infoConso.getLastUpdateLabel());

        /*
        Text colored case different
         */
        if (isNational) {
            // National mode shows the fixed label in red, and international mode shows the
            // localized string in grey; the next1 strip takes the same colour.
            rv.setTextViewText(R.id.conso_national_textView_next,
                    "Italy");
            rv.setInt(R.id.next1, "setBackgroundColor", red);
            rv.setTextColor(R.id.conso_national_textView_next, red);

        } else {
            rv.setTextViewText(R.id.conso_national_textView_next,
                    context.getResources().getString(R.string.international));
            rv.setInt(R.id.next1, "setBackgroundColor", grey);
            rv.setTextColor(R.id.conso_national_textView_next, grey);
        }

        log.debug("load=" + type + "  appWidgetId " + appWidgetId);
        // 0 is voice, 1 SMS, 2 MMS and 3 data; any other stored value leaves the value, cost and
        // icon views as the layout file defines them.
        switch (type) {
            case 0:
                /*
            Show voice conso
             */
                log.debug("VOICE=" + type);
                // The national flag selects which getters fill the row: national uses the voice
                // duration and credit cost, and international uses the data duration and internet
                // cost, the same pairing as the large layout's voice row.
                rv.setTextViewText(R.id.conso2, getVoiceConsoText(context, isNational, true));
                ensureInfoConso(context);
                rv.setTextViewText(R.id.horsforfait2,
                        (isNational ? infoConso.getCreditCost() : infoConso
                                .getInternetCost()));
                rv.setImageViewResource(R.id.conso_row_imageView, R.drawable.ic_action_call);

                break;
            case 1:
            /*
            Show sms conso
             */
                log.debug("SMS=" + type);
                rv.setTextViewText(R.id.conso2, getSmsConsoText(context, isNational));
                ensureInfoConso(context);
                rv.setTextViewText(R.id.horsforfait2, isNational ? infoConso.getVoiceTotal()
                        : infoConso.getMmsCost());
                rv.setImageViewResource(R.id.conso_row_imageView, R.drawable.ic_action_edit);

                break;
            case 2:
            /*
            Show mms conso
             */
                log.debug("MMS=" + type);
                rv.setTextViewText(R.id.conso2, getMmsConsoText(context, isNational));
                ensureInfoConso(context);
                rv.setTextViewText(R.id.horsforfait2,
                        isNational ? infoConso.getRoamingCost() : infoConso.getPremiumCost());
                rv.setImageViewResource(R.id.conso_row_imageView, R.drawable.ic_action_email);

                break;
            case 3:
                /*
            Show data conso
             */
                log.debug("DATA=" + type);
                ensureInfoConso(context);
                rv.setTextViewText(R.id.conso2, isNational ? infoConso.getDataVolume()
                        : infoConso.getRecentDataVolume());
                ensureInfoConso(context);
                rv.setTextViewText(R.id.horsforfait2, isNational ? infoConso.getDataCost()
                        : infoConso.getDataSurcharge());
                rv.setImageViewResource(R.id.conso_row_imageView, R.drawable.ic_action_data);
                break;
        }

        // Both the header and the second row open the app through ACTION_CONSO.
        rv.setOnClickPendingIntent(R.id.small_conso_head_layout_next, pendingIntent);
        rv.setOnClickPendingIntent(R.id.second_row_lib_layout, pendingIntent);
        /*
         * Click on next
         */

        Intent configNext = new Intent(context, UsageAppWidgetProvider.class);
        // onReceive reads the current type from preferences, not from the type extra added just
        // after this.
        configNext.setAction(ACTION_NEXT);
        configNext.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configNext.putExtra(typeKey, WidgetPrefs.loadIntPref(context, WIDGET_PREFS_NAME,
                appWidgetId, typeKey));

        // Using the widget id as request code keeps a separate PendingIntent for each widget; with
        // request code 0, FLAG_UPDATE_CURRENT would overwrite one shared intent's widget id, and a
        // click would advance the wrong widget.
        PendingIntent nextPending = PendingIntent.getBroadcast(context, appWidgetId,
                configNext, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.next3, nextPending);

        /*
            launch ASK_REFRESH
        */
        Intent refreshConso = new Intent(context, UsageAppWidgetProvider.class);
        refreshConso.setAction(ASK_REFRESH);
        refreshConso.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        refreshConso.putExtra(typeKey, WidgetPrefs.loadIntPref(context, WIDGET_PREFS_NAME, appWidgetId, typeKey));
        // Request code 0 and the same action make this PendingIntent shared by all widgets, so the
        // extras of the last widget built are the ones sent; the ASK_REFRESH branch uses neither
        // extra.
        PendingIntent refreshConsoPending = PendingIntent.getBroadcast(context, 0,
                refreshConso, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.head_text_layout, refreshConsoPending);

        // The coloured next1 strip also triggers a usage refresh.
        rv.setOnClickPendingIntent(R.id.next1, refreshConsoPending);

        /*
        change national (small)
         */

        Intent changeNationalIntent = new Intent(context, UsageAppWidgetProvider.class);

        changeNationalIntent.setAction(ACTION_NATIONAL);

        changeNationalIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        log.debug("dans intent isNational=" + isNational);

        // The extra records the flag as drawn; onReceive stores its negation, so each tap toggles
        // between national and international.
        if (isNational) {
            changeNationalIntent.putExtra("isNational", true);
        } else {
            changeNationalIntent.putExtra("isNational", false);
        }


        // The per-widget request code keeps each widget's toggle, and its isNational extra, apart
        // from the others.
        PendingIntent changeConsoNationalPending = PendingIntent.getBroadcast(context, appWidgetId,
                changeNationalIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.head_text_layout_nat, changeConsoNationalPending);

        return rv;
    }

    /**
     * Builds the full layout, which fills all four usage rows at once regardless of the stored
     * type, and wires the same open-app, refresh and national-toggle clicks as the small layout.
     */
    private static RemoteViews getLargeLayout(Context context, int appWidgetId,
                                              boolean isNational) {
        RemoteViews rv;
        // This log call also runs getVoiceConsoText, so the shared ConsumptionInfo exists before
        // any view is filled.
        log.debug("getLargeLayout " + getVoiceConsoText(context, isNational, true));
        if (UsageAppWidgetProvider.nightMode) {
            rv = new RemoteViews(context.getPackageName(), R.layout.app_widget_conso_large_layout_night);
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.app_widget_conso_large_layout);
        }

        Intent intent = createConsoIntent(context);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        ensureInfoConso(context);
        rv.setTextViewText(R.id.conso_head_textView,
                infoConso.getBillingPeriod());
        ensureInfoConso(context);
        rv.setTextViewText(R.id.maj_conso_head_textView, infoConso.getLastUpdateLabel());

        // red when national, grey otherwise, as in the small widget
        int red = context.getResources().getColor(R.color.free_red);
        int grey = context.getResources().getColor(R.color.free_dark_grey);

        rv.setTextViewText(R.id.voice_conso_row_textView2, getVoiceConsoText(context, isNational, true));

        ensureInfoConso(context);
        rv.setTextViewText(R.id.voice_hors_forfait_row_textView2,
                (isNational ? infoConso.getCreditCost() : infoConso
                        .getInternetCost()));

        rv.setTextViewText(R.id.sms_conso_row_textView2, getSmsConsoText(context, isNational));
        ensureInfoConso(context);
        rv.setTextViewText(R.id.sms_hors_forfait_row_textView2, isNational ? infoConso.getVoiceTotal()
                : infoConso.getMmsCost());

        rv.setTextViewText(R.id.mms_conso_row_textView2, getMmsConsoText(context, isNational));
        ensureInfoConso(context);
        rv.setTextViewText(R.id.mms_hors_forfait_row_textView2,
                isNational ? infoConso.getRoamingCost() : infoConso.getPremiumCost());

        ensureInfoConso(context);
        rv.setTextViewText(R.id.data_conso_row_textView2, isNational ? infoConso.getDataVolume()
                : infoConso.getRecentDataVolume());

        ensureInfoConso(context);
        rv.setTextViewText(R.id.data_hors_forfait_row_textView2, isNational ? infoConso.getDataCost()
                : infoConso.getDataSurcharge());

        // The header and each of the four row areas open the app on the usage tab through the
        // shared ACTION_CONSO PendingIntent.
        rv.setOnClickPendingIntent(R.id.large_conso_head_layout, pendingIntent);

        rv.setOnClickPendingIntent(R.id.large_voice_layout, pendingIntent);
        rv.setOnClickPendingIntent(R.id.large_sms_layout, pendingIntent);
        rv.setOnClickPendingIntent(R.id.large_mms_layout, pendingIntent);
        rv.setOnClickPendingIntent(R.id.large_data_layout, pendingIntent);

        /*
          launch ASK_REFRESH
         */
        Intent refreshConso = new Intent(context, UsageAppWidgetProvider.class);
        refreshConso.setAction(ASK_REFRESH);
        refreshConso.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Unlike in the small layout, no type extra is added, since the large layout has no
        // current type.
        PendingIntent refreshConsoPending = PendingIntent.getBroadcast(context, 0,
                refreshConso, PendingIntent.FLAG_UPDATE_CURRENT);
        // The header and the four red1 strips trigger a refresh; the same strips are coloured red
        // or grey below.
        rv.setOnClickPendingIntent(R.id.head_text_layout_blue, refreshConsoPending);
        rv.setOnClickPendingIntent(R.id.voice_conso_red1, refreshConsoPending);
        rv.setOnClickPendingIntent(R.id.sms_conso_red1, refreshConsoPending);
        rv.setOnClickPendingIntent(R.id.mms_conso_red1, refreshConsoPending);
        rv.setOnClickPendingIntent(R.id.data_conso_red1, refreshConsoPending);


        /*
        change national

         */

        Intent changeNationalIntent = new Intent(context, UsageAppWidgetProvider.class);

        changeNationalIntent.setAction(ACTION_NATIONAL);

        changeNationalIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        log.debug("dans intent isNational=" + isNational);

        // The national branch colours all four strips red and shows the fixed label, the other
        // branch uses grey and the localized label; in both branches the current flag goes into
        // the toggle intent.
        if (isNational) {
            changeNationalIntent.putExtra("isNational", true);
            rv.setTextViewText(R.id.conso_national_textView,
                    "Italy");
            rv.setInt(R.id.voice_conso_red1, "setBackgroundColor", red);
            rv.setInt(R.id.sms_conso_red1, "setBackgroundColor", red);
            rv.setInt(R.id.mms_conso_red1, "setBackgroundColor", red);
            rv.setInt(R.id.data_conso_red1, "setBackgroundColor", red);
            rv.setTextColor(R.id.conso_national_textView, red);
        } else {
            changeNationalIntent.putExtra("isNational", false);
            rv.setTextViewText(R.id.conso_national_textView,
                    context.getResources().getString(R.string.international));

            rv.setInt(R.id.voice_conso_red1, "setBackgroundColor", grey);
            rv.setInt(R.id.sms_conso_red1, "setBackgroundColor", grey);
            rv.setInt(R.id.mms_conso_red1, "setBackgroundColor", grey);
            rv.setInt(R.id.data_conso_red1, "setBackgroundColor", grey);
            rv.setTextColor(R.id.conso_national_textView, grey);
        }


        changeNationalIntent.putExtra("isNational", isNational);


        PendingIntent changeConsoNationalPending = PendingIntent.getBroadcast(context, appWidgetId,
                changeNationalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.head_text_layout_nat, changeConsoNationalPending);


        return rv;
    }


    /**
     * Produces the open-app intent, which the builders wrap in a PendingIntent and onReceive
     * handles as ACTION_CONSO.
     */
    private static Intent createConsoIntent(Context context) {
        Intent intent = new Intent(context, UsageAppWidgetProvider.class);
        intent.setAction(ACTION_CONSO);
        // toUri runs before any data is set, so the URI encodes only the action and the component;
        // every call therefore builds an equal intent, including for PendingIntent matching, which
        // also compares data.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    /**
     * Appends " MMS" to a count: national uses getRoamingCount and international uses
     * getPremiumCount, so a count of 3 gives "3 MMS".
     */
    private static String getMmsConsoText(Context context, boolean isNational) {
        ensureInfoConso(context);
        return isNational ? infoConso.getRoamingCount() + " MMS"
                : infoConso.getPremiumCount() + " MMS";
    }

    /**
     * Works the same as the MMS text, with getSmsAndOtherCount for national and getMmsCount for
     * international, so 12 becomes "12 SMS".
     */
    private static String getSmsConsoText(Context context, boolean isNational) {
        ensureInfoConso(context);
        log.debug("infoConso.getTotalSMSNatCounter() =" + infoConso.getSmsAndOtherCount());

        return isNational ? infoConso.getSmsAndOtherCount() + " SMS"
                : infoConso.getMmsCount() + " SMS";
    }

    /**
     * Every caller here runs inside a broadcast or widget callback, and Android delivers these on
     * the main thread, so the null check and the assignment do not interleave.
     */
    private static void ensureInfoConso(Context context) {
        if (infoConso == null) {
            infoConso = new ConsumptionInfo(context);
        }

    }

    /**
     * withIcon is passed straight through to the chosen duration getter; national selects the
     * voice duration and international the data duration.
     */
    private static String getVoiceConsoText(Context context, boolean isNational
            , boolean withIcon) {
        ensureInfoConso(context);
        return isNational ? infoConso.getVoiceDuration(withIcon) : infoConso.getDataDuration(withIcon);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        log.debug("----------> onDeleted");
        // Each widget's entries live in the same private file, keyed by the name joined to the id,
        // for example "type12" and "layout12"; each removal is committed synchronously.
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences settings = context.getSharedPreferences(
                    WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
            settings.edit().remove(typeKey + appWidgetId).commit();
            settings.edit().remove(layoutKey + appWidgetId).commit();
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onEnabled(context);
        log.debug("onDisabled " + context);
    }

    /**
     * Called when the first instance of this widget is placed; apart from the base call it only
     * logs.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log.debug("onEnabled " + context);
    }


    /**
     * Called for every broadcast and before each of the above callback methods.
     *
     * @param context Application Context
     * @param intent  The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceive ");
        // The night-mode setting is read on every broadcast, so a change in the app or in the
        // system theme is picked up at the next redraw.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        UserSettings settings = new UserSettings(preferences, context);

        // get nightMode Settings: -1 follows the system, 2 forces night
        if (settings.getNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            // Masking uiMode keeps only the night bits, which hold one of the three values handled
            // below.
            int currentNightMode = context.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're in day time
                    log.debug("Night mode is not active, we're in day time ");
                    nightMode = false;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're at night!
                    log.debug("Night mode is active, we're at night! ");
                    nightMode = true;
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // We don't know what mode we're in, assume notnight
                    log.debug("We don't know what mode we're in, assume notnight");
                    nightMode = false;
                    break;
            }
        } else if (settings.getNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            // A forced night setting ignores the system theme.
            nightMode = true;
        } else {
            // Any other setting, for example forced day, gives the day layouts.
            nightMode = false;
        }

        String action = intent.getAction();
        log.debug("onReceive " + action);
        Context cxt = context;
        // Night mode is set before this call because the base class dispatches update,
        // options-changed and deletion broadcasts to the callbacks above, and they build layouts
        // from nightMode.
        super.onReceive(context, intent);
        // Stays 0 when the intent has no extras; Bundle.getInt also returns 0 when the widget-id
        // key is absent.
        int appWidgetId = 0;
        Bundle extras = intent.getExtras();
        if (extras == null) {
            log.debug("bundle is null");
        } else {
            log.debug("BUNDLE NOT NULL " + extras);
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID);
        }

        // An intent with a null action runs none of the branches; any non-null action other than
        // the four custom ones falls to the default branch.
        if (action != null) switch (action) {
            case ACTION_CONSO:
                log.debug("action !=null " + action + " " + action.equals(ACTION_CONSO));
                log.debug("launch MVV App with TAB conso");
                // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK; with
                // FLAG_ACTIVITY_NO_HISTORY the activity is not kept on the back stack once the
                // user leaves it.
                Intent consoIntent = new Intent(context, CustomUiActionBarActivity.class);
                consoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                consoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Bundle showTab = consoIntent.getExtras();
                if (showTab == null) {
                    showTab = new Bundle();
                }
                // The TAB extra holds the usage fragment's navigation resource id, which tells the
                // activity which tab to open.
                showTab.putInt("TAB", R.id.fragment_nav_usage);
                consoIntent.putExtras(showTab);
                context.startActivity(consoIntent);
                break;
            case ACTION_NATIONAL:
                /*
                 * Click on National/Inter
                 */
                log.debug("change national/inter " + action);

                // For example, a widget drawn as national sends true, so false is stored and the
                // redraw shows the international figures in grey.
                boolean switchNational = extras.getBoolean("isNational");
                log.debug("switchNational, isNational = " + switchNational);

                WidgetPrefs.saveBooleanPref(context, WIDGET_PREFS_NAME,
                        appWidgetId, nationalKey, !switchNational);
                log.debug("appWidgetId="
                        + appWidgetId
                        + "ISNATIONAL -> "
                        + WidgetPrefs.loadBooleanPref(context,
                        WIDGET_PREFS_NAME, appWidgetId,
                        nationalKey));
                ensureInfoConso(context);
                infoConso.update();
                AppWidgetManager.getInstance(context)
                        .updateAppWidget(appWidgetId, getLayout(context, appWidgetId));


                break;
            case ACTION_NEXT:
                /*
                 * Click on NEXT
                 */
                log.debug("launch widget next infoConso");
                // Reads the same widget id that was read from extras above.
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID);
                int type = WidgetPrefs.loadIntPref(context,
                        WIDGET_PREFS_NAME, appWidgetId, typeKey);
                // cycle through voice, sms, mms and data
                int next = type == 3 ? 0
                        : type + 1;
                // The type advances with wrap-around: 1 becomes 2, 3 wraps to 0, and an unset -1
                // becomes 0.
                WidgetPrefs.saveIntPref(context,
                        WIDGET_PREFS_NAME, appWidgetId, typeKey, next);
                log.debug("appWidgetId=" + appWidgetId + "," + "next="
                        + next);
                // Only the clicked widget is redrawn; only the small layout wires a next button,
                // and the large layout ignores the type.
                AppWidgetManager.getInstance(context)
                        .updateAppWidget(appWidgetId, getLayout(context, appWidgetId));

                break;
            case ASK_REFRESH:
                /*
                 * Click on reload
                 */
                log.debug("launchRefreshConso");
                ensureInfoConso(context);

                // Queues a background usage request with both optional arguments null; this branch
                // redraws nothing itself and only shows the in-progress toast.
                UsageWorkScheduler.enqueueAskUsageWorker(context, null, null);

                Toast.makeText(context, context.getString(R.string.ask_in_progress), Toast.LENGTH_SHORT).show();
                break;
            default:
                log.debug("[onReceiveSmsConso]");
                // Reached by every other action, including the standard widget broadcasts that
                // super.onReceive has already dispatched, so an update broadcast goes through
                // onUpdate and is then redrawn again here; the views are built from VoicemailApp's
                // context.
                cxt = VoicemailApp.getContext();
                log.debug("updateConso on sms");
                ensureInfoConso(cxt);
                infoConso.update();
                ComponentName thisWidget = new ComponentName(cxt, UsageAppWidgetProvider.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(cxt);
                // Refreshes the shared data once and then rebuilds every placed instance of this
                // provider with its own stored layout, type and national flag.
                for (int id : appWidgetManager.getAppWidgetIds(thisWidget)) {
                    RemoteViews remoteViews = getLayout(cxt, id);
                    AppWidgetManager.getInstance(cxt).updateAppWidget(id, remoteViews);
                }
                break;
        }
    }

}
