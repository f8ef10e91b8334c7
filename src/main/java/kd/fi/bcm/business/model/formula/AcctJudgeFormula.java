package kd.fi.bcm.business.model.formula;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.model.AbstractFormula;

/**
 * A data-collect formula judged per account, with the input parameters (variable dimensions and
 * their values) it is evaluated with.
 */
public class AcctJudgeFormula extends AbstractFormula {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> inParams = new LinkedHashMap<>(8);

    public Map<String, Object> getInParams() {
        return inParams;
    }
}
