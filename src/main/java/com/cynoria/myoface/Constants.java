/*
 * Fixed directory paths under the app's private data folder; COMMON_LIMIT is where CacheFactory
 * keeps its common disk cache.
 */
package com.cynoria.myoface;

public class Constants {
	public static final String APPDIR = "/data/data/com.cynoria.myoface";
	/** 用于在磁盘初始化，存储一些不是很重要的资源文件 **/
	public static final String COMMON_LIMIT = APPDIR + "/common_limit";
	
	/** 用于下载文件临时存放 **/
	public static final String DOWNLOAD_TEMP = APPDIR + "/download_temp";
}
