package com.dorviria.show.types;

/**
 * One message of the event list. Detail is kept as JSON text (it may hold a "show" object); text
 * is the message body of system events (type 3).
 */
public class Event implements BaseType {

	private long id = 0;
	// user the event comes from, null if none
	private User initiator = null;
	private long eventTime = 0;
	private String title = "";
	private String text = "";
	private String detail = "";
	private int type = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public User getInitiator() {
		return initiator;
	}

	public void setInitiator(User initiator) {
		this.initiator = initiator;
	}

	public long getEventTime() {
		return eventTime;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
