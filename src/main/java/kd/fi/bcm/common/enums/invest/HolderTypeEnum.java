/*
 * Maps each kind of shareholding ratio to its string code, 1 to 7 in declaration order. The direct
 * and minority ratios come first, then the additive and multiplicative indirect forms, and last
 * the custom-relation ratio.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 股比取数的持股比例类型，编码即股比公式第二个参数。
 */
public enum HolderTypeEnum {
    /**
     * 直接持股比例。
     */
    direct("1"),
    /**
     * 少数股东比例。
     */
    little("2"),
    /**
     * 间接持股的等效比例（累加）。
     */
    equivalentAdd("3"),
    /**
     * 间接持股的少数股东比例（累加）。
     */
    littleAdd("4"),
    /**
     * 多层持股的等效比例（连乘）。
     */
    equivalentMulti("5"),
    /**
     * 多层持股的少数股东比例（连乘）。
     */
    littleMulti("6"),
    /**
     * 自定义关系类型确认的比例。
     */
    DefindScale("7");

    private final String number;

    HolderTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
