package c.a.a.f.p;

import c.a.a.f.l;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMultipart;

/**
 * Stand-in for the mail library's MimeMultipart (not served by any registry): multipart/mixed.
 */
public class e_2 extends l {
    public e_2() {
        super(new MimeMultipart("mixed"));
    }

    public e_2(Multipart multipart) {
        super(multipart);
    }
}
