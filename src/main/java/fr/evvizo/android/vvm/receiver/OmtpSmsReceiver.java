/*
 * Handles an incoming visual voicemail SMS broadcast in two independent steps. It first queues a
 * one-time sync worker and records the receive time in the default shared preferences. Then, if
 * the intent carries a "pdus" array, it encodes the PDUs as base64 strings and schedules the
 * message service with them. The first step runs before any check on the intent, so even a null or
 * empty intent triggers a sync and updates the timestamp.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.log.AppLogger;

import fr.evvizo.android.vvm.service.message.MessageUtil;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.TelephonyUtils;

/**
 * The OmtpSmsReceiver catches the visual voicemail SMS, converts its PDUs to
 * base64 strings and schedules the message service to handle them.
 *
 * @see fr.evvizo.android.vvm.service.message.MessageUtil
 *
 */
public class OmtpSmsReceiver extends BroadcastReceiver {

	private static final FileLogger wrappedLogger = FileLogger.forClass(OmtpSmsReceiver.class);
	private static final AppLogger logger = AppLogger.forClass(OmtpSmsReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
    	logger.warn("OmtpSmsReceiver : HERE COMES A NEW SMS");
    	wrappedLogger.debug("\n--- OmtpSmsReceiver start : HERE COMES A NEW SMS ---");

		// The value 5L is passed through to MessageUtil, which defines its unit and meaning.
		MessageUtil.enqueueOneTimeSyncWorker(context, 5L);

		//saves the last time a message was  received in preferences
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stores wall-clock milliseconds under this key, overwriting the time of the previous SMS.
		editor.putLong("LAST_OMTP_SMS_RECEIVED", System.currentTimeMillis());
		// commit writes synchronously, so the timestamp is saved before onReceive returns.
		editor.commit();

		if (intent == null) {
            wrappedLogger.debug("OmtpSmsReceiver - Intent is null !");
        }
		else
		{
			wrappedLogger.debug("OmtpSmsReceiver "+intent.getAction() + " From: " + intent.getData());
	        Bundle bundle = intent.getExtras();
	
	        if (bundle == null) {
	            wrappedLogger.debug("OmtpSmsReceiver - bundle is null ! :(");
	        }
	        else {
	            wrappedLogger.debug("OmtpSmsReceiver - bundle is not null, manage SMS - " + System.currentTimeMillis());	        
	            // "pdus" is the standard SMS broadcast extra: an Object array whose elements are
	            // the raw PDU byte arrays of the message parts.
	            Object[] pDus = (Object[]) bundle.get("pdus");
	            
	            if(pDus == null) {
	                wrappedLogger.debug("OmtpSmsReceiver - pdus is null !");
	            }
	    		else {
		            // The encoded array is handed to the message service unchanged, with no
		            // filtering or reordering in between.
		            String[] byteStrings = TelephonyUtils.encodeBase64Array(pDus);
		            wrappedLogger.debug("OmtpSmsReceiver - Convert to Base64 String array done - " + System.currentTimeMillis());
	
					// Schedule a message service to handle the SMS
		            MessageUtil.scheduleMessageService(context, byteStrings);
	    		}
	        }
		}
    }

}
