package com.cynoria.util;

public class CacheTypes {

    /**
     * Type of cache item info
     */
    public static class CacheInfo {
        /**
         * Filled in by the cache on a hit and left unchanged on a miss.
         */
        public long length;
    }
}
