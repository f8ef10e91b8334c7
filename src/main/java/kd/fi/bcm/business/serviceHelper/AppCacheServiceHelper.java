package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;

/**
 * 应用缓存：本应用（合并）按键缓存的值，可带有效期。
 * <p>
 * The entries are kept in the host's {@link ThreadCache}, so they live as long as the request that made them and
 * {@code ThreadCache.clear()} drops them all. An entry put with a time-out is gone once that many seconds have
 * passed.
 */
public class AppCacheServiceHelper {

    private static final String REGION = AppCacheServiceHelper.class.getName();

    private AppCacheServiceHelper() {
    }

    /** A cached value and the time (ms) after which it is gone; 0 for never. */
    private static final class Entry {
        private final Object value;
        private final long expireAt;

        private Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private static Map<String, Entry> entries() {
        return ThreadCache.get(REGION, HashMap::new);
    }

    /**
     * The value cached under the key, null when there is none or it has timed out.
     */
    public static Object get(String key) {
        Map<String, Entry> entries = entries();
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt > 0 && System.currentTimeMillis() >= entry.expireAt) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    /**
     * The value cached under the key as the given type; null when there is none or it is of another type.
     */
    public static <T> T get(String key, Class<T> type) {
        Object value = get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Caches the value under the key until it is removed; a null value removes the key.
     */
    public static void put(String key, Object value) {
        put(key, value, 0);
    }

    /**
     * Caches the value under the key for the given number of seconds (0 or less: until it is removed); a null value
     * removes the key.
     */
    public static void put(String key, Object value, int timeoutSeconds) {
        if (value == null) {
            remove(key);
            return;
        }
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
        entries().put(key, new Entry(value, expireAt));
    }

    public static void remove(String key) {
        entries().remove(key);
    }
}
