package kd.fi.bcm.business.convert.query;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The exchange-rate setting used between a source and a target currency: a tag naming it and whether
 * amounts are multiplied by the rate (else divided). {@link #EMPTY_RATE_MODEL} stands for "no rate
 * set" and is compared by identity.
 */
public class RateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final RateModel EMPTY_RATE_MODEL = new RateModel("", true);

    private final String tag;
    private final boolean multiply;
    private BigDecimal average = BigDecimal.ZERO;
    private BigDecimal closing = BigDecimal.ZERO;

    public RateModel(String tag, boolean multiply) {
        this.tag = tag;
        this.multiply = multiply;
    }

    /**
     * A rate setting holding the average and closing rates of a rate row.
     */
    public RateModel(String tag, boolean multiply, BigDecimal average, BigDecimal closing) {
        this(tag, multiply);
        this.average = average == null ? BigDecimal.ZERO : average;
        this.closing = closing == null ? BigDecimal.ZERO : closing;
    }

    public String getTag() {
        return tag;
    }

    public boolean isMultiply() {
        return multiply;
    }

    /** 平均汇率 */
    public BigDecimal getAverage() {
        return average;
    }

    /** 期末汇率 */
    public BigDecimal getClosing() {
        return closing;
    }
}
