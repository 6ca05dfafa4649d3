/*
 * Shows option fragments in OptionsTestHost and checks what their controls produce: the codes
 * dialled for line services and call forwarding, and the preference values written by the message
 * switches. OptionsTestHost.pick picks a choice index on a layout, and nextCall returns the number
 * of a call the host recorded. In the forwarding test, reset dials three calls and nextCall
 * returns them latest first. The switch test reads the values through UserSettings, both before
 * and after toggling each switch once. tearDown closes all the hosts after each test.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.evvizo.android.vvm.util.UserSettings;
import it.iliad.android.vvm.R;

@RunWith(RobolectricTestRunner.class)
public class OptionScreensTest {

    @org.junit.After
    public void tearDown() {
        // Closes every host opened by show, so no fragment lives on into the next test.
        OptionsTestHost.closeAll();
    }

    /** Line services: hide number on, call waiting off, dialled as ACTION_CALL codes. */
    @Test
    public void lineCodesAreDialled() {
        OptionsTestHost host = OptionsTestHost.show(new OptionLineFragment());
        // Choice 1 on the hide-number layout turns the service on, and choice 0 on call waiting
        // turns it off.
        OptionsTestHost.pick(host.findViewById(R.id.hideNumberLayout), 1);
        assertEquals(" *31#", host.nextCall());
        OptionsTestHost.pick(host.findViewById(R.id.doubleCallLayout), 0);
        assertEquals(" #43#", host.nextCall());
    }

    /** Call forwarding: set a no-response delay, check the busy forward, reset all three. */
    @Test
    public void forwardingCodesAreDialled() {
        OptionsTestHost host = OptionsTestHost.show(new OptionVoicemailForwardFragment());
        // Choice 5 on the no-response chip gives a call whose code ends in a delay of 20, as the
        // expected string shows.
        OptionsTestHost.pick(host.findViewById(R.id.chip_action_set_no_response), 5);
        assertEquals(" **61*+390000000000**20#", host.nextCall());
        OptionsTestHost.pick(host.findViewById(R.id.chip_action_set_busy), 0);
        // Choice 0 on the busy chip dials the erase code for busy forwarding.
        assertEquals(" ##67#", host.nextCall());
        host.findViewById(R.id.chip_action_check_busy).performClick();
        assertEquals(" *#67#", host.nextCall());

        host.findViewById(R.id.buttonReset).performClick();
        // The idle lets the reset confirmation dialog appear before its positive button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset dials one code for each of the three forwarding cases.
        assertEquals(" **62*+390000000000#", host.nextCall()); // latest first
        assertEquals(" **67*+390000000000#", host.nextCall());
        assertEquals(" **61*+390000000000**20#", host.nextCall());
    }

    /** Each message switch writes the setting the player reads. */
    @Test
    public void messageSwitchesAreSaved() {
        OptionsTestHost host = OptionsTestHost.show(new OptionMessageFragment());
        // Reads the same default preferences that the fragment's switches write.
        UserSettings settings = new UserSettings(PreferenceManager.getDefaultSharedPreferences(host), host);
        // The defaults are all on except autoplay.
        assertTrue(settings.isProxSensor() && settings.isAutospeaker() && settings.isWaitPlay()
                && settings.isBluetooth() && settings.isRealDelete() && !settings.isAutoplay());
        // Toggling each switch once flips its setting, so every value should be reversed below.
        for (int id : new int[] {R.id.proximitySensor, R.id.automaticSpeaker, R.id.playAutomatically,
                R.id.waitPlay, R.id.bluetooth, R.id.realDelete}) {
            ((Switch) host.findViewById(id)).toggle();
        }
        assertFalse(settings.isProxSensor() || settings.isAutospeaker() || settings.isWaitPlay()
                || settings.isBluetooth() || settings.isRealDelete());
        assertTrue(settings.isAutoplay());
    }
}
