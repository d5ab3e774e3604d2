package im.momo.show.enums;

/**
 * startActivityForResult request codes; the code sent and compared is ordinal(). The editing
 * codes come first so that none of them equals ShareActivity.REQUEST_CODE_SHARE_SHOW (9), which
 * EditShowDataProcessActivity checks in the same onActivityResult.
 */
public enum RequestCode {
	REQUEST_LOGIN,
	REQUEST_PHOTO_PICK,
	REQUEST_CAMERA_PICK,
	REQUEST_PHOTO_CROP,
	REQUEST_VIDEO_TAKE,
	REQUEST_TEMPLATE_PICK,
	REQUEST_SYSTEM_RINGTONE_PICK,
	REQUEST_SYSTEM_RINGTONE_EDIT,
	REQUEST_ONLINE_RIGTONE_PICK,
	REQUEST_CODE_CONTACT_SHOW,
	REQUEST_CODE_LOGIN_FOR_SELECT_CONTACT,
	REQUEST_CODE_LOGIN_FOR_MAKE_CONTACT_SHOW,
	REQUEST_CODE_SELECT_CONTACT_TO_MAKE_SHOW,
	RQUEST_CODE_EDIT_CONTACT_SHOW
}
