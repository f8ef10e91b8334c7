package kd.fi.bcm.business.formula.model.adjust;

import kd.fi.bcm.business.formula.model.VFormula;

/**
 * GETJLENTRY: amounts of adjustment entries, its dimension parameter a comma-separated list of
 * "dim.member" (or "dim.scope.member.x") items.
 */
public class GetJLEntryFormula {

    private GetJLEntryFormula() {
    }

    /** Splits an item at its dots, parts in square brackets kept whole (see {@link VFormula#splitDimAndMemb}). */
    public static String[] splitDimAndMemb(String param) {
        return VFormula.splitDimAndMemb(param);
    }
}
