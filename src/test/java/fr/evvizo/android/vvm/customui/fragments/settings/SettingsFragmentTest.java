/*
 * Robolectric tests of the preference screens: the headers and their categories, the
 * call-forwarding and line lists that dial service codes, and the language change that relaunches
 * the app. open() builds the preferences activity with the fragment extras a header click carries,
 * and fragment() takes the first fragment it hosts. Every test therefore reads preferences from
 * the SettingsFragment that the category argument selected. The language test intercepts
 * System.exit with a SecurityManager. It then follows the scheduled alarm to the launcher and the
 * main screen, and reads the drawer through OptionsFragmentTest.drawer.
 */
package fr.evvizo.android.vvm.customui.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.customui.activities.VVMPreferencesActivity;
import fr.evvizo.android.vvm.customui.fragments.options.OptionsFragmentTest;
import fr.evvizo.android.vvm.customui.launchscreens.FirstLaunchActivity;
import it.iliad.android.vvm.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** Opens the category as its header does, and returns the activity. */
    private static VVMPreferencesActivity open(int category) {
        Bundle args = new Bundle();
        // The fragment receives the category as the resolved string, not as the resource id.
        args.putString("category", RuntimeEnvironment.getApplication().getString(category));
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity show SettingsFragment directly with these
        // arguments, instead of the header list.
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        VVMPreferencesActivity activity = Robolectric.buildActivity(VVMPreferencesActivity.class, intent).setup().get();
        // Idles so the fragment is attached and its preferences are inflated before any lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SettingsFragment fragment(VVMPreferencesActivity activity) {
        // Relies on SettingsFragment being the first fragment in the framework fragment manager.
        return (SettingsFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Four headers, each opening its category with the preferences the code binds. */
    @Test
    public void eachCategoryOpens() {
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders fills the given list; the activity is built only so it can be called.
        Robolectric.buildActivity(VVMPreferencesActivity.class).setup().get().onBuildHeaders(headers);
        assertEquals(4, headers.size());

        // Each pair is a header title and one preference key expected on that category's screen.
        int[][] keys = {{R.string.pref_header_renvois, R.string.prefkey_renvoi_raz}, {R.string.pref_header_line, R.string.prefkey_displaymocnb},
                {R.string.pref_header_player, R.string.prefkey_autospeaker}, {R.string.pref_header_othersettings, R.string.prefkey_my_mobile}};
        for (int[] category : keys) {
            VVMPreferencesActivity activity = open(category[0]);
            // findPreference returns null when the key is not on that screen, so a wrong category
            // fails here.
            assertNotNull(fragment(activity).findPreference(activity.getString(category[1])));
        }
        // the hidden network option is taken off the other-settings screen
        VVMPreferencesActivity other = open(R.string.pref_header_othersettings);
        assertNull(fragment(other).findPreference(other.getString(R.string.prefkey_betterfreemobile)));
    }

    /** Forwarding and line lists dial their codes. */
    @Test
    public void listChangesDialCodes() {
        VVMPreferencesActivity activity = open(R.string.pref_header_renvois);
        ListPreference noResponse = (ListPreference) fragment(activity).findPreference(activity.getString(R.string.prefkey_renvoi_noresponse));
        // Calls the change listener directly, as the list would on a selection, without going
        // through the dialog.
        noResponse.getOnPreferenceChangeListener().onPreferenceChange(noResponse, "20");
        // The dialled code arrives as the scheme-specific part of the next started intent's URI.
        // With value 20, the code carries the forwarding number and ends in **20#.
        assertEquals(" **61*+395550001234**20#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        noResponse.getOnPreferenceChangeListener().onPreferenceChange(noResponse, "100");
        // Value 100 gives the deactivation code instead of an activation code.
        assertEquals(" ##61#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());

        activity = open(R.string.pref_header_line);
        ListPreference waiting = (ListPreference) fragment(activity).findPreference(activity.getString(R.string.prefkey_double_appel));
        waiting.getOnPreferenceChangeListener().onPreferenceChange(waiting, "1");
        // peek leaves the intent queued, so the next line can still take it.
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).peekNextStartedActivity().getAction());
        // Value 1 yields *43#.
        assertEquals(" *43#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    /** English chosen in the other settings: the app schedules its relaunch and exits (refused here); relaunched, the main screen reads in English. */
    @Test
    public void languageChangeRelaunchesTheAppInThatLanguage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // Marks the first launch as already shown, so the relaunched launcher goes on to the main
        // screen instead of the wizard.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.sharedpref_firstlaunchdisplayed), 1).commit();
        VVMPreferencesActivity activity = open(R.string.pref_header_othersettings);
        ListPreference language = (ListPreference) fragment(activity).findPreference(activity.getString(R.string.prefkey_language));
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        // Preferences appear as rows of the fragment's list view. The loop finds the language
        // row's position so it can be clicked as a user would.
        int row = 0;
        while (list.getAdapter().getItem(row) != language) {
            row++;
        }

        // Counted down when the app calls System.exit, so this thread can wait for the exit.
        CountDownLatch exit = new CountDownLatch(1);
        // checkPermission is overridden to do nothing, so installing this manager stops only exits
        // and nothing else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit.countDown();
                // Throwing keeps the JVM running; the app's exit call ends in this exception
                // instead.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            list.performItemClick(null, row, row);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Item 0 of the language dialog is the English entry the test chooses.
            shadowOf(dialog).clickOnItem(0);
            // the list posts its dismiss on the dialog's view, which is never attached here
            dialog.dismiss();
            // Runs the posted work that schedules the relaunch and calls exit.
            shadowOf(Looper.getMainLooper()).idle();
            // Fails if exit is not reached within 10 s.
            assertTrue(exit.await(10, TimeUnit.SECONDS));
        } finally {
            // Removed in finally, so a failure cannot leave exits blocked for later tests.
            System.setSecurityManager(null);
        }

        // The relaunch is the PendingIntent of the next alarm set on AlarmManager; its saved
        // intent names the launcher.
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        Intent relaunch = shadowOf(alarm).getSavedIntent();
        assertEquals(FirstLaunchActivity.class.getName(), relaunch.getComponent().getClassName());
        FirstLaunchActivity launcher = Robolectric.buildActivity(FirstLaunchActivity.class, relaunch).setup().get();
        // The launcher sees that the first launch is done and starts the main activity, and that
        // intent builds the restarted screen.
        Intent main = shadowOf(launcher).getNextStartedActivity();
        CustomUiActionBarActivity restarted = Robolectric.buildActivity(CustomUiActionBarActivity.class, main).setup().get();
        // English drawer titles show that the relaunched app uses the chosen language.
        assertEquals("Messages Archived Account Usage Options Greeting About", OptionsFragmentTest.drawer(restarted));
    }
}
