package kd.fi.bcm.business.script;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The members a business-rule script runs on, by dimension number.
 */
public class ScopeBuilder {

    private final Map<String, String> scope = new LinkedHashMap<>();

    public ScopeBuilder addDimensionScope(String dimNumber, String memberNumber) {
        scope.put(dimNumber, memberNumber);
        return this;
    }

    public Map<String, String> getScope() {
        return scope;
    }
}
