/*
 * Relays a fetch broadcast to OmtpFetchService and copies across the provider data string carried
 * in the extras. The service is started only when the action is the voicemail fetch action and the
 * extras hold the PROVIDER_DATA_ACTION key; any other intent is logged and dropped. From Android
 * 8.0 (API 26) the service is started as a foreground service, and as a plain started service
 * before that.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.log.AppLogger;

import fr.evvizo.android.vvm.provider.ProviderDataConstants;
import fr.evvizo.android.vvm.service.fetch.OmtpFetchService;
import fr.evvizo.android.vvm.util.FileLogger;

/**
 * The OmtpFetchReceiver receives the voicemail FETCH intent and starts the
 * fetch service with the provider data it carries.
 *
 * @see fr.evvizo.android.vvm.service.fetch.OmtpFetchService
 *
 */
public class OmtpFetchReceiver extends BroadcastReceiver {

    private static final AppLogger logger = AppLogger.forClass(OmtpFetchReceiver.class);
    private static final FileLogger wrappedLogger = FileLogger.forClass(OmtpFetchReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        wrappedLogger.debug("OmtpFetchReceiver - on receive");
        logger.debug("Received intent: " + (intent != null ? intent : "null")
                    + " extras: " + ((intent != null && intent.getExtras() != null) ? intent.getExtras().toString() : "null"));

        if (intent == null) {
        	logger.info("intent is null");
        } else if ("it.iliad.android.vvm.VOICEMAIL_FETCH".equals(intent.getAction())) {
        	// Bundle.EMPTY lets the lookups below run without null checks when the intent carries
        	// no extras.
        	Bundle extras = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
        	String providerData = extras.getString(ProviderDataConstants.PROVIDER_DATA_ACTION);

            // The key's presence decides, not the value: a key mapped to null still starts the
            // service and passes null along.
            if (extras.containsKey(ProviderDataConstants.PROVIDER_DATA_ACTION)) {

				wrappedLogger.debug("scheduleFetchService - Sdk Int : " + Build.VERSION.SDK_INT);
				Intent fetchEventServiceIntent = new Intent(context, OmtpFetchService.class);

				fetchEventServiceIntent.putExtra(ProviderDataConstants.PROVIDER_DATA_ACTION, providerData);

            	// Android O restricts starting services from the background, so
            	// startForegroundService is used there; the started service must then call
            	// startForeground promptly.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					wrappedLogger.debug("startForegroundService  " + Build.VERSION.SDK_INT);
					context.startForegroundService(fetchEventServiceIntent);
				}
				else {
					wrappedLogger.debug("startService  " + Build.VERSION.SDK_INT);
					context.startService(fetchEventServiceIntent);
				}
            }
        }
    }

}
