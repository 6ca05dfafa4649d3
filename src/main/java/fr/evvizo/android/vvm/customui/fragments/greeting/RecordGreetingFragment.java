/*
 * Records a new greeting from the microphone into the file from
 * GreetingWorker.getGreetingsFilePath, plays it back and asks the host listener to upload it. A
 * record tap starts recording directly, or, if the audio permission is missing,
 * onRequestPermissionsResult starts it once the request with code 210 is granted. While recording,
 * the play and upload buttons are dimmed and a work icon shows; stopping restores them and shows a
 * ready icon. StatusCode events received between onStart and onStop disable upload and show
 * progress during an upload, and onStop frees any recorder or player.
 */
package fr.evvizo.android.vvm.customui.fragments.greeting;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import fr.evvizo.android.vvm.model.StatusCode;
import fr.evvizo.android.vvm.work.sms.usage.GreetingWorker;

import it.iliad.android.vvm.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Greeting fragment with buttons to record and buttons to play, stop and upload the recording
 */
public class RecordGreetingFragment extends InteractionFragment implements View.OnClickListener
{
    private final static AppLogger LOGGER = AppLogger.forClass(RecordGreetingFragment.class);

    /**
     * Static, so every instance shares it; onCreateView sets it, and it serves as both the
     * recorder output and the player source, so playback reads the recording written there.
     */
    private static String fileName = null;

    private ImageView playButton, stopButton, uploadButton, recordButton, recordStopButton;
    private Chronometer chronometer;
    private View progressLayout;
    private ImageView workStatusIcon, readyStatusIcon;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    /**
     * True means the next play or stop tap starts playback; it is false while a playback runs.
     */
    boolean playing = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // inflate the view
        View rootView = inflater.inflate(R.layout.fragment_greeting_record, container, false);

        // Must be set before recording or playing, since both read this path.
        fileName = GreetingWorker.getGreetingsFilePath(this.getContext());
        playButton = rootView.findViewById(R.id.player_button_play);
        stopButton = rootView.findViewById(R.id.player_button_stop);

        recordStopButton = rootView.findViewById(R.id.recorder_button_stop);

        recordButton = rootView.findViewById(R.id.recorder_button_record);
        uploadButton = rootView.findViewById(R.id.recorder_button_upload);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        recordStopButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        chronometer = rootView.findViewById(R.id.recorder_chrono);
        workStatusIcon = rootView.findViewById(R.id.recorder_status_work);
        readyStatusIcon = rootView.findViewById(R.id.recorder_status_ready);
        // reset the chronometer base to now
        chronometer.setBase(SystemClock.elapsedRealtime());
        progressLayout = rootView.findViewById(R.id.progressBarLayout);

        return rootView;
    }

    /**
     * Only request code 210, the one sent from onClick, is handled, and only grantResults[0] is
     * checked because a single permission is requested. An empty result array, which the platform
     * returns when the request is cancelled, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        LOGGER.debug("onRequestPermissionsResult");
        boolean permissionToRecordAccepted = false;
        switch (requestCode)
        {
            // record audio permission request
            case 210:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    permissionToRecordAccepted = true;
                }
                if (permissionToRecordAccepted)
                {
                    LOGGER.debug("start record");
                    startRecording();
                }
                else
                {
                    LOGGER.debug("don't start record");
                    LOGGER.debug("show permission not granted to record greeting");
                    getListener().showSnackBar(getString(R.string.greetings_permission));
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void onClick(View view)
    {

        LOGGER.debug("view =" + view.getId());

        switch (view.getId())
        {
            case R.id.player_button_play:
            case R.id.player_button_stop:
                // Example: with playing true, playback starts and the flag becomes false; the next
                // tap or the end of the track stops playback and the flag returns to true.
                setPlaying(playing);
                playing = !playing;
                break;
            case R.id.recorder_button_record:
                // Example: without the permission, checkSelfPermission returns PERMISSION_DENIED,
                // so the request is sent and recording waits for onRequestPermissionsResult; with
                // it, recording starts at once.
                boolean mStartRecording = true;
                // test if audio permission is granted
                int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.RECORD_AUDIO);
                LOGGER.debug("PermissionCheck = " + permissionCheck);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 210);
                    mStartRecording = false;
                }
                if (mStartRecording)
                {

                    startRecording();
                }
                break;
            case R.id.recorder_button_stop:
                LOGGER.debug("stopChrono");
                // Stopped but not reset, so it keeps showing the recorded length.
                chronometer.stop();

                recordButton.setVisibility(View.VISIBLE);
                // Alpha 255 is full opacity on the ImageView's 0 to 255 scale and undoes the
                // dimming to 50 applied in startRecording.
                playButton.setAlpha(255);
                uploadButton.setAlpha(255);

                recordStopButton.setVisibility(View.GONE);
                workStatusIcon.setVisibility(View.GONE);
                readyStatusIcon.setVisibility(View.VISIBLE);

                // The UI switches to the ready state before the recorder stops; a failed stop is
                // only reported by a snackbar, and the ready state stays.
                setRecording(false);
                break;
            case R.id.recorder_button_upload:
                getListener().manageGreeting(2);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the record tap and the permission callback, so both paths get the same layout and
     * recorder setup; the chronometer restarts from zero for the new recording.
     */
    private void startRecording()
    {
        LOGGER.debug("startRecord");
        LOGGER.debug("initAndStartChrono");
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        recordButton.setVisibility(View.GONE);
        playButton.setAlpha(50);
        uploadButton.setAlpha(50);

        recordStopButton.setVisibility(View.VISIBLE);
        workStatusIcon.setVisibility(View.VISIBLE);
        readyStatusIcon.setVisibility(View.GONE);

        setRecording(true);
    }

    /**
     * Start true creates a player, prepares it synchronously on fileName and starts it; false
     * releases any player and resets the chronometer to zero. Callers invert playing afterwards.
     */
    final void setPlaying(boolean start)
    {
        LOGGER.debug("onPlay start=" + start);
        if (start)
        {
            LOGGER.debug("startPlaying");
            player = new MediaPlayer();
            try
            {
                player.setDataSource(fileName);
                player.prepare();
                player.setOnCompletionListener(new RecordedGreetingCompletionListener(this));
                player.start();
                // reset display
                playButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                LOGGER.debug("initAndStartChrono");
                // Restarting from elapsedRealtime makes the chronometer count playback time from
                // zero instead of showing the recorded length.
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();

            }
            catch (IOException e)
            {
                LOGGER.error("Play prepare() failed", e);
                getListener().showSnackBar(getString(R.string.greeting_can_t_play));
                // Freed and cleared so a later stop or onStop finds nothing to release.
                player.release();
                player = null;
                // onClick inverts the flag next, so the next tap plays again.
                playing = false;
                LOGGER.debug("Show play, hide stop please");
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            }
        }
        else
        {
            LOGGER.debug("stopPlaying");
            // the player may already have been released in onStop()
            if (player != null)
            {
                player.release();
                player = null;
            }
            stopButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            chronometer.setBase(SystemClock.elapsedRealtime());
            LOGGER.debug("stopChrono");
            chronometer.stop();
        }
    }

    /**
     * Start builds a recorder that writes microphone audio to fileName as 3GPP with AMR
     * narrowband. The setters run in the order source, format, file, encoder, because
     * MediaRecorder rejects an encoder or output file set before the output format.
     */
    private void setRecording(boolean start)
    {
        LOGGER.debug("onRecord start=" + start);
        if (start)
        {
            LOGGER.debug("startRecording");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(fileName);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try
            {
                recorder.prepare();
            }
            catch (IOException e)
            {
                LOGGER.error("record prepare() failed", e);
                getListener().showSnackBar(getString(R.string.greeting_can_t_record));
                // An unprepared recorder cannot start: it is freed, so stop has nothing left to do.
                recorder.release();
                recorder = null;
                return;
            }

            // Reached only after prepare succeeds; capture continues until setRecording(false) or
            // onStop.
            recorder.start();
        }
        else
        {
            LOGGER.debug("stopRecording");
            // the recorder may already have been released in onStop()
            if (recorder != null)
            {
                // stop ends and finalises the file before release frees the recorder. It throws
                // when no audio was captured yet (stop right after start); release still runs.
                try
                {
                    recorder.stop();
                }
                catch (RuntimeException e)
                {
                    LOGGER.error("record stop() failed", e);
                    getListener().showSnackBar(getString(R.string.greeting_can_t_record));
                }
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Main-thread delivery lets the handler change views directly; events arrive only between
     * onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StatusCode event)
    {

        LOGGER.debug("event.getState=" + event.getValue());

        int state = event.getValue();
        switch (state)
        {

            // Example: value 0 dims and disables upload and shows progress; a later 1 or 2 enables
            // upload again and hides progress.
            case 0:
                // update ui in order not to allow user to start another upload before current one is in progress
                uploadButton.setAlpha(50);
                uploadButton.setEnabled(false);
                progressLayout.setVisibility(View.VISIBLE);


                break;
            // Value 2 falls through to 1, and both fall into default, so they act the same.
            case 2:
                // update ui in order to allow user to restart an upload, remove any progress indication
            case 1:
                uploadButton.setEnabled(true);
                progressLayout.setVisibility(View.GONE);

            default:
                break;

        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        // Frees any recorder or player when the fragment stops; setting both to null lets a later
        // stop tap skip the release.
        LOGGER.debug("onStop");
        super.onStop();
        if (recorder != null)
        {
            recorder.release();
            recorder = null;
        }
        if (player != null)
        {
            player.release();
            player = null;
        }
        EventBus.getDefault().unregister(this);
    }

}
