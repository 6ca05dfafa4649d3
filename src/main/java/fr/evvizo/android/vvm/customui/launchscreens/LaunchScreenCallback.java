package fr.evvizo.android.vvm.customui.launchscreens;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatDialog;

/**
 * In FirstLaunchActivity, a result marks the row from the latest addTestLine, so that call has to
 * come first.
 */
public interface LaunchScreenCallback {

    void onTestsCompleted();

    /**
     * Callback qui doit être exécutée pour ajouter le résultat d'un test
     * @param status Le résultat du test
     */
    void onTestResult(TestReport.TestStatus status);

    /**
     * A null value clears the current row's link.
     */
    void onShowInformation(AppCompatDialog dialog);

    void scrollToBottom(int pos);

    /**
     * Ajoute une ligne de test (libellé + icône de résultat) au tableau des tests
     *
     * @param stringId Identifiant du libellé du test
     */
    void addTestLine(int stringId);

    /**
     * Affiche la boîte de dialogue de progression (si non nulle)
     *
     * @param progressDialog La boîte de dialogue de progression
     */
    void showProgressDialog(ProgressDialog progressDialog);
}
