package com.dorviria.show.types;

/**
 * A resource tag: its name, cover image and item count. Type tells the built-in ringtone entries
 * (1 friends, 2 mine, 3 baidu) from plain tags (0).
 */
public class Tag implements BaseType {

	private String name = "";
	// cover image url
	private String imageUrl = "";
	// number of items under the tag
	private long number = 0;
	private int type = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
