/*
 * Seek bar listener for the player that shares mediaPlayer, progressTask and progressTimer with
 * the activity. While the user drags during playback, the periodic progress task and its timer are
 * cancelled so they stop moving the bar. On release, the player seeks to the bar's position and,
 * if still playing, a fresh progress task runs every 50 ms.
 */
package fr.evvizo.android.vvm.customui.activities;

import android.widget.SeekBar;

import java.util.Timer;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final CustomUiPlayerActivity activity;

    SeekBarListener(CustomUiPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Left empty: the seek happens only once the drag ends, not on each progress change.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        CustomUiPlayerActivity.log.debug("onStartTrackingTouch");
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            if (activity.progressTask != null) {
                activity.progressTask.cancel();
                activity.progressTask = null;
            }
            if (activity.progressTimer != null) {
                activity.progressTimer.cancel();
                // purge removes the cancelled tasks from the timer's queue before the reference is
                // dropped.
                activity.progressTimer.purge();
                activity.progressTimer = null;
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        CustomUiPlayerActivity.log.debug("onStopTrackingTouch");
        if (activity.mediaPlayer != null) {
            activity.mediaPlayer.seekTo(seekBar.getProgress());
            if (activity.mediaPlayer.isPlaying()) {
                if (activity.progressTimer == null) {
                    activity.progressTimer = new Timer();
                }
                // A new task is created because a cancelled TimerTask cannot be scheduled again.
                activity.progressTask = activity.new ProgressTask();
                activity.progressTimer.schedule(activity.progressTask, 50, 50);
            }
        }
    }
}
