package com.dorviria.show.http;

/**
 * Addresses of the show server's calls. Every address is built from one base, SERVER, which the
 * system property "show.server" overrides (runs and tests point it at a server on this machine).
 */
public class RequestUrl {

	public static final String SERVER = System.getProperty("show.server", "http://api.showapp.example");

	// shows
	public static final String CALLSHOW_LATEST = SERVER + "/callshow/latest";
	public static final String CALLSHOW_HISTORY = SERVER + "/callshow/history";
	public static final String CALLSHOW_GIVE_GIFT = SERVER + "/callshow/gift";
	public static final String CALLSHOW_SHARE = SERVER + "/callshow/share";
	public static final String CALLSHOW_EVENTS = SERVER + "/callshow/events";

	// account
	public static final String UPDATE_NAME = SERVER + "/user/update_name";
	public static final String APPLY_VERIFYCODE = SERVER + "/auth/apply_verifycode";
	public static final String CHECK_VERIFYCODE = SERVER + "/auth/check_verifycode";
	public static final String DEVICE_BIND = SERVER + "/device/bind";
	public static final String BIND_WEIBO_URL = SERVER + "/user/bind_weibo";

	// files
	public static final String UPLOAD_FILE = SERVER + "/file/upload";
	public static final String UPLOAD_PHOTO = SERVER + "/photo/upload";
	public static final String BREAK_POINT_UPLOAD_FILE = SERVER + "/file/upload_resume";
	public static final String FILE_ORIGIN = SERVER + "/file/origin";

	// client
	public static final String UPLOAD_LOG = SERVER + "/client/crash_log";
	public static final String UPGRADE = SERVER + "/client/upgrade";
	public static final String FEEDBACK_URL = SERVER + "/client/feedback";

	// resources
	public static final String RESOURCE_TAG_RING = SERVER + "/resource/ring/tags";
	public static final String RESOURCE_SEARCH_RING = SERVER + "/resource/ring/search";
	public static final String RESOURCE_TAG_IMAGE = SERVER + "/resource/image/tags";
	public static final String RESOURCE_SEARCH_IMAGE = SERVER + "/resource/image/search";

	// the user's own ringtones
	public static final String PERSONALTY_SEARCH_RING = SERVER + "/personalty/ring/search";
	public static final String PERSONALTY_MODI_RING = SERVER + "/personalty/ring/rename";
	public static final String PERSONALTY_ALL_RING = SERVER + "/personalty/ring/all";

	// block list
	public static final String GRAPH_BLOCK = SERVER + "/graph/block";
	public static final String GRAPH_UNBLOCK = SERVER + "/graph/unblock";
	public static final String GRAPH_BLOCK_LIST = SERVER + "/graph/block_list";
}
