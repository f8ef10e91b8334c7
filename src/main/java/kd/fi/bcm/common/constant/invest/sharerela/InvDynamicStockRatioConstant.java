package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Constants of dynamic shareholding ratios (entity bcm_dynamicstockratio).
 */
public class InvDynamicStockRatioConstant {

    /** The entity of dynamic shareholding ratios. */
    public static final String ENTITY = "bcm_dynamicstockratio";

    private static final String SELECT_FIELDS = "id,merge,shareholder,investeecompany,invchangetype,level,status,"
            + "effecttemp.temp,effecttemp.temtype,effecttemp.isexcept";

    private InvDynamicStockRatioConstant() {
    }

    /**
     * The fields the generation of eliminations reads from a ratio: its merge node, shareholder, invested company,
     * change type, level, status and the templates it applies to (entry "effecttemp").
     */
    public static String getSelectFields() {
        return SELECT_FIELDS;
    }

    /** Level of a ratio row (column "level"). */
    public enum LevelEnum {
        /** The ratio of a relation as a whole. */
        GROUP(1),
        /** The ratio of a relation per change type. */
        GROUP_CHANGE_TYPE(2),
        /** The detail rows a change-type ratio is made of. */
        detail(3);

        private final Integer code;

        LevelEnum(Integer code) {
            this.code = code;
        }

        public Integer getCode() {
            return code;
        }
    }

    /** Status of a ratio row (column "status"). */
    public enum StatusEnum {
        ENABLE("0"),
        DISABLE("1");

        private final String code;

        StatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
