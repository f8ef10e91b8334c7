// Stands in for the host platform: the cache of one open page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void remove(String key);

    /** Keeps a value; a cache made only to be read does not. */
    default void put(String key, String value) {
        throw new UnsupportedOperationException("read-only page cache");
    }

    /** A large value; this stand-in keeps it like any other. */
    default String getBigObject(String key) {
        return get(key);
    }
}
