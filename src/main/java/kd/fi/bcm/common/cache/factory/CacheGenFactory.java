package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.CommonCache;

/**
 * Gives the consolidation caches.
 */
public class CacheGenFactory {

    private static final CommonCache COMMON = new CommonCache("common");

    private CacheGenFactory() {
    }

    /** The cache shared by the consolidation services. */
    public static CommonCache getCommonCache() {
        return COMMON;
    }
}
