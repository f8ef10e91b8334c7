package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The members a conversion is fixed to, one per dimension (organization, year, period, scenario, source currency).
 */
public class FixScopeParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<DimTypesEnum, SimpleVo> fixScopes = new LinkedHashMap<>(8);

    public void addFixScope(DimTypesEnum dimType, SimpleVo member) {
        fixScopes.put(dimType, member);
    }

    /** The member of this dimension, null when the dimension is not fixed. */
    public SimpleVo getFixScopeByDimType(DimTypesEnum dimType) {
        return fixScopes.get(dimType);
    }

    public Map<DimTypesEnum, SimpleVo> getFixScopes() {
        return fixScopes;
    }
}
