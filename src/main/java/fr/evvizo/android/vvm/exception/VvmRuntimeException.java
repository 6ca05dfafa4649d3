/*
 * An unchecked exception that carries only a message, so no throws clause is needed.
 */
package fr.evvizo.android.vvm.exception;

public class VvmRuntimeException extends RuntimeException {
	public VvmRuntimeException(String detailMessage) {
		super(detailMessage);
	}

}
