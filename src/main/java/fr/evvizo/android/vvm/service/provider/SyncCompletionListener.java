/*
 * Callback for a full sync: success records the sync time through TelephonyUtils and logs it, and
 * failure logs the exception with ProviderUtil's shared logger.
 */
package fr.evvizo.android.vvm.service.provider;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.util.TelephonyUtils;

final class SyncCompletionListener implements ResultCallback<Void> {
    @Override public void onSuccess(Void result) {
        TelephonyUtils.setSyncTime();
        ProviderUtil.logger.debug("OK ! All msg sync");
    }
    @Override public void onFailure(Exception exception) {
        ProviderUtil.logger.error("Fail to sync all msg", exception);
    }
}
