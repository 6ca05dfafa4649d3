package fr.evvizo.android.vvm.message;

import fr.evvizo.android.vvm.l.CodeValue;
import fr.evvizo.android.vvm.l.KeyValue;
import fr.evvizo.android.vvm.l.ProvisioningParameter;

import app.log.AppLogger;
import app.util.EnumUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class to hold the data of a notification SMS message.
 */
class WrappedMessageData {

    private static final AppLogger LOG = AppLogger.forClass(WrappedMessageData.class);

    // All field key / value pairs, as extracted from the SMS message.
    private final Map<String, String> fields;

    // Date format used to parse time values.
    private final DateFormat dateFormat;

    WrappedMessageData(final Map<String , String> fields, final DateFormat dateFormat) {
    	LOG.debug("constructor");
        // The map is copied, so later changes to the caller's map do not reach this object.
        this.fields = new HashMap<String, String>(fields);
        this.dateFormat = dateFormat;
    }

    /**
     * Returns the value for the specified enum field.
     */
    <T extends Enum<T> & CodeValue> T getEnumValue(final KeyValue param, final Class<T> type)
            throws SmsParseException {
        // A missing key returns null, while a present but unknown code throws. Callers can
        // therefore tell absent from invalid.
        final String value = this.fields.get(param.getKey());
        if (value == null) {
            return null;
        }
        try {
            return EnumUtils.fromCode(value, type);
        } catch (IllegalArgumentException iae) {
            throw new SmsParseException(param, value, type);
        }
    }
    
    /**
     * Returns the value for the specified integer field.
     */
    Integer getInteger(final KeyValue param) throws SmsParseException {
        final String value = this.fields.get(param.getKey());
        if (value == null) {
            return null;
        }
        try {
            // Integer.decode also accepts 0x hex and leading-zero octal, so "010" reads as 8.
            // Empty, malformed or out-of-range text becomes SmsParseException.
            return Integer.decode(value);
        } catch (RuntimeException re) {
            throw new SmsParseException(param, value, re);
        }
    }

    /**
     * Returns the value for the specified string field.
     */
    String getString(final KeyValue param) {
        return this.fields.get(param.getKey());
    }

    /**
     * Returns the value for the specified time Parameter as a long value (milliseconds since
     * 1970).
     */
    Long getTimeMillis(final KeyValue param) throws SmsParseException {
        final String value = this.fields.get(param.getKey());
        if (value == null) {
            return null;
        }
        try {
            // DateFormat.parse reads only as much of the text as it needs, so trailing characters
            // are ignored. The time zone is whatever the supplied format carries.
            final Date date = this.dateFormat.parse(value);
            return date.getTime();
        } catch (ParseException pe) {
            throw new SmsParseException(param, value, pe);
        }
    }

    @Override
    public String toString() {
        final Map<String, String> shown = new HashMap<String, String>(this.fields);
        // Passwords are masked since this text ends up in logs
        for (final KeyValue password : new KeyValue[] {ProvisioningParameter.IMAP_PASSWORD, ProvisioningParameter.SMTP_PASSWORD}) {
            if (shown.containsKey(password.getKey())) {
                shown.put(password.getKey(), "****");
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("WrappedMessageData [mFields=").append(shown).append("]");
        return sb.toString();
    }

}
