/*
 * Turns SMS PDUs received as Base64 strings under the input key "PDUS" into an uppercase hex
 * string of the user data of messages from the address "400", saves it with a timestamp in the
 * default shared preferences, and broadcasts an update to every placed UsageAppWidgetProvider
 * widget. The work returns success in all cases, including when no PDUs were given.
 */
package fr.evvizo.android.vvm.work.sms.usage;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.widget.usage.UsageAppWidgetProvider;
import fr.evvizo.android.vvm.util.FileLogger;

public class UsageWorker extends Worker {

    private static final AppLogger LOG = AppLogger.forClass(UsageWorker.class);
    private static final FileLogger wLogger = FileLogger.forClass(UsageWorker.class);

    public UsageWorker(Context context, WorkerParameters params) {
        super(context, params);
    }


    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to the provider carrying all its current
     * widget ids, plus the extra "APPWIDGET_TYPE".
     */
    private static void sendWidgetUpdate(Context ctx) {
        LOG.debug("UsageWorker - Send message to ConsoWidget");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

        ComponentName thisWidget = new ComponentName(ctx, UsageAppWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        Intent intent = new Intent(ctx, UsageAppWidgetProvider.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.putExtra("APPWIDGET_TYPE", 10);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ctx.sendBroadcast(intent);
    }

    @Override
    public ListenableWorker.Result doWork() {
        wLogger.debug("UsageWorker - do work !");
        String[] pduString;
        Data inputData = getInputData();
        Context ctx = getApplicationContext();
        pduString = inputData.getStringArray("PDUS");
        LOG.debug("[USAGE_WORKER] manageConsoSMS ! pdusString = " + pduString);
        String pduKey = "last_sms_pdu";
        //string with hex representation
        StringBuilder pduResult = new StringBuilder();

        // Without PDUs nothing is stored and no widget update is sent.
        if (null == pduString) {
            wLogger.debug("ConsoUtil - pdusString is null");
        } else {
            Object[] pdus = new Object[pduString.length];
            SmsMessage[] messages = new SmsMessage[pdus.length];
            for (int i = 0; i < messages.length; i++) {
                byte[] pdu = Base64.decode(pduString[i], Base64.DEFAULT);
                messages[i] = SmsMessage.createFromPdu(pdu);
                pdus[i] = pdu;
                String origin = messages[i].getOriginatingAddress();
                wLogger.debug("ConsoUtil - SMS Origin address : " + origin);
                // Case-insensitive match on the sender; a null sender counts as no match.
                if (origin != null && origin.equalsIgnoreCase("400")) {
                    if (messages[i].getUserData().length == 0) {
                        //Si length du tableau = 0
                        wLogger.debug("ConsoUtil - SMS NOT VALID FOR INFO CONSO - SIZE 0");
                    } else {
                        for (byte b : messages[i].getUserData()) {
                            // Two uppercase hex digits per byte, with negative bytes formatted as
                            // unsigned: 10 gives "0A" and -1 gives "FF"; data of all matching PDUs
                            // is appended in input order.
                            pduResult.append(String.format("%02X", b));
                        }
                    }
                } else {
                    wLogger.debug("ConsoUtil - SMS NOT VALID FOR INFO CONSO");
                }
            }

            LOG.debug("manageConsoSMS ! pdusString = save PDUS into SharedPrefs");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            try {
                // On enregistre le PDU dans des préfs pour affichage dans le widget
                SharedPreferences.Editor editor = preferences.edit();
                // Stored even when empty, so a batch with no matching message replaces the
                // previous value with an empty string.
                editor.putString(pduKey, pduResult.toString());
                editor.putLong("last_received_sms_ts", System.currentTimeMillis());
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so reads in this process after the broadcast see the new value.
                editor.apply();
                wLogger.debug("ConsoUtil - PDU COMMITED");
                sendWidgetUpdate(ctx);
            } catch (Exception e) {
                // Failures are only logged; the result below is success regardless.
                LOG.error(e.getMessage(), e);
            }
        }
        return ListenableWorker.Result.success();
    }
}
