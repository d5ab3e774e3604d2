package com.dorviria.show.types;

/**
 * One call log entry: the cached name, the number and the number's lookup key.
 */
public class CallLogInfo implements BaseType {

	private String name = "";
	private String number = "";
	private String lookupKey = "";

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

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

}
