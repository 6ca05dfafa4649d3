/*
 * Drives the voicemail player activity under Robolectric through playback, fetching missing audio,
 * archiving, deleting, calling back, sharing, audio routing, autoplay and an unreadable file. The
 * static helpers are package-visible so other tests can reuse them: provision sets up a line and
 * an account, and voicemail inserts a provider row and can write its audio file. Each test inserts
 * a row and opens the player with the extras the list would pass. It waits for the background
 * loaders by sleeping and idling the main looper, then clicks views and checks the provider, the
 * files, the preferences or the started intents. Every controller opened here is recorded and
 * destroyed after the test.
 */
package fr.evvizo.android.vvm.customui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.ArchiveStore;
import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.customui.activities.player.bluetooth.BluetoothBroadcastReceiver;
import fr.evvizo.android.vvm.customui.activities.player.bluetooth.HeadsetIntentReceiver;
import fr.evvizo.android.vvm.customui.activities.player.bluetooth.SCOBroadcastReceiver;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.provider.ProviderDataConstants;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import it.iliad.android.vvm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CustomUiPlayerActivityTest {
    /**
     * This user is the IMAP login, the prefix of every audio file name (USER_sourceData) and the
     * high half of an archive id.
     */
    static final String USER = "601020304";
    static final String NUMBER = "0611223344";
    private Application app;
    private ContentResolver resolver;
    /**
     * Holds every controller opened by open, so tearDown can destroy each of them even when an
     * assertion fails first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** An account, the app's file tree and the proximity sensor the device has. */
    static void provision(Application app) {
        // The permissions and the single active subscription (id 1) are in place before the file
        // tree and the account are created below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        VoicemailApp.createAppFileTree(app);
        // The account is saved as already provisioned, with a server, port, login and password, so
        // no activation step runs first.
        DependencyResolver.getInstance().getAccountStore().updateAccountInfo(new AccountInfo.Builder()
                .setProvisioningStatus(ProvisioningStatus.SUBSCRIBER_PROVISIONED)
                .setServerAddress("127.0.0.1").setImapPort("993")
                .setImapUserName(USER).setImapPassword("1234"));
        // Registers a proximity sensor on the shadow manager, so a lookup of that sensor type
        // returns one instead of null.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    /** A voicemail row, with its audio file as the fetch writes it when hasContent. */
    static long voicemail(Application app, String sourceData, int hasContent) throws Exception {
        // These values match the extras that open passes, so the row and the intent describe the
        // same message.
        ContentValues values = new ContentValues();
        values.put("number", NUMBER);
        values.put("date", 1700000000000L);
        values.put("duration", 7L);
        values.put("source_data", sourceData);
        values.put("has_content", hasContent);
        Uri row = app.getContentResolver().insert(MessageUris.VOICEMAILS_URI, values);
        if (hasContent == 1) {
            // FileOutputStream does not create parent folders, so the messages folder must exist
            // before the write.
            new File(app.getFilesDir(), "messages").mkdirs();
            // For sourceData "21" this writes filesDir/messages/601020304_21, a short file that
            // stands in for the fetched audio.
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "messages/" + USER + "_" + sourceData))) {
                out.write("#!AMR\n audio".getBytes());
            }
        }
        // The provider returns a URI ending in the new row id, and that id is what open and column
        // use.
        return Long.parseLong(row.getLastPathSegment());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Runs before each test, so every test starts with a line, an account and a proximity
        // sensor.
        provision(app);
        // the host knows the length of the copy the player plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(TelephonyUtils.getFilesPath(app) + "listenMsg.amr")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Activities left alive would be recreated by a later test's night mode change. */
    @After
    public void tearDown() {
        // Destroys every player opened in this test so none of them outlives it.
        close(opened);
    }

    static void close(List<ActivityController<?>> controllers) {
        for (ActivityController<?> controller : controllers) {
            // setup left each activity resumed, so the controller walks it back through pause and
            // stop before destroy, in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the player as the messages list does. */
    private CustomUiPlayerActivity open(long id, String sourceData, int hasContent, int archived) {
        // Uses the LIST opener. As the first test shows, playback then waits for the play button.
        return open(id, sourceData, hasContent, archived, "LIST");
    }

    private CustomUiPlayerActivity open(long id, String sourceData, int hasContent, int archived, String opener) {
        // is_read is 0 in the extras, so a test can tell that the player marked the message read
        // by watching the row's column.
        Intent intent = new Intent(app, CustomUiPlayerActivity.class)
                .putExtra("_id", id).putExtra("userid", USER).putExtra("number", NUMBER)
                .putExtra("date", 1700000000000L).putExtra("duration", 7L).putExtra("is_read", 0)
                .putExtra("is_archived", archived).putExtra("has_content", hasContent)
                .putExtra("source_data", sourceData).putExtra("OPENER", opener);
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views can be found as soon as this returns.
        ActivityController<CustomUiPlayerActivity> controller = Robolectric.buildActivity(CustomUiPlayerActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The loaders run on background threads: idle the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 500 rounds of a 10 ms sleep followed by an idle, about 5 s. The sleep
        // gives the loader threads time to post their results, and the idle runs those results on
        // the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition never became true within the limit, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    private int column(long id, String column) {
        // Queries the one row addressed by its id. try-with-resources closes the cursor once the
        // value has been read.
        try (Cursor c = resolver.query(Uri.withAppendedPath(MessageUris.VOICEMAILS_URI, "" + id), new String[]{column}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Clicks the positive button of the latest dialog, then idles so the click's work runs before
     * the test goes on.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsToTheEndWithTheSeekBarMovingAndMarksTheMessageRead() throws Exception {
        long id = voicemail(app, "21", 1);
        CustomUiPlayerActivity player = open(id, "21", 1, 0);
        // Opening the message marks it read, so this wait also means the loaders have finished.
        waitFor(() -> column(id, "is_read") == 1);
        // one title: the message's, in toolbarTextViewTitle
        assertNull(((Toolbar) player.findViewById(R.id.toolbar_player)).getTitle());
        assertEquals(app.getString(R.string.player_msg_from, NUMBER), ((TextView) player.findViewById(R.id.toolbarTextViewTitle)).getText().toString());
        SeekBar seekBar = player.findViewById(R.id.seekbarCall);

        player.findViewById(R.id.buttonPlay).performClick();
        // wait-play: a 2 s pause on the earpiece before playing, on the voice stream
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The wait-play delay has passed, so the shadow player has started.
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(AudioManager.STREAM_VOICE_CALL, player.getVolumeControlStream());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After one more second of playback, the seek bar updater has moved the progress off zero.
        waitFor(() -> seekBar.getProgress() > 0);
        // The maximum is the 3000 ms duration that setUp registered for the copied file.
        assertEquals(3000, seekBar.getMax());

        // Playback started at the 2 s mark and then ran 1000 + 2500 = 3500 ms, which is past the
        // 3000 ms length, so completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // On completion the player is released and its field is set to null.
        assertEquals(null, player.mediaPlayer);
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttonPlay).getVisibility());
        // Playing a message through to the end adds one to the count of read messages kept in the
        // preferences.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.nbReadMessages), 0));
    }

    @Test
    public void withoutAudioAsksTheFetchThenShowsTheMessageOnceItHasContent() throws Exception {
        long id = voicemail(app, "22", 0);
        CustomUiPlayerActivity player = open(id, "22", 0, 0);
        // With has_content 0 there is no audio, so the player shows its downloading layout instead
        // of the controls.
        waitFor(() -> player.findViewById(R.id.LayoutDownloading).getVisibility() == View.VISIBLE);
        // Finds the fetch request among the broadcasts the app has sent, by its action.
        Intent fetch = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "it.iliad.android.vvm.VOICEMAIL_FETCH".equals(i.getAction())).findFirst().get();
        // The data URI ends with the source data "22", not with the row id.
        assertEquals(Uri.parse(MessageUris.VOICEMAILS_URI + "/22"), fetch.getData());
        assertEquals("22", fetch.getStringExtra(ProviderDataConstants.PROVIDER_DATA_ACTION));

        ContentValues values = new ContentValues();
        values.put("has_content", 1);
        // Changing has_content to 1 in the provider is enough for the open player to reload and
        // show the message.
        resolver.update(Uri.withAppendedPath(MessageUris.VOICEMAILS_URI, "" + id), values, null, null);
        waitFor(() -> player.findViewById(R.id.LayoutNoData).getVisibility() == View.GONE && column(id, "is_read") == 1);
    }

    @Test
    public void archivesThenDeletesTheArchive() throws Exception {
        long id = voicemail(app, "23", 1);
        CustomUiPlayerActivity player = open(id, "23", 1, 0);
        // Waits for the loaders to finish before the archive click.
        waitFor(() -> column(id, "is_read") == 1);
        // Archiving asks for confirmation, so confirm must click the dialog's positive button.
        player.findViewById(R.id.buttonArchive).performClick();
        confirm();
        // After archiving, the player finishes, and the inbox row is only flagged as deleted
        // rather than removed.
        assertTrue(player.isFinishing());
        assertEquals(1, column(id, "is_deleted"));
        // The archive id puts the user number in the high 32 bits and the source data 23 in the
        // low 32 bits.
        long archiveId = (601020304L << 32) + 23;
        // The audio is copied into the archives folder under the name USER_23.amr.
        assertTrue(new File(TelephonyUtils.getArchivesPath(app), USER + "_23.amr").exists());
        try (Cursor c = resolver.query(ArchiveStore.ARCHIVES_URI, new String[]{"_id", "number"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(archiveId, c.getLong(0));
        }

        // the archived message plays from the archives and its deletion is real
        CustomUiPlayerActivity archived = open(archiveId, "23", 1, 1);
        // The archived message's audio file is set by a background load, so the test waits for it.
        waitFor(() -> archived.getAudioFile() != null);
        // Opened as archived, the player reads the file in the archives folder rather than the one
        // in the inbox.
        assertEquals(new File(TelephonyUtils.getArchivesPath(app), USER + "_23.amr"), archived.getAudioFile());
        archived.findViewById(R.id.buttonDelete).performClick();
        confirm();
        assertTrue(archived.isFinishing());
        try (Cursor c = resolver.query(ArchiveStore.ARCHIVES_URI, new String[]{"_id"}, null, null, null)) {
            // Deleting an archived message removes its row, so the archives table is left empty.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void deleteFromTheInboxOnlyFlagsTheRow() throws Exception {
        long id = voicemail(app, "24", 1);
        CustomUiPlayerActivity player = open(id, "24", 1, 0);
        waitFor(() -> column(id, "is_read") == 1);
        player.findViewById(R.id.buttonDelete).performClick();
        confirm();
        assertTrue(player.isFinishing());
        // The inbox row remains in place with is_deleted set to 1.
        assertEquals(1, column(id, "is_deleted"));
    }

    @Test
    public void callBackAndShareByMail() throws Exception {
        long id = voicemail(app, "25", 1);
        CustomUiPlayerActivity player = open(id, "25", 1, 0);
        waitFor(() -> column(id, "is_read") == 1);

        player.findViewById(R.id.buttonCallback).performClick();
        // Call back starts an ACTION_CALL intent whose data is a tel: URI built from the caller's
        // number.
        Intent call = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + NUMBER), call.getData());

        player.findViewById(R.id.buttonShare).performClick();
        // Share starts a chooser, and the send intent is carried inside it as EXTRA_INTENT.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        Uri attachment = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The attachment is a content URI from the app's file provider, not a raw file path.
        assertEquals("it.iliad.vvm.provider.files", attachment.getAuthority());
        // Before sharing, the audio is copied to fwd/fwdMsg.amr.
        assertTrue(new File(TelephonyUtils.getFilesPath(app), "fwd/fwdMsg.amr").exists());
    }

    @Test
    public void routesToTheSpeakerAndBackToTheEarpieceForAHeadset() throws Exception {
        long id = voicemail(app, "26", 1);
        CustomUiPlayerActivity player = open(id, "26", 1, 0);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // With no headset plugged in, the earphone route button is the one shown.
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttonEarphone).getVisibility());

        player.findViewById(R.id.buttonEarphone).performClick();
        // One click switches to the speaker and turns speakerphone on.
        assertTrue(audio.isSpeakerphoneOn());
        // automatic speaker is on by default: the auto icon shows the speaker route
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttonAuto).getVisibility());
        // The chosen route is saved to the preferences as the last speaker mode.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.lastspeakermode), false));

        // the receiver is registered by the player and gets the player as its context on a device
        new HeadsetIntentReceiver().onReceive(player, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // A plug event with state 1 turns the speaker off and shows the headset route.
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttonHeadset).getVisibility());
    }

    /** Opened by another opener than the list: it plays once, and the reload after mark-as-read or a rotation does not restart it. */
    @Test
    public void autoplayStartsOnceAndReloadsDoNotRestartIt() throws Exception {
        long id = voicemail(app, "27", 1);
        CustomUiPlayerActivity player = open(id, "27", 1, 0, "NOTIFICATION");
        // With a non-LIST opener, playback starts without a click once the message has been loaded
        // and marked read.
        waitFor(() -> column(id, "is_read") == 1 && player.mediaPlayer != null);
        // The 2 s wait-play delay passes before the player is actually playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        MediaPlayer playing = player.mediaPlayer;
        assertTrue(playing.isPlaying());
        // A configuration change is handled in place. assertSame shows that the same player
        // instance is kept and is still playing.
        player.onConfigurationChanged(player.getResources().getConfiguration());
        assertSame(playing, player.mediaPlayer);
        assertTrue(playing.isPlaying());
    }

    /** An audio file the player cannot read: no playing state, the player is released. */
    @Test
    public void unreadableAudioIsNotPlayed() throws Exception {
        long id = voicemail(app, "28", 1);
        CustomUiPlayerActivity player = open(id, "28", 1, 0);
        waitFor(() -> column(id, "is_read") == 1);
        // The exception is registered after loading and before the play click, so the player fails
        // to read the copied file when play is pressed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(TelephonyUtils.getFilesPath(app) + "listenMsg.amr")),
                new IOException("unreadable"));
        player.findViewById(R.id.buttonPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // When reading fails, the player is released and its field is set to null.
        assertNull(player.mediaPlayer);
        // The play button is shown again, so the user can retry.
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttonPlay).getVisibility());
    }

    /** A Bluetooth headset: SCO goes off when its link fails; paused and resumed, the headset then leaves without error. */
    @Test
    public void bluetoothScoFollowsItsLinkAndTheHeadsetLeavesAfterAPause() throws Exception {
        long id = voicemail(app, "29", 1);
        CustomUiPlayerActivity player = open(id, "29", 1, 0);
        // The controller just added by open, used for the pause and resume below.
        ActivityController<?> controller = opened.get(opened.size() - 1);
        AudioManager audio = app.getSystemService(AudioManager.class);
        Intent headset = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        new BluetoothBroadcastReceiver().onReceive(player, headset.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // SCO audio is turned on only after the headset is connected and SCO reports the connected
        // state.
        new SCOBroadcastReceiver().onReceive(player, sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertTrue(audio.isBluetoothScoOn());
        // The same intent is reused, and putExtra replaces the state extra with the error value.
        new SCOBroadcastReceiver().onReceive(player, sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR));
        // An SCO error turns SCO audio off.
        assertFalse(audio.isBluetoothScoOn());

        // A pause and resume cycle runs the activity's pause and resume handlers before the
        // headset leaves.
        controller.pause().resume();
        new BluetoothBroadcastReceiver().onReceive(player, headset.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        // Once the headset disconnects, the route falls back to the earphone button.
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttonEarphone).getVisibility());
    }
}
