/*
 * Runs as a sticky started service that registers RockPhoneStateListener for call, cell-location
 * and service-state events. It exposes package-visible state (off-hook, operators, lac, times) and
 * helpers to that listener. insertRockHistoricTemp stores events as temp history through
 * RockContentProvider. manageReconnection turns the collected temp rows into history of a new rock
 * keyed by the current time, then arms the rock alarm once. The last operator and the aeroplane
 * flag live in default shared preferences, so they survive a restart of the service.
 */
package fr.evvizo.android.rock.services;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.cellinfo.CellSnapshot;
import app.cellinfo.RockCursorMapper;
import fr.evvizo.android.rock.dao.RockContentProvider;
import fr.evvizo.android.rock.dao.RockSchema;
import fr.evvizo.android.rock.dao.RockSchema.RockColumns;
import fr.evvizo.android.vvm.util.FileLogger;
import it.iliad.android.vvm.R;

import java.util.Date;

/**
 * Network-quality monitor: listens to call, cell and service state through RockPhoneStateListener,
 * keeps every change as temp history, and records a rock (with that history) for each handled
 * reconnection, sent later by the rock alarm.
 */
public class RockService extends Service {

    static final FileLogger LOG = FileLogger.forClass(RockService.class);

    /**
     * Static: isRunning turns true only after listening has started, and false again in onDestroy.
     */
    private static boolean running;

    /**
     * Package-visible so that RockPhoneStateListener can read and change them between callbacks.
     */
    boolean isOffHook;
    boolean isWaitingTenSeconds;
    boolean skipControl;
    TelephonyManager telephonyManager;
    long lastRequestTime;
    /**
     * Copied as the time of every temp history row that insertRockHistoricTemp writes.
     */
    long lastTime;
    /**
     * Last LAC/TAC read by checkCellFree, and stored in the rock's ROCK_COLUMN_G. It is -1 when
     * the cell location is unknown or refused.
     */
    int lac;
    String newOperator;
    String oldOperator;
    Context context;

    private RockPhoneStateListener phoneStateListener;

    public static void start(Context context) {
        context.startService(new Intent(context, RockService.class));
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The skip_control resource is read once here, so a new value takes effect only when the
        // service is created again.
        skipControl = getResources().getBoolean(R.bool.skip_control);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The same listener instance must be kept in the field, because onDestroy unregisters
        // exactly that object with LISTEN_NONE.
        phoneStateListener = new RockPhoneStateListener(this);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);
        running = true;
        LOG.writeToFile(context, "RockService started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void checkCellFree() {
        // Only the LAC/TAC of the fresh snapshot is kept. Its operator and cell id are dropped.
        lac = new CellSnapshot(this).getLacTac();
        LOG.debug("checkCellFree lac=" + lac);
    }

    // Network categories: 0 unknown, 1 femto (set by the listener from the lac), 2 2G, 3 3G, 4 4G
    int getNetworkCategory() {
        // The result is stored in the rock's ROCK_COLUMN_H. For example, HSPAP gives 3 and LTE
        // gives 4, while any type not listed here, such as NR, gives 0.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * All accessors use the application-wide default preferences, which RockToServerTask also
     * writes when it clears alreadyScheduleData.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    String getOldOperator() {
        // An empty string means no operator has been stored yet.
        return preferences().getString("rock_old_operator", "");
    }

    void setOldOperator(String operator) {
        // commit writes synchronously, so the next event already reads the new operator.
        preferences().edit().putString("rock_old_operator", operator).commit();
    }

    boolean isSwitchedToAeroplaneMode() {
        return preferences().getBoolean("rock_aeroplane_mode", false);
    }

    void setSwitchedToAeroplaneMode(boolean aeroplaneMode) {
        preferences().edit().putBoolean("rock_aeroplane_mode", aeroplaneMode).commit();
    }

    boolean isAeroplaneEnabled(Context context) {
        // A missing setting counts as 0, which means aeroplane mode is off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    static void insertRockHistoricTemp(RockService service, RockHistoric.DetectorType detector, String message) {
        // Built with the TEMP reselection state and the service's lastTime. RockCursorMapper then
        // spreads it over the history columns Z, A, E, F and G.
        RockHistoric historic = new RockHistoric(service, 0, detector, message, service.lastTime, RockHistoric.ReselectionState.TEMP);
        service.getContentResolver().insert(RockContentProvider.TEMP_URI, RockCursorMapper.toContentValues(historic));
    }

    /**
     * Records the rock of this reconnection under the current time, moves the temp history under
     * it, and sets the rock alarm unless one is already set.
     */
    static void manageReconnection(RockService service) {
        // This millisecond value is both the rock's ROCK_ID and the key put on every moved history
        // row. RockToServerTask later deletes both kinds of row by it.
        long time = System.currentTimeMillis();
        LOG.writeToFile(service, "Reconnection " + service.oldOperator + "->" + service.newOperator + " at " + RockCursorMapper.dateFormat.format(new Date(time)));
        ContentResolver resolver = service.getContentResolver();
        ContentValues rock = new ContentValues();
        rock.put(RockColumns.ROCK_ID, time);
        rock.put(RockColumns.ROCK_COLUMN_E, service.oldOperator);
        rock.put(RockColumns.ROCK_COLUMN_D, service.newOperator);
        rock.put(RockColumns.ROCK_COLUMN_G, service.lac);
        rock.put(RockColumns.ROCK_COLUMN_H, service.getNetworkCategory());
        resolver.insert(RockContentProvider.ROCK_URI, rock);

        // No selection is given, so every temp row is read with the HISTORY_COLUMNS projection.
        Cursor cursor = resolver.query(RockContentProvider.TEMP_URI, RockSchema.HISTORY_COLUMNS, null, null, null);
        while (cursor.moveToNext()) {
            ContentValues historic = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, historic);
            // The temp row's own id is dropped, so the history insert does not carry it over.
            // ROCK_ID then ties the copy to this rock.
            historic.remove(RockColumns.HISTORY_ID);
            historic.put(RockColumns.ROCK_ID, time);
            resolver.insert(RockContentProvider.HISTORY_URI, historic);
        }
        cursor.close();
        // Temp is emptied after the copy loop, so the next reconnection starts collecting history
        // from nothing.
        resolver.delete(RockContentProvider.TEMP_URI, null, null);

        SharedPreferences sharedPreferences = service.preferences();
        // Only one alarm is pending at a time. A reconnection at 10:00 arms it for 10:15, and
        // later reconnections only add rows until RockToServerTask clears the flag.
        if (!sharedPreferences.getBoolean("alreadyScheduleData", false)) {
            new RockBroadcastReceiver().startAlarm(service, time + AlarmManager.INTERVAL_FIFTEEN_MINUTES);
            sharedPreferences.edit().putBoolean("alreadyScheduleData", true).commit();
        }
    }

    static void logOperatorMismatch(RockService service) {
        // Writes only to the file log. No rock or history row is created for this change.
        LOG.writeToFile(service, "Operator change not handled: " + service.oldOperator + "->" + service.newOperator);
    }
}
