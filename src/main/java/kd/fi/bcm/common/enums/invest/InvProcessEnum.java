/*
 * Lists the process members that investment elimination templates can use, each flagged for
 * whether it is a report adjustment process, and builds code lists from them.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

/**
 * 投资抵销模板可用的过程成员，并标明哪些是报表调整过程。
 */
public enum InvProcessEnum {
    IRpt("IRpt", false),
    /**
     * Only RAdj and ERAdj carry the adjustment flag. ADJ does not, so it is left out of
     * getAllADJNumber.
     */
    RAdj("RAdj", true),
    ADJ("ADJ", false),
    ERAdj("ERAdj", true),
    EJE("EJE", false),
    EOE("EOE", false),
    EOther("EOther", false);

    private final String number;
    private final boolean adj;

    InvProcessEnum(String number, boolean adj) {
        this.number = number;
        this.adj = adj;
    }

    /**
     * 全部过程编码，返回新的可修改列表。
     */
    public static List<String> getAllNumber() {
        List<String> numbers = new ArrayList<>(values().length);
        for (InvProcessEnum value : values()) {
            numbers.add(value.number);
        }
        return numbers;
    }

    /**
     * 报表调整过程的编码，返回新的可修改列表。
     */
    public static List<String> getAllADJNumber() {
        // The capacity of 2 matches the two flagged constants; the list still grows if more are
        // flagged.
        List<String> numbers = new ArrayList<>(2);
        for (InvProcessEnum value : values()) {
            if (value.adj) {
                numbers.add(value.number);
            }
        }
        return numbers;
    }
}
