/*
 * Reports whether external storage is mounted, which is the only check here that can block launch.
 * getStatus asks TelephonyUtils and maps a mounted volume to OK and anything else to KO_BLOCKING.
 * getAdvice is always GO. The information dialog explains the check. On API levels above 22 it
 * also appends extra text and offers a button that opens this app's system details screen.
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

import it.iliad.android.vvm.R;

public class ExternalStorageTest implements TestReport {
    private Context context;

    public ExternalStorageTest(Context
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
        builder.setTitle(R.string.fl_mobile_ext_storage);
        // Empty by default, so on API 22 and below the message is just the base details text.
        String detailsMoreText = "";
        // SDK_INT > 22 selects API 23 and later; the same test at the negative button keeps the
        // extra text and the settings button in step.
        if (VERSION.SDK_INT > 22) {
            detailsMoreText = this.context.getString(R.string.test_storage_details_more);
        }
        // Message is the base details string followed by the optional extra text, for example base
        // + "" on API 22.
        builder.setMessage(new StringBuilder(String.valueOf(this.context.getString(R.string.test_storage_details))).append(detailsMoreText).toString());
        builder.setPositiveButton(this.context.getResources().getString(R.string.dialog_button_understood), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Understood only closes the dialog and starts nothing else.
                dialog.dismiss();
            }
        });
        if (VERSION.SDK_INT > 22) {
            // Shown only on API 23 and later, next to the extra text added above.
            builder.setNegativeButton(this.context.getString(R.string.dialog_button_app_manager), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Opens the system application details screen for the package named in the
                    // hard-coded URI, after closing this dialog.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:it.iliad.android.vvm"));
                    ExternalStorageTest.this.context.startActivity(intent);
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
        // The mounted test is done entirely by TelephonyUtils.isExternalStorageMounted.
        if (TelephonyUtils.isExternalStorageMounted()) {
            return TestStatus.OK;
        }
        return TestStatus.KO_BLOCKING;
    }

    @Override
    public int getTestStringId() {
        return R.string.fl_mobile_ext_storage;
    }
}
