package kd.fi.bcm.common.constant.invest.invsheet;

import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

/**
 * Constants of the elimination entries equity papers generate.
 */
public class InvSheetEntryConstant {

    private InvSheetEntryConstant() {
    }

    /**
     * How linked entries are created for an elimination entry (column "linkcreatetype" of bcm_rptadjust); the
     * values are those of {@link AdjustLinkCreateEnum}.
     */
    public enum LinkCreateTypeEnum {
        /** Linked entries are created automatically. */
        AUTOCREATEADJUST(String.valueOf(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus())),
        /** Linked entries are created by hand. */
        MANUALCREATEADJUST(String.valueOf(AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus())),
        /** A common entry, without linked entries. */
        COMMONADJUST(String.valueOf(AdjustLinkCreateEnum.COMMONADJUST.getStatus()));

        private final String value;

        LinkCreateTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The type of a value, or null for an unknown (or null) value. */
        public static LinkCreateTypeEnum getEnumByValue(String value) {
            for (LinkCreateTypeEnum e : values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
