package kd.fi.bcm.common.enums;

/**
 * How a member adds into its parent, as coded in the member trees' {@code aggoprt} column. {@link #name} is the
 * operator the member nodes answer with; '5' (ignore) is the code of members that do not roll up, such as the
 * one-day closing period.
 */
public enum AggOprtEnum {

    ADD("1", "+"),
    SUBTRACT("2", "-"),
    MULTIPLY("3", "*"),
    DIVIDE("4", "/"),
    IGNORE("5", "~");

    /** The code held in the database. */
    public final String index;
    /** The operator. */
    public final String name;

    AggOprtEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    /** The operator of a code; an empty or unknown code adds. */
    public static String getNameByIndex(String index) {
        for (AggOprtEnum e : values()) {
            if (e.index.equals(index)) {
                return e.name;
            }
        }
        return ADD.name;
    }
}
