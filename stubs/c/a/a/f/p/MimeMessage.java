package c.a.a.f.p;

import c.a.a.f.Message;
import c.a.a.f.MessagingException;

import jakarta.mail.Session;

/**
 * Stand-in for the mail library's MimeMessage (not served by any registry) over a Jakarta Mail
 * MimeMessage. A Message-ID set by the caller is kept when the message is sent.
 */
public class MimeMessage extends Message {
    public MimeMessage() {
        this((Session) null, null);
    }

    /** A new message of the session, to be appended. */
    public MimeMessage(Session session, String uid) {
        super(new jakarta.mail.internet.MimeMessage(session) {
            @Override
            protected void updateMessageID() throws jakarta.mail.MessagingException {
                if (getHeader("Message-ID") == null) {
                    super.updateMessageID();
                }
            }
        }, uid);
    }

    /** A message read from a folder. */
    public MimeMessage(jakarta.mail.internet.MimeMessage message, String uid) {
        super(message, uid);
    }

    public void setHeader(String name, String value) throws MessagingException {
        try {
            message.setHeader(name, value);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
