/*
 * IntentService that processes one batch of SMS PDUs given as Base64 strings under the "PDUS"
 * extra. onCreate promotes the service to the foreground before any work, because
 * scheduleMessageService starts it with startForegroundService on Android O and later.
 * onHandleIntent then runs on the worker thread, passes the PDUs to MessageUtil.manageMessageSms
 * and drops the foreground notification.
 */
package fr.evvizo.android.vvm.service.message;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.util.FileLogger;

import it.iliad.android.vvm.R;

public class MessageService extends IntentService {
    private static final FileLogger log = FileLogger.forClass(MessageService.class);

    public MessageService() {
        super("MessageService");
    }

    @Override
    public void onCreate() {
        log.debug("MessageService - onCreate");
        super.onCreate();

        // From O on, notifications need a channel, so the builder takes the app's channel id;
        // older versions accept a bare Notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, VoicemailApp.notificationChannelId);
            notificationBuilder.setOngoing(true);

            Notification notification = notificationBuilder.setSmallIcon(R.drawable.ic_launcher_24x24)
                                                                .setContentTitle(getString(R.string.retrieve_message))
                                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                .setCategory("service")
                                                                .setVibrate(new long[]{0})
                                                                .build();

            // Called in onCreate so it happens right after startForegroundService, as the system
            // requires on O and later.
            startForeground(3, notification);
            log.debug("MessageService - startForeground Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
        } else {
            startForeground(4, new Notification());
            log.debug("MessageService - startForeground old way");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("MessageService -  manage new message");
        String[] pdusString = intent.getStringArrayExtra("PDUS");
        MessageUtil.manageMessageSms(getApplicationContext(), pdusString);

        // true also removes the foreground notification. The IntentService stops itself once no
        // other batch is queued.
        stopForeground(true);
    }
}
