/*
 * Resolves which SIM subscription identifies the current account and reads or writes that
 * account's AccountInfo in an AccountsDatabase keyed by that identifier. findSimAccountId derives
 * the key from the telephony state, getAccount uses it for lookups, and updateAccountInfo stamps
 * it onto a builder before writing. updateAccountInfo reads the stored record before writing the
 * new one. That lets it wipe stored data when the new status is SUBSCRIBER_UNKNOWN and start a
 * sync when the status becomes SUBSCRIBER_READY. Each call re-reads the SIM state; the identifier
 * is not cached.
 */
package fr.evvizo.android.vvm.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.m.AccountStore;
import fr.evvizo.android.vvm.m.AccountsDatabase;
import fr.evvizo.android.vvm.storage.ControllerFactory;

import java.util.List;

/**
 * Wrapper to be able to change the AccountInfo object under the hood.
 * In this current version of the application, it is just a shadow of the data stored in AccountStore.
 */
public class AccountStoreWrapper {

    private static final AppLogger log = AppLogger.forClass(AccountStoreWrapper.class);
    /**
     * Kept for the phone-state permission check and for SubscriptionManager.from in
     * findSimAccountId.
     */
    private Context context;
    private static final FileLogger logger = FileLogger.forClass(AccountStoreWrapper.class);

    /**
     * Always an AccountsDatabase, created in the constructor, which is why getAccount and
     * updateAccountInfo can cast it.
     */
    private final AccountStore accountStore;
    private final TelephonyManager telephonyManager;

    public AccountStoreWrapper(Context context) {
        logger.debug("AccountStoreWrapper constructor");
        this.context = context;
        accountStore = new AccountsDatabase(context);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * @return the subscriber ID (IMSI) before Lollipop MR1, otherwise the subscription ID of the Iliad SIM card,
     * or null if no such SIM card is found or the phone state permission is not granted
     */
    private String findSimAccountId() {
        log.debug("getAccountIdFromSim");
        // Without READ_PHONE_STATE neither branch runs and the method falls through to the final
        // return null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < 22) {
                log.debug("Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1");
                String  sim = telephonyManager.getSubscriberId();
                return sim;
            } else {
                log.debug("Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1");
                //Iliad Specific Code
                SubscriptionManager subscriptionManger = SubscriptionManager.from(context);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManger.getActiveSubscriptionInfoList();
                // The list can be null as well as empty; both cases yield null.
                if (subscriptionInfoList == null || subscriptionInfoList.size() == 0) {
                    log.debug("No ILIAD SIM card.");
                    return null;
                }
                int subscriptionInfoListSize = subscriptionInfoList.size();
                log.debug("subscriptionInfoListSize =" + subscriptionInfoListSize);
                if (subscriptionInfoListSize == 1) {
                    final SubscriptionInfo si = subscriptionInfoList.get(0);
                    if (TelephonyUtils.isIliadSubscription(si, context)) {
                        // The subscription ID is returned as its decimal string, so ID 3 becomes
                        // "3"; this string is the key looked up in AccountsDatabase.
                        return "" + si.getSubscriptionId();
                    } else {
                        log.debug("Single sim card, but not Iliad");
                        return null;
                    }
                    //end Iliad Specific Code
                } else {
                    // With several SIMs the first subscription accepted by
                    // TelephonyUtils.isIliadSubscription wins; if none is accepted the loop ends
                    // and null is returned below.
                    for (SubscriptionInfo currentInfo : subscriptionInfoList) {
                        if (TelephonyUtils.isIliadSubscription(currentInfo, context)) {
                            log.debug("CARTE SIM Iliad ICCID" + currentInfo.getIccId() + " nbSIMIliad = 1");
                            return "" + currentInfo.getSubscriptionId();
                        }
                    }
                }
            }
        }
        return null;
    }

    public AccountInfo getAccount() {
        final String simAccountId = findSimAccountId();
        // Without a SIM key there is nothing to look up, so no account is returned.
        if (simAccountId == null)
            return null;
        return ((AccountsDatabase) accountStore).getAccountInfo(simAccountId);
    }

    public void updateAccountInfo(AccountInfo.Builder accountInfoBuilder) {
        logger.debug("AccountStoreWrapper dans updateAccountInfo");
        // The builder's account ID is overwritten with the current SIM key, which is null when no
        // matching SIM is found.
        accountInfoBuilder.setAccountId(findSimAccountId());
        // Read before the write below so the old provisioning status can be compared with the new
        // one.
        AccountInfo previousAccountInfo = getAccount();
        AccountInfo newAccountInfo = accountInfoBuilder.build();
        if (newAccountInfo.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_UNKNOWN){
            // Delete all stored data
            ControllerFactory mControllerFactory = ControllerFactory.getInstance(DependencyResolver.getInstance().getContext());
            mControllerFactory.deleteAll();
            log.debug("DELETE ALL FINISHED !");
        }
        logger.debug("AccountStoreWrapper updateAccountInfo newAI = "+newAccountInfo);
        ((AccountsDatabase) accountStore).updateAccountInfo(newAccountInfo);
        log.debug("Details :" + previousAccountInfo + " - "+ newAccountInfo);
        // Syncs only on a transition into SUBSCRIBER_READY: no stored record and a new status of
        // READY, or a stored non-READY status replaced by READY. READY followed by READY does not
        // sync; && binds tighter than ||, so the second case groups as written.
        if ((previousAccountInfo == null && newAccountInfo.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_READY)
                || previousAccountInfo != null
                    && previousAccountInfo.getProvisioningStatus() != ProvisioningStatus.SUBSCRIBER_READY
                    && newAccountInfo.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_READY
                ){
            log.debug("Let's Sync !");
            DependencyResolver.getInstance().createSyncTask().sync(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void nothing) {
                    log.debug("OK Sync !");
                    // The sync time is recorded only on success; a failure is only logged and
                    // nothing is retried here.
                    TelephonyUtils.setSyncTime();
                }

                @Override
                public void onFailure(Exception e) {
                    log.debug("KO Sync !");
                }
            });
        }
    }
}
