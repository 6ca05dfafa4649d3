package app.sms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import java.util.List;

import fr.evvizo.android.vvm.util.TelephonyUtils;

/**
 * Picks the SmsManager of the operator's SIM: the first active subscription that
 * TelephonyUtils.isIliadSubscription accepts (as AccountStoreWrapper does for the account), or the
 * default SmsManager when none is found or the phone state cannot be read.
 */
public class SmsManagerSelector {

    public static SmsManager getSmsManager(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<SubscriptionInfo> subscriptions = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo subscription : subscriptions) {
                    if (TelephonyUtils.isIliadSubscription(subscription, context)) {
                        return SmsManager.getSmsManagerForSubscriptionId(subscription.getSubscriptionId());
                    }
                }
            }
        }
        return SmsManager.getDefault();
    }
}
