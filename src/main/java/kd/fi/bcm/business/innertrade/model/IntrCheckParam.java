package kd.fi.bcm.business.innertrade.model;

/**
 * The check setting of inner-trade data: the field of the buyer's extended model its amounts are matched with.
 */
public class IntrCheckParam {

    private final String buyFieldNum;

    public IntrCheckParam(String buyFieldNum) {
        this.buyFieldNum = buyFieldNum;
    }

    public String getBuyFieldNum() {
        return buyFieldNum;
    }
}
