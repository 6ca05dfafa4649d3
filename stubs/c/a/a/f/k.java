package c.a.a.f;

/**
 * Stand-in for the mail library's MessagingException (not served by any registry); it carries
 * the Jakarta Mail failure as its cause.
 */
public class k extends Exception {
    public k(String message) {
        super(message);
    }

    public k(String message, Throwable cause) {
        super(message, cause);
    }
}
