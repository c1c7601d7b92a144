/*
 * Serializable container for two string lists and a map from name to book edition ID. Callers
 * supply the collections through the setters and then extend them with the add and put helpers.
 */
package de.renvonia.apps.gutscheinbuch.datatypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class BooksWhereFroms implements Serializable {

	private static final long serialVersionUID = -553686574904494372L;
	private ArrayList<String> whereFroms;
	private ArrayList<String> justBooks;
	/**
	 * Keyed by name, with the edition ID as the value, so putting an existing name replaces its
	 * ID.
	 */
	private HashMap<String, String> booksEditions;
	
	public ArrayList<String> getWhereFroms() {
		return whereFroms;
	}

	public void setWhereFroms(ArrayList<String> whereFroms) {
		this.whereFroms = whereFroms;
	}

	public ArrayList<String> getJustBooks() {
		return justBooks;
	}

	public void setJustBooks(ArrayList<String> books) {
		this.justBooks = books;
	}
	
	public HashMap<String, String> getBooksEditions() {
		return booksEditions;
	}

	public void setBooksEditions(HashMap<String, String> booksEditions) {
		this.booksEditions = booksEditions;
	}	

	/**
	 * No collection field is initialised in this class. The matching setter must run first, or
	 * these helpers throw NullPointerException on a fresh instance.
	 */
	public void putBookEditionsEntry(String nameKey, String bookEditionIDValue) {
		this.booksEditions.put(nameKey, bookEditionIDValue);
	}
	
	public void addWhereFromsEntry(String whereFrom) {
		this.whereFroms.add(whereFrom);
	}
	
	public void addJustBooksEntry(String justBooks) {
		this.justBooks.add(justBooks);
	}
}
