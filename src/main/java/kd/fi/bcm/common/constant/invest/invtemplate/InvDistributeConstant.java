package kd.fi.bcm.common.constant.invest.invtemplate;

/**
 * Constants of the distribution of equity templates and share cases to organizations.
 */
public class InvDistributeConstant {

    private InvDistributeConstant() {
    }

    /** The member range of a distribution row (column "range"). */
    public enum MemRangeComboEnum {
        /** Only the org itself. */
        ONLY_SELF(10),
        /** All non-leaf orgs below the org. */
        ALL_SUB_NONBASE(80);

        private final int code;

        MemRangeComboEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
