package com.cynoria.downloader;

import com.cynoria.sdk.IDiskCache;

/**
 * 下载器接口，给外界使用
 */
public interface IDownloader {

	/**
	 * 下载url对应的文件，并保存到指定位置
	 * @param url
	 * @param save_path
	 * @param listener 回调用户
	 */
	public void download( String url , String save_path , IDownloadListener listener );
	
	/**
	 * 下载url对应的文件，并以自动生成的key保存到指定缓存
	 * @param url
	 * @param cache
	 * @param listener
	 */
	public void download( String url , IDiskCache cache , IDownloadListener listener );

	/**
	 * 取消下载
	 * @param url
	 * @param listener
	 */
	public void cancel( String url , IDownloadListener listener );
	
	/**
	 * 取消所有下载请求
	 */
	public void cancelAll();
}
