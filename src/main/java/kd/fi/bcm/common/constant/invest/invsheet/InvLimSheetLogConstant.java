package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Constants of the change log of equity papers (entity bcm_invlimsheetlog).
 */
public class InvLimSheetLogConstant {

    private InvLimSheetLogConstant() {
    }

    /**
     * The operation that changed the paper (column "operation").
     */
    public enum Operation {
        /** Saved by the user. */
        SAVE("1"),
        /** Written by a business rule. */
        RULE("2"),
        /** Copied from another period. */
        COPY_FROM("3"),
        /** Written while generating adjustments. */
        GENERATE_ADJUST("4");

        private final String code;

        Operation(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * What happened to a value (column "changetype").
     */
    public enum ChangeType {
        /** A value of the sheet was saved. */
        SHEET_SAVE("1"),
        /** A value of the sheet was removed. */
        SHEET_REMOVE("2"),
        /** A value was copied into the sheet. */
        SHEET_COPY("3"),
        /** A value was removed with its page. */
        PAGE_REMOVE("4");

        private final String code;

        ChangeType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
