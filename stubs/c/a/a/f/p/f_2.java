package c.a.a.f.p;

import jakarta.mail.internet.MimeUtility;

/**
 * Stand-in for the mail library's MimeUtility (not served by any registry).
 */
public class f_2 {
    /** Folds a header value, the first line already holding usedCharacters characters. */
    public static String b(String value, int usedCharacters) {
        return MimeUtility.fold(usedCharacters, value);
    }
}
