/*
 * Turns a provider change broadcast into queued background work. Only the changed row's id is
 * passed along, so the worker must read the row itself.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import app.log.AppLogger;

import fr.evvizo.android.vvm.service.provider.ProviderUtil;
import fr.evvizo.android.vvm.work.provider.ProviderChangeWorker;

/**
 * Receives VOICEMAIL_CHANGED from MessageProvider.update. A change the user made (not one the app
 * wrote itself, SELF_CHANGE) is queued for the server.
 */
public class ProviderChangeReceiver extends BroadcastReceiver {
    private static final AppLogger logger = AppLogger.forClass(ProviderChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("ProviderChangeReceiver - " + intent.getData());
        // A broadcast without this extra counts as a user change and is queued.
        if (intent.getBooleanExtra("com.android.voicemail.extra.SELF_CHANGE", false)) {
            return;
        }
        // The id is the last path segment of the broadcast uri, for example 42 from
        // ".../voicemails/42".
        Data data = new Data.Builder()
                .putLong(ProviderChangeWorker.ROW_ID, ContentUris.parseId(intent.getData()))
                .build();
        ProviderUtil.enqueueProviderChangeWorker(context, data);
    }
}
