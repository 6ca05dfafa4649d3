/*
 * Checks the app's runtime permissions and stops the launch sequence when any of them is missing.
 * On API 23 and later the advice is GO. Below that it is NO_GO, and LaunchSequencer then reports
 * OK without ever calling getStatus. On KO_BLOCKING the sequencer shows getInformationDialog and
 * ends the remaining checks. The dialog's button opens this app's system details screen so the
 * user can grant the permissions there.
 */
package fr.evvizo.android.vvm.customui.launchscreens.devicechecks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.util.PermissionHelper;

import it.iliad.android.vvm.R;

public class PermissionsCheck implements TestReport
{
	private static final AppLogger log = AppLogger.forClass(PermissionsCheck.class);

    private Activity activity;

    @Override
    public int getTestStringId() {

    	// Resolves the string only for the log, so this call needs a live activity.
    	log.debug("getTestString "+activity.getString(R.string.fl_mobile_permissions));
        return R.string.fl_mobile_permissions;
    }

    public PermissionsCheck(Activity activity)
    {
    	this.activity = activity;
    	PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());


    }


    @Override
    public AlertDialog getInformationDialog() {

        AlertDialog.Builder informationDialogBuilder = new AlertDialog.Builder(activity);
        getTestStringId();
        informationDialogBuilder.setTitle(R.string.fl_mobile_permissions);
        informationDialogBuilder.setMessage(activity.getString(R.string.test_permissions_messages));


        // Opens the application details screen to grant the permissions
        informationDialogBuilder.setPositiveButton(activity.getString(R.string.dialog_button_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                // The details screen is started in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        return informationDialogBuilder.create();
    }

    @Override
    public TestAdvice getAdvice() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        return TestAdvice.GO;
        else
            return TestAdvice.NO_GO;
    }

    @Override
    public TestStatus getStatus() {
        PermissionHelper ph = new PermissionHelper();
        // Delegates to PermissionHelper with the application context. A false result becomes
        // KO_BLOCKING, which is the only outcome that ends the sequence early.
        return ph.areAllPermissionsGranted(activity.getApplicationContext(), 0) ?
                TestStatus.OK : TestStatus.KO_BLOCKING;


    }

    @Override
    public ProgressDialog getDialog() {
        // Never used by LaunchSequencer, which asks only on GO_LONG advice.
        return null;
    }

}
