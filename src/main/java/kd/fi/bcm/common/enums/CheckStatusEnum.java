package kd.fi.bcm.common.enums;

/**
 * Confirmation status of a reconciliation record ("fstatus" of t_bcm_checkrecord). The value is
 * numeric text, written into SQL as it is.
 */
public enum CheckStatusEnum {

    /** 未确认 */
    UNCONFIRM("0");

    public final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }
}
