package kd.fi.bcm.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * A named cache of loaded values. Its entries are kept in the host's {@link ThreadCache}, so they live as long as
 * the thread's request and {@code ThreadCache.clear()} drops them all.
 */
public class CommonCache {

    private final String name;

    public CommonCache(String name) {
        this.name = name;
    }

    private Map<String, Object> entries() {
        return ThreadCache.get(CommonCache.class.getName() + "#" + name, HashMap::new);
    }

    /** The value cached under the key; on a miss the loader's value, which is then kept (null is not kept). */
    @SuppressWarnings("unchecked")
    public <T> T getOrLoad(String key, Supplier<?> loader) {
        Map<String, Object> m = entries();
        Object v = m.get(key);
        if (v == null && !m.containsKey(key)) {
            v = loader.get();
            if (v != null) {
                m.put(key, v);
            }
        }
        return (T) v;
    }

    /** Drops the value cached under the key. */
    public void invalidateByKey(String key) {
        entries().remove(key);
    }

    /** Drops every value whose key starts with the prefix. */
    public void invalidateStartsWithKey(String prefix) {
        entries().keySet().removeIf(k -> k.startsWith(prefix));
    }
}
