package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * Entry to the consolidation caches: the common cache (the same as {@link CacheGenFactory#getCommonCache()}),
 * one cache per {@link CacheTypeEnum}, and the node-local cache. All of them keep their entries in the host's
 * thread cache; {@code ThreadCache.clear()} empties them.
 */
public class GlobalCacheServiceHelper {

    private static final Map<String, CommonCache> CACHES = new ConcurrentHashMap<>();
    private static final CommonCache NODE = new CommonCache("node");

    private GlobalCacheServiceHelper() {
    }

    public static CommonCache getCommonCache() {
        return CacheGenFactory.getCommonCache();
    }

    /** The cache of one kind. */
    public static CommonCache getCache(CacheTypeEnum type) {
        return CACHES.computeIfAbsent(type.name(), CommonCache::new);
    }

    /** A value of the common cache, loaded and kept on a miss. */
    public static <T> T getOrLoadFromCommonCache(String key, Supplier<?> loader) {
        return getCommonCache().getOrLoad(key, loader);
    }

    /** A value of the node-local cache, loaded and kept on a miss. */
    public static <T> T getOrLoadNode(String key, Supplier<?> loader) {
        return NODE.getOrLoad(key, loader);
    }

    /**
     * A value of the check-formula cache, loaded and kept on a miss. The cache lives as long as the
     * current thread's cache (one check run), so values never outlive the data they were read from.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOrLoadChkCheckCache(String key, Supplier<?> loader) {
        return (T) kd.bos.cache.ThreadCache.get("chkCheckCache#" + key, loader::get);
    }

    /** Drops a value of the common cache. */
    public static void invalidateCacheByKey(String key) {
        getCommonCache().invalidateByKey(key);
    }

    /** The key prefix of values derived from one dimension's members of a model. */
    public static String packAboutDimCacheKey(String modelNum, String memberEntity) {
        return modelNum + "#" + memberEntity;
    }
}
