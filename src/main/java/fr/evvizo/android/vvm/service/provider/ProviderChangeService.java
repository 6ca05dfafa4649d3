/*
 * IntentService that, for each intent, runs ProviderUtil.syncAllMessages on its worker thread; the
 * intent's content is not read.
 */
package fr.evvizo.android.vvm.service.provider;

import android.app.IntentService;
import android.content.Intent;

public class ProviderChangeService extends IntentService {

    public ProviderChangeService() {
        super("ProviderChangeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sync all messages
        ProviderUtil.syncAllMessages();

    }
}
