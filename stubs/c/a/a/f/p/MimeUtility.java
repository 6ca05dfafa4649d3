package c.a.a.f.p;

/**
 * Stand-in for the mail library's MimeUtility (not served by any registry).
 */
public class MimeUtility {
    /** Folds a header value, the first line already holding usedCharacters characters. */
    public static String fold(String value, int usedCharacters) {
        return jakarta.mail.internet.MimeUtility.fold(usedCharacters, value);
    }
}
