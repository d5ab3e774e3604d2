package com.dorviria.show.types;

import im.momo.show.interfaces.types.post.ShowShare;

/**
 * Plain data holder for one show: media, ringtone, video, ownership and status. No setter
 * validates its input, so type and status can hold any int, and the String fields start as "" but
 * will take null if a caller passes it.
 */
public class Show implements BaseType {

	/**
	 * Show 类型：普通录制
	 */
	public static final int TYPE_NORMAL = 0;
	/**
	 * Type codes for the type field. Nothing in this class ties them to the separate isXiaoMi
	 * flag, so the two can disagree unless callers keep them in step.
	 */
	public static final int TYPE_XIAOMI = 1;
	public static final int TYPE_RECOMMEND = 2;
	public static final int TYPE_SET_CONTACT = 3;

	/**
	 * Show 状态：登录（等待注册成功后转为STATUS_NEW进行录制）
	 */
	public static final int STATUS_LOGIN = 0;
	/**
	 * Show 状态：未登录,已普通录制或使用默认show
	 */
	public static final int STATUS_NONE = 1;
	/**
	 * Show 状态：新设置手机号，对应的onlyid则是新生成的
	 */
	public static final int STATUS_NEW = 2;
	/**
	 * Show 状态：老用户变更手机号，对应的onlyid则是为老用户找的
	 */
	public static final int STATUS_CHANGE = 3;

	// sqlite rowid
	private long rowid = -1;

	// internal mysql sequence, don't show to user
	private long id = 0;
	// show type(xiaomi), don't show to user
	private int type = TYPE_NORMAL;

	// user id, empty if temporary show
	private long contactId;
	// user phone number, empty if temporary show
	private String mobile = "";

	// show image url
	private String imageUrl = "";
	// show image mime, don't show to user
	private String imageMime = "";
	// refId of imageUrl
	private long imageRefId = 0;

	// show regular ringtone url
	private String ringtoneUrl = "";
	// show short ringtone title
	private String ringtoneTitle = "";
	// show short ringtone mime, don't show to user
	private String ringtoneMime = "";

	// show short ringtone duration, don't show to user
	private long ringtoneDuration = 0;
	// show short ringtone refid
	private long ringtoneRefId = 0;

	// whether to unset ringtone
	private boolean ringtoneUnset = false;
	// show publish status, don't show to user
	private boolean isPublish = false;
	// show owner, empty if temporary show
	private User owner = null;
	// show creator, don't show to user
	private User creator = null;

	// create timestamp, don't show to user
	private long createTime = 0;
	// update timestamp, don't show to user
	private long updateTime = 0;
	// history count, don't show to user
	private int historyCount = 0;

	// gift total count
	private long giftTotal = 0;
	// the user's own gift count
	private long giftMine = 0;

	// sqlite refId
	private long refId = 0;
	/**
	 * Independent flag. It is not derived from status or STATUS_NONE, so setting one never updates
	 * the other.
	 */
	private boolean isNone = false;
	// mine, don't show to user
	private boolean isMine = false;

	/**
	 * Kept apart from type == TYPE_XIAOMI. Callers must set both to keep them consistent.
	 */
	private boolean isXiaoMi = false;

	// label, don't show to user(xiaomi)
	private String label = "";

	// video url
	private String videoUrl = "";
	// video mime, don't show to user
	private String videoMime = "";
	// video refId
	private long videoRefId = 0;
	// video duration
	private long videoDuration = 0;
	// video snapshot url
	private String videoSnapshotUrl = "";
	// video snapshot mime, don't show to user
	private String videoSnapshotMime = "";

	// show status
	private int status = STATUS_LOGIN;

	// show share info
	private ShowShare share;

	// 转发信息
	private Forwarded forwarded;

	/**
	 * Server-side sequence id. The default of 0 is distinct from rowid, whose default of -1 is
	 * separate from any real row id.
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageMime() {
		return imageMime;
	}

	public void setImageMime(String imageMime) {
		this.imageMime = imageMime;
	}

	public String getRingtoneUrl() {
		return ringtoneUrl;
	}

	public void setRingtoneUrl(String ringtoneUrl) {
		this.ringtoneUrl = ringtoneUrl;
	}

	public String getRingtoneTitle() {
		return ringtoneTitle;
	}

	public void setRingtoneTitle(String ringtoneTitle) {
		this.ringtoneTitle = ringtoneTitle;
	}

	public long getRingtoneDuration() {
		return ringtoneDuration;
	}

	public void setRingtoneDuration(long ringtoneDuration) {
		this.ringtoneDuration = ringtoneDuration;
	}

	public boolean isRingtoneUnset() {
		return ringtoneUnset;
	}

	public void setRingtoneUnset(boolean ringtoneUnset) {
		this.ringtoneUnset = ringtoneUnset;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public String getRingtoneMime() {
		return ringtoneMime;
	}

	public void setRingtoneMime(String ringtoneMime) {
		this.ringtoneMime = ringtoneMime;
	}

	public boolean isPublish() {
		return isPublish;
	}

	public void setPublish(boolean isPublish) {
		this.isPublish = isPublish;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getHistoryCount() {
		return historyCount;
	}

	public void setHistoryCount(int historyCount) {
		this.historyCount = historyCount;
	}

	public long getGiftTotal() {
		return giftTotal;
	}

	public void setGiftTotal(long giftTotal) {
		this.giftTotal = giftTotal;
	}

	public long getGiftMine() {
		return giftMine;
	}

	public void setGiftMine(long giftMine) {
		this.giftMine = giftMine;
	}

	public long getImageRefId() {
		return imageRefId;
	}

	public void setImageRefId(long imageRefId) {
		this.imageRefId = imageRefId;
	}

	public long getRingtoneRefId() {
		return ringtoneRefId;
	}

	public void setRingtoneRefId(long ringtoneRefId) {
		this.ringtoneRefId = ringtoneRefId;
	}

	public long getRefId() {
		return refId;
	}

	public void setRefId(long refId) {
		this.refId = refId;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public boolean isXiaoMi() {
		return isXiaoMi;
	}

	public void setXiaoMi(boolean isXiaoMi) {
		this.isXiaoMi = isXiaoMi;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoMime() {
		return videoMime;
	}

	public void setVideoMime(String videoMime) {
		this.videoMime = videoMime;
	}

	public long getVideoRefId() {
		return videoRefId;
	}

	public void setVideoRefId(long videoRefId) {
		this.videoRefId = videoRefId;
	}

	public long getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(long videoDuration) {
		this.videoDuration = videoDuration;
	}

	public String getVideoSnapshotUrl() {
		return videoSnapshotUrl;
	}

	public void setVideoSnapshotUrl(String videoSnapshotUrl) {
		this.videoSnapshotUrl = videoSnapshotUrl;
	}

	public String getVideoSnapshotMime() {
		return videoSnapshotMime;
	}

	public void setVideoSnapshotMime(String videoSnapshotMime) {
		this.videoSnapshotMime = videoSnapshotMime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean isNone() {
		return isNone;
	}
	
	public void setNone(boolean isNone) {
		this.isNone = isNone;
	}

	/**
	 * Local row id, -1 until set. Callers can treat -1 as "not yet stored locally" only if they
	 * never set it to -1 themselves.
	 */
	public long getRowid() {
		return rowid;
	}

	public void setRowid(long rowid) {
		this.rowid = rowid;
	}

	public ShowShare getShare() {
		return share;
	}

	public void setShare(ShowShare share) {
		this.share = share;
	}

	public Forwarded getForwarded() {
		return forwarded;
	}

	/**
	 * Unlike the other setters this returns this, so a Forwarded can be attached in a chain. The
	 * field may stay null, so callers of getForwarded must handle null.
	 */
	public Show setForwarded(Forwarded forwarded) {
		this.forwarded = forwarded;
		return this;
	}

	/**
	 * 转发信息详情
	 */
	public static class Forwarded {
		/**
		 * 转发来源id
		 */
		private long id = 0;

		/**
		 * Returns this so a Forwarded can be built and its id set in one expression. The id
		 * defaults to 0 until set.
		 */
		public Forwarded setId(long id) {
			this.id = id;
			return this;
		}

		public long getId() {
			return id;
		}
	}

}
