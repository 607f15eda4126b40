/*
 * A read-only ResourceCache over a DiskLruCache whose entries each hold exactly one value, so
 * every read uses value index 0. The constructor opens or creates the cache directory. open looks
 * up a key and, on a hit, fills in the entry length and returns a stream over the stored bytes.
 */
package com.cynoria.cache;

import com.cynoria.util.CacheTypes;
import com.jakewharton.disklrucache.DiskLruCache;
import com.cynoria.util.Logger;
import com.cynoria.util.ResourceCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于DiskLruCache实现
 */

public class DiskCache implements ResourceCache {

    DiskLruCache diskCache;

    String path;
    int maxSize;
    String cacheName;
    Map<OutputStream, DiskLruCache.Editor> editors;

    public DiskCache(String path, int maxSize, String cacheName) throws IOException {
        // Uses app version 1 and one value per entry. If the directory can't be used, open throws
        // IOException, which the constructor passes on.
        diskCache = DiskLruCache.open(new File(path), 1, 1, maxSize);
        this.path = path;
        this.maxSize = maxSize;
        this.cacheName = cacheName;
        editors = new HashMap<>();
    }

    @Override
    public InputStream open(String key, CacheTypes.CacheInfo info) {
        DiskLruCache.Snapshot snapShot = null;

        try {
            // Keys must follow DiskLruCache's key rules: lowercase letters, digits, '_' and '-'.
            snapShot = diskCache.get(key);
        } catch (IOException e) {
            Logger.logException("FuDiskLruCache", "IOException on get key: " + key, e);
            snapShot = null;
        }

        // The length is written only on a hit; on a miss, info keeps whatever it held.
        if (info != null) {
            if (snapShot != null)
                info.length = snapShot.getLength(0);
        }

        return (snapShot != null) ? snapShot.getInputStream(0) : null;
    }
}
