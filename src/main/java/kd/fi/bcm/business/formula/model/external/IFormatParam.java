package kd.fi.bcm.business.formula.model.external;

import java.util.List;

/**
 * A formula that can hand its parameters over as plain values, e.g. to a link-query service.
 */
public interface IFormatParam {

    /**
     * The parameters as plain values, one per position.
     */
    List<Object> formatParam();
}
