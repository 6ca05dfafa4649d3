/*
 * Receives data-SMS broadcasts and logs their action and data URI. It hands the raw PDUs, encoded
 * as Base64 strings by TelephonyUtils, to UsageWorkScheduler so a usage worker processes them
 * outside the receiver.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fr.evvizo.android.vvm.scheduling.UsageWorkScheduler;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.TelephonyUtils;

public class UsageSMSReceiver extends BroadcastReceiver {
    private static final FileLogger LOG = FileLogger.forClass(UsageSMSReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        StringBuilder msg = new StringBuilder();
        msg.append("[RECEIVE_USAGE] UsageSMSReceiver ");
        msg.append("DATA SMS RECEIVER").append(intent.getAction());
        msg.append(" From: ").append(intent.getData());
        LOG.debug(msg.toString());
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            LOG.debug("UsageSMSReceiver - bundle is null !");
        } else {
            // Standard SMS intents carry their PDUs as an Object array under "pdus". A missing
            // bundle or missing array is only logged, and no work is enqueued.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus == null) {
                LOG.debug("UsageSMSReceiver - pdus is null");
            }  else {
                UsageWorkScheduler.enqueueUsageWorker(context, TelephonyUtils.encodeBase64Array(pdus));
            }
        }
    }
}
