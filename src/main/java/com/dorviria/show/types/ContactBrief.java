package com.dorviria.show.types;

/**
 * Just the name and one number of a contact.
 */
public class ContactBrief implements BaseType {

	private String name = "";
	private String number = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

}
