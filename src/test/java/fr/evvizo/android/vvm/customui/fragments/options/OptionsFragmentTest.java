/*
 * Robolectric tests of the options destination in the main activity: sections that expand one at a
 * time, the language and night-mode dialogs, and the notification sound picker. Each test opens
 * the activity through openOptions, which registers its controller in OptionsTestHost.OPEN so
 * tearDown can destroy it. tearDown also restores the default night mode and locale, because both
 * are process-wide and would otherwise carry into later tests. The language and night-mode tests
 * stand in for a restart by building a fresh activity, from the intent the old one started or from
 * none. The language test then reads the drawer through drawer(), which SettingsFragmentTest also
 * calls.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.util.UserSettings;
import it.iliad.android.vvm.R;

@RunWith(RobolectricTestRunner.class)
public class OptionsFragmentTest {
    /**
     * Captured when the test instance is built, before any test switches the language, so tearDown
     * can put the device locale back.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void tearDown() {
        // The default night mode is a static AppCompat setting, so a mode picked in
        // nightModeSavedAndAppliedAfterRestart would reach every activity of the next test unless
        // it is reset here.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Locale.setDefault(defaultLocale);
        // Destroys every activity opened through openOptions or OptionsTestHost.show and empties
        // the list, so a later night-mode change finds none of them to recreate.
        OptionsTestHost.closeAll();
    }

    /**
     * Builds the main activity through its full lifecycle, with the given intent or none, then
     * navigates to the options destination. Passing in the intent an old activity started is how
     * the tests replay a restart.
     */
    private static CustomUiActionBarActivity openOptions(Intent intent) {
        ActivityController<CustomUiActionBarActivity> controller = Robolectric.buildActivity(CustomUiActionBarActivity.class, intent).setup();
        // Registered straight after setup, before any assertion can fail, so tearDown still
        // destroys it.
        OptionsTestHost.OPEN.add(controller);
        CustomUiActionBarActivity activity = controller.get();
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.fragment_nav_options);
        // Navigation is queued on the main looper, so without idling here findViewById would not
        // yet see the options views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Earlier tests' activities stay registered with AppCompat (never destroyed): a night-mode change would recreate them too. */
    @SuppressWarnings("unchecked")
    private static void forgetOtherActivities(CustomUiActionBarActivity current) {
        try {
            // Reads AppCompatDelegate's private static collection of weak references to live
            // delegates. It keeps only the current activity's delegate, so setDefaultNightMode
            // recreates that activity alone.
            java.lang.reflect.Field f = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            f.setAccessible(true);
            ((java.util.Collection<java.lang.ref.WeakReference<AppCompatDelegate>>) f.get(null)).removeIf(ref -> ref.get() != current.getDelegate());
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field surfaces as an IllegalStateException instead of silently
            // leaving the other activities registered.
            throw new IllegalStateException(e);
        }
    }

    /** The options destination: title, and one section open at a time. */
    @Test
    public void sectionsOpenOneAtATime() {
        CustomUiActionBarActivity activity = openOptions(null);
        // The toolbar title must match the options string, which shows that navigation reached the
        // destination before any section is clicked.
        assertEquals(activity.getString(R.string.fl_vvm_option), ((TextView) activity.findViewById(R.id.toolbarTextViewTitle)).getText().toString());
        activity.findViewById(R.id.appOptionTitleLayout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appOptionDetailsLayout).getVisibility());
        // Opening the line section must close the app section opened just before and leave the
        // voicemail section closed.
        activity.findViewById(R.id.lineConfigurationTitleLayout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lineOptionDetailsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appOptionDetailsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.voicemailOptionDetailsLayout).getVisibility());
    }

    /** English, Italiano, then Français chosen in Options: after each restart the drawer and the checks line read in it. */
    @Test
    public void languageChosenShowsAfterRestart() {
        CustomUiActionBarActivity activity = openOptions(null);
        int[] items = {1, 3, 0, 2}; // English, Italiano, Auto (the device's French), Français in the dialog
        String french = "Messages Archives Compte Consommation Options Annonce À propos";
        // drawers[i] and checks[i] are the texts expected after picking items[i], so the three
        // arrays must keep the same length and order.
        String[] drawers = {"Messages Archived Account Usage Options Greeting About",
                "Messaggi Archivio Account Consumi Opzioni Annuncio Informazioni", french, french};
        String[] checks = {"Running checks: Permissions", "Verifiche in corso: Autorizzazioni",
                "Vérifications en cours : Autorisations", "Vérifications en cours : Autorisations"};
        for (int i = 0; i < items.length; i++) {
            // Clicks the language row and then the list item. The choice only takes effect once
            // the dialog's positive button is pressed on the next line.
            OptionsTestHost.pick(activity.findViewById(R.id.languageLayout), items[i]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the activity act on the confirmation, which starts the intent used for the
            // restart.
            shadowOf(Looper.getMainLooper()).idle();
            // The intent the old activity started becomes the new activity's intent, and the new
            // activity is the one the next round clicks in.
            activity = openOptions(shadowOf(activity).getNextStartedActivity());
            assertEquals(drawers[i], drawer(activity));
            ProgressDialog progress = null;
            // The loop keeps the last ProgressDialog among all shown dialogs, so when several were
            // shown during the test the newest one is checked.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
            }
            // progress stays null if no ProgressDialog was shown, and the test fails here.
            assertEquals(checks[i], shadowOf(progress).getMessage().toString());
        }
    }

    /** The drawer entries' titles, space separated. */
    public static String drawer(CustomUiActionBarActivity activity) {
        // Titles are read in menu order from the navigation view's menu.
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // The separator is added only before items after the first. For example, a menu A, B,
            // C gives "A B C", with no leading or trailing space.
            titles.append(i == 0 ? "" : " ").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    /** Night mode chosen in its dialog is saved, and the restarted screen uses it. */
    @Test
    public void nightModeSavedAndAppliedAfterRestart() {
        CustomUiActionBarActivity activity = openOptions(null);
        // Reads the stored choice from the same default preferences the app writes, so the save is
        // checked apart from what the screen shows.
        UserSettings settings = new UserSettings(PreferenceManager.getDefaultSharedPreferences(activity), activity);
        // Must run before the pick; otherwise activities left over from earlier tests would be
        // recreated along with this one.
        forgetOtherActivities(activity);
        // Item 2 of the night-mode list must map to MODE_NIGHT_YES in the stored settings.
        OptionsTestHost.pick(activity.findViewById(R.id.nightMode), 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, settings.getNightMode());
        // A freshly built activity plays the restarted screen, and its configuration must carry
        // the night flag.
        Activity restarted = openOptions(null);
        // Masking uiMode isolates the night bits from the UI mode type bits that share the field.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, restarted.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /** The notification sound comes back from the ringtone picker and is stored as notif_sound. */
    @Test
    public void notificationSoundPicked() {
        CustomUiActionBarActivity activity = openOptions(null);
        activity.findViewById(R.id.voicemailNotification).performClick();
        // The click must start the system ringtone picker instead of changing the setting itself.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Feeds the picker's result back through the activity's result path, as if the user had
        // chosen this sound.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // The URI is stored in its string form under notif_sound in the default preferences.
        assertEquals(sound.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("notif_sound", null));
    }
}
