// Stands in for the host platform: the code rule service, which hands out bill numbers by the code rule of an entity.
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** True when the entity has an enabled code rule that applies to the data object (and org). */
    boolean isExist(String entity, DynamicObject data, String orgId);

    /** One new number for each data object, in order. */
    List<String> getNumbers(String entity, List<DynamicObject> data);
}
