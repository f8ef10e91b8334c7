package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Constants of equity paper templates.
 */
public class InvSheetTemplateConstant {

    private InvSheetTemplateConstant() {
    }

    /** Status of a template (column "status"). */
    public enum BillStatusEnum {
        DISABLE("0"),
        ENABLE("1");

        private final String code;

        BillStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * When the business rules assigned to a template run (columns of bcm_brallocateentity): on opening, on saving,
     * or only by hand (neither flag set).
     */
    public enum EexcRuleTypeEnum {
        EXECWHENOPEN("execwhenopen"),
        EXECWHENSAVE("execwhensave"),
        MANUAL("manual");

        private final String code;

        EexcRuleTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The fields floating relations can be ordered by (keys of the template's "floatfieldorder"). */
    public enum FloatFeildEnum {
        INVRELATIONTYPE("invrelationtype"),
        HOLDER("holder"),
        INVESTEE("investee");

        private final String code;

        FloatFeildEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** How a template floats its relations (column "spreadtype"): one column or one row per relation. */
    public enum SpreadTypeEnum {
        FLOAT_COL("1"),
        FLOAT_ROW("2");

        private final String code;

        SpreadTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
