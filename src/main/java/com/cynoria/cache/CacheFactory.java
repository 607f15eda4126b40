/*
 * Lazily builds one process-wide disk cache for shared resources and hands out read streams from a
 * given cache. getCommonCache uses double-checked locking on the class over a volatile field, so
 * concurrent first callers construct the DiskCache at most once.
 */
package com.cynoria.cache;

import com.cynoria.myoface.Constants;
import com.cynoria.util.CacheTypes;
import com.cynoria.util.Logger;
import com.cynoria.util.ResourceCache;

import java.io.IOException;
import java.io.InputStream;

public class CacheFactory {
    public static String commonCacheName = "common";
    public static String downloadCacheName = "download";

    private static volatile ResourceCache commonCache = null;

    public static ResourceCache getCommonCache() {
        if (commonCache != null) {
            return commonCache;
        }

        synchronized (CacheFactory.class) {
            if (commonCache == null) {
                try {
                    // Constants.COMMON_LIMIT is passed as the directory path, and the size cap is
                    // 50 * 1024 * 1024 = 52,428,800 bytes.
                    commonCache = new DiskCache(Constants.COMMON_LIMIT, 50 * 1024 * 1024, commonCacheName);
                } catch (IOException e) {
                    // On failure the field stays null, so this call returns null and the next call
                    // tries to create the cache again.
                    Logger.logException("CacheFactory", "create CommonCache cahce failed!", e);
                }
            }
        }

        return commonCache;
    }

    public static InputStream openCachedStream(ResourceCache cache, String key, final CacheTypes.CacheInfo info) {
        // A null cache, for example after creation failed, gives null, the same result as a cache
        // miss.
        if (cache == null) {
            return null;
        }

        return cache.open(key, info);
    }
}
