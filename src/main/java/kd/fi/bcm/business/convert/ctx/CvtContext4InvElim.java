package kd.fi.bcm.business.convert.ctx;

/**
 * The context of a conversion of one process's data (elimination processes among them).
 */
public class CvtContext4InvElim extends CvtContext {

    private final String process;

    public CvtContext4InvElim(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScopeParam, String process) {
        super(model, cvtCurrency, fixScopeParam);
        this.process = process;
    }

    @Override
    public String getProcess() {
        return process;
    }
}
