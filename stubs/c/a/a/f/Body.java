package c.a.a.f;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the mail library's Body (not served by any registry): content that writes itself
 * out (attachment bodies write their bytes Base64-encoded).
 */
public interface Body {
    void writeTo(OutputStream out) throws IOException;
}
