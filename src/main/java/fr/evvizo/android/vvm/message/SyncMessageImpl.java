/*
 * Holds the fields of one sync notification SMS, read once from WrappedMessageData in the
 * constructor and then immutable. The trigger event is required, and parsing fails without it. The
 * other fields may be null when absent from the SMS. accept() casts the visitor to
 * SmsMessageHandler and hands this message to its sync-specific visit method.
 */
package fr.evvizo.android.vvm.message;

import app.log.AppLogger;
import fr.evvizo.android.vvm.l.NotificationType;
import fr.evvizo.android.vvm.l.ServiceType;
import fr.evvizo.android.vvm.l.SyncParameter;
import fr.evvizo.android.vvm.util.FileLogger;

class SyncMessageImpl implements SyncMessage {

    private static final AppLogger LOG = AppLogger.forClass(SyncMessageImpl.class);
    private static final FileLogger fileLogger = FileLogger.forClass(SyncMessageImpl.class);

    private final NotificationType triggerEvent;

    private final Integer newMessageCount;

    private final String messageId;

    private final Integer messageLength;

    private final ServiceType contentType;

    private final String sender;

    private final Long msgTimeMillis;

    /**
     * Constructs an instance from the specified SMS message data.
     *
     * @throws SmsParseException if there is missing or invalid field.
     */
    public SyncMessageImpl(final WrappedMessageData messageData) throws SmsParseException {
        fileLogger.debug("Constructor SyncMessageImpl...");
        // Mandatory fields.
        SyncParameter param = SyncParameter.SYNC_TRIGGER_EVENT;
        // A null result means the key was absent; an unknown code already makes getEnumValue
        // throw.
        this.triggerEvent = messageData.getEnumValue(param, NotificationType.class);
        if(this.triggerEvent == null) {
        	fileLogger.debug("Constructor SyncMessageImpl - mSyncTriggerEvent is null");
        	// Without a trigger event the message cannot be dispatched, so construction fails and
        	// callers get no partial instance.
        	throw new SmsParseException(param);
        }
        // Optional / conditional fields.
        this.messageId = messageData.getString(SyncParameter.MESSAGE_UID);
        // The boxed Integer and Long fields stay null when the SMS omits them.
        this.messageLength = messageData.getInteger(SyncParameter.MESSAGE_LENGTH);
        this.contentType = messageData.getEnumValue(SyncParameter.CONTENT_TYPE, ServiceType.class);
        this.sender = messageData.getString(SyncParameter.SENDER);
        // Get count of new messages
        this.newMessageCount = messageData.getInteger(SyncParameter.NUM_MESSAGE_COUNT);
        // Number of milliseconds when message was created.
        this.msgTimeMillis = messageData.getTimeMillis(SyncParameter.TIME);
        fileLogger.debug("...Constructor SyncMessageImpl done.");
    }

    /**
     * The visitor must be an SmsMessageHandler; any other Visitor causes a ClassCastException.
     */
    @Override
    public void accept(final Visitor visitor) {
        ((SmsMessageHandler) visitor).visitSyncMessage(this);
    }

    public String getMessageId() {
        return this.messageId;
    }

    /**
     * Unboxing a null messageLength throws NullPointerException, so this is only usable when the
     * SMS carried the length field.
     */
    public int getMessageLength() {
        return this.messageLength;
    }

    public String getSender() {
        return this.sender;
    }

    /**
     * Returns the sync trigger event.
     *
     * @return the sync trigger event.
     */
    public NotificationType getSyncTriggerEvent() {
        return this.triggerEvent;
    }
    
    /**
     * Same rule: the time field must have been present and parsed, or unboxing throws.
     */
    public long getMsgTimeMillis() {
    	return this.msgTimeMillis.longValue();
    }

    /**
     * Includes every field, nulls printed as "null", so log output shows which optional fields the
     * SMS carried.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SyncMessageImpl [mSyncTriggerEvent=").append(this.triggerEvent).append(
                ", mNewMessageCount=").append(this.newMessageCount).append(
                ", mMessageId=").append(this.messageId).append(
                ", mMessageLength=").append(this.messageLength).append(
                ", mContentType=").append(this.contentType).append(
                ", mSender=").append(this.sender).append(
                ", mMsgTimeMillis=").append(this.msgTimeMillis).append("]");
        return sb.toString();
    }

}
