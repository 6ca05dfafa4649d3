package fr.evvizo.android.vvm.customui.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.MessageUris;

import it.iliad.android.vvm.R;

/**
 * Keeps the new-voicemail notification in line with the provider: shown with the count of unread
 * voicemails, removed when there is none.
 */
public class VoicemailNotificationManager {
    private static final AppLogger logger = AppLogger.forClass(VoicemailNotificationManager.class);

    /** Ids 1 and 2 are the fetch service's foreground notifications. */
    private static final int NOTIFICATION_ID = 3;

    private final Context context;

    public VoicemailNotificationManager(Context context) {
        this.context = context;
    }

    public void showNotification() {
        int unread = 0;
        Cursor cursor = context.getContentResolver().query(MessageUris.VOICEMAILS_URI, new String[]{"_id"},
                "is_read=0 AND is_deleted=0", null, null);
        if (cursor != null) {
            unread = cursor.getCount();
            cursor.close();
        }
        logger.debug("unread voicemails: " + unread);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (unread == 0) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, VoicemailApp.notificationChannelId)
                .setSmallIcon(R.drawable.ic_launcher_24x24)
                .setContentTitle(context.getResources().getQuantityString(R.plurals.notification_new_voicemails, unread, unread))
                .setContentText(context.getString(R.string.notification_open_voicemails))
                .setNumber(unread)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
