package kd.fi.bcm.common.enums;

/**
 * Elimination processes; the number is the process member number.
 */
public enum ElimTypeEnum {

    /** 抵销 */
    EJE("EJE"),
    /** 权益抵销 */
    EOE("EOE");

    private final String number;

    ElimTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
