/*
 * Lazily builds one shared SimpleDownloader, using double-checked locking on the volatile field,
 * and returns it.
 */
package com.cynoria.downloader;

/**
 * 下载管理器单例类，提供IDownloader单例接口
 */
public class DownloadMgr {

	static volatile IDownloader sInstance;

	public static IDownloader getInstance() {
		if ( sInstance == null ) {
			synchronized ( DownloadMgr.class ) {
				if ( sInstance == null ) {
					sInstance = new SimpleDownloader();
				}
			}
		}
		return sInstance;
	}
}
