/*
 * Holds the settings of one report-data conversion: model, target currency, fixed dimension
 * members, force flag, data-status monitoring flag and the extra dimension scope. ConvertService
 * reads all of them, and callers add scope entries before the conversion runs.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * The context of a conversion of report data.
 */
public class CvtContext implements ICvtContext {

    private final SimpleVo model;
    private final SimpleVo cvtCurrency;
    private final FixScopeParameter fixScopeParam;
    private final boolean forceExec;
    /**
     * Defaults to true and is passed to ConvertUtil.saveCells when cells are written.
     */
    private boolean needMonitorDataStatus = true;
    /**
     * Keyed by caller-chosen keys in insertion order; adding the same key again replaces the
     * earlier entry.
     */
    private final Map<String, Pair<String, String[]>> scope = new LinkedHashMap<>(8);

    public CvtContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScopeParam, boolean forceExec) {
        this.model = model;
        this.cvtCurrency = cvtCurrency;
        this.fixScopeParam = fixScopeParam;
        this.forceExec = forceExec;
    }

    /**
     * Without a force flag the context forces execution, so an existing converted status does not
     * stop the conversion.
     */
    public CvtContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScopeParam) {
        this(model, cvtCurrency, fixScopeParam, true);
    }

    @Override
    public SimpleVo getModel() {
        return model;
    }

    @Override
    public SimpleVo getCvtCurrency() {
        return cvtCurrency;
    }

    @Override
    public FixScopeParameter getFixScopeParam() {
        return fixScopeParam;
    }

    @Override
    public void addScope(String key, Pair<String, String[]> scope) {
        this.scope.put(key, scope);
    }

    @Override
    public Map<String, Pair<String, String[]>> getScope() {
        // The live map is returned, so changes made by callers affect this context.
        return scope;
    }

    @Override
    public boolean isForceExec() {
        return forceExec;
    }

    @Override
    public boolean isNeedMonitorDataStatus() {
        return needMonitorDataStatus;
    }

    @Override
    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
        this.needMonitorDataStatus = needMonitorDataStatus;
    }
}
