package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * The settings of a scheme the mappings offer choices by.
 */
public class MappingService {

    private final DynamicObject scheme;

    public MappingService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /** Whether the scheme takes data in several currencies. */
    public boolean isMultiCurrency() {
        return scheme.getBoolean("ismulticurrency");
    }

    /** Whether the scheme takes its data from the middle library. */
    public boolean isFromMidLib() {
        return IntegrateProductEnum.MIDLIBProduct.getNumber().equals(scheme.getString("issrc.number"));
    }
}
