package com.dorviria.show.types;

/**
 * One ringtone, from the server lists, an upload or a local file (then url holds the file path).
 * Duration is in seconds. String fields start as "".
 */
public class RingtoneInfo extends FileInfo {

	// media refid of the ringtone file
	private long id = 0;
	// id of the ringtone record, the one a rename is sent for
	private long rid = 0;
	// ringtone title
	private String name = "";
	// remote url or local file path
	private String url = "";
	private String mime = "";
	// duration in seconds
	private long duration = 0;
	// tag the ringtone is listed under
	private String tag = "";
	// maker of the ringtone, null if unknown
	private User owner = null;
	// create timestamp, used to page by time
	private long createTime = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRid() {
		return rid;
	}

	public void setRid(long rid) {
		this.rid = rid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

}
