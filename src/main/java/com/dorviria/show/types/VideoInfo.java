package com.dorviria.show.types;

/**
 * One video file, local or uploaded, with its snapshot image. Duration is in seconds; id is the
 * media refid, 0 until known.
 */
public class VideoInfo extends FileInfo {

	private long id = 0;
	private String url = "";
	private String mime = "";
	private long duration = 0;
	private String snapshotUrl = "";
	private String snapshotMime = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getSnapshotUrl() {
		return snapshotUrl;
	}

	public void setSnapshotUrl(String snapshotUrl) {
		this.snapshotUrl = snapshotUrl;
	}

	public String getSnapshotMime() {
		return snapshotMime;
	}

	public void setSnapshotMime(String snapshotMime) {
		this.snapshotMime = snapshotMime;
	}

}
