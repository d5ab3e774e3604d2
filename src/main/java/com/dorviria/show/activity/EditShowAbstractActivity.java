/*
 * Declares the hooks a show-editing screen fills in: the page title, image URL, hints, and
 * statistics event names for back and save. It also covers how the show is initialised and which
 * default ring and media to use. The save steps run from preparing and creating the show through
 * storing ring and blur files, with two entry points for saving with or without sharing.
 */
package com.dorviria.show.activity;

import com.dorviria.show.types.Show;
import com.dorviria.show.types.VideoInfo;

import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.post.ShowShare;

public abstract class EditShowAbstractActivity extends BaseActivity {
	// 页面标题
	protected abstract String getActivityTitle();

	protected abstract String getImageUrl();

	// 返回操作的统计事件名
	protected abstract String getBackAction();

	// 保存操作的统计事件名
	protected abstract String getSaveAction();

	protected abstract String getLabelEditHint();

	protected abstract String getRingtoneEditHint();

	/**
	 * EditMyShowActivity calls this from onCreate when no show was set earlier.
	 */
	protected abstract Show getShowWhenEmpty();

	// 初始化节目
	protected abstract void initShow();

	protected abstract boolean hasDefaultRingtone();

	// 增加节目成功消息文字
	protected abstract String getShowSavedSuccessHint();

	protected abstract MediaRing getDefaultRing() throws ShowException;

	protected abstract VideoInfo getDefaultMedia() throws ShowException;

	// 提交节目之前的一些操作，并返回历史数量
	protected abstract int beforeShowCreate();

	// 提交节目修改信息
	protected abstract void onShowCreate(String nickname);

	// 预存铃声文件, 如果ringTempLocalPath不为空，则表示用户本地的文件
	protected abstract void saveRing(MediaRing ring, String ringTempLocalPath);

	// 预存模糊图片
	protected abstract void saveBlur(String filepath);

	// 是否允许摇一摇
	protected abstract boolean canShake();

	// 带分享操作的保存节目请求
	protected abstract void saveShowWithShare(ShowShare share);
	
	// 不带分享操作的保存节目请求
	protected abstract void saveShowWithoutShare();
}
