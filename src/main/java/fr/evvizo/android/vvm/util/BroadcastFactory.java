package fr.evvizo.android.vvm.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;

/**
 * Builds the sent intent of an SMS. A receiver registered once for the action hands the result
 * code of the send to the callback: Activity.RESULT_OK is a success, any other code a failure.
 */
public class BroadcastFactory {
    private static final AppLogger logger = AppLogger.forClass(BroadcastFactory.class);

    public static PendingIntent createPendingIntent(Context context, final String action, final ResultCallback<Void> callback) {
        final Context appContext = context.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                appContext.unregisterReceiver(this);
                int resultCode = getResultCode();
                logger.debug(action + " - result code " + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(new Exception(action + " failed with result code " + resultCode));
                }
            }
        }, new IntentFilter(action));
        return PendingIntent.getBroadcast(appContext, 0, new Intent(action), 0);
    }
}
