package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Constants of shareholding relation types (entity bcm_invrelatype).
 */
public class InvRelationTypeConstant {

    /** Number of custom relation types (UD1 ... UD20). */
    private static final int CUSTOM_TYPE_COUNT = 20;

    private static final Map<String, InvRelaTypeEnum> CODE_2_INV_RELA_TYPE;

    static {
        Map<String, InvRelaTypeEnum> map = new LinkedHashMap<>(32);
        map.put("D", InvRelaTypeEnum.DirectRelaType);
        map.put("A", InvRelaTypeEnum.INDirectRelaType);
        map.put("M", InvRelaTypeEnum.MultiRelaType);
        map.put("SLU", InvRelaTypeEnum.SameLevelRelaType);
        map.put("DLU", InvRelaTypeEnum.MinRelaType);
        for (int i = 1; i <= CUSTOM_TYPE_COUNT; i++) {
            map.put("UD" + i, InvRelaTypeEnum.valueOf("CustomRelaType" + i));
        }
        CODE_2_INV_RELA_TYPE = Collections.unmodifiableMap(map);
    }

    private InvRelationTypeConstant() {
    }

    /**
     * The static relation types by their code (the number users and rules give: D direct, A indirect, M multiple,
     * SLU same level, DLU minority, UD1 ... UD20 custom).
     */
    public static Map<String, InvRelaTypeEnum> getCode2InvRelaTypeEnum() {
        return CODE_2_INV_RELA_TYPE;
    }

    /** The category of a relation type (column "categorized"): a shareholding relation or a change type. */
    public enum CatalogEnum {
        relation("1"),
        change_type("2");

        private final String code;

        CatalogEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
