// Stands in for the host platform: loads a value to be cached when the cache has none.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {

    T load();
}
