package kd.fi.bcm.computing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the running rule hands to the script built-in functions: named run arguments such as "executeType"
 * (a BizRuleExecuteTypeEnum) or "calcTypeWay" ("0" static only, "1" dynamic only).
 */
public class Builtin {

    private final Map<String, Object> args = new HashMap<>(8);

    public Map<String, Object> getArgs() {
        return args;
    }
}
