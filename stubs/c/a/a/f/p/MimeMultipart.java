package c.a.a.f.p;

import c.a.a.f.Multipart;


/**
 * Stand-in for the mail library's MimeMultipart (not served by any registry): multipart/mixed.
 */
public class MimeMultipart extends Multipart {
    public MimeMultipart() {
        super(new jakarta.mail.internet.MimeMultipart("mixed"));
    }

    public MimeMultipart(jakarta.mail.Multipart multipart) {
        super(multipart);
    }
}
