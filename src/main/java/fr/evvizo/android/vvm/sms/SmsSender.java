/*
 * Sends data and text SMS through an SmsManager chosen for the context. Both send methods check
 * the SEND_SMS permission first and only log when it is missing. For one destination constant,
 * sendSecureDataMessage encrypts the payload and prepends the IV, the layout that
 * processEncryptedSms splits apart on receipt.
 */
package fr.evvizo.android.vvm.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

import app.log.AppLogger;
import app.sms.SmsManagerSelector;

import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.StringConstants;
import fr.evvizo.android.vvm.util.VoicemailCrypt;

public class SmsSender {
    private static final AppLogger logger = AppLogger.forClass(SmsSender.class);
    private Context context;
    private static final FileLogger appLogger = FileLogger.forClass(SmsSender.class);
    private final SmsManager smsManager;

    /**
     * The SmsManager is picked once here and reused for every send.
     */
    public SmsSender(Context context) {
        this.context = context;
        this.smsManager = SmsManagerSelector.getSmsManager(context);
    }

    /**
     * The scAddress and deliveryIntent arguments are not forwarded; data goes out with a null
     * service center and no delivery report.
     */
    public void sendSecureDataMessage(String destination, String scAddress, short port, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        try {
            logger.debug("Sending message to " + destination + "...");
            // Only this destination is encrypted; every other destination receives the data
            // unchanged.
            if (destination.equals(StringConstants.ENCODED_VALUE_B)) {
                // Encrypted payload is sent as IV followed by the ciphertext
                VoicemailCrypt voicemailCrypt = new VoicemailCrypt(DependencyResolver.getInstance().getContext());
                byte[] iv = voicemailCrypt.getIv();
                byte[] encrypted = voicemailCrypt.process(data);
                if (encrypted != null) {
                    // For a 16-byte IV and 48 bytes of ciphertext, the payload is 64 bytes with
                    // the IV at offsets 0 to 15.
                    byte[] payload = new byte[(iv.length + encrypted.length)];
                    System.arraycopy(iv, 0, payload, 0, iv.length);
                    System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
                    sendDataMessage(destination, null, port, payload, sentIntent, null);
                    return;
                }
                return;
            }
            sendDataMessage(destination, null, port, data, sentIntent, null);
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the send is reported through the sent intent with
            // result code RESULT_ERROR_NO_SERVICE instead of being thrown. If no intent was given,
            // the failure is silent.
            if (sentIntent != null) {
                try {
                    sentIntent.send(SmsManager.RESULT_ERROR_NO_SERVICE);
                } catch (PendingIntent.CanceledException e2) {
                }
            }
        }
    }

    public void sendDataMessage(String destination, String scAddress, short port, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Without the permission nothing is sent and sentIntent is never fired, so callers get no
        // result callback.
        if (ContextCompat.checkSelfPermission(this.context, "android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED) {
            this.smsManager.sendDataMessage(destination, scAddress, port, data, sentIntent, deliveryIntent);
        } else {
            appLogger.debug("SmsManagerProxy - can't sendDataSMS !");
        }
    }

    public void sendTextMessage(String destination, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        if (ContextCompat.checkSelfPermission(this.context, "android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED) {
            this.smsManager.sendTextMessage(destination, null, text, sentIntent, null);
        } else {
            appLogger.debug("SmsManagerProxy - can't sendTextMessage !");
        }
    }
}
