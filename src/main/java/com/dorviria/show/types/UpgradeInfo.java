package com.dorviria.show.types;

/**
 * 升级信息对象
 */
public class UpgradeInfo {

	// 当前版本号
	public String currentVersion;
	
	// 文件大小
	public String fileSize;
	
	// 发布时间
	public String publishDate;
	
	// 下载地址
	public String downloadUrl;
	
	// 说明
	public String remark;
}
