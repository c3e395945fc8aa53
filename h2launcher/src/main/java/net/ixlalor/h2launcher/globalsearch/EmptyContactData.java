/*
 * Blank contact with an empty id and name and no photo or intent; the adapter hides its image.
 */
package net.ixlalor.h2launcher.globalsearch;

public class EmptyContactData extends ContactData {

	public EmptyContactData() {
		super("", "", null, null);
	}
}
