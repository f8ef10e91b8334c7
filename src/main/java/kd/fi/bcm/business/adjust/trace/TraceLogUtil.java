/*
 * Builds an in-memory TraceLog. addTag keeps each key's loader in insertion order, and a repeated
 * key replaces the earlier loader. getTags runs every loader at read time and returns a fresh
 * ordered map of keys to values.
 */
package kd.fi.bcm.business.adjust.trace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheLoader;

/**
 * Makes trace logs. Every kind of store ({@code type}) keeps the tags with the trace in this
 * process.
 */
public class TraceLogUtil {

    private TraceLogUtil() {
    }

    public static TraceLog getLogInstance(String type) {
        return new TraceLog() {
            private final Map<String, CacheLoader<?>> tags = Collections.synchronizedMap(new LinkedHashMap<>(16));

            @Override
            public <T> void addTag(String key, CacheLoader<T> loader) {
                tags.put(key, loader);
            }

            @Override
            public Map<String, Object> getTags() {
                Map<String, Object> out = new LinkedHashMap<>(tags.size() * 2);
                // Holding the map's lock makes concurrent addTag calls wait until every loader has
                // run, so the returned map reflects one moment of the tag set.
                synchronized (tags) {
                    tags.forEach((k, v) -> out.put(k, v.load()));
                }
                return out;
            }
        };
    }
}
