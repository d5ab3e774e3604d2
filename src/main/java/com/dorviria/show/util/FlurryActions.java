package com.dorviria.show.util;

/**
 * 用于统计的命名
 */
public class FlurryActions {
	
/**------------------- 注册 点击 -----------------*/
    // 注册完成
	public static final String REGISTER_COMLETE = "register_comlete";
	
	/**------------------- 启动 点击 -----------------*/
	// 应用启动
	public static final String APPLICATION_LAUNCH = "application_launch";
	
	// asset 文件自动注册的次数
	public static final String ASSET_FILE_AUTO_RIGISTERED = "asset_file_auto_rigistered";
	
	/**------------------- guide 点击 -----------------*/
	// guide home
	public static final String GUIDE_HOME = "guide_home";
	
	// guide select image
	public static final String GUIDE_SELECT_IMAGE = "guide_select_image";
	
	// guide select image from video
	public static final String GUIDE_SELECT_IMAGE_FROM_VIDEO = "guide_select_image_from_video";
	
	// guide select image from camera
	public static final String GUIDE_SELECT_IMAGE_FROM_CAMERA = "guide_select_image_from_camera";
	
	// guide select image from album
	public static final String GUIDE_SELECT_IMAGE_FROM_ALBUM = "guide_select_image_from_album";
	
	// guide select ringtone
	public static final String GUIDE_SELECT_RINGTONE = "guide_select_ringtone";
	
	// guide select ringtone from system ringtone
	public static final String GUIDE_SELECT_RINGTONE_FROM_SYSTEM_RINGTONE = "guide_select_ringtone_from_system_ringtone";
	
	// guide select ringtone from gallery
	public static final String GUIDE_SELECT_RINGTONE_FROM_GALLERY = "guide_select_ringtone_from_gallery";
	
	// guide crop select image
	public static final String GUIDE_CROP_SELECT_IMAGE = "guide_crop_select_image";
	
	// guide set show login completed
	public static final String GUIDE_SET_SHOW_LOGIN_COMPLETED = "guide_set_show_login_completed";
	
	// guide set show login back to guide home 
	public static final String GUIDE_SET_SHOW_LOGIN_BACK = "guide_set_show_login_back";
	
	// guide set nick name for share
	public static final String GUIDE_SET_NICK_NAME_SHARE = "guide_set_nick_name_share";
	
	// guide publish show
	public static final String GUIDE_PUBLISH_SHOW = "guide_publish_show";
	
	
	
	/**------------------- main show 点击 -----------------*/
	// 登出
	public static final String LOGOUT = "logout";
	
	// 下拉刷新 time line
	public static final String PULL_TO_REFRESH_TIME_LINE = "pull_to_refresh_time_line";
	
	// 时间轴预览
	public static final String TIME_LINE_PREVIEW = "time_line_preview";
	
	// 添加到联系人Show
	public static final String SET_CONTACT_SHOW = "set_contact_show";
	
	// 设置自己Show
	public static final String SET_MYSELF_SHOW = "set_myself_show";
	
	// 预览奖励点击
	public static final String PREVIEW_PRISE = "preview_prise";
	
	
	/**------------------- 引导2:0 点开设置 -----------------*/
	// open incoming call setting
	public static final String OPEN_INCOMING_CALL_SETTING = "open_incoming_Call_setting";

	// close incoming call setting
	public static final String CLOSE_INCOMING_CALL_SETTING = "close_incoming_Call_setting";
	
	// open incoming call full setting
	public static final String OPEN_INCOMING_CALL_FULL_SETTING = "open_incoming_Call_full_setting";

	// close incoming call full setting
	public static final String CLOSE_INCOMING_CALL_FULL_SETTING = "close_incoming_Call_full_setting";
	
	// open incoming call half setting
	public static final String OPEN_INCOMING_CALL_HALF_SETTING = "open_incoming_Call_half_setting";

	// close incoming call half setting
	public static final String CLOSE_INCOMING_CALL_HALF_SETTING = "close_incoming_Call_half_setting";
	
	// open incoming always unlock setting
	public static final String OPEN_INCOMING_ALWAYS_UNLOCK_SETTING = "open_incoming_always_unlock_setting";

	// close incoming always unlock setting
	public static final String CLOSE_INCOMING_ALWAYS_UNLOCK_SETTING = "close_incoming_always_unlock_setting";
	
	// open outgoing call setting
	public static final String OPEN_OUTGOING_CALL_SETTING = "open_outgoing_Call_setting";

	// close outgoing call setting
	public static final String CLOSE_OUTGOING_CALL_SETTING = "close_outgoing_Call_setting";
	
	// open outgoing call vibrate setting
	public static final String OPEN_OUTGOING_CALL_VIBRATE_SETTING = "open_outgoing_Call_vibrate_setting";

	// close outgoing call vibrate setting
	public static final String CLOSE_OUTGOING_CALL_VIBRATE_SETTING = "close_outgoing_Call_vibrate_setting";
	
	
	/**------------------- Call In 点击 -----------------*/
	// 双向初次设置
	public static final String CALL_INCOMING_FIRST_SETTING = "call_incoming_first_setting";
	
	// 大牌子展开
	public static final String CALL_INCOMING_SHOW = "call_incoming_show";
	
	// 关闭设置时 展示 关闭
	public static final String CALL_INCOMING_SHOW_DISABLED = "call_incoming_show_disabled";
	
	// 大白板隐藏
	public static final String CALL_INCOMING_HIDE = "call_incoming_hide";
	
	// 大白板二次隐藏
	public static final String CALL_INCOMING_HALF_HIDE = "call_incoming_half_hide";
	
	// 大白板二次拖拽
	public static final String CALL_INCOMING_HALF_RESIZE = "call_incoming_half_resize";
	
	// 大白板 二次首次连接
	public static final String CALL_INCOMING_FIRST_FINE = "call_incoming_first_fine";
	
	// 双向首次显示 来电响铃
	public static final String CALL_INCOMING_SECONDARY_SIM_SHOW_AUTO_HALF = "call_secondary_sim_show_auto_half";
	
	// 拒绝来电
	public static final String CALL_INCOMING_DECLINE = "call_incoming_decline";
	
	// 接电话
	public static final String CALL_INCOMING_ANSWER = "call_incoming_answer";
	
	// call idle
	public static final String CALL_IDLE_EVENT = "call_idle_event";
	
	// call incoming
	public static final String CALL_INCOMING_EVENT = "call_incoming_event";
	
	// call outgoing
	public static final String CALL_OUTGOING_EVENT = "call_outgoing_event";
	
	//call outgoing 挂断
	public static final String CALL_OUTGOING_ENDCALL = "call_outgoing_endcall";
	
	//call calling 挂断
	public static final String CALL_CALLING_ENDCALL = "call_calling_endcall";
	
	//call calling 拨号盘
	public static final String CALL_CALLING_DIALPAD = "call_calling_dialpad";

	//call outgoing 拨号盘
	public static final String CALL_OUTGOING_DIALPAD = "call_outgoing_dialpad";
	
	//call outgoing 大白板展开            
	public static final String CALL_OUTGOING_SHOW = "call_outgoing_show";
	
    //call outgoing 大白板隐藏
	public static final String CALL_OUTGOING_HIDE = "call_outgoing_hide";
	
	//call outgoing 关闭设置的时候展开
	public static final String CALL_OUTGOING_SHOW_DISABLED = "call_outgoing_show_disabled";
	
    //call incoming 大白板展开
	public static final String CALL_INCOMING_SHOW_BUT_NOT_RINGING = "call_incoming_show_but_not_ringing";
	
    //call incoming 大白板展开,等待连接
	public static final String CALL_INCOMING_WAITING = "call_incoming_waiting";
	
    //call calling 大白板展开
	public static final String CALL_CALLING_SHOW = "call_calling_show";
	
	//call calling 大白板隐藏
	public static final String CALL_CALLING_HIDE = "call_calling_hide";
	
	//call calling 关闭扬声器
	public static final String CALL_SPEAKER_OFF = "call_speaker_off";

	//call calling 打开扬声器
	public static final String CALL_SPEAKER_ON = "call_speaker_on";
	
	
	/**------------------- 时间轴预览 点击 ----------------------*/

	// 选择手机里的图片
	public static final String SHOW_IMAGE_SELECTED_GALLERY = "show_image_selected_gallery";
	
	// 选择相机拍摄
	public static final String SHOW_IMAGE_SELECTED_CAMERA = "show_image_selected_camera";
	
	// 选择录像拍摄
	public static final String SHOW_IMAGE_SELECTED_VIDEO_TAKE = "show_image_selected_video_take";
	
	// 选择给的模板
	public static final String SHOW_IMAGE_SELECTED_TEMPLATE = "show_image_selected_template";
	
	// 从本地Album中选择
	public static final String SHOW_IMAGE_SELECTED_ALBUM = "show_image_selected_album";
	
	// 选择音频（直接选择）
	public static final String SHOW_RINGTONE_SELECTED = "show_ringtone_selected";
	
	// 选择音频（从试听选择）
	public static final String SHOW_RINGTONE_SELECTED_FROM_AUDITION = "show_ringtone_selected_from_audition";
	
	// 直接进入音频编辑
	public static final String RINGTONE_EDIT = "ringtone_edit";
	
	// 编辑音频
	public static final String RINGTONE_EDIT_SAVE = "ringtone_edit_save";
	
	// 试听音频
	public static final String SHOW_RINGTONE_AUDITION = "show_ringtone_audition";
	
	// 输入/编辑 自己头像标题设置
	public static final String EDIT_MY_SHOW = "edit_my_show";
	
	// 自己头像标题设置 -> 保存
	public static final String EDIT_MY_SHOW_SAVE = "edit_my_show_save";
	
	// 自己头像标题设置 -> 返回
	public static final String EDIT_MY_SHOW_BACK = "edit_my_show_back";
	
	// 联系人 标题设置 -> 保存
	public static final String EDIT_CONTACT_SHOW_SAVE = "edit_contact_show_save";
	
	// 联系人 标题设置 -> 返回
	public static final String EDIT_CONTACT_SHOW_BACK = "edit_contact_show_back";
	
	// 我的show 预览
	public static final String MY_SHOW_PREVIEW = "my_show_preview";
	
	// 联系人选择
	public static final String SELECT_CONTACT = "select_contact";

	// 初次设置nickname开始
	public static final String INIT_NICKNAME = "init_nickname";

	// 重新设置nickname
	public static final String RESET_NICKNAME = "reset_nickname";
	
	// 联系人预览
	public static final String LOCAL_SET_CONTACT_SHOW = "local_set_contact_show";
	
	// 自己预览
	public static final String LOCAL_SET_MYSELF_SHOW = "local_set_myself_show";
	
	// 小米图片我要设置点击
	public static final String XIAOMI_CLICK = "xiaomi_click";
	
	// 小米预览界面
	public static final String XIAOMI_SHOW_PREVIEW = "xiaomi_show_preview";
}
