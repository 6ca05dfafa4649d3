/*
 * Records each status broadcast. It builds a line from the current time, formatted by
 * TelephonyUtils, followed by the subscriber status from DependencyResolver. It stores that line
 * in default shared preferences and posts it as a Label on the default EventBus.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.model.Label;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class StatusReceiver extends BroadcastReceiver {
    private static final FileLogger LOG = FileLogger.forClass(StatusReceiver.class);
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("STATUS UPDATED ! " + intent + "status =" + DependencyResolver.getInstance().getSubscriberStatus());
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long receivedTime = System.currentTimeMillis();
        String statusText = TelephonyUtils.formatMessageDate(context, new Date(receivedTime));
        // The status is appended after one space, so the stored value is the date text, a space,
        // then the status's string form; a null status becomes "null" through string
        // concatenation.
        statusText = statusText + " " + DependencyResolver.getInstance().getSubscriberStatus();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LAST_STATUS_RECEIVED", statusText);
        // apply saves asynchronously, so the EventBus post does not wait for the write to finish.
        editor.apply();
        EventBus.getDefault().post(new Label(statusText));
    }

}
