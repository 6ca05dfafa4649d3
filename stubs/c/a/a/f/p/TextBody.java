package c.a.a.f.p;

import c.a.a.f.Body;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the mail library's TextBody (not served by any registry): a UTF-8 text.
 */
public class TextBody implements Body {
    final String text;

    public TextBody(String text) {
        this.text = text;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(Base64.getMimeEncoder().encode(text.getBytes(StandardCharsets.UTF_8)));
    }
}
