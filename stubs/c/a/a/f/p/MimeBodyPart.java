package c.a.a.f.p;

import c.a.a.f.Body;
import c.a.a.f.MessagingException;

import jakarta.activation.DataHandler;
import jakarta.mail.BodyPart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.PreencodedMimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Stand-in for the mail library's MimeBodyPart (not served by any registry) over a Jakarta Mail
 * body part. A text body is sent as UTF-8 text; any other body writes Base64 text and is sent
 * as such (Content-Transfer-Encoding: base64). Read back, a part's body writes its decoded
 * content Base64-encoded.
 */
public class MimeBodyPart {
    public final BodyPart part;

    public MimeBodyPart(BodyPart part) {
        this.part = part;
    }

    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        try {
            if (body instanceof TextBody) {
                jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
                text.setText(((TextBody) body).text, "utf-8");
                this.part = text;
            } else {
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                body.writeTo(encoded);
                PreencodedMimeBodyPart attachment = new PreencodedMimeBodyPart("base64");
                attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(encoded.toByteArray(), mimeType)));
                attachment.setHeader("Content-Type", mimeType);
                this.part = attachment;
            }
        } catch (jakarta.mail.MessagingException | IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void addHeader(String name, String value) throws MessagingException {
        try {
            part.addHeader(name, value);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** The base MIME type, e.g. audio/amr. */
    public String getMimeType() throws MessagingException {
        try {
            return new ContentType(part.getContentType()).getBaseType();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** The values of a header of the part, or null. */
    public String[] getHeader(String name) throws MessagingException {
        try {
            return part.getHeader(name);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public Body getBody() {
        return encodedBody(part);
    }

    /** A body writing the decoded content of the part, Base64-encoded. */
    public static Body encodedBody(final Part part) {
        return new Body() {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                try (InputStream in = part.getInputStream()) {
                    OutputStream encoder = Base64.getMimeEncoder().wrap(out);
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        encoder.write(buffer, 0, count);
                    }
                    encoder.close();
                } catch (jakarta.mail.MessagingException e) {
                    throw new IOException(e);
                }
            }
        };
    }
}
