package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Type of a report template ("templatetype" of bcm_templateentity).
 */
public enum TemplateTypeEnum {

    /** 普通报表 */
    COMMON("0", true);

    private final String type;
    private final boolean common;

    TemplateTypeEnum(String type, boolean common) {
        this.type = type;
        this.common = common;
    }

    /**
     * Codes of the template types that are prepared as ordinary reports.
     */
    public static List<String> getCommonTemplateType() {
        List<String> result = new ArrayList<>(2);
        for (TemplateTypeEnum value : values()) {
            if (value.common) {
                result.add(value.type);
            }
        }
        return result;
    }
}
