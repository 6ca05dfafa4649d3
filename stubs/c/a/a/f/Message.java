/*
 * Wraps a Jakarta Mail MimeMessage together with a changeable IMAP UID string. Sender, flag,
 * header, recipient and body calls go straight to that message, and each
 * jakarta.mail.MessagingException is rethrown as this package's MessagingException with the same
 * text and cause.
 */
package c.a.a.f;

import c.a.a.f.p.MimeBodyPart;
import c.a.a.f.p.MimeMultipart;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Date;

/**
 * Stand-in for the mail library's Message (not served by any registry): a Jakarta Mail message
 * and its IMAP UID.
 */
public abstract class Message {
    /** Recipient type. */
    public enum RecipientType {
        TO
    }

    protected final MimeMessage message;
    private String uid;

    protected Message(MimeMessage message, String uid) {
        this.message = message;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Date getSentDate() throws MessagingException {
        try {
            return message.getSentDate();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** The sender addresses as text. */
    public String[] getFrom() throws MessagingException {
        try {
            jakarta.mail.Address[] from = message.getFrom();
            String[] text = new String[from == null ? 0 : from.length];
            for (int n = 0; n < text.length; n++) {
                text[n] = from[n].toString();
            }
            return text;
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public boolean isSet(Flag flag) throws MessagingException {
        try {
            return message.isSet(flag.flag);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Sets or clears a flag (on the server for a message read from a folder). */
    public void setFlag(Flag flag, boolean value) throws MessagingException {
        try {
            message.setFlag(flag.flag, value);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void setFrom(Address from) throws MessagingException {
        try {
            message.setFrom(from.address);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void addHeader(String name, String value) throws MessagingException {
        try {
            message.addHeader(name, value);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void setRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        jakarta.mail.Address[] to = new jakarta.mail.Address[addresses.length];
        for (int n = 0; n < to.length; n++) {
            to[n] = addresses[n].address;
        }
        try {
            message.setRecipients(jakarta.mail.Message.RecipientType.TO, to);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Sets the body; a multipart body becomes the message content. */
    public void setBody(Body body) throws MessagingException {
        try {
            message.setContent(((Multipart) body).multipart);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** The body: the parts of a multipart message, else the message content. */
    public Body getBody() throws MessagingException {
        try {
            Object content = message.getContent();
            if (content instanceof jakarta.mail.Multipart) {
                return new MimeMultipart((jakarta.mail.Multipart) content);
            }
            return MimeBodyPart.encodedBody(message);
        } catch (jakarta.mail.MessagingException | IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
