/*
 * Only inflates the player's audio-control layout. It keeps no state and registers no listeners of
 * its own.
 */
package fr.evvizo.android.vvm.customui.activities.player.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.iliad.android.vvm.R;

/**
 * Fragment containing player audio controls.
 */
public class PlayerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }
}
