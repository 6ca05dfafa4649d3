package fr.evvizo.android.vvm.customui.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import fr.evvizo.android.vvm.customui.activities.VVMPreferencesActivity;
import it.iliad.android.vvm.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** Opens the category as its header does, and returns the activity. */
    private static VVMPreferencesActivity open(int category) {
        Bundle args = new Bundle();
        args.putString("category", RuntimeEnvironment.getApplication().getString(category));
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        VVMPreferencesActivity activity = Robolectric.buildActivity(VVMPreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SettingsFragment fragment(VVMPreferencesActivity activity) {
        return (SettingsFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Four headers, each opening its category with the preferences the code binds. */
    @Test
    public void eachCategoryOpens() {
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        Robolectric.buildActivity(VVMPreferencesActivity.class).setup().get().onBuildHeaders(headers);
        assertEquals(4, headers.size());

        int[][] keys = {{R.string.pref_header_renvois, R.string.prefkey_renvoi_raz}, {R.string.pref_header_line, R.string.prefkey_displaymocnb},
                {R.string.pref_header_player, R.string.prefkey_autospeaker}, {R.string.pref_header_othersettings, R.string.prefkey_my_mobile}};
        for (int[] category : keys) {
            VVMPreferencesActivity activity = open(category[0]);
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
        noResponse.getOnPreferenceChangeListener().onPreferenceChange(noResponse, "20");
        assertEquals(" **61*+395550001234**20#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        noResponse.getOnPreferenceChangeListener().onPreferenceChange(noResponse, "100");
        assertEquals(" ##61#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());

        activity = open(R.string.pref_header_line);
        ListPreference waiting = (ListPreference) fragment(activity).findPreference(activity.getString(R.string.prefkey_double_appel));
        waiting.getOnPreferenceChangeListener().onPreferenceChange(waiting, "1");
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).peekNextStartedActivity().getAction());
        assertEquals(" *43#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }
}
