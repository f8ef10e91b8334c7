// Stands in for the host platform: a text held in several languages; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Maps language keys to texts; a missing zh_CN value reads as any stored one, and toString gives
 * an empty string for null.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;
    public static final String CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(CN);
        return v == null && !isEmpty() ? values().iterator().next() : v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CN, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(CN);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(CN, value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
