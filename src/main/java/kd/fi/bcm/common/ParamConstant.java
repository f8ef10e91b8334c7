package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Constants of formula parameters.
 */
public class ParamConstant {

    /**
     * The dimensions whose members a calculation context supplies by default (the org, the scenario, year and
     * period, the process, currency and audit trail of the context).
     */
    public static final List<DimTypesEnum> CONTEXT_DIMENSIONS_ENUM = Collections.unmodifiableList(Arrays.asList(
            DimTypesEnum.ENTITY, DimTypesEnum.SCENARIO, DimTypesEnum.YEAR, DimTypesEnum.PERIOD,
            DimTypesEnum.PROCESS, DimTypesEnum.CURRENCY, DimTypesEnum.AUDITTRIAL));

    /** A fetch factor of a check formula: D followed by its index, e.g. D1, D12. */
    public static final Pattern PATTERN_FORMULA = Pattern.compile("\\b[Dd]\\d+\\b");

    private ParamConstant() {
    }
}
