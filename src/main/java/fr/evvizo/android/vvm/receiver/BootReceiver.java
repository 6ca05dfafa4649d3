/*
 * Reacts to the broadcast it is registered for by asking the voicemail notification manager to
 * show its notification; the intent and its action are not checked.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.notification.VoicemailNotificationManager;

/**
 * The BootReceiver class receives the boot broadcast and shows the
 * voicemail notification.
 *
 * @see fr.evvizo.android.vvm.customui.notification.VoicemailNotificationManager
 *
 */
public class BootReceiver extends BroadcastReceiver {
	private static final AppLogger logger = AppLogger.forClass(BootReceiver.class);

	@Override
	public void onReceive(Context pContext, Intent intent) {
		logger.debug("Receiver BOOT !");
	    // pContext is not used; the manager is built on the context returned by
	    // VoicemailApp.getContext().
	    VoicemailNotificationManager vNotification = new VoicemailNotificationManager (VoicemailApp.getContext());
	    vNotification.showNotification ();
	}
}
