/*
 * Wraps an int status value; the field is package-visible.
 */
package fr.evvizo.android.vvm.model;

public class StatusCode {

	int value;
	
	public StatusCode(int value) {
		super();
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
}
