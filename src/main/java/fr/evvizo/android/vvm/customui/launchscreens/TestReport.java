/*
 * Describes the outcome of one launch check: a status, a label string id, optional information and
 * progress dialogs, and an advice value; TestStatus picks the result icon in FirstLaunchActivity.
 */
package fr.evvizo.android.vvm.customui.launchscreens;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatDialog;

public interface TestReport {

    /**
     * @return The TestStatus of a test
     */
    TestStatus getStatus();

    int getTestStringId();


    AppCompatDialog getInformationDialog();

    ProgressDialog getDialog();

    TestAdvice getAdvice();

    enum TestStatus {
        OK, INFORMATION, KO_BLOCKING, KO_NON_BLOCKING, UNKOWN
    }

    enum TestAdvice {
        NO_GO, GO, GO_LONG
    }

}
