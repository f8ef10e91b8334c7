package kd.fi.bcm.common.enums;

/**
 * Journal type of an adjustment head ("journaltype"); "1" is the plain journal a head gets when no
 * type is set.
 */
public enum JournalTypeEnum {

    /** 普通分录 */
    NORMAL("1"),
    /** 冲销分录 */
    CHARGE_AGAINST("2");

    private final String key;

    JournalTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The journal type with this key, or null for an unknown key.
     */
    public static JournalTypeEnum getEumByKey(String key) {
        for (JournalTypeEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
