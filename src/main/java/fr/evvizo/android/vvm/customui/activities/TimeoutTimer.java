/*
 * Countdown that does nothing on each tick; when the given time has elapsed, it hides the
 * activity's progress icon and starts playback.
 */
package fr.evvizo.android.vvm.customui.activities;

import android.os.CountDownTimer;

class TimeoutTimer extends CountDownTimer {
    final CustomUiPlayerActivity activity;

    TimeoutTimer(CustomUiPlayerActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.showProgressIcon(false);
        activity.startPlayback();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
