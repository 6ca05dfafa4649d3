/*
 * Ends playback of the existing greeting when the player finishes: it passes the fragment's flag,
 * which is false while playing, to setPlaying and inverts it, as a tap does.
 */
package fr.evvizo.android.vvm.customui.fragments.greeting;

import android.media.MediaPlayer;

class ExistingGreetingCompletionListener implements MediaPlayer.OnCompletionListener
{
    final ExistingGreetingFragment fragment;

    ExistingGreetingCompletionListener(ExistingGreetingFragment _fragment)
    {
        this.fragment = _fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        ExistingGreetingFragment.LOGGER.debug("onCompletion");
        fragment.setPlaying(fragment.playing);
        fragment.playing = !fragment.playing;
    }

}
