/*
 * Receives a download's progress, its success with the saved location, or its failure.
 */
package com.cynoria.downloader;

/**
 * 下载动作回调监听类，所有下载任务的回调都由该接口返回结果
 */
public interface IDownloadListener {

	public void onProgress( float progress );

	public void onSuccess( String url, String save_path );
	
	public void onFailed( String url );
}
