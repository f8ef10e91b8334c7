package kd.fi.bcm.business.formula.model.value;

import java.util.HashMap;
import java.util.Map;

/**
 * The names a calculate engine knows, each with its value (e.g. the name a calculate service gave a
 * formula function, with the formula's result).
 */
public class Value {

    private final Map<String, Object> values = new HashMap<>(16);

    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public void clear() {
        values.clear();
    }
}
