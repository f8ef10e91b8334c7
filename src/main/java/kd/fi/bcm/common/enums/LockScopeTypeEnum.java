package kd.fi.bcm.common.enums;

/**
 * Kind of lock scope ("type" of bcm_lockscope): a stage lock or an archive lock.
 */
public enum LockScopeTypeEnum {

    /** 普通锁定 */
    NORMAL("0"),
    /** 归档锁定 */
    ARCHIVING("1");

    private final String value;

    LockScopeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
