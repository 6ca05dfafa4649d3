/*
 * IntentService that runs MessageUtil.syncIfSubscriberReady on its worker thread for each intent,
 * ignoring the intent's content.
 */
package fr.evvizo.android.vvm.service.message;

import android.app.IntentService;
import android.content.Intent;

public class SyncService extends IntentService {
    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MessageUtil.syncIfSubscriberReady();
    }

}
