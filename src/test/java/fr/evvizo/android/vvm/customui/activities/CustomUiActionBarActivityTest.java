/*
 * Runs the main screen CustomUiActionBarActivity with its navigation host and drawer. It borrows
 * provisioning and voicemail-insert helpers from CustomUiPlayerActivityTest. Every controller made
 * by open() is recorded and passed to CustomUiPlayerActivityTest.close in tearDown. The tests
 * cover the list and the player intent it starts, and drawer navigation with its single title.
 * They also cover About diagnostics and status work, a permission arriving after the screen
 * exists, the locale relaunch, and the download-complete receiver count after a resume.
 */
package fr.evvizo.android.vvm.customui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.telephony.CarrierConfigManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import fr.evvizo.android.vvm.customui.ArchiveStore;
import fr.evvizo.android.vvm.customui.activities.contract.model.MessageInfo;
import fr.evvizo.android.vvm.customui.fragments.about.AboutFragment;
import fr.evvizo.android.vvm.customui.fragments.account.AccountFragment;
import fr.evvizo.android.vvm.customui.fragments.greeting.NewGreetingFragment;
import fr.evvizo.android.vvm.customui.fragments.messages.MessageFragment;
import fr.evvizo.android.vvm.customui.fragments.options.OptionsFragment;
import fr.evvizo.android.vvm.customui.fragments.usage.UsageFragment;
import it.iliad.android.vvm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class CustomUiActionBarActivityTest {
    /**
     * Controllers are kept in the order opened; the last test reaches its activity as index 0.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        CustomUiPlayerActivityTest.close(opened);
    }

    private CustomUiActionBarActivity open() {
        ActivityController<CustomUiActionBarActivity> controller = Robolectric.buildActivity(CustomUiActionBarActivity.class).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The carrier configuration the device has (no carrier visual-voicemail package). */
    private static void carrierConfig(Application app) {
        // Subscription id 1 is made the default and given a config whose carrier VVM package is an
        // empty string.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        PersistableBundle config = new PersistableBundle();
        config.putString(CarrierConfigManager.KEY_CARRIER_VVM_PACKAGE_NAME_STRING, "");
        shadowOf(app.getSystemService(CarrierConfigManager.class)).setConfigForSubId(1, config);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The navigation host's primary navigation fragment is the fragment of the current
     * destination.
     */
    private static Fragment shown(CustomUiActionBarActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Triggers the drawer item as a tap would. Idling lets the navigation transaction complete
     * before the caller looks at the shown fragment.
     */
    private static void select(CustomUiActionBarActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void listsTheVoicemailsOpensOneAndNavigatesThroughTheDrawer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomUiPlayerActivityTest.provision(app);
        carrierConfig(app);
        // voicemail returns the row id; this first row is inserted as read and the second as
        // unread.
        long first = CustomUiPlayerActivityTest.voicemail(app, "31", 1);
        CustomUiPlayerActivityTest.voicemail(app, "32", 0);
        ContentValues archive = new ContentValues();
        archive.put("userid", CustomUiPlayerActivityTest.USER);
        archive.put("number", "0699887766");
        archive.put("date", 1600000000000L);
        archive.put("duration", 4L);
        archive.put("source_data", "12");
        // The archive belongs to the same user. It must not appear in the main list, only on the
        // archived screen.
        app.getContentResolver().insert(ArchiveStore.ARCHIVES_URI, archive);

        CustomUiActionBarActivity activity = open();
        // Idling lets the list load its rows before the adapter is read.
        idle();
        assertTrue(shown(activity) instanceof MessageFragment);
        ListView list = shown(activity).getView().findViewById(R.id.messages_list);
        // Two voicemails; the archive is not counted.
        assertEquals(2, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.message_item_name);
        assertEquals(CustomUiPlayerActivityTest.NUMBER, name.getText().toString());

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomUiPlayerActivity.class.getName(), player.getComponent().getClassName());
        long id = player.getLongExtra("_id", -1);
        // The test does not assume which row is at position 0. It compares the returned _id to the
        // first id to know which source_data to expect.
        assertEquals(id == first ? "31" : "32", player.getStringExtra("source_data"));
        assertEquals(CustomUiPlayerActivityTest.NUMBER, player.getStringExtra("number"));
        assertEquals(CustomUiPlayerActivityTest.USER, player.getStringExtra("userid"));
        assertEquals("LIST", player.getStringExtra("OPENER"));

        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        // ids and screens are paired by index. The archived entry also uses MessageFragment.
        int[] ids = {R.id.fragment_nav_archived, R.id.fragment_nav_account, R.id.fragment_nav_usage,
                R.id.fragment_nav_options, R.id.fragment_nav_greeting, R.id.fragment_nav_about};
        Class<?>[] screens = {MessageFragment.class, AccountFragment.class, UsageFragment.class,
                OptionsFragment.class, NewGreetingFragment.class, AboutFragment.class};
        for (int i = 0; i < ids.length; i++) {
            select(activity, ids[i]);
            assertEquals(ids[i], nav.getCurrentDestination().getId());
            assertTrue(screens[i].isInstance(shown(activity)));
            assertNotNull(shown(activity).getView());
            // one title: the code's own title view, none from the toolbar
            assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            assertFalse(((TextView) activity.findViewById(R.id.toolbarTextViewTitle)).getText().toString().isEmpty());
            // Index 0 is the archived screen, which lists only the one archive.
            if (i == 0) {
                ListView archived = shown(activity).getView().findViewById(R.id.messages_list);
                assertEquals(1, archived.getAdapter().getCount());
            }
            // Index 1 is the account screen. A connected Wi-Fi network is set and
            // CONNECTIVITY_ACTION broadcast, after which the wifi view must be visible.
            if (i == 1) {
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                idle();
                assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi).getVisibility());
            }
        }
    }

    @Test
    public void aboutShowsTheDiagnosticsAndAsksTheStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomUiPlayerActivityTest.provision(app);
        carrierConfig(app);
        // The line number set here is what the diagnostics text shows after MSISDN:.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("0601020304");

        CustomUiActionBarActivity activity = open();
        select(activity, R.id.fragment_nav_about);
        TextView diagnostics = activity.findViewById(R.id.myMobileTextView);
        assertTrue(diagnostics.getText().toString().contains("MSISDN:0601020304"));
        assertEquals(app.getString(R.string.about), ((TextView) activity.findViewById(R.id.toolbarTextViewTitle)).getText().toString());

        activity.findViewById(R.id.status).performClick();
        idle();
        // Tapping status enqueues unique work named TAG_STATUS_WORKER. get() blocks until
        // WorkManager answers.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("TAG_STATUS_WORKER").get().size());
    }

    /** The phone permission granted during the launch checks, after the screen was made: a tapped message opens. */
    @Test
    public void messageOpensWhenThePhonePermissionCameAfterTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike the other tests, the screen is built before provisioning, so the account appears
        // only afterwards.
        CustomUiActionBarActivity activity = open();
        CustomUiPlayerActivityTest.provision(app);
        long id = CustomUiPlayerActivityTest.voicemail(app, "33", 1);
        // showMessage is called directly with a MessageInfo rather than through a list tap. The
        // player intent carries the user under the USERID key.
        activity.showMessage(new MessageInfo(app, CustomUiPlayerActivityTest.USER, id, CustomUiPlayerActivityTest.NUMBER,
                1700000000000L, 7L, 0, 0, "33", 1));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomUiPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(CustomUiPlayerActivityTest.USER, player.getStringExtra("USERID"));
    }

    /** US English chosen: the screen takes en-US, and its relaunch stays in the back stack under the player. */
    @Test
    public void usEnglishAppliesAndTheRelaunchStaysInHistory() {
        Application app = RuntimeEnvironment.getApplication();
        // The language is stored before open, so the activity's creation applies it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.prefkey_language), "en_US").commit();
        CustomUiActionBarActivity activity = open();
        assertEquals(Locale.US, Locale.getDefault());
        // setLocale(true) starts a relaunch of the same activity. A zero FLAG_ACTIVITY_NO_HISTORY
        // bit keeps it in the back stack.
        activity.setLocale(true);
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomUiActionBarActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(0, relaunch.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    /** The usual carrier configuration names no voicemail package; the screen listens once for its download. */
    @Test
    public void aboutShowsWithNoCarrierVvmPackageAndListensOnceAfterAResume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomUiPlayerActivityTest.provision(app);
        // No carrierConfig call here, so the About screen is built without the configured
        // subscription.
        select(open(), R.id.fragment_nav_about);
        // A pause and resume runs the registration again. The filter below must still find exactly
        // one receiver for ACTION_DOWNLOAD_COMPLETE.
        opened.get(0).pause().resume();
        idle();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count());
    }
}
