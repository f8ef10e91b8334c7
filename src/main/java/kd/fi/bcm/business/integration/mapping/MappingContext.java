package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * What the mappings of a scheme depend on: the scheme's source product.
 */
public class MappingContext {

    private final DynamicObject scheme;

    public MappingContext(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /** Whether the scheme takes its data from another model (NG). */
    public boolean isSrcNg() {
        DynamicObject src = scheme.getDynamicObject("issrc");
        return src != null && IntegrateProductEnum.NGProduct.getNumber().equals(src.getString("number"));
    }
}
