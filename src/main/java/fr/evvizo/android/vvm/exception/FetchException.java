/*
 * A checked exception that carries only a message, so callers must declare or catch it.
 */
package fr.evvizo.android.vvm.exception;

public class FetchException extends Exception {
	
	public FetchException(String message) {
		super(message);
	}
}
