/*
 * Shows six on/off message options, each stored in UserSettings. onViewCreated finds the switches
 * and registers this fragment as their listener. onResume copies the stored values into the
 * switches, and onCheckedChanged writes each change back according to the switch's view id. Both
 * paths go through ensureSettings, so one UserSettings built from the default preferences serves
 * the whole fragment.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import fr.evvizo.android.vvm.util.UserSettings;
import it.iliad.android.vvm.R;

public class OptionMessageFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private static final app.log.AppLogger LOG = app.log.AppLogger.forClass(OptionMessageFragment.class);

    private UserSettings settings;

    private Switch proximitySwitch;
    private Switch playAutomaticallySwitch;
    private Switch waitPlaySwitch;
    private Switch bluetoothSwitch;
    private Switch automaticSpeakerSwitch;
    private Switch realDeleteSwitch;

    /**
     * Ensure that {@link #settings} is not null.
     */
    private void ensureSettings() {
        // Built lazily so that onResume and onCheckedChanged share one UserSettings instance.
        if (this.settings==null) {
            // Needs the fragment to be attached, since getContext returns null otherwise.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            this.settings = new UserSettings(prefs, getContext());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The switches are looked up in onViewCreated, not here.
        View rootView = inflater.inflate(R.layout.fragment_option_message, container, false);

        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        ensureSettings();

        // setChecked fires onCheckedChanged whenever a state differs, so this pass may write the
        // same stored value back. settings is already built at that point, so those calls find it
        // ready.
        proximitySwitch.setChecked(settings.isProxSensor());
        automaticSpeakerSwitch.setChecked(settings.isAutospeaker());
        playAutomaticallySwitch.setChecked(settings.isAutoplay());
        waitPlaySwitch.setChecked(settings.isWaitPlay());
        bluetoothSwitch.setChecked(settings.isBluetooth());
        realDeleteSwitch.setChecked(settings.isRealDelete());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
        ensureSettings();
        // The switch is identified by its view id. Each case writes the new state to one setting,
        // and an id with no case is ignored.
        switch (compoundButton.getId()) {

            case R.id.automaticSpeaker: {
                LOG.debug("automaticSpeaker");
                settings.setAutospeaker(isChecked);

                break;
            }
            case R.id.playAutomatically: {
                LOG.debug("playAutomatically");
                settings.setAutoplay(isChecked);

                break;
            }
            case R.id.waitPlay: {
                LOG.debug("waitPlay");
                settings.setWaitPlay(isChecked);

                break;
            }
            case R.id.proximitySensor: {
                LOG.debug("proximity sensor");
                settings.setProxSensor(isChecked);
                break;
            }
            case R.id.bluetooth: {
                LOG.debug("bluetooth");
                settings.setBluetooth(isChecked);
                break;
            }

            case R.id.realDelete: {
                LOG.debug("realDelete");
                settings.setRealDelete(isChecked);
                break;
            }
        }
    }

    /**
     * Listeners are attached only after the views exist. onResume reads these fields, so they must be
     * set here first.
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        proximitySwitch = rootView.findViewById(R.id.proximitySensor);
        proximitySwitch.setOnCheckedChangeListener(this);

        automaticSpeakerSwitch = rootView.findViewById(R.id.automaticSpeaker);
        automaticSpeakerSwitch.setOnCheckedChangeListener(this);

        playAutomaticallySwitch = rootView.findViewById(R.id.playAutomatically);
        playAutomaticallySwitch.setOnCheckedChangeListener(this);

        waitPlaySwitch = rootView.findViewById(R.id.waitPlay);
        waitPlaySwitch.setOnCheckedChangeListener(this);

        bluetoothSwitch = rootView.findViewById(R.id.bluetooth);
        bluetoothSwitch.setOnCheckedChangeListener(this);

        realDeleteSwitch = rootView.findViewById(R.id.realDelete);
        realDeleteSwitch.setOnCheckedChangeListener(this);
    }

}
