/*
 * Checks whether the app may modify system settings, but only on devices that
 * PermissionHelper.isBuggyAndroid6 flags. On other devices the advice is NO_GO, and
 * LaunchSequencer reports the step as OK without calling getStatus. A missing grant gives
 * KO_NON_BLOCKING. The sequencer then shows the dialog, whose button opens the write-settings
 * screen for this package, and it still goes on to later checks.
 */
package fr.evvizo.android.vvm.customui.launchscreens.devicechecks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.util.PermissionHelper;

import it.iliad.android.vvm.R;

public class WriteSettingsCheck implements TestReport
{
	private static final AppLogger log = AppLogger.forClass(WriteSettingsCheck.class);
	
	/**
	 * The application context supplies the message text, while the activity builds the dialog and
	 * starts the settings screen.
	 */
	private Context appContext;

    private Activity activity;

    @Override
    public int getTestStringId() {

    	log.debug("getTestString "+activity.getString(R.string.fl_mobile_writesettings));
        return R.string.fl_mobile_writesettings;
    }

    public WriteSettingsCheck(Activity activity)
    {
    	this.activity = activity;
    	appContext = activity.getApplicationContext();
    	PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());


    }


    @Override
    public AlertDialog getInformationDialog() {

        AlertDialog.Builder informationDialogBuilder = new AlertDialog.Builder(activity);
        getTestStringId();
        informationDialogBuilder.setTitle(R.string.fl_mobile_writesettings);
        informationDialogBuilder.setMessage(appContext.getString(R.string.test_writesettings_messages));


        // Opens the write settings screen for this app
        informationDialogBuilder.setPositiveButton(activity.getString(R.string.dialog_button_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                Intent permsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" URI opens the write-settings entry for this app rather than the
                // general list.
                permsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(permsIntent);
            }
        });
        return informationDialogBuilder.create();
    }

    @Override
    public TestAdvice getAdvice() {
        // Only devices this helper flags return GO and run the check; every other device skips it.
        PermissionHelper permissionHelper = new PermissionHelper();
        if(permissionHelper.isBuggyAndroid6())
            return TestAdvice.GO;
        else
        return TestAdvice.NO_GO;
    }

    @Override
    @TargetApi(23)
    public TestStatus getStatus() {

        return Settings.System.canWrite(activity.getApplicationContext()) ?
                TestStatus.OK : TestStatus.KO_NON_BLOCKING;


    }

    @Override
    public ProgressDialog getDialog() {
        // LaunchSequencer asks for a progress dialog only on GO_LONG advice, which this check
        // never returns.
        return null;
    }

}
