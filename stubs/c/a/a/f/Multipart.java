/*
 * Wraps a Jakarta Mail multipart, rethrowing its MessagingException as this package's own
 * MessagingException, or as an IOException from writeTo.
 */
package c.a.a.f;

import c.a.a.f.p.MimeBodyPart;


import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the mail library's Multipart (not served by any registry) over a Jakarta Mail
 * multipart.
 */
public abstract class Multipart implements Body {
    protected final jakarta.mail.Multipart multipart;

    protected Multipart(jakarta.mail.Multipart multipart) {
        this.multipart = multipart;
    }

    /** Number of parts. */
    public int getCount() throws MessagingException {
        try {
            return multipart.getCount();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public MimeBodyPart getBodyPart(int index) throws MessagingException {
        try {
            return new MimeBodyPart(multipart.getBodyPart(index));
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void addBodyPart(MimeBodyPart part) throws MessagingException {
        try {
            multipart.addBodyPart(part.part);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        try {
            multipart.writeTo(out);
        } catch (jakarta.mail.MessagingException e) {
            throw new IOException(e);
        }
    }
}
