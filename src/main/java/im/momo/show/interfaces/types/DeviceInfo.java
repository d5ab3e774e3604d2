package im.momo.show.interfaces.types;

import com.dorviria.show.types.BaseType;

/**
 * What the server answers to a device bind: the device guid and, when the number belongs to an
 * account, that account's sign-in data.
 */
public class DeviceInfo implements BaseType {
	private String guid;
	private String name;
	private String nickname;
	private String zoneCode;
	private String mobile;
	private String avatar;
	private String oauthToken;
	private String oauthTokenSecret;
	private long uid;
	private int userStatus;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setZoneCode(String zoneCode) {
		this.zoneCode = zoneCode;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public void setOauthTokenSecret(String oauthTokenSecret) {
		this.oauthTokenSecret = oauthTokenSecret;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}
}
