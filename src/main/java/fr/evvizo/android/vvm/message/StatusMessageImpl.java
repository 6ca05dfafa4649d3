/*
 * Holds the fields of one parsed status SMS. Every value is read once in the constructor from
 * WrappedMessageData, keyed by ProvisioningParameter. Building an instance also posts the return
 * code on the default EventBus, before any visitor sees it. accept then routes the message to
 * SmsMessageHandler.visitStatusMessage, which reads the provisioning, server and IMAP getters. The
 * SMTP fields and length limits are kept only for toString.
 */
package fr.evvizo.android.vvm.message;

import app.log.AppLogger;

import fr.evvizo.android.vvm.model.StatusMessages;
import fr.evvizo.android.vvm.l.ProvisioningParameter;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.l.ReturnCode;
import fr.evvizo.android.vvm.util.FileLogger;

import org.greenrobot.eventbus.EventBus;

class StatusMessageImpl implements StatusMessage {
    private final String clientSmsDestinationNumber;
    private final String imapPassword;
    private final String imapPort;
    private final String imapUserName;
    private static final AppLogger logger;
    private final Integer maxGreetingsLength;
    private final Integer maxVoiceSignatureLength;
    private final ProvisioningStatus provisioningStatus;
    private final ReturnCode returnCode;
    private final String serverAddress;
    private final String smtpPassword;
    private final String smtpPort;
    private final String smtpUserName;
    private final String subscriptionUrl;
    private final String tuiAccessNumber;

    static {
        logger = AppLogger.forClass(StatusMessageImpl.class);
        // The returned logger is not kept; only the AppLogger above is used by this class.
        FileLogger.forClass(StatusMessageImpl.class);
    }

    /**
     * Any read that fails throws SmsParseException, so a partly parsed status never becomes an
     * instance and no event is posted.
     */
    public StatusMessageImpl(WrappedMessageData wrappedMessageData) throws SmsParseException {
        logger.debug("StatusMessageImpl - wrappedData = " + wrappedMessageData.toString());
        // The status and return code are read as enum values of their types; the remaining fields
        // stay as raw strings or Integers.
        this.provisioningStatus = wrappedMessageData.getEnumValue(ProvisioningParameter.PROVISIONING_STATUS, ProvisioningStatus.class);
        this.returnCode = wrappedMessageData.getEnumValue(ProvisioningParameter.RETURN_CODE, ReturnCode.class);
        this.subscriptionUrl = wrappedMessageData.getString(ProvisioningParameter.SUBSCRIPTION_URL);
        this.serverAddress = wrappedMessageData.getString(ProvisioningParameter.SERVER_ADDRESS);
        this.tuiAccessNumber = wrappedMessageData.getString(ProvisioningParameter.TUI_ACCESS_NUMBER);
        this.clientSmsDestinationNumber = wrappedMessageData.getString(ProvisioningParameter.CLIENT_SMS_DESTINATION_NUMBER);
        this.imapPort = wrappedMessageData.getString(ProvisioningParameter.IMAP_PORT);
        this.imapUserName = wrappedMessageData.getString(ProvisioningParameter.IMAP_USER_NAME);
        this.imapPassword = wrappedMessageData.getString(ProvisioningParameter.IMAP_PASSWORD);
        this.smtpPort = wrappedMessageData.getString(ProvisioningParameter.SMTP_PORT);
        this.smtpUserName = wrappedMessageData.getString(ProvisioningParameter.SMTP_USER_NAME);
        this.smtpPassword = wrappedMessageData.getString(ProvisioningParameter.SMTP_PASSWORD);
        this.maxGreetingsLength = wrappedMessageData.getInteger(ProvisioningParameter.MAX_GREETINGS_LENGTH);
        this.maxVoiceSignatureLength = wrappedMessageData.getInteger(ProvisioningParameter.MAX_VOICE_SIGNATURE_LENGTH);
        // Posted on every construction, so subscribers receive the return code even if the message
        // is never visited.
        EventBus.getDefault().post(new StatusMessages(this.returnCode));
    }

    @Override // fr.evvizo.android.vvm.message.Visitable
    public void accept(Visitable.Visitor visitor) {
        ((SmsMessageHandler) visitor).visitStatusMessage(this);
    }

    public String getClientSmsDestinationNumber() {
        return this.clientSmsDestinationNumber;
    }

    public String getImapPassword() {
        return this.imapPassword;
    }

    public String getImapPort() {
        return this.imapPort;
    }

    public String getImapUserName() {
        return this.imapUserName;
    }

    public ProvisioningStatus getProvisioningStatus() {
        return this.provisioningStatus;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public String getSubscriptionUrl() {
        return this.subscriptionUrl;
    }

    public String getTuiAccessNumber() {
        return this.tuiAccessNumber;
    }

    /**
     * Used in debug logs; the two passwords show as "****" when set and as null when absent, while
     * user names and ports appear as received.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("StatusMessageImpl [mProvisioningStatus=");
        sb.append(this.provisioningStatus);
        sb.append(", mStatusReturnCode=");
        sb.append(this.returnCode);
        sb.append(", mSubscriptionUrl=");
        sb.append(this.subscriptionUrl);
        sb.append(", mServerAddress=");
        sb.append(this.serverAddress);
        sb.append(", mTuiAccessNumber=");
        sb.append(this.tuiAccessNumber);
        sb.append(", mClientSmsDestinationNumber=");
        sb.append(this.clientSmsDestinationNumber);
        sb.append(", mImapPort=");
        sb.append(this.imapPort);
        sb.append(", mImapUserName=");
        sb.append(this.imapUserName);
        sb.append(", mImapPassword=");
        // Passwords are masked since this text ends up in logs
        sb.append(this.imapPassword == null ? null : "****");
        sb.append(", mSmtpPort=");
        sb.append(this.smtpPort);
        sb.append(", mSmtpUserName=");
        sb.append(this.smtpUserName);
        sb.append(", mSmtpPassword=");
        sb.append(this.smtpPassword == null ? null : "****");
        sb.append(", mMaxAllowedGreetingsLength=");
        sb.append(this.maxGreetingsLength);
        sb.append(", mMaxAllowedVoiceSignatureLength=");
        sb.append(this.maxVoiceSignatureLength);
        sb.append("]");
        return sb.toString();
    }
}
