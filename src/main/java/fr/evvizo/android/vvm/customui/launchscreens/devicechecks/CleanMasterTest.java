/*
 * Reports a launch-screen device check on whether one hard-coded package is installed on the
 * device. getStatus asks PackageManager for that package and returns KO_NON_BLOCKING if it
 * resolves, or OK if it does not. getAdvice lets a stored boolean preference turn the check into
 * NO_GO. The check supplies neither a progress dialog nor an information dialog.
 */
package fr.evvizo.android.vvm.customui.launchscreens.devicechecks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;

import it.iliad.android.vvm.R;

public class CleanMasterTest implements TestReport {
    private Context context;
    /**
     * Default SharedPreferences of the given context, read only by getAdvice.
     */
    private SharedPreferences preferences;

    public CleanMasterTest(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    public ProgressDialog getDialog() {
        return null;
    }

    @Override
    public AlertDialog getInformationDialog() {
        return null;
    }

    @Override
    public TestAdvice getAdvice() {
        // The key comes from a string resource, and a missing entry counts as false, so the result
        // is GO unless the flag was stored as true.
        if (this.preferences.getBoolean(this.context.getString(R.string.skipCleanMaster), false)) {
            return TestAdvice.NO_GO;
        }
        return TestAdvice.GO;
    }

    @Override
    public TestStatus getStatus() {
        PackageManager packageManager = this.context.getPackageManager();
        // Starts as true because only a NameNotFoundException from the lookup clears it; any other
        // exception from getPackageInfo propagates to the caller.
        boolean installed = true;
        try {
            // Only whether the lookup throws matters here; the returned info and the flags
            // argument 1 have no effect on the result.
            packageManager.getPackageInfo("com.cleanmaster.mguard", 1);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (installed) {
            return TestStatus.KO_NON_BLOCKING;
        }
        return TestStatus.OK;
    }

    @Override
    public int getTestStringId() {
        return R.string.fl_mobile_soft_cmsecurity;
    }
}
