/*
 * Ends playback of the recorded greeting at the end of the track: while playing the flag is false,
 * so setPlaying(false) releases the player and the flag returns to true.
 */
package fr.evvizo.android.vvm.customui.fragments.greeting;

import android.media.MediaPlayer;

class RecordedGreetingCompletionListener implements MediaPlayer.OnCompletionListener
{
    final RecordGreetingFragment fragment;

    RecordedGreetingCompletionListener(RecordGreetingFragment _fragment)
    {
        this.fragment = _fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        fragment.setPlaying(fragment.playing);
        fragment.playing = !fragment.playing;
    }
}
