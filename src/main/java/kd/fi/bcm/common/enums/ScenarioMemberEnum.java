package kd.fi.bcm.common.enums;

/**
 * Preset scenario members whose period structure the period offsets follow; the number is the
 * scenario member number.
 */
public enum ScenarioMemberEnum {

    /** 月报 */
    MRpt("MRpt");

    private final String number;

    ScenarioMemberEnum(String number) {
        this.number = number;
    }

    /**
     * The preset scenario with this member number, or null for any other scenario.
     */
    public static ScenarioMemberEnum getMemberByNumber(String number) {
        for (ScenarioMemberEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
