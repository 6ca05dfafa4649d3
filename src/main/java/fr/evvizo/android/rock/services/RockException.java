/*
 * Checked exception that wraps a cause and can carry a message. The two-argument form takes the
 * cause first.
 */
package fr.evvizo.android.rock.services;

public class RockException extends Exception {

    public RockException(Throwable t) {
        super(t);
    }

    public RockException(Throwable t, String message) {
        super(message, t);
    }
}
