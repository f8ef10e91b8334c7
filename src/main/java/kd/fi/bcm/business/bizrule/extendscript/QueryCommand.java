package kd.fi.bcm.business.bizrule.extendscript;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * A query of extended data issued by a rule script: the query of {@link EdQueryComInfo} plus the rule's fixed
 * scope members (dimension number -> member number), the comparison each dimension filter uses (dimension
 * number -> "=", "in", "!=" ...) and the outline of the run.
 */
public class QueryCommand extends EdQueryComInfo {

    private static final long serialVersionUID = 1L;

    private Map<String, String> fixDims = new HashMap<>(8);
    private Map<String, String> dimQcpMap = new HashMap<>(8);
    private transient IOutline outline;

    public QueryCommand(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public Map<String, String> getFixDims() {
        return fixDims;
    }

    public void setFixDims(Map<String, String> fixDims) {
        this.fixDims = fixDims;
    }

    public Map<String, String> getDimQcpMap() {
        return dimQcpMap;
    }

    public void setDimQcpMap(Map<String, String> dimQcpMap) {
        this.dimQcpMap = dimQcpMap;
    }

    public IOutline getOutline() {
        return outline;
    }

    public void setOutline(IOutline outline) {
        this.outline = outline;
    }
}
