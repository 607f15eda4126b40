/*
 * Adapts DiskLruCache to IDiskCache, keeping one value (index 0) per key. A write is a pair of
 * calls: newOutputStream opens an editor and records it against the returned stream in mEditorMap,
 * and completeOutput must later receive that same stream to close it and commit or abort the
 * entry. Reads return the stream of a snapshot and can report its length through a wrapper.
 */
package com.cynoria.filecache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.cynoria.sdk.IDiskCache;
import com.cynoria.sdk.Log;
import com.cynoria.sdk.MiscUtils;
import com.cynoria.sdk.Wrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FuDiskLruCache implements IDiskCache{

	static final String TAG = "FuDiskLruCache";
	
	String  mStrPath;
	String  mCacheIdentity;
	int     mMaxSize;
	DiskLruCache mDiskLruCache;
	/**
	 * Maps each open write stream to its editor; completeOutput finds the editor by this stream.
	 */
	Map<OutputStream, DiskLruCache.Editor> mEditorMap;
	
	/**
	 * 
	 * @param cachePath 缓存路径
	 * @param maxSize   最大空间
	 * @param cacheId   cache标示
	 * @throws IOException
	 */
	public FuDiskLruCache(String cachePath, int maxSize, String cacheId) 
			throws IOException {
		//DiskLruCache.open 原型: open(File directory, int appVersion, int valueCount, long maxSize)
		mDiskLruCache = DiskLruCache.open(new File(cachePath), 1, 1, maxSize);
		mStrPath = cachePath;
		mMaxSize = maxSize;
		mCacheIdentity = cacheId;
		// Synchronized, since several threads may write to one cache at once.
		mEditorMap  = Collections.synchronizedMap(new HashMap<OutputStream, DiskLruCache.Editor>());
	}


	@Override
	public InputStream getInputStream(String key, Wrapper.WLong len) {
		DiskLruCache.Snapshot snapshot = null;
		
		try {
			// An IOException here is logged and treated as a miss.
			snapshot = mDiskLruCache.get(key);
		} catch (IOException e) {
			Log.e(TAG, "IOException on get key: " + key, e);
		}
		
		if (len != null && snapshot != null) {
			// The stored length of value 0 in bytes is written into the caller's wrapper, and only
			// on a hit.
			len.value = snapshot.getLength(0);
		}
		
		return snapshot != null ? snapshot.getInputStream(0) : null;
	}

	@Override
	public OutputStream newOutputStream(String key) throws IOException {
		DiskLruCache.Editor editor = mDiskLruCache.edit(key);
		
		// edit returns null while another edit for the same key is still open, so a second
		// concurrent writer fails here.
		if (editor == null) {
			throw new IOException("can't get Editor for key: " + key);
		}
		
		OutputStream  os = editor.newOutputStream(0);
		mEditorMap.put(os, editor);
		
		return os;
	}

	@Override
	public void completeOutput(OutputStream os, boolean isSuccess)
			throws IOException {
		if (os == null) {
			return;
		}
		
		// A stream not created by newOutputStream, or already completed, has no editor and is left
		// open and untouched.
		DiskLruCache.Editor editor = mEditorMap.get(os);
		
		if (editor == null) {
			return;
		}
		
		// The stream is closed before the commit so that all its bytes reach the file that the
		// commit publishes.
		if (os instanceof FileOutputStream) {
			os.flush();
		}
		MiscUtils.safeClose(os);
		mEditorMap.remove(os);
		
		try {
			if (isSuccess) {
				editor.commit();
			} else {
				editor.abortUnlessCommitted();
			}
		} catch (IllegalStateException err) {
            Log.i(TAG, "completeOutput error:" + err.toString());
        }		
		
	}

	@Override
	public String getCacheIdentity() {
		return mCacheIdentity;
	}
	

	public long  getSize() {
		return mDiskLruCache.size();
	}

	/**
	 * Deletes every entry and reopens an empty cache at the same path and size limit. If reopening
	 * fails, mDiskLruCache still points at the deleted cache.
	 */
	public void tryClearCache() {
		if (mDiskLruCache == null) {
			return;
		}
		try {
            mDiskLruCache.delete();
            mDiskLruCache = DiskLruCache.open(new File(mStrPath), 1, 1, mMaxSize);
            
            Log.i(TAG, "delete cache success");
        } catch (IOException e) {
            Log.e(TAG, "delete cache failed:" + e);
        }
	}
}
