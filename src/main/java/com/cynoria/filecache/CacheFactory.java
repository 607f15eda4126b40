/*
 * Holds one shared disk cache for minor resource files and helpers that read entries, test for
 * keys, and copy streams into files or cache entries. getCommonCache builds the cache on first
 * use, under a 50 MB limit in the Constants.COMMON_LIMIT directory. streamToCache always passes
 * its output stream back to the cache's completeOutput, so a partly written entry is dropped
 * instead of committed.
 */
package com.cynoria.filecache;

import com.cynoria.myoface.Constants;
import com.cynoria.sdk.IDiskCache;
import com.cynoria.sdk.Log;
import com.cynoria.sdk.MiscUtils;
import com.cynoria.sdk.Wrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheFactory {
	static final String TAG = "CacheFactory";
	
	/** 用于在磁盘初始化，存储一些不是很重要的资源文件，空间50M以内 **/
	public static String CACHE_ID_COMMON = "common";
	
	/** 用于下载文件 **/
	public static String CACHE_ID_DOWNLOAD = "download"; 
		
	/**
	 * Volatile so that the unlocked check in getCommonCache sees a fully built cache set by
	 * another thread.
	 */
	private static volatile IDiskCache sCommonCache;
	
	public static IDiskCache getCommonCache() {
		if (sCommonCache != null) {
			return sCommonCache;
		}
		
		// The second null check inside the lock stops two threads that both saw null from each
		// opening the same directory. If the constructor throws, the field stays null, so this
		// call returns null and the next call tries again.
		synchronized (CacheFactory.class) {
			if (sCommonCache == null) {
				try {
					sCommonCache = new FuDiskLruCache(Constants.COMMON_LIMIT, 50 * 1024 * 1024, CACHE_ID_COMMON);
				} catch (IOException e) {
					Log.e(TAG, "create CommonCache cahce failed!", e);
				}
			}
		}
		
		return sCommonCache;
	}
	
	/********************************************************************************/
	
	public static InputStream getInputStream(IDiskCache cache, String key, final Wrapper.WLong len) {
		// A null cache, such as a failed getCommonCache, counts as a miss.
		if (cache == null) {
			return null;
		}

		return cache.getInputStream(key, len);
	}
	
	public static boolean cacheHaveKey(IDiskCache cache, String key) {
		// Presence is tested by opening the entry's stream and closing it at once; the length
		// wrapper is not needed, so null is passed.
		InputStream is = getInputStream(cache, key, null);
		boolean isHaveKey = is != null;
		MiscUtils.safeClose(is);
		return isHaveKey;
	}
	
	/********************************************************************************/
	
	public static boolean streamToFile(InputStream is, File file, boolean isCloseStream) {
		// Returns false without closing anything when there is no stream. Otherwise the target
		// file is truncated before writing.
		if (is == null) {
			return false;
		}
		boolean ret = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			copyStream(is, fos);
			ret = true;
		} catch (IOException e) {
			Log.e(TAG, "copy stream failed!", e);
		} finally {
			MiscUtils.safeClose(fos);
			if (isCloseStream) {
				MiscUtils.safeClose(is);
			}
		}
		
		return ret;
	}
	
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		int writeTotal = 0;
		// Copies in 1 KB chunks and stops on the first read that returns zero or less; a 2500-byte
		// source takes three writes of 1024, 1024 and 452.
		while ((len = is.read(buf)) > 0) {
			os.write(buf, 0, len);
			writeTotal += len;
		}
		Log.v(TAG, "writeTotal: " + writeTotal);
	}
	
	// 写入成功才提交缓存，否则放弃本次写入
	public static boolean streamToCache(InputStream is, IDiskCache cache, String key, boolean isCloseStream) {
		if (is == null || cache == null) {
			return false;
		}
		
		boolean ret = false;
		boolean copied = false;
		OutputStream os = null;
		try {
			os = cache.newOutputStream(key);
			copyStream(is, os);
			copied = true;
		} catch (IOException e) {
			Log.e(TAG, "copy stream to cache failed!", e);
		} finally {
			// Runs even when newOutputStream threw and os is null, since completeOutput returns
			// early on null. The result is true only when both the copy and the commit succeed.
			try {
				cache.completeOutput(os, copied);
				ret = copied;
			} catch (IOException e1) {
				Log.e(TAG, "completeOutput failed!", e1);
			}
			if (isCloseStream) {
				MiscUtils.safeClose(is);
			}
		}
		
		return ret;
	}
}
