// Stands in for the host platform: code rules by entity, numbered by CodeRuleServiceImpl.
package kd.bos.servicehelper.coderule;

import java.util.Collections;
import java.util.List;

import kd.bos.coderule.CodeRuleServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    /** count numbers of the entity's enabled rule, for objects like data; empty when none is enabled. */
    public static String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        List<String> numbers = new CodeRuleServiceImpl().getNumbers(entity, Collections.nCopies(count, data));
        return numbers.toArray(new String[0]);
    }
}
