package c.a.a.f;

/**
 * Stand-in for the mail library's MessagingException (not served by any registry); it carries
 * the Jakarta Mail failure as its cause.
 */
public class MessagingException extends Exception {
    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
