package kd.fi.bcm.business.convert.query;

import java.io.Serializable;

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

    public RateModel(String tag, boolean multiply) {
        this.tag = tag;
        this.multiply = multiply;
    }

    public String getTag() {
        return tag;
    }

    public boolean isMultiply() {
        return multiply;
    }
}
