/*
 * Turns incoming voicemail notification SMS into account updates, voicemail inserts or sync runs.
 * Plain SMS go through processSms and encrypted ones through processEncryptedSms. Both rebuild the
 * text from the PDUs and hand it to the MessageParser. The parsed message then calls back into
 * this class through accept, landing in visitStatusMessage or visitSyncMessage. A status message
 * refreshes the stored account data. A sync message acts only once the stored account reports a
 * provisioning status, and otherwise asks the network for a fresh status through requestStatus.
 */
package fr.evvizo.android.vvm.message;

import android.telephony.SmsMessage;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.callback.CallbackUtils;
import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.NotificationType;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.storage.VoicemailImpl;
import fr.evvizo.android.vvm.sync.OperationFactory;
import fr.evvizo.android.vvm.sync.SyncManager;
import fr.evvizo.android.vvm.sync.VoicemailStore;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.BroadcastFactory;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.util.VoicemailCrypt;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class SmsMessageHandler implements Visitable.Visitor {
    private final AccountStoreWrapper accountStore;
    private static final FileLogger appLogger = FileLogger.forClass(SmsMessageHandler.class);
    private final MessageParser parser;
    private final SyncManager syncManager;
    private final VoicemailStore voicemailStore;
    private static final AppLogger logger = AppLogger.forClass(SmsMessageHandler.class);

    /**
     * Given to VoicemailApp.requestStatus through a pending intent; both outcomes are only logged,
     * so a failed status request leaves no other trace in this class.
     */
    private class SmsSentCallback implements ResultCallback<Void> {
        private SmsSentCallback() {
        }

        @Override
        public void onFailure(Exception e) {
            SmsMessageHandler.logger.debug("STATUS Failed to send SMS.");
        }

        @Override
        public void onSuccess(Void result) {
            SmsMessageHandler.logger.debug("STATUS Sms sent succesfully.");
        }
    }

    public SmsMessageHandler(VoicemailStore voicemailStore, AccountStoreWrapper accountStore, SyncManager syncManager, MessageParser messageParser) {
        this.voicemailStore = voicemailStore;
        this.accountStore = accountStore;
        this.syncManager = syncManager;
        this.parser = messageParser;
    }

    /**
     * Each PDU is read twice, once as raw user data decoded as UTF-8 and once as the
     * platform-decoded message body, because the parser may only accept one of the two forms.
     */
    public void processSms(Object[] pdus) {
        logger.debug("PROCESS !!!");
        appLogger.debug("process - smspdu_length:" + pdus.length);
        StringBuilder userDataText = new StringBuilder();
        StringBuilder bodyText = new StringBuilder();
        // PDUs are joined in array order, so a multipart SMS must arrive with its parts already in
        // sequence.
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
            bodyText.append(message.getMessageBody());
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below cannot
                // be reached in practice.
                userDataText.append(new String(message.getUserData(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("This should have never happened", e);
            }
        }
        try {
            logger.verbose("[SMS_MT]" + withoutPasswords(userDataText));
            // accept dispatches back to visitStatusMessage or visitSyncMessage on this same
            // instance.
            this.parser.parse(userDataText.toString()).accept(this);
        } catch (SmsParseException userDataError) {
            // Fall back to the decoded message body
            try {
                logger.debug("parse messageBody " + withoutPasswords(userDataText));
                // Both texts are tried before giving up; when both fail, both errors are logged
                // and nothing else happens.
                this.parser.parse(bodyText.toString()).accept(this);
            } catch (SmsParseException bodyError) {
                logger.error("Failed to parse userData: " + withoutPasswords(userDataText), userDataError);
                logger.error("Failed to parse messageBody: " + withoutPasswords(bodyText), bodyError);
            }
        }
    }

    /** The SMS text as logged: passwords masked. */
    private static String withoutPasswords(StringBuilder text) {
        // Masks every value after "pw=" up to the next semicolon, so "st=R;pw=abc;x=1" is logged
        // as "st=R;pw=****;x=1".
        return text.toString().replaceAll("pw=[^;]*", "pw=****");
    }

    public void processEncryptedSms(Object[] pdus) {
        // The array must hold at least one PDU, because the first one is read without a length
        // check.
        byte[] userData = SmsMessage.createFromPdu((byte[]) pdus[0]).getUserData();
        int length = userData.length;
        byte[] data = new byte[length];
        System.arraycopy(userData, 0, data, 0, length);
        // Each following part is appended by copying into a larger array; for parts of 140, 140
        // and 60 bytes, data ends at 340 bytes.
        for (int i = 1; i < pdus.length; i++) {
            byte[] partData = SmsMessage.createFromPdu((byte[]) pdus[i]).getUserData();
            int partLength = partData.length;
            byte[] grown = Arrays.copyOf(data, data.length + partLength);
            System.arraycopy(partData, 0, grown, length, partLength);
            length += partLength;
            data = grown;
        }
        // The first 16 bytes carry the IV, the rest is the ciphertext
        int cipherLength = data.length - 16;
        // With 340 bytes, 324 remain as ciphertext; 16 bytes or fewer leave no ciphertext, so the
        // message is dropped.
        if (cipherLength <= 0) {
            logger.info("Failed to parse userData: data to small to contain IV");
            return;
        }
        byte[] iv = new byte[16];
        byte[] cipherText = new byte[cipherLength];
        System.arraycopy(data, 0, iv, 0, 16);
        System.arraycopy(data, 16, cipherText, 0, cipherLength);
        // The IV read from the message is passed in, so decryption uses the sender's IV rather
        // than a fresh one.
        byte[] decrypted = new VoicemailCrypt(DependencyResolver.getInstance().getContext(), iv).process(cipherText);
        // A null result means decryption produced nothing, and the message is dropped without
        // parsing.
        if (decrypted != null) {
            String text = new String(decrypted);
            try {
                this.parser.parse(text).accept(this);
            } catch (SmsParseException e) {
                logger.error("Failed to parse userData: " + decrypted, e);
            }
        }
    }

    /**
     * Asks the network for a new status message; the reply arrives later as an SMS that reaches
     * visitStatusMessage.
     */
    public void requestStatus() {
        VoicemailApp.requestStatus(BroadcastFactory.createPendingIntent(VoicemailApp.getContext(), "it.iliad.android.vvm.SMS_SENT", new SmsSentCallback()));
    }

    /**
     * Copies only the provisioning, server, TUI, SMS destination and IMAP fields into the stored
     * account; return code, SMTP and length limits are not stored.
     */
    public void visitStatusMessage(StatusMessage statusMessage) {
        appLogger.debug("visit - statusMessage=" + statusMessage);
        AccountInfo.Builder builder = new AccountInfo.Builder();
        // The cast requires the parser to produce StatusMessageImpl; any other StatusMessage type
        // would throw ClassCastException.
        StatusMessageImpl statusMessageImpl = (StatusMessageImpl) statusMessage;
        builder.setProvisioningStatus(statusMessageImpl.getProvisioningStatus());
        builder.setSubscriptionUrl(statusMessageImpl.getSubscriptionUrl());
        builder.setServerAddress(statusMessageImpl.getServerAddress());
        builder.setTuiAccessNumber(statusMessageImpl.getTuiAccessNumber());
        builder.setClientSmsDestinationNumber(statusMessageImpl.getClientSmsDestinationNumber());
        builder.setImapPort(statusMessageImpl.getImapPort());
        builder.setImapUserName(statusMessageImpl.getImapUserName());
        builder.setImapPassword(statusMessageImpl.getImapPassword());
        this.accountStore.updateAccountInfo(builder);
    }

    /**
     * Acts only when the account is SUBSCRIBER_READY. A missing account, a missing status or
     * SUBSCRIBER_PROVISIONED each trigger a status request, and any other status is ignored.
     */
    public void visitSyncMessage(SyncMessage syncMessage) {
        appLogger.debug("visit - syncMessage=" + syncMessage);
        if (this.accountStore == null) {
            appLogger.debug("visit - mAccountStore is null, request it");
            requestStatus();
        } else {
            AccountInfo account = this.accountStore.getAccount();
            appLogger.debug("visit - accountInfo = " + account);
            if (account == null || !account.hasProvisioningStatus()) {
                logger.debug("visit - SYNC RECEIVED BUT NO STATUS");
                requestStatus();
            } else if (account.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_READY) {
                SyncMessageImpl syncMessageImpl = (SyncMessageImpl) syncMessage;
                NotificationType syncTriggerEvent = syncMessageImpl.getSyncTriggerEvent();
                appLogger.debug("visit - syncTriggerEvent = " + syncTriggerEvent);
                // The branches key on the enum's declaration order, so reordering NotificationType
                // changes which action each trigger event takes.
                int ordinal = syncTriggerEvent.ordinal();
                // A new-message event inserts one voicemail row built from the SMS fields, with no
                // audio source yet.
                if (ordinal == 0) {
                    appLogger.debug("processNewMessage id = " + syncMessageImpl.getMessageId());
                    String messageId = syncMessageImpl.getMessageId();
                    String sender = syncMessageImpl.getSender();
                    long msgTimeMillis = syncMessageImpl.getMsgTimeMillis();
                    long messageLength = syncMessageImpl.getMessageLength();
                    VoicemailImpl.Builder voicemailBuilder = VoicemailImpl.create(msgTimeMillis, sender);
                    voicemailBuilder.setDuration(messageLength);
                    voicemailBuilder.setSource(null);
                    // The server message id is kept as provider data so the row can be matched to
                    // the server copy later.
                    voicemailBuilder.setProviderData(messageId);
                    VoicemailImpl voicemail = voicemailBuilder.build();
                    appLogger.debug("sendInsertRequest ! voicemail = " + voicemail);
                    ArrayList<VoicemailStore.Operation> operations = new ArrayList<>();
                    operations.add(OperationFactory.insert(voicemail));
                    // The no-op callback means a failed insert is not reported from here.
                    this.voicemailStore.execute(operations, CallbackUtils.getNoOpCallback());
                } else if (ordinal == 1) {
                    // The sync time is recorded only on success, so a failed sync leaves the
                    // previous time in place.
                    this.syncManager.sync(new ResultCallback<Void>() {
                        @Override
                        public void onFailure(Exception e) {
                            SmsMessageHandler.appLogger.debug("sync failed");
                        }

                        @Override
                        public void onSuccess(Void result) {
                            SmsMessageHandler.appLogger.debug("sync ok");
                            TelephonyUtils.setSyncTime();
                        }
                    });
                } else if (ordinal != 2) {
                    appLogger.debug("visit - SHOULD NEVER HAPPEN ! ***");
                }
            } else if (account.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_PROVISIONED) {
                appLogger.debug("visit - SYNC RECEIVED WITH STATUS ONLY PROVISIONNED");
                requestStatus();
            }
        }
        logger.debug("SYNC MSG END");
    }
}
