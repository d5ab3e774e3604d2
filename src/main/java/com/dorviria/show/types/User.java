package com.dorviria.show.types;

/**
 * A show owner, creator or event initiator as the server describes it, plus the local contact name
 * it is saved under. String fields start as "".
 */
public class User implements BaseType {

	// server user id
	private long id = 0;
	// display name
	private String name = "";
	// phone number the user is reached at
	private String phone = "";
	// mobile number bound to the account
	private String mobile = "";
	// name of the local contact this user is saved as
	private String contatName = "";
	// greater than 0 while the user is newly registered
	private int newUser = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getContatName() {
		return contatName;
	}

	public void setContatName(String contatName) {
		this.contatName = contatName;
	}

	public int getNewUser() {
		return newUser;
	}

	public void setNewUser(int newUser) {
		this.newUser = newUser;
	}

}
