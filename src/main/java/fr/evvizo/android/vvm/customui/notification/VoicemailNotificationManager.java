package fr.evvizo.android.vvm.customui.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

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

    /** Ids 1 to 4 are the foreground notifications of the fetch and message services. */
    private static final int NOTIFICATION_ID = 5;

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
        // The sound picked in Options; without one the app's channel and its default sound. From O
        // on the channel's sound plays, and it is fixed once the channel exists: each picked sound
        // gets a copy of the app's channel with that sound.
        String sound = PreferenceManager.getDefaultSharedPreferences(context).getString("notif_sound", null);
        String channelId = VoicemailApp.notificationChannelId;
        if (sound != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel base = notificationManager.getNotificationChannel(channelId);
            channelId += "_" + sound.hashCode();
            NotificationChannel channel = new NotificationChannel(channelId, base.getName(), base.getImportance());
            channel.setDescription(base.getDescription());
            channel.setSound(Uri.parse(sound), base.getAudioAttributes());
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher_24x24)
                .setContentTitle(context.getResources().getQuantityString(R.plurals.notification_new_voicemails, unread, unread))
                .setContentText(context.getString(R.string.notification_open_voicemails))
                .setNumber(unread)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        if (sound != null) {
            builder.setSound(Uri.parse(sound));
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
