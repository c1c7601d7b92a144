/*
 * Serializable user profile holding account number, password, address, contact, credit and flag
 * fields. Its three helper methods build display strings from those fields, and one of them also
 * rewrites the credits field.
 */
package de.renvonia.apps.gutscheinbuch.datatypes;

import java.io.Serializable;

/**
 * user profile containing user data
 * 
 */
public class Profile implements Serializable {

	/**
	 * default serial version uid
	 */
	private static final long serialVersionUID = 7921098578361017778L;
	
	
	public int serialNo;
	public String password;
	
	public String salutation;
	public String firstName;
	public String lastName;
	
	public String street;
	public String zipCode;
	public String city;
	public String country;
	public String email;
	
	public String credits;
	public String topUpAccountUrl;
	public String birthdate;
	public boolean hasMadeDeposit;
	public boolean isPremiumAccount;
	public boolean newsletterGSB;
	
	public Profile() {
	}

	/**
	 * A null first or last name appears as the text "null", because StringBuilder appends null
	 * that way.
	 */
	public String getFullName() {
		StringBuilder fullname = new StringBuilder();
		fullname.append(firstName).append(" ").append(lastName);
		return fullname.toString();
	}

	public String getFullAddress() {
		StringBuilder fulladdress = new StringBuilder();
		// Produces three lines: street, then zip code and city, then email.
		fulladdress.append(street).append("\n").append(zipCode).append(" ").append(city).append("\n").append(email);
		return fulladdress.toString();
	}

	/**
	 * Throws NullPointerException if credits is null. It also stores the comma form back into
	 * credits, so "12.50" becomes "12,50" in the field and "12,50 €" is returned. A repeated call
	 * yields the same text.
	 */
	public String getFullCredits() {
		
		credits = credits.replace(".", ",");		
		
		StringBuilder fullcredits = new StringBuilder();
		fullcredits.append(credits).append(" €");
		return fullcredits.toString();
	}
	

	
}
