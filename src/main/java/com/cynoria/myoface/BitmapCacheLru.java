/*
 * Keeps one process-wide in-memory LRU cache of bitmaps, measured in bytes. initBitmapCache must
 * run first: it sizes the cache from the device memory class and builds the single instance. Until
 * then put and get do nothing. get also drops recycled bitmaps it finds.
 */
package com.cynoria.myoface;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

public class BitmapCacheLru {
	/**
	 * Static, and assigned in the constructor, so the cache lives with the class rather than with
	 * an instance.
	 */
	private static LruCache<String, Bitmap> imgCache;
	private static final String SYNC_LOCK = "sync_lock";
	
	protected static BitmapCacheLru sInstance;
	
	
	protected BitmapCacheLru(int maxSize) {
		imgCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					return BitmapCacheLru.this.getByteCount(bitmap);
				} else {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			}
		};
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public int getByteCount(Bitmap bitmap) {
		int byteCount = bitmap.getByteCount();
		// Falls back to row bytes times height when getByteCount gives zero or less.
		return byteCount > 0 ? byteCount : (bitmap.getRowBytes() * bitmap.getHeight());
	}
	
	public static void initBitmapCache(Context context) {
		synchronized (SYNC_LOCK) {
			if (sInstance == null) {
				int maxSize = getDefaultLruCacheSize(context);
				sInstance = new BitmapCacheLru(maxSize);
			}
		}
	}
	
	public static void put(String key, Bitmap bitmap) {
		if (sInstance == null) {
			return;
		}
		if (key == null || bitmap == null || bitmap.isRecycled()) {
			return;
		}

		imgCache.put(key, bitmap);
	}
	
	public static Bitmap get(String key) {
		Bitmap bitmap = null;
		
		if (sInstance != null && key != null) {
			bitmap = imgCache.get(key);
		}

		if (bitmap != null) {
			// A recycled bitmap cannot be drawn, so it is removed from the cache and reported as a
			// miss.
			if (!bitmap.isRecycled()) {
				return bitmap;
			} else {
				imgCache.remove(key);
				bitmap = null;
			}
		}

		return bitmap;
	}
	
	public static boolean isCached(String key) {
		return key != null && imgCache.get(key) != null;
	}
	
	public static void clearCache() {
		imgCache.evictAll();
	}
	
	public static int getCurrentSizePercent() {
		if (imgCache != null && imgCache.maxSize() > 0) {
			// The multiplication is done in long so that large byte counts times 100 cannot
			// overflow an int. For example, 3 MB used of a 12 MB limit gives 25.
			return (int) ((imgCache.size() * 100L) / imgCache.maxSize());
		}
		return 0;
	}
	
	
	public static int getDefaultLruCacheSize(Context context) { 
		final ActivityManager activityManager =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		final int memClass = activityManager.getMemoryClass();
		
		Log.e("com.cynoria.myoface", "memClass size " + memClass);

		// Use 1/8th of the available memory for this memory cache, at least 6MB.
		int size = Math.max(memClass / 8, 6);
		Log.e("com.cynoria.myoface", "cache size " + size);
		
		return size * 1024 * 1024;
	}
}
