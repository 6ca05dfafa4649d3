/*
 * Collects every row of the rock table, attaches the most recent history entries of each, and
 * hands the batch to RockToServerTask. startAlarm schedules a one-shot wall-clock alarm for the
 * ROCK_ALARM action and stores its start time under "startAt". onReceive first starts RockService,
 * then reads all rows, calling getHistoric once per row to build one RockToServer each. When the
 * query returns null or no rows, it writes "alreadyScheduleData" as false and starts no task.
 */
package fr.evvizo.android.rock.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.cellinfo.RockCursorMapper;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.rock.dao.RockContentProvider;
import fr.evvizo.android.rock.dao.RockDTO;
import fr.evvizo.android.rock.dao.RockSchema;
import fr.evvizo.android.rock.dao.RockSchema.RockColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RockBroadcastReceiver extends WakefulBroadcastReceiver {

    private final static FileLogger log = FileLogger.forClass(RockBroadcastReceiver.class);

    /**
     * The same Intent is reused for every call, so getBroadcast with request code 0 returns a
     * matching PendingIntent, and AlarmManager.set then replaces any earlier alarm for it instead
     * of adding a second one.
     */
    private final Intent alarmIntent = new Intent("fr.evvizo.android.rock.services.ROCK_ALARM");
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;

    /**
     * Returns at most 15 history rows whose ROCK_ID matches the text of the row's time. The rows
     * are the 15 with the highest HISTORY_ID, and they come back in the provider's order because
     * no sort order is passed. If nothing matches, the list is empty.
     */
    private List<RockHistoric> getHistoric(Context context, RockDTO rockDTO) {
        log.debug("===> getHistoric for " + rockDTO + " !!!!! rockDTO.getTime() = " + rockDTO.getTime());
        // The bound argument is a plain number, with no % or _, so LIKE acts as an equality test
        // on its text.
        String WHERE_CLAUSE = RockColumns.ROCK_ID + " like ?  ";
        String query = "SELECT " + RockColumns.HISTORY_ID + " FROM " + RockColumns.HISTORY_TABLE + " WHERE " + WHERE_CLAUSE + " ORDER BY " + RockColumns.HISTORY_ID + " DESC LIMIT 15  ";
        // Only the 15 most recent historic entries matching the rock
        String SELECTION = RockColumns.HISTORY_ID + " IN ( " + query + ")";

        // Turns the long time into the single selection argument, e.g. 1700000000000L becomes
        // "1700000000000".
        StringBuilder builder = new StringBuilder();
        builder.append(rockDTO.getTime());

        Cursor cursor = context.getContentResolver().query(RockContentProvider.HISTORY_URI, RockSchema.HISTORY_COLUMNS, SELECTION, new String[]{builder.toString()}, null);

        RockHistoric rockHistoric;
        List<RockHistoric> list = new ArrayList<RockHistoric>();

        log.debug("===> getHistoric cursor " + cursor.getCount());
        if (cursor.getCount() == 0) {
            cursor.close();
            log.debug("===> cursor = 0 !");
        } else {
            log.debug("===> cursor !" + cursor.getCount());
            // moveToFirst followed by the moveToNext loop visits each row once, and toServiceEvent
            // maps the row the cursor is currently on.
            if (cursor.moveToFirst()) {
                rockHistoric = RockCursorMapper.toServiceEvent(cursor);
                log.debug("ROCK_HISTORIC=" + rockHistoric.toString());
                list.add(rockHistoric);
                while (cursor.moveToNext()) {
                    rockHistoric = RockCursorMapper.toServiceEvent(cursor);
                    list.add(rockHistoric);
                    log.debug("ROCK_HISTORIC=" + rockHistoric.toString());
                }
            }
        }
        cursor.close();
        return list;
    }

    /**
     * date is epoch milliseconds, and the Calendar round trip gives back the same value.
     * AlarmManager.RTC fires at that wall-clock time without waking the device.
     */
    public void startAlarm(Context context, long date) {
        Calendar calendar = Calendar.getInstance();
        Date startAt = new Date(date);
        calendar.setTime(startAt);

        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        log.writeToFile(context, "Start Rock Alarm at " + RockCursorMapper.dateFormat.format(new Date(date)));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so "startAt" is on disk before the method returns.
        editor.putLong("startAt", date);
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("RockBroadcastReceiver onReceive action = " + intent.getAction() + " message = " + intent.getStringExtra("message"));

        RockService.start(context);

        RockToServer rockToServer;
        List<RockToServer> list = new ArrayList<RockToServer>();

        log.debug("=== CHECK NOT SEND DATA ===");
        // No selection is given, so every rock row is read, and each row then costs one further
        // history query on this thread.
        Cursor cursor = context.getContentResolver().query(RockContentProvider.ROCK_URI, RockSchema.ROCK_COLUMNS, null, null, null);
        if (cursor == null) {
            log.debug("===> cursor is null");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("alreadyScheduleData", false);
            editor.commit();
        } else {
            if (cursor.getCount() == 0) {
                log.debug("===> cursor == 0");
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("alreadyScheduleData", false);
                editor.commit();
                log.debug("===> cursor = 0 !");
            } else {
                log.debug("===> cursor !" + cursor.getCount());
                // Each row becomes one RockToServer holding that row and the history list from
                // getHistoric, in cursor order.
                if (cursor.moveToFirst()) {
                    RockDTO rockDTO = RockCursorMapper.toRockDTO(cursor);
                    log.writeToFile(context, rockDTO.toString());

                    rockToServer = new RockToServer(rockDTO, getHistoric(context, rockDTO));
                    list.add(rockToServer);
                    while (cursor.moveToNext()) {
                        rockDTO = RockCursorMapper.toRockDTO(cursor);
                        rockToServer = new RockToServer(rockDTO, getHistoric(context, rockDTO));
                        list.add(rockToServer);
                        log.writeToFile(context, rockDTO.toString());
                    }
                }
                log.debug("===> Execute RockToServerTask ! " + list.size());
                // Runs only when the cursor has at least one row, and receives the whole list at
                // once.
                RockToServerTask rockToServerTask = new RockToServerTask(context);
                rockToServerTask.execute(list);
            }
            cursor.close();
        }
    }
}
