/*
 * Maps investment relation types to the string code used in invrelatype and as the first ratio
 * formula argument, and looks a code back up with a linear scan.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 投资关系类型（bcm_invrelation 的 invrelatype 字段），编码即股比公式第一个参数。
 */
public enum InvRelaTypeEnum {
    /**
     * 直接投资。
     */
    DirectRelaType("1"),
    /**
     * 间接投资。
     */
    INDirectRelaType("2"),
    /**
     * 多层投资。
     */
    MultiRelaType("3"),
    /**
     * 同级少数股东。
     */
    SameLevelRelaType("4"),
    /**
     * 下级少数股东。
     */
    MinRelaType("5"),
    /**
     * 自定义关系类型 1 至 20。
     */
    CustomRelaType1("6"),
    /**
     * The custom types follow a fixed offset: CustomRelaTypeN has code N plus 5, e.g.
     * CustomRelaType2 is 7 and CustomRelaType20 is 25.
     */
    CustomRelaType2("7"),
    CustomRelaType3("8"),
    CustomRelaType4("9"),
    CustomRelaType5("10"),
    CustomRelaType6("11"),
    CustomRelaType7("12"),
    CustomRelaType8("13"),
    CustomRelaType9("14"),
    CustomRelaType10("15"),
    CustomRelaType11("16"),
    CustomRelaType12("17"),
    CustomRelaType13("18"),
    CustomRelaType14("19"),
    CustomRelaType15("20"),
    CustomRelaType16("21"),
    CustomRelaType17("22"),
    CustomRelaType18("23"),
    CustomRelaType19("24"),
    CustomRelaType20("25");

    private final String type;

    InvRelaTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 按关系类型编码查找，编码未知时返回 null。
     */
    public static InvRelaTypeEnum findEnumByType(String type) {
        for (InvRelaTypeEnum value : values()) {
            // Codes are compared as text, so a padded code such as 06, or a null code, returns
            // null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
