package c.a.a.f.p;

import c.a.a.f.l;

import jakarta.mail.Multipart;

/**
 * Stand-in for the mail library's MimeMultipart (not served by any registry): multipart/mixed.
 */
public class MimeMultipart extends l {
    public MimeMultipart() {
        super(new jakarta.mail.internet.MimeMultipart("mixed"));
    }

    public MimeMultipart(Multipart multipart) {
        super(multipart);
    }
}
