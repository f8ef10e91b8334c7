// Stands in for the host platform: named text values passed to and returned by cube functions.
package kd.bos.olap.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyBag implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String name, String value) {
        values.put(name, value);
    }

    /** The value of the name, null when it is not set. */
    public String get(String name) {
        return values.get(name);
    }
}
