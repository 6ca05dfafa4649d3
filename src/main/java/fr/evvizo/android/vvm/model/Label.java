/*
 * Holds a text string set at construction and exposed only through getText.
 */
package fr.evvizo.android.vvm.model;

public class Label {

	private String text;
	
	
	public Label(String text) {
		super();
		this.text = text;
	}


	public String getText() {
		return text;
	}
	
}
