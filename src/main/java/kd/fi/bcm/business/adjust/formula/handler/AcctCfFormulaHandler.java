package kd.fi.bcm.business.adjust.formula.handler;

/**
 * ACCTCF (cash-flow account) formula of an adjustment template: its parameters take the defaults of
 * ACCT (entity of the line, book type, year and period of the context).
 */
public class AcctCfFormulaHandler extends AcctFormulaHandler {

    @Override
    public String getName() {
        return "ACCTCF";
    }
}
