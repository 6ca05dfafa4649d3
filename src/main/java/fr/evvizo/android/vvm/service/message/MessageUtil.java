/*
 * Static helpers for voicemail SMS handling and message sync. An incoming batch travels
 * scheduleMessageService, then MessageService, then manageMessageSms. That method decodes each
 * PDU, checks its originating address against two known values, hands the raw bytes to the OMTP
 * message handler and broadcasts REFRESH_UI. syncIfSubscriberReady runs a full sync only for a
 * provisioned account, and the two enqueue methods schedule SyncWorker through WorkManager, each
 * cancelling earlier work under its own tag.
 */
package fr.evvizo.android.vvm.service.message;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.StringConstants;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.work.sms.message.SyncWorker;

import java.util.concurrent.TimeUnit;

public class MessageUtil {
    private static final AppLogger logger = AppLogger.forClass(MessageUtil.class);
    private static final FileLogger log = FileLogger.forClass(MessageUtil.class);

    /**
     * Replaces any periodic sync with one that runs SyncWorker every 4 hours, only while a network
     * connection is available; cancelling by tag first keeps repeated calls from piling up
     * periodic requests.
     */
    public static void enqueueSyncWorker(Context c) {
        log.debug("MessageUtil - enqueueSyncWorker");
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();
        WorkManager.getInstance(c).cancelAllWorkByTag("sync_worker");
        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(SyncWorker.class, 4, TimeUnit.HOURS).addTag("sync_worker").setConstraints(constraints).build();
        WorkManager.getInstance(c).enqueue(periodicWork);
    }

    /**
     * Schedules one SyncWorker run after minutesDelay minutes once the network is connected; for
     * example, 15 gives a run no earlier than 15 minutes from now. A pending one-time request
     * under this tag is cancelled first, so only the latest delay counts.
     */
    public static void enqueueOneTimeSyncWorker(Context c, long minutesDelay) {
        log.debug("MessageUtil - enqueueSyncWorker");
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();
        WorkManager.getInstance(c).cancelAllWorkByTag("sync_worker_one_time");
        OneTimeWorkRequest oneTimeWork = new OneTimeWorkRequest.Builder(SyncWorker.class).addTag("sync_worker_one_time").setInitialDelay(minutesDelay, TimeUnit.MINUTES).setConstraints(constraints).build();
        WorkManager.getInstance(c).enqueue(oneTimeWork);
    }

    /**
     * Decodes each Base64 PDU string and keeps the raw bytes in pdusArray in the same order; the
     * parsed SmsMessage is used only to read addresses. A null array is logged and ignored, and an
     * empty array leaves vvmPdus false, so nothing is processed or broadcast.
     */
    public static void manageMessageSms(Context ctx, String[] pdusString) {
        log.debug("MessageUtil - manageMessageSMS");
        if (pdusString != null) {
            Object pdusArray[] =  new Object[pdusString.length];
            logger.debug("MessageWorker NB SMS = " + pdusString.length);
            SmsMessage[] msgs = new SmsMessage[pdusString.length];
            boolean vvmPdus = false;
            boolean encodedPdus = false;
            // Base64.decode throws IllegalArgumentException on malformed input; the exception
            // leaves this method and ends handling of the whole batch.
            for (int i = 0; i < pdusString.length; i++) {
                //Fill the msgs array (one msg contains adress, body ...)
                byte[] pdu = Base64.decode(pdusString[i], Base64.DEFAULT);
                msgs[i]  = SmsMessage.createFromPdu(pdu);
                // The handler receives these raw byte arrays, not the parsed messages.
                pdusArray[i] = pdu;

                String serviceCenter= msgs[i].getServiceCenterAddress();
                String originatingAddress = msgs[i].getOriginatingAddress();

                log.debug("SmsMessage[" + i + "] - smsc = " + serviceCenter + ", originating address=" + originatingAddress);

                // A PDU matching neither address is only logged, but it still goes to the handler
                // in pdusArray if another PDU of the batch matched.
                if (originatingAddress == null) {
                    log.debug("Originating adress is null !");
                } else if (originatingAddress.equalsIgnoreCase(StringConstants.ENCODED_VALUE_A)) {
                    vvmPdus = true;
                    log.debug("2051_SMS_RECEIVED");
                } else if (originatingAddress.equalsIgnoreCase(StringConstants.ENCODED_VALUE_B)) {
                    // Once any PDU comes from the encoded address, the whole batch goes to
                    // processEncryptedSms, even if other PDUs matched the plain address.
                    vvmPdus = true;
                    encodedPdus = true;
                    log.debug("2051_SMS_ENCRYPTED_RECEIVED");
                } else {
                    log.debug("unknown Originating address");
                }
            }

            if (vvmPdus) {
                log.debug("VVM SMS :) Manage message ");
                // For example, a batch with one PDU from ENCODED_VALUE_A and one from
                // ENCODED_VALUE_B sets both flags, so both PDUs go to processEncryptedSms.
                if (encodedPdus) {
                    log.debug("Process Encrypted pdus");
                    DependencyResolver.getInstance().createOmtpMessageHandler().processEncryptedSms(pdusArray);
                } else {
                    log.debug("Process Not Encrypted pdus");
                    DependencyResolver.getInstance().createOmtpMessageHandler().processSms(pdusArray);
                }
                //If we need to update the UI.
                    Intent intent = new Intent("REFRESH_UI");
                    // The local broadcast reaches only receivers registered in this process with
                    // LocalBroadcastManager for REFRESH_UI, and it is sent after the handler call
                    // returns.
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
            } else {
                log.debug("Not a VVM SMS. Do nothing.");
            }
        } else {
            log.debug("pdusString is null");
        }
    }

    /**
     * On O and later, a service started this way must call startForeground promptly, which
     * MessageService does in onCreate. The array travels under the same "PDUS" key that
     * onHandleIntent reads.
     */
    public static void scheduleMessageService(Context context, String[] stringsPdu) {
        log.debug("MessageUtil - scheduleMessageService - Sdk Int : " + Build.VERSION.SDK_INT );
        Intent intent = new Intent(context, MessageService.class);
        intent.putExtra("PDUS", stringsPdu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Syncs all messages only when the account store and the account both exist and the account's
     * provisioning status is SUBSCRIBER_READY. If any piece is missing, the method logs and
     * returns without syncing.
     */
    public static void syncIfSubscriberReady() {
        DependencyResolver dependencyResolver = DependencyResolver.getInstance();

        log.debug("MessageUtil - isSubscriberReady");
        boolean isSubscriberReady = false;
        //Check if the conditions are met.
        AccountStoreWrapper accountStoreWrapper = dependencyResolver.getAccountStore();
        if (accountStoreWrapper == null) {
            log.debug("MessageUtil - accountStoreWrapper is null");
        } else {
            AccountInfo accountInfo = accountStoreWrapper.getAccount();
            if(accountInfo == null) {
                log.debug("MessageUtil - accountInfo is null");
            } else {
                isSubscriberReady = accountInfo.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_READY;
            }
        }

        if (isSubscriberReady) {
            log.debug("MessageUtil - SUBSCRIBER_READY :)");
            // syncAll reports through this callback: the sync time is recorded only on success,
            // and a failure is logged with its exception.
            dependencyResolver.createSyncTask().syncAll(new ResultCallback<Void>() {
                @Override public void onSuccess(Void result) {
                    log.debug("MessageUtil - OK ! All msg sync");
                    TelephonyUtils.setSyncTime();
                };
                @Override public void onFailure(Exception exception) {
                    logger.error("Fail to sync all msg", exception);
                    log.debug("MessageUtil - OnFailure !" + exception.getMessage());
                };
            });
        } else {
            log.debug("MessageUtil - NOT SUBSCRIBER_READY :(");
        }
    }
}
