package com.dorviria.show.types;

/**
 * One gallery image: its url and mime type.
 */
public class GalleryInfo implements BaseType {

	private String url = "";
	private String mime = "";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

}
