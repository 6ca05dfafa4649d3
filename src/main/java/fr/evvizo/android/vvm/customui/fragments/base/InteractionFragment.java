package fr.evvizo.android.vvm.customui.fragments.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import fr.evvizo.android.vvm.customui.activities.PlayerView;

/**
 * Base of the screens hosted by the main activity: keeps the host it is attached to.
 */
public class InteractionFragment extends Fragment {

    private PlayerView listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (PlayerView) context;
    }

    public PlayerView getListener() {
        return listener;
    }
}
