/*
 * Runs on an upgrade broadcast: logs the event to both the debug logger and the file logger. It
 * then builds a VoicemailNotificationManager on the receiver's context and asks it to show its
 * voicemail notification.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.notification.VoicemailNotificationManager;
import fr.evvizo.android.vvm.util.FileLogger;

public class UpgradeReceiver extends BroadcastReceiver {
    private static final AppLogger LOG = AppLogger.forClass(UpgradeReceiver.class);
    private static final FileLogger APP_LOG = FileLogger.forClass(UpgradeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("onReceive");
        APP_LOG.debug("UPGRADE RECEIVED ! Application was upgraded to code = 6292, name = 4.2.3");
        VoicemailNotificationManager voicemailNotification = new VoicemailNotificationManager(context);
        voicemailNotification.showNotification();
    }
}
