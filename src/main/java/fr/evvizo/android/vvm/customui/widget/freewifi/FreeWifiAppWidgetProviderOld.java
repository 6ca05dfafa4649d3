/*
 * Widget provider for a Wi-Fi mode switch that cycles a stored "action" value in a private
 * preferences file, plus two rows that open the system Wi-Fi settings or the app's usage tab.
 * buildLayout turns the stored mode and SSID into views and, as a side effect, starts or stops
 * FreeWifiSecureService, so every redraw also enforces the mode. onReceive first resolves the
 * static nightMode flag, then advances the mode on a button click and redraws or launches a
 * screen. onUpdate starts UpdateFreeWifiService, which redraws all widgets whenever that
 * preferences file changes.
 */
package fr.evvizo.android.vvm.customui.widget.freewifi;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.FreeWifiSecureService;
import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.util.UserSettings;
import fr.evvizo.android.vvm.util.WifiConfigHelper;

import it.iliad.android.vvm.R;

/**
 * Implementation of App Widget functionality.
 */
public class FreeWifiAppWidgetProviderOld extends AppWidgetProvider {
    private static final AppLogger logger = AppLogger.forClass(FreeWifiAppWidgetProviderOld.class);
    /**
     * Custom actions carried by the widget's pending intents back to this provider; onReceive
     * dispatches on them.
     */
    public static String ACTION_BUTTON = "fr.evvizo.android.vvm.customui.widget.freewifi.APPWIDGET_BUTTON";
    public static String ACTION_WIFI_SETTINGS = "fr.evvizo.android.vvm.customui.widget.freewifi.WIFI_SETTINGS";
    public static String ACTION_WIFI_TOOLS = "fr.evvizo.android.vvm.customui.widget.freewifi.WIFI_TOOLS";
    /**
     * Default preferences, reloaded on each onReceive only so the user's night-mode choice can be
     * read.
     */
    private SharedPreferences prefs;
    /**
     * Static because buildLayout is static and is also called from the configure screen and the
     * update service. They all see the last value computed by onReceive, which is false (day
     * layout) until onReceive first runs.
     */
    static boolean nightMode = false;


    /**
     * Shared by updateAppWidget, onReceive and the service listener. It returns fresh views for
     * one widget and changes the running state of FreeWifiSecureService to match the stored mode.
     */
    private static RemoteViews buildLayout(Context context, int appWidgetId){
        RemoteViews views = null;
        logger.debug("buildLayout");
        if(nightMode){
            views = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_freewifi_layout_night);
        }
        else{
            views = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_freewifi_layout);
        }

        SharedPreferences prefsFreeWifi = context.getSharedPreferences("fr.evvizo.android.vvm.FreeWifi_secure",
                Context.MODE_PRIVATE);
        // An empty SSID means none has been stored, and -1 means no mode has been stored, which
        // falls through to the default (off) branch.
        String ssidWifi=prefsFreeWifi.getString("wifi", "");
        int action = prefsFreeWifi.getInt("action",-1);
        logger.debug("[setTextView] action=" + action);

        // Mode 2 shows the on label, and 3 shows the auto label. Any other value, such as 1 or -1,
        // shows off, removes the network and stops the service. Example: stored 3 with an empty
        // SSID gives the auto label, keeps the layout's own header text and starts the service.
        switch (action) {
            case 2:
                views.setTextViewText(R.id.freewifi_button, context.getString(R.string.free_wifi_on));
                views.setTextViewText(R.id.wifi_head_textView, ssidWifi);
                WifiConfigHelper wh =new WifiConfigHelper();
                // Mode 2 needs the EAP-SIM network saved. If saving fails, a toast is shown and
                // the service is not started, but the on label is still drawn.
                if(!wh.saveEapSimConfig(context,2)){
                    Toast.makeText(context, context.getString(R.string.toast_subid_pb)+" widget",Toast.LENGTH_LONG).show();
                }else{
                    Intent start = new Intent(context, FreeWifiSecureService.class);
                    context.startService(start);
                }
                break;
            case 3:
                views.setTextViewText(R.id.freewifi_button, context.getString(R.string.free_wifi_auto));
                if (!ssidWifi.equals("")) {
                    views.setTextViewText(R.id.wifi_head_textView, ssidWifi);
                }
                Intent start = new Intent(context, FreeWifiSecureService.class);
                context.startService(start);
                break;
            default:
                views.setTextViewText(R.id.freewifi_button, context.getString(R.string.free_wifi_off));
                views.setTextViewText(R.id.wifi_head_textView, context.getString(R.string.free_wifi_service_desactivated));
                // Configured SSIDs are stored wrapped in literal quotes, so the name is passed
                // with its quotes.
                TelephonyUtils.removeWifiNetwork(context.getApplicationContext(), "\"FreeWifi_secure\"");
                Intent stop = new Intent(context, FreeWifiSecureService.class);
                context.stopService(stop);
                break;
        }

        //Manage click ON/AUTO/OFF
        logger.debug("Manage click Auto/Off Intent");
        Intent button = new Intent(context, FreeWifiAppWidgetProviderOld.class);
        button.setAction(ACTION_BUTTON);
        button.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one pending intent for
        // this action, and the last build sets its extra. onReceive never reads that extra; it
        // redraws every widget instead.
        PendingIntent buttonPI = PendingIntent.getBroadcast(context, 0, button, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.second_row_lib_layout, buttonPI);

        //manager click wifi SSID
        logger.debug("Manage click wifiSettings Intent");
        Intent wifiSettings = new Intent(context, FreeWifiAppWidgetProviderOld.class);
        wifiSettings.setAction(ACTION_WIFI_SETTINGS);
        wifiSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // toUri includes the action and extras, widget id included, so using it as data makes each
        // widget's settings intent distinct under filterEquals. Without it, they would collapse
        // into one pending intent.
        wifiSettings.setData(Uri.parse(wifiSettings.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent wifiSettingsPI = PendingIntent.getBroadcast(context, 0, wifiSettings, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.wifi_first_row_layout, wifiSettingsPI);

        //manager click conso wifi
        Intent wifiTools = new Intent(context, FreeWifiAppWidgetProviderOld.class);
        // onReceive tells this intent apart from the settings one by its action alone.
        wifiTools.setAction(ACTION_WIFI_TOOLS);
        wifiTools.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        wifiTools.setData(Uri.parse(wifiSettings.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent wifiToolsPI = PendingIntent.getBroadcast(context, 0, wifiTools, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.second_row_layout, wifiToolsPI);

        return views;
    }

    /**
     * Redraws a single widget; the configure screen calls it once setup succeeds.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        logger.debug("updateAppWidget appWidgetId=" + appWidgetId);

        // Construct the RemoteViews object
        RemoteViews views = buildLayout(context, appWidgetId);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Only logs. The stored mode and the running services are left as they are.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        logger.debug("----------> onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // the last widget is gone: the update service started by onUpdate is no longer needed
        context.stopService(new Intent(context, UpdateFreeWifiService.class));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * super.onReceive first dispatches framework broadcasts to onUpdate, onDeleted and the other
     * callbacks, and the code below then runs for every broadcast, theirs included.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        UserSettings settings = new UserSettings(prefs, context);
        // An explicit night setting forces the night layout, follow-system reads the current
        // uiMode, and any other setting gives the day layout. Example: follow-system with
        // UI_MODE_NIGHT_YES sets nightMode to true.
        if(settings.getNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM){
            //We don't have a preference stored yet, find out what the phone wants in the meantime
            switch (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    logger.debug( "Night mode is not active, we're in day time ");
                    nightMode = false;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    logger.debug( "Night mode is active, we're at night! ");
                    nightMode = true;
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    logger.debug("We don't know what mode we're in, assume notnight");
                    nightMode = false;
                    break;
            }

        } else if(settings.getNightMode() == AppCompatDelegate.MODE_NIGHT_YES){
            nightMode = true;
        }
        else{
            nightMode = false;
        }
        // The 0 here is only shown in the log; the preference is written only for ACTION_BUTTON.
        int actionWifi=0;
        // Got the button or wifiSettings message click?
        if (ACTION_BUTTON.equals(intent.getAction())) {
            // Retrieve the FreeWifi_secure EAP Wifi Action, ON AUTO OFF
            SharedPreferences prefsFreeWifi = context.getSharedPreferences("fr.evvizo.android.vvm.FreeWifi_secure",
                    Context.MODE_PRIVATE);
            int action = prefsFreeWifi.getInt("action",-1);
            logger.debug("getAction - INIT wifi action = " + action);

            // Set action
            switch (action){
                case 1:
                    logger.debug("getAction - set NEXT action ON");
                    actionWifi = 2;
                    break;
                case 2:
                    logger.debug("getAction - set NEXT action AUTO");
                    actionWifi = 3;
                    break;
                case 3:
                    logger.debug("getAction - set NEXT action OFF");
                    actionWifi = 1;
                    break;

                default:
                    logger.debug("getAction - set NEXT action OFF");
                    actionWifi = 2;
                    break;
            }
            //store next action ON->AUTO, AUTO->OFF, OFF->ON
            SharedPreferences.Editor edit = prefsFreeWifi.edit();
            edit.putInt("action", actionWifi);
            // commit() writes synchronously, so the buildLayout calls below read the new mode. The
            // write also fires UpdateFreeWifiService's listener when that service is running,
            // which redraws every widget again.
            edit.commit();
        }

        logger.debug("[onReceive] intent.getAction = " +intent.getAction() + ", nextAction = " + actionWifi);
        // Get all ids
        ComponentName thisWidget = new ComponentName(context, FreeWifiAppWidgetProviderOld.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every placed instance of this provider is handled, not only the one that was tapped.
        // With no placed widgets, the loop body never runs, so even the settings screen does not
        // open.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Click actions sit inside the per-widget loop; the settings and tools screens start once,
        // then the loop ends.
        for (int widgetId : allWidgetIds) {
            // Manage intent click from 3 views
            if (ACTION_BUTTON.equals(intent.getAction())) {
                //click ON/AUTO/OFF
                // Build the widget update for today
                RemoteViews updateViews = buildLayout(context, widgetId);
                // Push update for this widget to the home screen
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, updateViews);

            } else if(ACTION_WIFI_SETTINGS.equals(intent.getAction())){
                //Click wifiSettings view
                logger.debug("[onReceive]launch WifiSettings");

                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // activity.
                Intent dialogIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogIntent);
                break;

            } else if (ACTION_WIFI_TOOLS.equals(intent.getAction())) {
                //Click conso view
                logger.debug("launch MVV App with TAB conso");
                Intent dialogIntent = new Intent(context, CustomUiActionBarActivity.class);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A freshly built intent has no extras, so a new bundle is created here.
                Bundle bundle = dialogIntent.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // The usage screen's navigation id is passed under the key "TAB".
                bundle.putInt("TAB", R.id.fragment_nav_usage);
                dialogIntent.putExtras(bundle);
                context.startActivity(dialogIntent);
                break;

            } else {

                // Any other action, including the framework's update broadcast, only redraws. So
                // an update both reaches onUpdate through super and redraws here.
                logger.debug("[onReceive]"+intent.getAction());
                // Build the widget update for today
                RemoteViews updateViews = buildLayout(context, widgetId);
                // Push update for this widget to the home screen
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, updateViews);
            }
        }
    }

    /**
     * Draws nothing itself: redrawing for update broadcasts happens in onReceive's fallback
     * branch. This method only ensures the preference-watching service is running.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        logger.debug("[onUpdate]");

        context.startService(new Intent(context, UpdateFreeWifiService.class));
    }


    /**
     * Started service that redraws all widgets of this provider whenever any key in the
     * FreeWifi_secure preferences file changes, including changes made by other screens.
     */
    public static class UpdateFreeWifiService extends Service {
        private static final AppLogger logger = AppLogger.forClass(UpdateFreeWifiService.class);

        SharedPreferences securePrefs;
        /**
         * Kept in a field because SharedPreferences holds registered listeners only weakly; a
         * listener referenced only locally could be collected and stop firing.
         */
        SharedPreferences.OnSharedPreferenceChangeListener listener;

        @Override
        public IBinder onBind(Intent intent) {
            logger.debug("UpdateFreeWifiService-onBind");
            // Null means the service cannot be bound and runs only as a started service.
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    logger.debug("SHARED PREF CHANGES !!!");
                    // Get all ids
                    ComponentName thisWidget = new ComponentName(getApplicationContext(), FreeWifiAppWidgetProviderOld.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    for (int widgetId : allWidgetIds) {
                        // Build the widget update
                        RemoteViews updateViews = buildLayout(getApplicationContext(), widgetId);
                        // Push update for this widget to the home screen
                        AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, updateViews);
                    }
                }
            };
            securePrefs = getSharedPreferences("fr.evvizo.android.vvm.FreeWifi_secure", Context.MODE_PRIVATE);
            securePrefs.registerOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            logger.debug("UpdateFreeWifiService-onDestroy");
            // Removes the listener registered in onCreate, on the same preferences instance, so no
            // redraws follow the service's end.
            securePrefs.unregisterOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            logger.debug("UpdateFreeWifiService-onStartCommand");
            // START_STICKY lets the system recreate the service after killing it; onCreate then
            // runs again and re-registers the listener.
            return Service.START_STICKY;
        }

    }
}
