package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;

/**
 * One line of a reconciliation document as the difference processing sees it.
 */
public interface IDiffEntry {

    /** Signed amount: debit as it is, credit negated. */
    BigDecimal getValue();

    void setValue(BigDecimal v);

    /** Signed base-currency amount, same sign rule as {@link #getValue()}. */
    BigDecimal getOCValue();

    /** True for an own-side line, false for an opposite-side line. */
    boolean isAb();

    /** True for a difference line. */
    boolean isDi();

    boolean isDc();

    /** The reconciliation group the line belongs to. */
    String getGroup();

    void setEntryDiffMode(int entryDiffMode);

    void setEntryDiffMethod(int entryDiffMethod);

    void setDiffType(int diffType);
}
