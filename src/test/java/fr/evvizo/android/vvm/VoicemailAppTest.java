/*
 * Checks what VoicemailApp.onCreate sets up in the test Application: the dependency singleton and
 * static context, the receivers for the voicemail-change and fetch intents, one sync_worker job
 * and the notification channel. The second test grants storage permission and stores a night mode,
 * then calls onCreate again on the same application. This shows that the file tree and the stored
 * mode are acted on only when present.
 */
package fr.evvizo.android.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.WorkManager;

import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.receiver.OmtpFetchReceiver;
import fr.evvizo.android.vvm.receiver.ProviderChangeReceiver;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoicemailAppTest {

    @Test
    public void onCreateWiresTheApp() throws Exception {
        VoicemailApp app = (VoicemailApp) RuntimeEnvironment.getApplication();
        assertNotNull(DependencyResolver.getInstance());
        assertEquals(app, VoicemailApp.getContext());
        // The intent carries both a content uri and an item mime type, which data-typed receiver
        // filters need to match. The same data is reused below with the fetch action.
        Intent change = new Intent("it.iliad.android.vvm.VOICEMAIL_CHANGED")
                .setDataAndType(android.net.Uri.parse("content://it.iliad.vvm.provider.messages/voicemails/1"),
                        "vnd.android.cursor.item/vnd.it.iliad.vvm.message");
        assertTrue(shadowOf(app).hasReceiverForIntent(change));
        assertTrue(shadowOf(app).getReceiversForIntent(change).get(0) instanceof ProviderChangeReceiver);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(change).setAction("it.iliad.android.vvm.VOICEMAIL_FETCH")).get(0) instanceof OmtpFetchReceiver);
        // get() blocks on the WorkManager future. Exactly one entry means onCreate enqueued the
        // tagged sync work once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("sync_worker").get().size());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(VoicemailApp.notificationChannelId));
        // no storage permission: no file tree; the stored night mode (none: follow system) applied
        assertTrue(!new File(TelephonyUtils.getArchivesPath(app)).exists());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void restartWithStoragePermissionAndNightModeStored() {
        VoicemailApp app = (VoicemailApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NIGHT_MODE", AppCompatDelegate.MODE_NIGHT_YES).commit();
        // A second onCreate on the same application. It now sees the granted permission and the
        // stored NIGHT_MODE value.
        app.onCreate();
        assertTrue(new File(TelephonyUtils.getArchivesPath(app)).isDirectory());
        // Both the archives and files directories are created once storage permission is present.
        assertTrue(new File(TelephonyUtils.getFilesPath(app)).isDirectory());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
