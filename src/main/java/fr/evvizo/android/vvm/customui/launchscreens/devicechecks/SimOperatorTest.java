/*
 * Checks the device's SIM and operator setup and builds the text the user sees about it. getStatus
 * reads a DualSimStatus from TelephonyUtils and maps its ordinal to a TestStatus and a message
 * string. It stores both in fields that getInformationDialog later reads, so getStatus must run
 * first, or the dialog shows a null message and takes the Close branch. Several dialog buttons end
 * the whole process with System.exit(0), some after opening a settings screen.
 */
package fr.evvizo.android.vvm.customui.launchscreens.devicechecks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build.VERSION;

import androidx.appcompat.app.AlertDialog;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.util.TelephonyUtils.DualSimStatus;

import it.iliad.android.vvm.R;

public class SimOperatorTest implements TestReport {
    private Context context;
    /**
     * Set only by getStatus; getInformationDialog uses it to pick the positive button.
     */
    private DualSimStatus simState;
    /**
     * Message built by getStatus for the current SIM state; the Close button also searches it for
     * a keyword.
     */
    private String resultText;

    public SimOperatorTest(Context
                                   context) {
        this.context = context;
    }

    @Override
    public ProgressDialog getDialog() {
        return null;
    }

    @Override
    public AlertDialog getInformationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.context.getString(R.string.fl_mobile_sim_operator));
        builder.setMessage(this.resultText);
        // On API 23 and later, adds a button that opens this app's system details screen and then
        // exits the process.
        if (VERSION.SDK_INT > 22) {
            builder.setNegativeButton(this.context.getString(R.string.dialog_button_app_manager), new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:it.iliad.android.vvm"));
                    intent.addFlags(268435456);
                    SimOperatorTest.this.context.startActivity(intent);
                    // Exit runs right after startActivity returns, so the app process ends while
                    // the settings screen is shown.
                    System.exit(0);
                }
            });
        }
        // Only DUAL_SIM_DATA_KO gets the button that leads to settings; every other state gets a
        // plain Close button.
        if (this.simState == DualSimStatus.DUAL_SIM_DATA_KO) {
            // The button label is a resource formatted with the operator name passed as its
            // argument.
            builder.setPositiveButton(this.context.getString(R.string.dialog_button_operator_data, "Iliad"), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Opens the top-level settings screen and then ends the process.
                    SimOperatorTest.this.openSettings();
                    System.exit(0);

                }
            });
        } else {
            builder.setPositiveButton(this.context.getString(R.string.dialog_button_close), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The process ends only when resultText contains the keyword resource text;
                    // otherwise Close just dismisses the dialog.
                    if (SimOperatorTest.this.resultText.contains(SimOperatorTest.this.context.getString(R.string.test_sim_result_keyword))) {
                        System.exit(0);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public TestAdvice getAdvice() {
        return TestAdvice.GO;
    }

    @Override
    public TestStatus getStatus() {
        // Stays null in every branch except ordinal 3, which prepends it to the shared message.
        String prefix = null;
        this.simState = TelephonyUtils.getDualSimStatus(this.context);
        // Branches on the enum's ordinal rather than its constants, so reordering DualSimStatus
        // changes which message and status each state gets.
        switch (this.simState.ordinal()) {
            // Ordinals 0, 2 and 6 all give the literal text "OK" and TestStatus.OK.
            case 0:
                this.resultText = "OK";
                return TestStatus.OK;
            case 2:
                this.resultText = "OK";
                return TestStatus.OK;
            // Ordinal 4 still passes, but with an explanatory message instead of "OK".
            case 4:
                this.resultText = this.context.getString(R.string.test_sim_result_multi_free, "Iliad");
                return TestStatus.OK;
            // Ordinal 5 blocks launch with the data message.
            case 5:
                this.resultText = this.context.getString(R.string.test_sim_result_data_ko, "Iliad");
                return TestStatus.KO_BLOCKING;
            case 6:
                this.resultText = "OK";
                return TestStatus.OK;
            case 1:
                this.resultText = this.context.getString(R.string.test_sim_result_maybe_nofree, "Iliad");
                return TestStatus.KO_BLOCKING;
            // Ordinal 3 falls through into 7; both get the no-free message, for example ordinal 3
            // gives "Dual SIM : " + that text, with the no_free2 text added on API 23 and later.
            case 3:
                prefix = "Dual SIM : ";
                // falls through to the shared "no free SIM" message
            case 7:
                this.resultText = this.context.getString(R.string.test_sim_result_no_free, "Iliad");
                if (prefix != null) {
                    this.resultText = new StringBuilder(String.valueOf(prefix)).append(this.resultText).toString();
                }
                if (VERSION.SDK_INT > 22) {
                    this.resultText = new StringBuilder(String.valueOf(this.resultText)).append(this.context.getString(R.string.test_sim_result_no_free2)).toString();
                }
                return TestStatus.KO_BLOCKING;
            default:
                // Any ordinal not listed blocks launch, with the enum constant's toString shown in
                // parentheses after the default text.
                this.resultText = new StringBuilder(String.valueOf(this.context.getString(R.string.test_sim_result_default))).append(" (").append(this.simState).append(")").toString();
                return TestStatus.KO_BLOCKING;
        }
    }

    @Override
    public int getTestStringId() {
        return R.string.fl_mobile_sim_operator;
    }

    /**
     * Opens the top-level system settings screen from this test's context, with a flag value added
     * to the intent.
     */
    private void openSettings() {
        Intent i = new Intent("android.settings.SETTINGS");
        i.addFlags(268435456);
        this.context.startActivity(i);
    }
}
