/*
 * Checks that the device has a connected active network and stops the launch sequence when it has
 * none. getStatus saves its result in lastResult, and getInformationDialog reads it to pick the
 * message. The dialog therefore reflects the latest getStatus call; LaunchSequencer makes that
 * call on a background task and builds the dialog afterwards.
 */
package fr.evvizo.android.vvm.customui.launchscreens.devicechecks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;

import it.iliad.android.vvm.R;

public class MobileDataCheck implements TestReport 
{
    private static final AppLogger log = AppLogger.forClass(MobileDataCheck.class);

    private Context context;

    /**
     * Starts as UNKOWN, so a dialog built before any getStatus call shows the unknown-state text.
     */
    private TestReport.TestStatus lastResult = TestReport.TestStatus.UNKOWN;

    public MobileDataCheck(Context context) {
        this.context = context;
    }

    @Override
    public int getTestStringId() {
        return R.string.fl_mobile_data;
    }

    @Override
    public TestReport.TestStatus getStatus() {
        TestReport.TestStatus result = TestReport.TestStatus.OK;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivity.getActiveNetworkInfo();

        // Any connected network passes, whatever its type. A null info (no active network) or a
        // disconnected one gives KO_BLOCKING, and LaunchSequencer then jumps straight to
        // completion.
        if ((info == null || !info.isConnected()))
            result = TestReport.TestStatus.KO_BLOCKING;

        lastResult = result;

        return result;
    }

    @Override
    public TestReport.TestAdvice getAdvice() {
        // GO means the step is never skipped.
        return TestReport.TestAdvice.GO;
    }

    @Override
    public ProgressDialog getDialog() {
        return null;
    }

    @Override
    public AlertDialog getInformationDialog() {
        final AlertDialog.Builder informationDialogBuilder = new AlertDialog.Builder(context);

        informationDialogBuilder.setTitle(R.string.fl_mobile_data);

        // Only KO_BLOCKING gets the no-internet text; OK and UNKOWN both fall to the unknown
        // message.
        switch (lastResult) {
            case KO_BLOCKING:
                informationDialogBuilder.setMessage(context.getString(R.string.test_internet_ko));
                break;
            default:
                informationDialogBuilder.setMessage(context.getString(R.string.test_internet_unknown));
                break;
        }

        informationDialogBuilder.setPositiveButton(context.getString(R.string.dialog_button_understood), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return informationDialogBuilder.create();
    }


}
