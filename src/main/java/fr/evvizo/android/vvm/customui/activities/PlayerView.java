package fr.evvizo.android.vvm.customui.activities;

import android.view.View;

import fr.evvizo.android.vvm.customui.activities.contract.model.MessageInfo;
import fr.evvizo.android.vvm.l.ProvisioningStatus;

/**
 * Operations the main screen offers to the fragments it hosts.
 */
public interface PlayerView {
    void setLocale(boolean isNeedRefresh);

    void requestUsageRefresh();

    void showSnackBarWithAction(String message, String action, View.OnClickListener listener);

    void showMessage(MessageInfo message);

    void showSnackBar(String message);

    void changeSecretCode(String oldPassword, String newPassword);

    void setToolbarTitle(String title);

    /**
     * The position is given in milliseconds.
     */
    void setProgress(int milliseconds);

    ProvisioningStatus getProvisioningStatus();

    /**
     * Greeting action asked by a screen: 1 reset, 2 upload, 3 download.
     */
    void manageGreeting(int action);
}
