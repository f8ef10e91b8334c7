package kd.fi.bcm.business.invest.sheet.formula;

import java.io.Serializable;

/**
 * The parameters a paper's formulas are calculated with: the process member (number) the paper is generated for.
 */
public class InvFormulaParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String process;

    public InvFormulaParam(String process) {
        this.process = process;
    }

    public String getProcess() {
        return process;
    }
}
