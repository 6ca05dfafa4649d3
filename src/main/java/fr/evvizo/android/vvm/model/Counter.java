/*
 * Wraps an int; the field is package-visible, so same-package code can change it.
 */
package fr.evvizo.android.vvm.model;

public class Counter {

	int value;
	
	public Counter(int value) {
		super();
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
}
