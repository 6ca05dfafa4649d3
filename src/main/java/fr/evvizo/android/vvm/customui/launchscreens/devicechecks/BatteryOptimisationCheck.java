/*
 * Reports whether Android (6.0 and later) still applies battery optimisation to this app, and
 * offers a dialog that asks the user to exempt it. getAdvice and getStatus each run the same probe
 * again. When optimisation is off, the advice is NO_GO, and LaunchSequencer then records the step
 * as OK without showing a dialog. When it is on, the status is KO_NON_BLOCKING, so the sequencer
 * shows getInformationDialog and goes on. A preference flag is cleared when the exemption screen
 * can't be opened, and this makes the probe report off on later launches.
 */
package fr.evvizo.android.vvm.customui.launchscreens.devicechecks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;

import it.iliad.android.vvm.R;

public class BatteryOptimisationCheck implements TestReport
{
	private static final AppLogger log = AppLogger.forClass(BatteryOptimisationCheck.class);
	
	private Context context;
	/**
	 * Holds the IS_BATTERY_OPTIM_AVAILABLE flag, which the probe reads and the dialog button may
	 * clear.
	 */
	private SharedPreferences prefs;

    public BatteryOptimisationCheck(Context context)
    {
    	this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    public int getTestStringId() {
        return R.string.dialog_battery_title;
    }

    /**
     * Returns true only when three things hold: the API level is at least 23, the flag is true (an
     * absent flag counts as true), and PowerManager says the package is not exempt. A null
     * PowerManager gives false.
     */
    private boolean isBatteryOptimisationActive()
    {

    	log.debug("testPowerManager...");
    	final String pkgName = this.context.getPackageName();

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && prefs.getBoolean("IS_BATTERY_OPTIM_AVAILABLE", true))
		{
			{
				PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
				if (pm!=null && !pm.isIgnoringBatteryOptimizations(pkgName))
				{
					return true;
				}
			}
		}
		return false;
    }

    @Override
    public AlertDialog getInformationDialog() {

        AlertDialog.Builder informationDialogBuilder = new AlertDialog.Builder(context);
        informationDialogBuilder.setTitle(context.getString(R.string.dialog_battery_title));
        informationDialogBuilder.setMessage(context.getString(R.string.dialog_battery_please_clic_yes));
        
        informationDialogBuilder.setPositiveButton(context.getString(R.string.dialog_button_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            	Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The "package:" URI makes the system request screen target this app alone.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                try {
                	 context.startActivity(intent);
                } catch(Exception e) {
                	// Any exception from startActivity lands here, such as no screen handling the
                	// action. The user gets a toast, and the flag is written synchronously by
                	// commit.
                	log.error("Can't manage BatteryOptimisation", e);
                	Toast.makeText(context, context.getString(R.string.toast_mobile_not_ok), Toast.LENGTH_LONG).show();
					// We should not display this dialog AGAIN at next launch
					SharedPreferences.Editor ed = prefs.edit();
					ed.putBoolean("IS_BATTERY_OPTIM_AVAILABLE", false);
					ed.commit();
                }
                // Reached whether or not the settings screen opened.
                dialog.dismiss();
            }
        });
        return informationDialogBuilder.create();
    }

	@Override
	public TestStatus getStatus()
	{
		// KO_NON_BLOCKING lets the sequence carry on to later checks instead of ending it.
		return	isBatteryOptimisationActive() ? TestStatus.KO_NON_BLOCKING : TestStatus.OK;
	}

	@Override
	public TestAdvice getAdvice()
	{
		boolean optimisationActive = isBatteryOptimisationActive();
		log.debug("getTestType = "+optimisationActive);
		return optimisationActive ? TestAdvice.GO : TestAdvice.NO_GO;
	}

    @Override
    public ProgressDialog getDialog() {
        // LaunchSequencer asks for a progress dialog only on GO_LONG advice, which this check
        // never returns.
        return null;
    }

}
