package kd.fi.bcm.business.adjust.trace;

import java.util.Map;

import kd.bos.cache.CacheLoader;

/**
 * A trace of a calculation: tags (a key, e.g. a dimension combination, with the value it got),
 * whose values are loaded when the tags are read.
 */
public interface TraceLog {

    <T> void addTag(String key, CacheLoader<T> loader);

    /** The tags recorded so far, with their values, in the order recorded. */
    Map<String, Object> getTags();
}
