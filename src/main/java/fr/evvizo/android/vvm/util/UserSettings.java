/*
 * Reads and writes the app's user preferences from a SharedPreferences store, most of them under
 * keys taken from string resources and the night mode under a literal key. Each getter supplies
 * its own default when the key is absent, and each setter writes one value with an asynchronous
 * apply.
 */
package fr.evvizo.android.vvm.util;

import android.content.Context;
import android.content.SharedPreferences;

import it.iliad.android.vvm.R;

public class UserSettings {

    /**
     * The context is kept only to resolve the preference key strings from resources.
     */
    private final SharedPreferences mPreferences ;
    private final Context mContext ;

    public UserSettings(SharedPreferences preferences, Context context) {
        mPreferences = preferences ;
        mContext = context ;
    }

    public String getLanguage() {
        // Null means no language has been stored.
        return mPreferences.getString(mContext.getString(R.string.prefkey_language), null) ;
    }

    public int getNightMode() {
        // -1 is returned until a mode has been stored; the literal key must stay equal to the one
        // in setNightMode.
        return mPreferences.getInt("NIGHT_MODE", -1) ;
    }

    public boolean isAutoplay() {
        return mPreferences.getBoolean(mContext.getString(R.string.prefkey_autoplay), false) ;
    }

    public boolean isAutospeaker() {
        // Unlike autoplay, which defaults to false, this and the following flags default to true.
        return mPreferences.getBoolean(mContext.getString(R.string.prefkey_autospeaker), true) ;
    }

    public boolean isBluetooth() {
        return mPreferences.getBoolean(mContext.getString(R.string.prefkey_bluetooth), true) ;
    }

    public boolean isProxSensor() {
        return mPreferences.getBoolean(mContext.getString(R.string.prefkey_proxsensor), true) ;
    }

    public boolean isRealDelete() {
        return mPreferences.getBoolean(mContext.getString(R.string.prefkey_realdelete), true) ;
    }

    public boolean isWaitPlay() {
        return mPreferences.getBoolean(mContext.getString(R.string.prefkey_waitplay), true) ;
    }

    public void setAutoplay(boolean isAutoplay) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putBoolean(mContext.getString(R.string.prefkey_autoplay), isAutoplay) ;
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        e.apply() ;
    }

    public void setAutospeaker(boolean isAutospeaker) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putBoolean(mContext.getString(R.string.prefkey_autospeaker), isAutospeaker) ;
        e.apply() ;
    }

    public void setBluetooth(boolean isBluetooth) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putBoolean(mContext.getString(R.string.prefkey_bluetooth), isBluetooth) ;
        e.apply() ;
    }

    /**
     * Called by PermissionHelper with false when fine location is denied; this class has no getter
     * for the key.
     */
    public void setBetterEvviZo(boolean isBetterEvviZo) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putBoolean(mContext.getString(R.string.prefkey_betterfreemobile), isBetterEvviZo) ;
        e.apply() ;
    }

    public void setLanguage(String language) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putString(mContext.getString(R.string.prefkey_language), language) ;
        e.apply() ;
    }

    public void setNightMode(int mode) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putInt("NIGHT_MODE", mode) ;
        e.apply() ;
    }

    public void setProxSensor(boolean isProxSensor) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putBoolean(mContext.getString(R.string.prefkey_proxsensor), isProxSensor) ;
        e.apply() ;
    }

    public void setRealDelete(boolean isRealDelete) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putBoolean(mContext.getString(R.string.prefkey_realdelete), isRealDelete) ;
        e.apply() ;
    }

    public void setWaitPlay(boolean isWaitPlay) {
        SharedPreferences.Editor e = mPreferences.edit() ;
        e.putBoolean(mContext.getString(R.string.prefkey_waitplay), isWaitPlay) ;
        e.apply() ;
    }

    @Override
    public String toString() {
        // Prints the preferences and context objects themselves, not the stored values.
        return "UserSettings{" + "mPreferences=" + mPreferences + ", mContext=" + mContext + '}';
    }
}
