package fr.evvizo.android.vvm.message;

import app.log.AppLogger;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the text of a notification SMS, "//VVM:STATUS:st=R;rc=0;..." or "//VVM:SYNC:ev=NM;...",
 * into a StatusMessageImpl or a SyncMessageImpl. Fields are "key=value" pairs split on ';'; a value
 * ends at the next ';' and may hold '=' or ':'.
 */
public class MessageParser {

    private static final AppLogger LOG = AppLogger.forClass(MessageParser.class);
    private static final String PREFIX = "//VVM:";

    // Date format of the time fields, from the server config.
    private final SimpleDateFormat dateFormat;

    public MessageParser(final SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Visitable parse(final String text) throws SmsParseException {
        final int typeEnd = text.startsWith(PREFIX) ? text.indexOf(':', PREFIX.length()) : -1;
        if (typeEnd < 0) {
            throw new SmsParseException("Not a VVM message");
        }
        final String type = text.substring(PREFIX.length(), typeEnd);
        final Map<String, String> fields = new HashMap<String, String>();
        for (final String field : text.substring(typeEnd + 1).split(";")) {
            if (field.isEmpty()) {
                continue;
            }
            final int equals = field.indexOf('=');
            if (equals <= 0) {
                throw new SmsParseException("Malformed field in " + type + " message");
            }
            fields.put(field.substring(0, equals), field.substring(equals + 1));
        }
        LOG.debug("parse - type=" + type + " keys=" + fields.keySet());
        final WrappedMessageData messageData = new WrappedMessageData(fields, this.dateFormat);
        if ("STATUS".equals(type)) {
            return new StatusMessageImpl(messageData);
        } else if ("SYNC".equals(type)) {
            return new SyncMessageImpl(messageData);
        }
        throw new SmsParseException("Unknown message type " + type);
    }
}
