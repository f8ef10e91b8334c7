package kd.fi.bcm.business.chkcheck.model;

import java.util.List;

import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * A check formula with its V functions taken out as factors: the n-th V call is factor "Dn", the key the check
 * report's result map keeps its value under.
 */
public class VTFormula {

    /** Names the n-th factor (from 0) "D(n+1)". */
    private static final EncoderService FACTORS = new EncoderService() {
        @Override
        public String encode(int index) {
            return "D" + (index + 1);
        }
    };

    private final Pair<String, List<IFormula>> pair;

    /**
     * Parses the formula; unbalanced brackets or an unclosed text in a V call throw.
     */
    public VTFormula(String formula) {
        pair = new ExpressParser().parse(formula, FACTORS, name -> "V".equals(name) ? new VFormula() : null);
        for (int i = 0; i < pair.p2.size(); i++) {
            pair.p2.get(i).setUUID(FACTORS.encode(i));
        }
    }

    /** p1 the formula with each V call replaced by its factor name, p2 the V formulas in order. */
    public Pair<String, List<IFormula>> getPair() {
        return pair;
    }
}
