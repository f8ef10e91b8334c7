package kd.fi.bcm.common.enums;

/**
 * What a member-range detail query takes into account.
 */
public enum DetailTypeEnum {

    /** 按成员权限过滤 */
    MEMBERPERM
}
