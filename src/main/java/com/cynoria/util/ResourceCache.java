/*
 * A contract for a keyed resource store that opens a stream for a key and may fill in details
 * through info.
 */
package com.cynoria.util;

import java.io.InputStream;

public interface ResourceCache {
    public InputStream open(String key, CacheTypes.CacheInfo info);
}
