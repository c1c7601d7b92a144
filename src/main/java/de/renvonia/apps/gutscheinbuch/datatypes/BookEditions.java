/*
 * Serializable pair of a book edition ID and its name. The fields are public and can also be
 * reached through the getters and setters. The empty constructor leaves both fields null.
 */
package de.renvonia.apps.gutscheinbuch.datatypes;

import java.io.Serializable;

public class BookEditions implements Serializable {

	private static final long serialVersionUID = -553686574904494372L;
	public String bookEditionID;
	public String name;
	
	public BookEditions() {
		
	}
	
	public BookEditions(String bookEditionID, String name) {
		this.bookEditionID = bookEditionID;
		this.name = name;
	}

	public String getBookEditionID() {
		return bookEditionID;
	}

	public void setBookEditionID(String bookEditionID) {
		this.bookEditionID = bookEditionID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
