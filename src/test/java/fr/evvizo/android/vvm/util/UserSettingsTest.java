/*
 * Checks UserSettings against the default shared preferences. With nothing stored, it gives a null
 * language, autoplay off, real delete on and night mode -1. After values are written under the
 * resource keys, its getters return them, and setWaitPlay stores false under the wait-play key.
 * isBluetooth still gives true, though its key is never set.
 */
package fr.evvizo.android.vvm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.iliad.android.vvm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    @Test
    public void readsWhatThePreferenceKeysHold() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        UserSettings settings = new UserSettings(prefs, context);
        // unset: defaults
        assertNull(settings.getLanguage());
        assertFalse(settings.isAutoplay());
        assertTrue(settings.isRealDelete());
        assertEquals(-1, settings.getNightMode());

        prefs.edit().putString(context.getString(R.string.prefkey_language), "it")
                .putBoolean(context.getString(R.string.prefkey_autoplay), true)
                .putBoolean(context.getString(R.string.prefkey_realdelete), false)
                .putBoolean(context.getString(R.string.prefkey_proxsensor), false).commit();
        settings.setWaitPlay(false);
        assertEquals("it", settings.getLanguage());
        assertTrue(settings.isAutoplay());
        assertFalse(settings.isRealDelete());
        assertFalse(settings.isProxSensor());
        assertFalse(prefs.getBoolean(context.getString(R.string.prefkey_waitplay), true));
        assertTrue(settings.isBluetooth());
    }
}
