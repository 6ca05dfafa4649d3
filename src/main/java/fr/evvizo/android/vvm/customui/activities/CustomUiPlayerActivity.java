/*
 * Plays one voicemail on a screen built first from the launching intent's extras and then kept
 * current by a cursor loader, whose rows pass through updateMessageInfo into updateData.
 * updateData marks the message read, fills the title, header and action fragments, and finds or
 * copies the audio file. It then starts playback through initSound and startPlayback, or
 * broadcasts a fetch request when the message has no content yet. Audio routing is state shared by
 * the speakerMode, autoMode, headsetPlugged and bluetoothConnected flags, applied by
 * updateAudioRoute and, during playback, by the proximity sensor. A Timer task and a Handler drive
 * the seek bar, and the lifecycle callbacks register and release the receivers, the player and the
 * timer.
 */
package fr.evvizo.android.vvm.customui.activities;

import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.VoicemailContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import app.log.AppLogger;
import fr.evvizo.android.vvm.provider.ProviderDataConstants;
import fr.evvizo.android.vvm.customui.ArchiveStore;
import fr.evvizo.android.vvm.customui.ContactDto;
import fr.evvizo.android.vvm.customui.MessageProvider;
import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.customui.activities.contract.PlayerEvents;
import fr.evvizo.android.vvm.customui.activities.contract.model.MessageInfo;
import fr.evvizo.android.vvm.customui.activities.player.bluetooth.BluetoothBroadcastReceiver;
import fr.evvizo.android.vvm.customui.activities.player.bluetooth.HeadsetIntentReceiver;
import fr.evvizo.android.vvm.customui.activities.player.bluetooth.SCOBroadcastReceiver;
import fr.evvizo.android.vvm.customui.activities.player.fragment.PlayerActionFragment;
import fr.evvizo.android.vvm.customui.activities.player.fragment.PlayerHeaderFragment;
import fr.evvizo.android.vvm.customui.fragments.messages.MessageFragment;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.exception.FetchException;
import fr.evvizo.android.vvm.util.FileCopyUtils;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.util.UserSettings;

import it.iliad.android.vvm.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the click, loader, audio focus and sensor listener, and the host for the
 * action fragment and the player events interface, so the overridden setters and hooks below are
 * the entry points for those roles.
 */
public class CustomUiPlayerActivity extends AppCompatActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks, AudioManager.OnAudioFocusChangeListener,
        SensorEventListener, PlayerEvents, PlayerActionFragment.PlayerHost {
    static final AppLogger log = AppLogger.forClass(CustomUiPlayerActivity.class);
    private static final FileLogger utilLog = FileLogger.forClass(CustomUiPlayerActivity.class);
    private AudioManager audioManager = null;
    private HeadsetIntentReceiver headsetReceiver;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    private SCOBroadcastReceiver scoReceiver;
    private MessageProblemReceiver problemReceiver;
    /**
     * Set in onResume from the adapter's headset profile state or through setBluetoothHeadset;
     * Bluetooth routing only takes effect when bluetoothEnabled is also true.
     */
    private boolean bluetoothConnected = false;
    /**
     * Stored by setHeadsetPlugged; while true, updateAudioRoute and onSensorChanged keep the
     * loudspeaker off.
     */
    private boolean headsetPlugged;
    /**
     * True means loudspeaker. It is restored from the lastspeakermode preference in onCreate,
     * flipped by the route buttons, saved by saveSpeakerMode and re-applied to the AudioManager in
     * onDestroy.
     */
    private boolean speakerMode;
    /**
     * Copied from the autospeaker setting; combined with speakerMode it lets the proximity sensor
     * switch between loudspeaker and earpiece, and it shows the auto icon instead of the speaker
     * icon.
     */
    private boolean autoMode;
    /**
     * The timer and its task are replaced together in startPlayback and cancelled together on
     * completion and in onDestroy.
     */
    Timer progressTimer = null;
    TimerTask progressTask = null;
    SharedPreferences preferences;
    /**
     * Makes the fetch broadcast for a message without content go out once per activity instance,
     * however often updateData runs.
     */
    private boolean fetchRequested = false;
    private ProgressBar playProgressBar = null;
    private ImageView playButton = null;
    private ImageView pauseButton = null;
    private ImageView speakerButton = null;
    private ImageView earphoneButton = null;
    private ImageView autoButton = null;
    private ImageView headsetButton = null;
    private ImageView bluetoothButton = null;
    private SeekBar seekBar = null;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout noDataLayout = null;
    private RelativeLayout downloadingLayout = null;
    private MessageInfo messageInfo;
    /**
     * Set by updateData to the copied file for a live message or to the archived file, and read by
     * initSound as the player's data source.
     */
    private File audioFile = null;
    private Bundle extras = null;
    /**
     * Maximum range of the proximity sensor, read when its listener registers; onSensorChanged
     * treats readings under a tenth of it as near. It stays 0 if no proximity sensor ever
     * registers.
     */
    private float maxSensorRange = 0;
    /**
     * Set once playback starts, so a later loader refresh or configuration change does not
     * autoplay the message again.
     */
    private boolean alreadyPlayed = false;
    /**
     * Cleared in onCreate only when the OPENER extra is "LIST", and ORed with the autoplay setting
     * in updateData.
     */
    private boolean autoPlayAllowed = true;
    /**
     * The Bluetooth setting, read once in onCreate; it decides whether the Bluetooth receiver is
     * created and whether Bluetooth state is checked at all.
     */
    private boolean bluetoothEnabled = false;
    private DependencyResolver app = null;
    private String callerName = null;
    /**
     * Null whenever no message is prepared: initSound creates it, the completion listener resets
     * and drops it, and onDestroy releases it.
     */
    MediaPlayer mediaPlayer;
    private SensorManager sensorManager = null;
    private TextView titleView;
    private PlayerActionFragment actionFragment;
    private PlayerHeaderFragment headerFragment;

    /**
     * apply writes the preference asynchronously, so the call returns at once on the UI thread.
     */
    private void saveSpeakerMode() {
        log.debug("saveSpeakerMode");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.lastspeakermode), speakerMode);
        editor.apply();
    }

    /**
     * Besides swapping the play and pause icons, this ties the proximity listener to playback: it
     * is registered while playing when the proximity setting is on and unregistered otherwise, so
     * the sensor can only reroute audio during playback.
     */
    private void setIconPlaying(boolean playing) {
        log.debug("setIconPlaying, state = " + playing);
        if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            playProgressBar.setVisibility(View.GONE);
            if (app.getPreferences().isProxSensor()) {
                // registerListener returns false when the device has no proximity sensor, since
                // getDefaultSensor then gives null; maxSensorRange then keeps its previous value.
                boolean support = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
                if (!support) {
                    sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
                } else {
                    // Get the sensor max range
                    maxSensorRange = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange();
                }
                log.debug("PROX SUPPORT : " + support + " - " + maxSensorRange);
            }
        } else {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            playProgressBar.setVisibility(View.GONE);

            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        }
    }

    /**
     * busy shows only the spinner, used while the earpiece wait runs; false shows the pause icon
     * for playback about to begin. Unlike setIconPlaying, this leaves the proximity listener as it
     * is.
     */
    final void showProgressIcon(boolean busy) {
        log.debug("setPBIV, b=" + busy);
        if (busy) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            playProgressBar.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.VISIBLE);
            playProgressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * @param speakerOn true = speaker on, false = speaker off
     */
    private void switchSpeakerHeadset(boolean speakerOn) {
        log.debug("switchSpeakerHeadset : " + speakerOn);
        // Only flips the system speakerphone flag; speakerMode, the saved preference and the route
        // icons stay as they were.
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    private void showCallNumberDialog() {
        log.debug("showCall666");
        // Offered when the message cannot be played. Yes starts ACTION_CALL to the fixed number
        // also quoted in the message text, which places the call directly rather than opening the
        // dialer and needs the call permission; No only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.message_not_available));
        builder.setMessage(getString(R.string.dialog_call666_msg, "401"));
        builder.setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + "401"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void updateData() {
        // Redraws the whole screen from messageInfo and runs again on every loader result and
        // configuration change, so each step checks the current state instead of assuming a first
        // call. Order matters: the contact lookup must precede the title and button visibility,
        // and audioFile must be set before initSound runs in the autoplay step.
        log.debug("updateData messageInfo = " + messageInfo);
        // Marks the message read only once its content exists, writing IS_READ = 1 through the
        // content resolver and updating the local copy so the next refresh skips this step.
        if (!messageInfo.isRead() && messageInfo.hasContent()) {
            log.debug("MARK AS READ");
            ContentValues values = new ContentValues();
            values.put(VoicemailContract.Voicemails._ID, messageInfo.getMsgId());
            values.put(VoicemailContract.Voicemails.IS_READ, 1);
            messageInfo.msgIsRead = 1;
            Uri uri = Uri.withAppendedPath(MessageUris.VOICEMAILS_URI, String.valueOf(messageInfo.getMsgId()));
            getContentResolver().update(uri, values, null, null);
        }

        // Sharing needs both mounted external storage and downloaded audio; this method only ever
        // hides the share action, never shows it.
        if (!TelephonyUtils.isExternalStorageMounted() || !messageInfo.hasContent()) {
            actionFragment.setShareVisibility(View.GONE);
        }

        // lookupContact supplies the phone type label, the name and the display number used below
        // and passed to the header fragment.
        ContactDto contact = MessageProvider.lookupContact(this, messageInfo.getCallerNumber());
        String type = contact.getPhoneType().toString();
        callerName = contact.getName();
        String displayNumber = contact.getNumber();

        // The unknown-caller string marks a number with no matching contact; the title then falls
        // back to the raw number, or to the unknown-number text when the number is null.
        if (callerName.contentEquals(getString(R.string.unknown_calling))) {
            log.debug("Numéro Inconnu");
            // Numero inconnu
            if (messageInfo.getCallerNumber() != null) {
                titleView.setText(getString(R.string.player_msg_from, messageInfo.getCallerNumber()));
            } else {
                titleView.setText(getString(R.string.player_msg_from, getString(R.string.unknown_nb)));
            }
        } else {
            // Un nom existe sur on affiche soit numéro ou le nom
            titleView.setText(getString(R.string.player_msg_from, callerName));
        }

        // Visibilité du bouton blacklist
        int blackList = View.VISIBLE;
        // Trace: a non-empty number with a real contact name shows the call and SMS buttons and
        // keeps blacklist visible; a non-empty number without a contact name hides those buttons
        // and blacklist; an empty number or the unknown-number name hides the call and contact
        // buttons and blanks the displayed number; a null number skips all of these fragment calls
        // and keeps blacklist visible.
        int incomingShareActionsVisibility = View.GONE;
        if (messageInfo.getCallerNumber() != null) {
            if (messageInfo.getCallerNumber().length() != 0 && !callerName.equals(getString(R.string.unknown_nb))) {
                if (callerName != null && callerName.length() != 0 && !callerName.equals(getString(R.string.unknown_calling))) {
                    incomingShareActionsVisibility = View.VISIBLE;
                } else {
                    blackList = View.GONE;
                }
                actionFragment.showCallAndSmsButtons(incomingShareActionsVisibility == View.VISIBLE);
            } else {
                actionFragment.hideCallAndContactButtons();
                displayNumber = "";
            }
        }

        headerFragment.bindCallerInfo(messageInfo, callerName, blackList, displayNumber, contact, type);

        // The audio file is only re-resolved when nothing is playing, so a refresh during playback
        // leaves the current file and player alone.
        if (messageInfo.hasContent()) {
            noDataLayout.setVisibility(View.GONE);
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                log.debug("getFile start for " + messageInfo.getAudioFileName());

                // A live message is copied under the app files path to the one fixed name
                // listenMsg.amr, and that copy is what gets played.
                if (!messageInfo.isArchived()) {
                    log.debug("msg is not archived");
                    String fwdMsgPath = TelephonyUtils.getFilesPath(this);
                    String audioMessagesRootPath = messageInfo.getAudioMessagesRootPath();
                    String audioMessageFileName = messageInfo.getAudioFileName();
                    File sourceFile = new File(audioMessagesRootPath, audioMessageFileName);
                    log.debug("sourceFile audioMessagesRootPath = " + audioMessagesRootPath
                            + " audioMessageFileName =" + audioMessageFileName);

                    String fwdMsgFileName = "listenMsg.amr";
                    audioFile = new File(fwdMsgPath, fwdMsgFileName);
                    log.debug("playFile fwdMsgFileName = " + fwdMsgFileName
                            + " fwdMsgPath =" + fwdMsgPath);

                    // copyAudioFile only logs failures, so when a copy fails initSound later tries
                    // whatever that path holds.
                    copyAudioFile(sourceFile, audioFile);

                // If message archived, then we read the audio file locally
                } else {
                    log.debug("msg is archived");
                    String archivePath = TelephonyUtils.getArchivesPath(this);
                    String archiveFileName = messageInfo.getAudioFileName();
                    log.debug("parent = " + archivePath + " child =" + archiveFileName);
                    audioFile = new File(archivePath, archiveFileName);
                    // Archived files may be stored with or without the .amr suffix; for example,
                    // the name "msg1" is tried first and then "msg1.amr".
                    if (!audioFile.exists()) {
                        audioFile = new File(archivePath, archiveFileName + ".amr");
                    }
                }
                log.debug("getFile = " + audioFile + " exists ? " + audioFile.exists());
            }
            log.debug("before checkAutoPlay");
            log.debug("checkAutoPlay, MediaPlayer=" + mediaPlayer);

            UserSettings us = app.getPreferences();

            // Controle Autoplay dans les settings
            log.debug("checkAutoPlay us.isAutoplayEnabled()=" + us.isAutoplay() + " alreadyPlayed=" + alreadyPlayed);

            // The icons follow the real player state, which also registers or unregisters the
            // proximity listener.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                setIconPlaying(true);
            } else {
                setIconPlaying(false);
            }

            // Autoplay
            if ((us.isAutoplay() || autoPlayAllowed) && mediaPlayer == null && !alreadyPlayed) {
                // Reached only with the autoplay setting or autoPlayAllowed, no existing player
                // and no earlier playback; for example, a message opened from "LIST" with the
                // setting off waits for the play button.
                log.debug("Autoplay !");
                initSound();
            }

        // No content
        } else {
            // With no content, the downloading state shows and a fetch is requested once. The
            // source data is parsed as a numeric id for the voicemails URI and is also sent as the
            // provider data extra.
            noDataLayout.setVisibility(View.VISIBLE);
            downloadingLayout.setVisibility(View.VISIBLE);
            setIconPlaying(false);
            if (!fetchRequested) {
                Toast.makeText(this, R.string.toast_refresh_running, Toast.LENGTH_SHORT).show();
                fetchRequested = true;
                log.debug("Trying to fetch [" + messageInfo.getMsgSourceData() + "]");
                Uri uri = ContentUris.withAppendedId(MessageUris.VOICEMAILS_URI, Long.parseLong(messageInfo.getMsgSourceData()));
                Intent intent = new Intent("it.iliad.android.vvm.VOICEMAIL_FETCH", uri);
                intent.putExtra(ProviderDataConstants.PROVIDER_DATA_ACTION, messageInfo.getMsgSourceData());
                sendBroadcast(intent);
            } else {
                log.debug("dans ELSE NODATA");
            }
        }

        // Bouton archive
        incomingShareActionsVisibility = !messageInfo.isArchived() && messageInfo.hasContent() ? View.VISIBLE : View.GONE;
        // The same variable is reused here: archiving is offered only for a message that is not
        // yet archived and has content.
        actionFragment.setArchiveVisibility(incomingShareActionsVisibility);
    }

    static void showRateDialog(final CustomUiPlayerActivity activity) {
        // Static entry point that the completion listener calls when the read count reaches a
        // multiple of seven.
        activity.showNotePlaystore();
    }

    /**
     * Does nothing once the skip preference is set. Otherwise the checkbox starts from that same
     * preference and is passed, together with the activity, to both button listeners; its text
     * view is hidden, so only the checkbox shows.
     */
    private void showNotePlaystore() {
        log.debug("showNotePlaystore");

        // Skip when the user already chose to skip the rating message
        if (!preferences.getBoolean(getString(R.string.skipNoteMessage), false)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_noteplaystore_title, "Acme"));
            builder.setMessage(getString(R.string.dialog_noteplaystore_msg));
            View checkBoxView = LayoutInflater.from(this).inflate(R.layout.checkbox, null);

            TextView textCheckBox = checkBoxView.findViewById(R.id.textViewDialogCB);
            textCheckBox.setVisibility(View.GONE);
            CheckBox checkBox = checkBoxView.findViewById(R.id.skip);
            checkBox.setChecked(preferences.getBoolean(getString(R.string.skipNoteMessage), false));
            builder.setView(checkBoxView);
            builder.setNegativeButton(getString(R.string.dialog_button_later), new SkipNoteListener(this, checkBox));
            builder.setPositiveButton(getString(R.string.dialog_button_rate), new RateAppListener(this, checkBox));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the looper of the thread that built the activity,
            // so seek bar updates sent from the Timer thread run there. The player is read again
            // at handling time because the completion listener may have set it to null after the
            // message was posted.
            if (CustomUiPlayerActivity.this.mediaPlayer != null) {
                updateSeekBar(CustomUiPlayerActivity.this, CustomUiPlayerActivity.this.mediaPlayer.getCurrentPosition(), CustomUiPlayerActivity.this.mediaPlayer.getDuration());
            }
        }
    };

    static void updateSeekBar(CustomUiPlayerActivity activity, int currentPosition, int duration) {
        // Max is set before progress because the bar clamps progress to its current max; the bar
        // is made visible on every tick.
        activity.seekBar.setMax(duration);
        activity.seekBar.setProgress(currentPosition);
        activity.seekBar.setVisibility(View.VISIBLE);
    }

    private String stripQuotes(String number) {
        // Removes every single quote; for example, "'0612'" becomes "0612", and null stays null.
        return number != null ? number.replace("'", "") : null;
    }

    /**
     * Builds and prepares a new player for audioFile, then starts playback directly or after the
     * earpiece wait. It returns false only when there is no content or setup fails, and true
     * otherwise, including while the wait is pending.
     */
    private boolean initSound() {
        log.debug("initSound mediaPlayer = " + mediaPlayer);
        // An existing player is stopped and reset first only when the pause icon is showing.
        if (mediaPlayer != null && pauseButton.getVisibility() == View.VISIBLE) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer = null;
        }

        if (!messageInfo.hasContent()) {
            return false;
        }

        mediaPlayer = new MediaPlayer();
        // The Bluetooth stream needs both the setting and a connected headset; otherwise the
        // voice-call stream is used. setVolumeControlStream makes the volume keys adjust the same
        // stream the player uses.
        if (bluetoothEnabled && bluetoothConnected) {
            // Bluetooth SCO stream
            mediaPlayer.setAudioStreamType(6);
            setVolumeControlStream(6);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        // A failed setDataSource or prepare is shown as a toast and logged, the player is released,
        // and false makes playMessage offer the call dialog.
        try {
            log.debug("playFile.getPath() = " + audioFile.getPath());
            // The path has no scheme, so Uri.parse gives a path-only Uri, which setDataSource
            // opens as a local file.
            mediaPlayer.setDataSource(getBaseContext(), Uri.parse(audioFile.getPath()));
            mediaPlayer.prepare();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.toast_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            log.error(e.getMessage(), e);
            mediaPlayer.release();
            mediaPlayer = null;
            return false;
        }
        // Re-applies whatever speakerphone state the system currently has.
        switchSpeakerHeadset(audioManager.isSpeakerphoneOn());

        // Returning false tells MediaPlayer the error is unhandled, which makes it call the
        // completion listener, so once startPlayback has set that listener an error runs the same
        // cleanup as the end of the message.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        log.debug("setSeekBarBehavior");
        // The duration is in milliseconds, the same unit getCurrentPosition uses for the progress
        // ticks.
        seekBar.setMax(mediaPlayer.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        log.debug("onMsgPlaySetup, msgHasContent=" + messageInfo.hasContent());

        if (messageInfo.hasContent()) {
            // Focus is taken before playback so onAudioFocusChange can pause it later;
            // pauseMessage and the completion listener give the focus up again.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // Wait before playing when the earpiece is used
            if (app.getPreferences().isWaitPlay() && !audioManager.isSpeakerphoneOn() && !headsetPlugged) {
                // During the wait the spinner replaces both play and pause icons.
                showProgressIcon(true);
                // A TimeoutTimer is started with 2 * 1000 = 2000 and 100 only when no progress
                // task exists; otherwise playback starts at once.
                if (progressTask == null) {
                    // waittime = s * ms
                    new TimeoutTimer(this, 2 * 1000, 100).start();
                } else {
                    startPlayback();
                }
            } else {
                startPlayback();
            }
        } else {
            showCallNumberDialog();
        }

        return true;
    }

    final void startPlayback() {
        log.debug("onMsgPlayCont");

        // Starts the prepared player with a new 50 ms progress timer. The playing icons are set
        // even when no player exists.
        if (mediaPlayer != null) {

            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer.purge();
                progressTimer = null;
            }

            // A cancelled Timer cannot schedule again, so a new one is created each time.
            progressTimer = new Timer();

            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
            progressTask = new ProgressTask();
            // First tick after 50 ms and then every 50 ms, about 20 seek bar updates per second.
            progressTimer.schedule(progressTask, 50, 50);

            // On completion this stops the ticks, rewinds the bar, drops the player, restores the
            // play icon and gives up audio focus, so the next press of play goes through initSound
            // again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    log.debug("ON COMPLETION LISTENER !!!!-----------------------------");
                    if (progressTask != null) {
                        progressTask.cancel();
                        progressTask = null;
                        progressTimer.cancel();
                        progressTimer.purge();
                        progressTimer = null;
                    }

                    seekBar.setProgress(0);

                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer = null;
                    }

                    setIconPlaying(false);

                    audioManager.abandonAudioFocus(CustomUiPlayerActivity.this);

                    // Only messages whose duration field is above 3 count as read. The rating
                    // dialog appears when the new count is a multiple of 7: going from 13 to 14
                    // shows it, going from 14 to 15 does not.
                    if (messageInfo.getMsgDuration() > 3) {
                        int nbLect = preferences.getInt(getString(R.string.nbReadMessages), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(getString(R.string.nbReadMessages), nbLect);
                        editor.apply();
                        if (!preferences.getBoolean(getString(R.string.skipNoteMessage), false) && (nbLect % 7 == 0)) {
                            showRateDialog(CustomUiPlayerActivity.this);
                        }
                    }
                }
            });

            mediaPlayer.start();
            alreadyPlayed = true;
        }

        setIconPlaying(true);
    }

    private void playMessage() {
        log.debug("playMessage mediaPlayer=" + mediaPlayer);
        // A paused player resumes from its current position; with no player a new one is prepared,
        // and a false result from initSound offers the call dialog.
        if (mediaPlayer != null) {
            mediaPlayer.start();
            setIconPlaying(true);
        } else {
            boolean b = initSound();
            log.debug("playMessage mediaPlayer=" + mediaPlayer);

            if (b) {
                log.debug("initSound is true, what we do ?!");
            } else {
                log.debug("initSound is false, show call 666 ?!");
                showCallNumberDialog();
            }
        }
    }

    public void showSnackBar(final String text) {
        log.debug("showSnackBar " + text);
        // coordinatorLayout is found in onCreate, so this works only after setContentView has run.
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG)
                .show();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps a reference to each fragment as it attaches and gives the action fragment this
        // activity as host; updateData calls into both, so they must be attached before the first
        // loader result.
        if (fragment instanceof PlayerActionFragment) {
            actionFragment = (PlayerActionFragment) fragment;
            actionFragment.setHost(this);
        }
        if (fragment instanceof PlayerHeaderFragment) {
            headerFragment = (PlayerHeaderFragment) fragment;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        log.debug("onAccuracyChanged! " + sensor.getName() + " - " + accuracy);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        log.debug("onAudioFocusChange focusChange=" + focusChange);
        // Temporary and permanent losses both pause. Regaining focus resumes only a player that
        // exists and has moved past position 0, so a message that never started, or has finished
        // and been dropped, is not started by focus alone.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pauseMessage();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resume playback
            if (mediaPlayer != null
                    && mediaPlayer.getCurrentPosition() != 0) {
                playMessage();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pauseMessage();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the five buttons given this listener in onCreate reach this switch, and any other
        // id throws. The speaker or auto icon shows while speakerMode is true, so pressing it
        // switches to the earpiece; the earphone icon shows while it is false, so pressing it
        // switches to the loudspeaker.
        int id = v.getId();
        log.debug("on click id=" + id);

        switch (id) {
            case R.id.buttonSpeaker:
            case R.id.buttonAuto:
                log.debug("clickSpeakerOn");
                speakerMode = false;
                saveSpeakerMode();
                updateAudioRoute();
                break;
            case R.id.buttonEarphone:
                log.debug("clickSpeakerOff");
                speakerMode = true;
                saveSpeakerMode();
                updateAudioRoute();
                break;
            case R.id.buttonPause:
                pauseMessage();
                break;
            case R.id.buttonPlay:
                playMessage();
                break;
            default:
                throw new IllegalArgumentException("Unknown button id =" + id);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.debug("onConfigurationChanged : " + progressTimer + " - " + seekBar + " - " + progressTask);
        super.onConfigurationChanged(newConfig);
        // Re-runs updateData to redraw for the new configuration; the checks on the player and on
        // alreadyPlayed keep this from restarting playback.
        updateData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the settings and the saved speaker state, builds messageInfo from the intent
        // extras, wires the views and starts the loader. The extras are required, because
        // messageInfo is used further down to pick the loader id.
        super.onCreate(savedInstanceState);

        log.debug("onCreate");
        app = DependencyResolver.getInstance();
        UserSettings us = app.getPreferences();
        bluetoothEnabled = us.isBluetooth();

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // restore last state of speaker and autospeaker
        preferences = PreferenceManager.getDefaultSharedPreferences(app.getContext());
        speakerMode = preferences.getBoolean(getString(R.string.lastspeakermode), false);
        autoMode = us.isAutospeaker();
        log.debug("restoreAudioState");
        // Applies the saved speaker state to the system before the views exist; updateAudioRoute
        // below applies it again together with the icons.
        audioManager.setSpeakerphoneOn(speakerMode);

        extras = getIntent().getExtras();
        log.debug("ONCREATE - EXTRAS : " + extras);
        log.debug("initView");

        if (extras != null) {
            String msgNumber = extras.getString(VoicemailContract.Voicemails.NUMBER);
            log.debug("msgNumber " + msgNumber + " afterclean" + stripQuotes(msgNumber));

            messageInfo = new MessageInfo(getApplicationContext(),
                    extras.getString("userid"),
                    extras.getLong(VoicemailContract.Voicemails._ID),
                    stripQuotes(extras.getString(VoicemailContract.Voicemails.NUMBER)),
                    extras.getLong(VoicemailContract.Voicemails.DATE),
                    extras.getLong(VoicemailContract.Voicemails.DURATION),
                    extras.getInt(VoicemailContract.Voicemails.IS_READ),
                    extras.getInt("is_archived"),
                    extras.getString(VoicemailContract.Voicemails.SOURCE_DATA),
                    extras.getInt(VoicemailContract.Voicemails.HAS_CONTENT));

            log.debug("Manage Message : " + messageInfo.toString());

            String opener = extras.getString("OPENER");
            if (opener != null) {
                // An opener other than "LIST" plays the message once even with the autoplay
                // setting off; "LIST" leaves it to the setting. A missing OPENER keeps it on.
                autoPlayAllowed = !opener.equals("LIST");
            }
        }
        setContentView(R.layout.customui_player);

        /* Toolbar Config */
        Toolbar toolbar = findViewById(R.id.toolbar_player);
        log.debug("toolbar !" + toolbar);
        getDelegate().setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The message's title is shown by toolbarTextViewTitle only.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        titleView = findViewById(R.id.toolbarTextViewTitle);

        // GUI : buttons and progressbar
        playProgressBar = findViewById(R.id.progressBarPlay);
        playButton = findViewById(R.id.buttonPlay);
        pauseButton = findViewById(R.id.buttonPause);

        bluetoothButton = findViewById(R.id.buttonBluetooth);
        speakerButton = findViewById(R.id.buttonSpeaker);
        earphoneButton = findViewById(R.id.buttonEarphone);
        autoButton = findViewById(R.id.buttonAuto);
        headsetButton = findViewById(R.id.buttonHeadset);

        noDataLayout = findViewById(R.id.LayoutNoData);
        downloadingLayout = findViewById(R.id.LayoutDownloading);
        seekBar = findViewById(R.id.seekbarCall);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        earphoneButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);

        // Runs before any receiver has reported, so the headset and Bluetooth flags are still
        // false and the icon follows speakerMode alone.
        updateAudioRoute();

        // setStatusBarColor exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.free_red));
        }

        /* SnackBar */
        coordinatorLayout = findViewById(R.id.player_coordinator);

        log.debug("before initLoader id = " + messageInfo.getMsgId());
        // The long message id is narrowed to int to serve as the loader id, and onCreateLoader
        // builds the voicemail URI from that int.
        getLoaderManager().initLoader((int) messageInfo.getMsgId(), null, this);
        log.debug("after initLoader id = " + messageInfo.getMsgId());

        // Receiver
        headsetReceiver = new HeadsetIntentReceiver();
        // The Bluetooth receiver is created only when the setting is on; the headset receiver is
        // always created.
        if (bluetoothEnabled) {
            bluetoothReceiver = new BluetoothBroadcastReceiver();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        log.debug("onCreateLoader");
        // Archived messages load from the archive table by message id, others from the voicemails
        // table by loader id. Either way the selection also filters on the message id; for
        // example, id 42 gives "_id=42".
        Uri contentUri;

        // If message archived, then we read the data from the archive table
        if (!messageInfo.isArchived()) {
            contentUri = Uri.withAppendedPath(MessageUris.VOICEMAILS_URI, String.valueOf(id));
        } else {
            contentUri = Uri.withAppendedPath(ArchiveStore.ARCHIVES_URI, String.valueOf(messageInfo.getMsgId()));
        }

        String selClause = VoicemailContract.Voicemails._ID + "=" + messageInfo.getMsgId();
        log.debug("Calling LOADER : " + contentUri + " - " + selClause);
        return new CursorLoader(this,
                contentUri,
                MessageFragment.PROJECTION,
                selClause,
                null,
                null);
    }

    @Override
    public void onDestroy() {
        log.debug("onDestroy");
        log.debug("restoreAudioState");
        // Puts the system speakerphone back to the saved speakerMode, undoing any switch made by
        // the proximity sensor or route changes during playback.
        audioManager.setSpeakerphoneOn(speakerMode);

        // Stop progress timer
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }

        // release frees the native player for good, unlike the reset used on completion.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The cursor is passed on unchanged; updateMessageInfo handles null and empty results.
        updateMessageInfo((Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        log.debug("onLoaderReset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        log.debug("onPause");
        // stop message
        pauseMessage();

        // Playback has already been paused above, so nothing plays while the screen is in the
        // background.
        if (bluetoothEnabled) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. It is caught here so the SCO step below still runs, though an earlier
            // throw skips the later unregisters inside this try.
            try {
                if (bluetoothReceiver != null) {
                    unregisterReceiver(bluetoothReceiver);
                }
                if (headsetReceiver != null) {
                    unregisterReceiver(headsetReceiver);
                }
                if (scoReceiver != null) {
                    unregisterReceiver(scoReceiver);
                    // Nulled so that onBluetoothDisconnected does not unregister it again.
                    scoReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                log.error("CustomUiPlayerActivity-onPause", e);
            }
            // Turns SCO audio off, matching setScoActive(true) in onResume.
            if (bluetoothConnected) { // turn off bluetooth audio
                setScoActive(false);
            }
        } else {
            // onResume registers the headset receiver whatever the Bluetooth setting.
            unregisterReceiver(headsetReceiver);
        }

        // problemReceiver is rebuilt on every resume, so the instance registered then is the one
        // removed here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(problemReceiver);

        super.onPause();
    }

    @Override
    public void onResume() {
        log.debug("onResume");
        // Listen for headset events
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on each resume and removed in onPause, so headset events only arrive while
        // the screen is in the foreground.
        registerReceiver(headsetReceiver, filter);

        if (bluetoothEnabled) {
            // Listen for bluetooth events
            log.debug("isScoBluetoothConnected");
            BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
            // Bluetooth counts as connected only with an adapter that is present and enabled and
            // whose headset profile is connected.
            bluetoothConnected = bAdapter != null
                    && bAdapter.isEnabled()
                    && bAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;

            // Bluetooth state on
            if (bluetoothConnected) {
                setScoActive(true);
                updateAudioRoute();
            }

            filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            // Registered after the initial check, so later connection and audio-state changes
            // reach bluetoothReceiver.
            registerReceiver(bluetoothReceiver, filter);
        }

        problemReceiver = new MessageProblemReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(problemReceiver, new IntentFilter("italyPlaystore-BUG"));

        super.onResume();

        // sensorManager is fetched only here, so setIconPlaying relies on onResume having run.
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.debug("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        log.debug("onSensorChanged");
        // values[0] is the distance reading. A Bluetooth headset makes the sensor ignored, and a
        // wired headset forces the loudspeaker off.
        float distance = event.values[0];
        log.debug("SENSOR CHANGED : " + distance + " - " + event.sensor.getType());
        // Ignore if bluetooth
        if (bluetoothEnabled && bluetoothConnected) {
            return;
        }

        if (headsetPlugged) {
            switchSpeakerHeadset(false);
            return;
        }

        // Switching happens only in auto mode with speakerMode on. With a range of 5.0 the
        // threshold is 0.5, so a reading of 0.0 is near and selects the earpiece, and 5.0 is far
        // and selects the loudspeaker.
        if (distance < maxSensorRange / 10.0f) {
            if (autoMode && speakerMode) {
                switchSpeakerHeadset(false);
            }
        } else {
            if (autoMode && speakerMode) {
                switchSpeakerHeadset(true);
            }
        }
    }

    public void copyAudioFile(File sourceFile, File audioFile) {
        try {
            // Failures are logged and not rethrown, so updateData goes on and initSound reports
            // any later failure to open the file.
            FileCopyUtils.copyFile(sourceFile, audioFile);
        } catch (IOException e) {
            log.error("IOException during copy file : " + e.getLocalizedMessage(), e);
        } catch (FetchException e) {
            log.error("EvviZoVVMException during copy file : " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void setScoActive(boolean enabled) {
        log.debug("setScoBluetoothEnabled enabled = " + enabled);
        // Starting or stopping SCO and setting the SCO flag happen together; any exception shows a
        // toast and is logged at info level.
        try {
            if (enabled) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_bluetooth_problem, Toast.LENGTH_SHORT).show();
            log.info(e.getMessage());
        }
    }

    @Override
    public void onBluetoothDisconnected() {
        // Unregisters the receiver added by onBluetoothConnected and clears the field, so onPause
        // does not unregister it again.
        if (scoReceiver != null) {
            CustomUiPlayerActivity.this.unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
    }

    public String getCallerName() {
        return callerName;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public File getAudioFile() {
        return audioFile;
    }

    public void setLayoutsVisibility(int visibility) {
        // Shows or hides both the no-data and downloading layouts, then resets the icons to the
        // stopped state, which also unregisters the proximity listener.
        noDataLayout.setVisibility(visibility);
        downloadingLayout.setVisibility(visibility);
        setIconPlaying(false);
    }

    public void updateMessageInfo(Cursor cursor) {

        // Si l'on recoit un nouveau cursor à cause d'une update -> refresh cursor
        log.debug("onLoadFinished "
                + (cursor != null ? cursor.getCount() : "null"));
        // Copies the first row's columns into messageInfo and refreshes the screen. A null or
        // empty cursor changes nothing, and any exception while reading or inside updateData is
        // logged and swallowed.
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    messageInfo.setCallerNumber(stripQuotes(cursor.getString(cursor.getColumnIndex(VoicemailContract.Voicemails.NUMBER))));
                    messageInfo.setMsgDate(cursor.getLong(cursor.getColumnIndex(VoicemailContract.Voicemails.DATE)));
                    messageInfo.setMsgDuration(cursor.getLong(cursor.getColumnIndex(VoicemailContract.Voicemails.DURATION)));
                    messageInfo.msgIsRead = cursor.getInt(cursor.getColumnIndex(VoicemailContract.Voicemails.IS_READ));
                    messageInfo.msgIsArchived = cursor.getInt(cursor.getColumnIndex("is_archived"));
                    messageInfo.setMsgSourceData(cursor.getString(cursor.getColumnIndex(VoicemailContract.Voicemails.SOURCE_DATA)));
                    messageInfo.msgHasContent = cursor.getInt(cursor.getColumnIndex(VoicemailContract.Voicemails.HAS_CONTENT));
                    log.debug("update data called from onLoadFinished messageInfo:" + messageInfo);
                    updateData();
                }
            } catch (Exception e) {
                log.error("Exception CustomUIPlayerActivity-Bug en LoadFinished", e);
            }
        }
    }

    @Override
    public void onBluetoothConnected() {
        // Register SCO audio intent
        scoReceiver = new SCOBroadcastReceiver();
        // SCO audio state updates go to a new receiver, which replaces the field on each call.
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        CustomUiPlayerActivity.this.registerReceiver(scoReceiver, filter);
    }

    public void pauseMessage() {
        log.debug("pauseMessage");

        // Pauses only a playing player, keeping its position for playMessage; audio focus is given
        // up and the icon reset even when nothing is playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        audioManager.abandonAudioFocus(CustomUiPlayerActivity.this);
        setIconPlaying(false);
    }

    @Override
    public void updateAudioRoute() {
        log.debug("displayHpButton - "
                + "AUTO:" + autoMode + " - SPEAKER:" + speakerMode + " - HEADSET:" + headsetPlugged + " - BT:" + bluetoothConnected);

        // All five route icons are hidden first and exactly one branch below shows one. Priority
        // runs Bluetooth (setting on and connected), then wired headset, then speakerMode, then
        // earpiece, and only the speakerMode branch turns the loudspeaker on.
        autoButton.setVisibility(View.GONE);
        speakerButton.setVisibility(View.GONE);
        earphoneButton.setVisibility(View.GONE);
        headsetButton.setVisibility(View.GONE);
        bluetoothButton.setVisibility(View.GONE);

        if (bluetoothEnabled && bluetoothConnected) {
            bluetoothButton.setVisibility(View.VISIBLE);
            switchSpeakerHeadset(false);
        } else if (headsetPlugged) {
            headsetButton.setVisibility(View.VISIBLE);
            switchSpeakerHeadset(false);
        } else if (speakerMode) {
            if (autoMode) {
                autoButton.setVisibility(View.VISIBLE);
            } else {
                speakerButton.setVisibility(View.VISIBLE);
            }
            switchSpeakerHeadset(true);
        } else {
            earphoneButton.setVisibility(View.VISIBLE);
            switchSpeakerHeadset(false);
        }
    }

    @Override
    public void setBluetoothHeadset(boolean connected) {
        // Only stores the flag; updateAudioRoute must run afterwards for the icons and routing to
        // follow.
        bluetoothConnected = connected;
    }

    @Override
    public void setHeadsetPlugged(boolean plugged) {
        // As with setBluetoothHeadset, the new state shows only after updateAudioRoute runs.
        headsetPlugged = plugged;
    }

    public class MessageProblemReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent
            String message = intent.getStringExtra("PB_MESSAGE");
            // Listens for the local broadcast registered in onResume; receiving it hides the
            // no-data and downloading layouts and logs the PB_MESSAGE extra to both loggers.
            log.info("Got message: " + message);
            setLayoutsVisibility(View.GONE);
            utilLog.debug("MessageProblemReceiver : " + message);
        }
    }

    class ProgressTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread and only reads the player; it posts to progressHandler
            // while playing and skips ticks while getDuration is negative, which means no duration
            // is known yet.
            if ((CustomUiPlayerActivity.this.mediaPlayer != null) && (CustomUiPlayerActivity.this.mediaPlayer.isPlaying())) {
                if (CustomUiPlayerActivity.this.mediaPlayer.getDuration() < 0) {
                    return;
                }
                CustomUiPlayerActivity.this.progressHandler.sendEmptyMessage(0);
            }
        }
    }
}
