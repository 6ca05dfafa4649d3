/*
 * Shows the greeting already stored at the path from GreetingWorker.getExistsFilePath, plays it
 * back and offers a reset through the host listener. The view opens in a downloading state. Each
 * StatusCode event received between onStart and onStop rechecks whether the file exists and
 * switches between the progress layout, the play controls and the no-greeting icon. Taps on play
 * or stop, and the end of playback through ExistingGreetingCompletionListener, all call setPlaying
 * with the playing flag and then invert it. Each playback creates its own MediaPlayer, which is
 * released on stop, on a failed prepare or when the view is destroyed.
 */
package fr.evvizo.android.vvm.customui.fragments.greeting;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import fr.evvizo.android.vvm.model.StatusCode;
import fr.evvizo.android.vvm.work.sms.usage.GreetingWorker;

import it.iliad.android.vvm.R;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExistingGreetingFragment extends InteractionFragment implements View.OnClickListener
{

	/**
	 * Package-visible so ExistingGreetingCompletionListener can log through it.
	 */
	final static AppLogger LOGGER = AppLogger.forClass(ExistingGreetingFragment.class);

	/**
	 * Static, so every instance shares it; each onCreateView overwrites it, and setPlaying and
	 * onMessageEvent read it.
	 */
	private static String fileName = null;
	/**
	 * True means the next toggle starts playback, and it is false while a playback runs. Example:
	 * a tap with true starts playback and the flag becomes false; a tap or the end of the track
	 * then calls setPlaying(false) and the flag returns to true.
	 */
	boolean playing = true;

	private ImageView playButton, stopButton, noGreetingIcon;
	private Chronometer chronometer;
	private Button resetButton;

	private TextView statusText;

	private View progressLayout;
	private MediaPlayer player = null;

	private boolean fileExists = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.fragment_greeting_existing, container, false);

		// Must be set before any StatusCode event arrives, because onMessageEvent builds a File
		// from it.
		fileName = GreetingWorker.getExistsFilePath(this.getContext());
		playButton = rootView.findViewById(R.id.play_existing);
		playButton.setOnClickListener(this);
		stopButton = rootView.findViewById(R.id.stop_existing);
		stopButton.setOnClickListener(this);
		noGreetingIcon = rootView.findViewById(R.id.no_existing_greeting);
		chronometer = rootView.findViewById(R.id.player_chrono);
		chronometer.setBase(SystemClock.elapsedRealtime());
		progressLayout = rootView.findViewById(R.id.progressBarLayout2);
		statusText = rootView.findViewById(R.id.textViewExistingGreeting);
		resetButton = rootView.findViewById(R.id.resetGreeting);
		resetButton.setOnClickListener(this);
		// The view stays in the downloading state until a StatusCode event arrives; no player
		// exists yet, so stopPlaying only resets the buttons and chronometer.
		showDownloading();

		return rootView;
	}

	@Override
	public void onResume()
	{
		LOGGER.debug("onResume");
		super.onResume();

	}

	private void showStatus(int playVisibility, int noIconVisibility, String text)
	{
		playButton.setVisibility(playVisibility);
		chronometer.setVisibility(playVisibility);
		noGreetingIcon.setVisibility(noIconVisibility);
		statusText.setText(text);
		statusText.setVisibility(View.VISIBLE);
	}

	private void showDownloading()
	{

		LOGGER.debug("case EXISTING_GREETING_DOWNLOAD");
		progressLayout.setVisibility(View.VISIBLE);
		// Must run before the visibility changes that follow, because it makes the play button
		// visible again and they hide it.
		stopPlaying();
		playButton.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		chronometer.setVisibility(View.GONE);
		noGreetingIcon.setVisibility(View.GONE);
		resetButton.setVisibility(View.GONE);
		resetButton.setEnabled(false);
	}

	@Override
	public void onClick(View view)
	{

		switch (view.getId())
		{
		case R.id.play_existing:
		case R.id.stop_existing:
			setPlaying(playing);
			playing = !playing;
			break;
		case R.id.resetGreeting:

			getListener().manageGreeting(1);
			break;

		}

	}

	/**
	 * With start true, creates a player, prepares it synchronously from fileName, attaches the
	 * completion listener, starts it, swaps play for stop and restarts the chronometer from zero;
	 * with false, delegates to stopPlaying. Callers invert playing afterwards.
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
				player.setOnCompletionListener(new ExistingGreetingCompletionListener(this));
				player.start();

				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();

				playButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);

			}
			catch (IOException e)
			{
				LOGGER.error("Play prepare() failed", e);
				getListener().showSnackBar(getString(R.string.greeting_can_t_play));
				// Freed and cleared so a later stopPlaying finds nothing to release.
				player.release();
				player = null;
				// onClick inverts the flag next, so the next tap plays again.
				playing = false;
				playButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				if (null != chronometer)
				{
					chronometer.setBase(SystemClock.elapsedRealtime());
					chronometer.stop();
				}
			}
		}
		else
		{
			stopPlaying();
		}
	}

	/**
	 * Returns to the idle layout, frees any player and resets the chronometer to zero; it also
	 * runs when nothing is playing.
	 */
	private void stopPlaying()
	{
		LOGGER.debug("stopPlaying");
		stopButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		if (player != null)
		{
			player.release();
			player = null;
		}
		if (null != chronometer)
		{
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.stop();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(StatusCode event)
	{
		LOGGER.debug("event.getState=" + event.getValue());
		int state = event.getValue();

		LOGGER.debug("updateDisplay=" + state);
		// Whether the reset button and play controls are offered depends on the file's existence,
		// not on the event value.
		File file = new File(fileName);

		if (file.exists())
		{
			fileExists = true;
			resetButton.setEnabled(true);
			resetButton.setVisibility(View.VISIBLE);
		}
		else
		{
			fileExists = false;
			resetButton.setVisibility(View.GONE);
		}
		LOGGER.debug("fileName=" + fileName + " isExistingFilename=" + fileExists + "state = " + state);
		// display accordingly to the update state
		switch (state)
		{
		// Value 0 hides the reset button again along with everything else, even if it was just
		// shown above, and stops any playback.
		case 0:
			LOGGER.debug("GREETING_ENQUEUED");
			showDownloading();
			break;
		// Value 1 falls through to value 2, and both fall into default, so 1 and 2 give the same
		// display.
		case 1:
			LOGGER.debug("GREETING_RESPONSE");
		case 2:
			LOGGER.debug("GREETING_RESPONSE");

			// Example: value 2 with the file present shows play, chronometer and the
			// personalized-greeting text; with no file, the play controls hide and the no-greeting
			// icon and its text appear.
			progressLayout.setVisibility(View.GONE);

			// if existing display play button (onPlay) and show current status message
			if (fileExists)
			{
				showStatus(View.VISIBLE, View.GONE, getContext().getString(R.string.personalized_greeting));
			}
			else
			{
				showStatus(View.GONE, View.VISIBLE, getContext().getString(R.string.no_personalized_greeting));
			}

		default:
			break;

		}
	}

	@Override
	public void onDestroyView()
	{
		// Leaving the screen ends the playback and frees the player; the next tap plays again.
		stopPlaying();
		playing = true;
		super.onDestroyView();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Pairs with unregister in onStop, so events posted while the fragment is stopped do not
		// reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

}
