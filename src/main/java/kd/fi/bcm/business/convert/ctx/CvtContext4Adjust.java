package kd.fi.bcm.business.convert.ctx;

/**
 * The context of a conversion of adjustment entries (their rate plan).
 */
public class CvtContext4Adjust extends CvtContext {

    public CvtContext4Adjust(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScopeParam) {
        super(model, cvtCurrency, fixScopeParam);
    }
}
