package c.a.a.f.p;

import c.a.a.f.j;
import c.a.a.f.MessagingException;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * Stand-in for the mail library's MimeMessage (not served by any registry) over a Jakarta Mail
 * MimeMessage. A Message-ID set by the caller is kept when the message is sent.
 */
public class d_2 extends j {
    public d_2() {
        this((Session) null, null);
    }

    /** A new message of the session, to be appended. */
    public d_2(Session session, String uid) {
        super(new MimeMessage(session) {
            @Override
            protected void updateMessageID() throws jakarta.mail.MessagingException {
                if (getHeader("Message-ID") == null) {
                    super.updateMessageID();
                }
            }
        }, uid);
    }

    /** A message read from a folder. */
    public d_2(MimeMessage message, String uid) {
        super(message, uid);
    }

    public void d(String name, String value) throws MessagingException {
        try {
            message.setHeader(name, value);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
