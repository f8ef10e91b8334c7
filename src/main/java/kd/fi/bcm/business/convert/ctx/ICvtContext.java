package kd.fi.bcm.business.convert.ctx;

import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * What a conversion runs on: the model, the currency converted into, the fixed members (the source currency among
 * them) and further member limits by dimension.
 */
public interface ICvtContext {

    SimpleVo getModel();

    /** The currency converted into. */
    SimpleVo getCvtCurrency();

    FixScopeParameter getFixScopeParam();

    /** Limits a dimension (key) to members: the pair holds the dimension number and the member numbers. */
    void addScope(String key, Pair<String, String[]> scope);

    Map<String, Pair<String, String[]>> getScope();

    /** Whether converted data is converted again though it has not changed since. */
    boolean isForceExec();

    boolean isNeedMonitorDataStatus();

    void setNeedMonitorDataStatus(boolean needMonitorDataStatus);

    /** The process the conversion is limited to, null for all. */
    default String getProcess() {
        return null;
    }
}
