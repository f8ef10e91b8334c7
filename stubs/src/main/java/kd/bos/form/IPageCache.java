// Stands in for the host platform: the cache of one open page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void remove(String key);
}
