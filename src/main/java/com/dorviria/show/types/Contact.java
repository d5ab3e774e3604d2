package com.dorviria.show.types;

import java.util.List;

/**
 * A contact of the phone book. A contact read from the phone book holds all its numbers in
 * phoneList; the select list makes one Contact per number, held in primePhoneNumber.
 */
public class Contact implements BaseType {

	// contact id in the phone book
	private long contactId = 0;
	// id of the phone number row
	private long phoneCid = 0;
	// display name
	private String formatName = "";
	// pinyin of the display name, used to sort and filter
	private String namePinyin = "";
	// the number this entry stands for
	private String primePhoneNumber = "";
	// avatar (photo uri), "" if none
	private String avatar = "";
	// every number of the contact, null until set
	private List<String> phoneList = null;

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getPhoneCid() {
		return phoneCid;
	}

	public void setPhoneCid(long phoneCid) {
		this.phoneCid = phoneCid;
	}

	public String getFormatName() {
		return formatName;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

	public String getNamePinyin() {
		return namePinyin;
	}

	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin;
	}

	public String getPrimePhoneNumber() {
		return primePhoneNumber;
	}

	public void setPrimePhoneNumber(String primePhoneNumber) {
		this.primePhoneNumber = primePhoneNumber;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public List<String> getPhoneList() {
		return phoneList;
	}

	public void setPhoneList(List<String> phoneList) {
		this.phoneList = phoneList;
	}

}
