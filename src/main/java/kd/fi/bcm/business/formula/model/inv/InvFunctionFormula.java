package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.excelformula.IFFormula;

/**
 * A function of equity papers and elimination templates that reads investment or adjustment data (GETINVPER,
 * GETINVACT, INV, GETJLENTRY, P), named as written; its key is its text. Unlike a spreadsheet function, its
 * own calculator computes it.
 */
public class InvFunctionFormula extends IFFormula {

    @Override
    public boolean isExcelSupport() {
        return false;
    }
}
