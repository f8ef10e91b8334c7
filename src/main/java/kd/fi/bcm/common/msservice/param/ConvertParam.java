package kd.fi.bcm.common.msservice.param;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * What a currency translation runs on: the model, the target currency, the fixed members of the
 * scope (entity, year, period, scenario, source currency) and further scope members per dimension.
 */
public class ConvertParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long templateId;
    private final Pair<Long, String> cvtCurrency;
    private final Pair<Long, String> model;
    /** dimension number -> (member number, member id), in the order added. */
    private final Map<String, Pair<String, Long>> fixScopeParam = new LinkedHashMap<>();
    /** dimension number -> member numbers. */
    private final Map<String, String[]> scope = new LinkedHashMap<>();
    private boolean forceExec;
    private boolean needMonitorDataStatus = true;

    /**
     * @param templateId  the report template translated, null for all data of the scope
     * @param cvtCurrency the target currency (id, number)
     * @param model       the model (id, number)
     */
    public ConvertParam(Long templateId, Pair<Long, String> cvtCurrency, Pair<Long, String> model) {
        this.templateId = templateId;
        this.cvtCurrency = cvtCurrency;
        this.model = model;
    }

    /** Fixes the dimension to one member; a later call for the same dimension replaces it. */
    public ConvertParam addFixScope(String dimNumber, String memberNumber, Long memberId) {
        fixScopeParam.put(dimNumber, Pair.onePair(memberNumber, memberId));
        return this;
    }

    public Map<String, Pair<String, Long>> getFixScopeParam() {
        return fixScopeParam;
    }

    /** Further scope members by dimension number; the map may be changed. */
    public Map<String, String[]> getScope() {
        return scope;
    }

    public Pair<Long, String> getCvtCurrency() {
        return cvtCurrency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    /** Whether the translation runs even where the data status would skip it. */
    public boolean isForceExec() {
        return forceExec;
    }

    public void setForceExec(boolean forceExec) {
        this.forceExec = forceExec;
    }

    /** Whether the translation updates the data status it watches (on by default). */
    public boolean isNeedMonitorDataStatus() {
        return needMonitorDataStatus;
    }

    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
        this.needMonitorDataStatus = needMonitorDataStatus;
    }
}
