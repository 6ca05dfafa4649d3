package fr.evvizo.android.vvm.message;

import fr.evvizo.android.vvm.l.KeyValue;

/**
 * Thrown when a notification SMS is not a VVM message, or when one of its fields is missing or
 * holds a value that cannot be read.
 */
public class SmsParseException extends Exception {

    public SmsParseException(final String message) {
        super(message);
    }

    public SmsParseException(final KeyValue param) {
        super("Missing field " + param.getKey());
    }

    public SmsParseException(final KeyValue param, final String value, final Class<?> type) {
        super("Invalid value " + value + " of field " + param.getKey() + " for " + type.getSimpleName());
    }

    public SmsParseException(final KeyValue param, final String value, final Throwable cause) {
        super("Invalid value " + value + " of field " + param.getKey(), cause);
    }
}
