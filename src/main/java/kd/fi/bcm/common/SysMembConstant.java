package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Preset member facts: the days of each calendar month and the account members that hold exchange rates.
 */
public class SysMembConstant {

    /**
     * Days of the calendar months, indexed by month number: index 0 is a placeholder, index 1 is January and
     * index 12 December. February has 28 days; leap years are left to the callers.
     */
    public static final List<Integer> dayofMonth = Collections.unmodifiableList(
            Arrays.asList(0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31));

    /**
     * Numbers of the preset exchange-rate accounts (average and closing rate). Formulas naming one of them read
     * the rate table instead of ordinary account data.
     */
    public static final List<String> rateNumbers = Collections.unmodifiableList(
            Arrays.asList("AverageRate", "ClosingRate"));

    private SysMembConstant() {
    }
}
