/*
 * Holds one console run's fixed coordinates (model, org, year, period, scenario and the force
 * flag), set by the constructor, plus ids, option flags, the current conversion path and a
 * string-keyed value map that callers fill through setters and put. copyForOrg derives a context
 * for another org by a shallow clone. Every copy therefore shares the value map and the path list
 * with the context it came from, while the ids and flags are copied as they stand at that moment.
 */
package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * The context of one merge-console run (merge, calculate, translate, contribution): the version,
 * the org it starts from, the options of the merge condition, the progress record and free
 * values by key.
 */
public class ExecuteContext implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    /**
     * Not final, unlike the other coordinates, because copyForOrg replaces it in the clone.
     */
    private SimpleItem org;
    private final SimpleItem fy;
    private final SimpleItem period;
    private final SimpleItem scenario;
    private final boolean isForceExec;

    private long userId;
    private long progressId;
    private long entryOrgId;
    private boolean cslInOne;
    private boolean entryCtx;
    private boolean csl;
    private boolean mergeAll;
    private boolean skipCheck;
    private boolean skipPcRule;
    private boolean skipEcRule;
    private boolean skipInvElim;
    private boolean skipCommPaperElim;
    private boolean skipIntrElim;
    /**
     * Created once per constructed context, and clones keep a reference to this same map, so a put
     * through any copy is seen by all of them.
     */
    private Map<String, Object> values = new HashMap<>();
    private List<Pair<Long, String>> nowPaths;

    public ExecuteContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario, boolean isForceExec) {
        this.model = model;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.isForceExec = isForceExec;
    }

    /** A context for another org of the same run, sharing the run's options and values. */
    public ExecuteContext copyForOrg(SimpleItem otherOrg) {
        try {
            // Object.clone copies field by field, so the map and the list are shared while the
            // primitive ids and flags are copied. A setter called later on either object does not
            // reach the other.
            ExecuteContext copy = (ExecuteContext) super.clone();
            copy.org = otherOrg;
            // A copy is never the entry context, even when it was cloned from one; only
            // setEntryCtx can mark it again.
            copy.entryCtx = false;
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here; the catch exists
            // only because the exception is checked.
            throw new IllegalStateException(e);
        }
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public boolean isForceExec() {
        return isForceExec;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getProgressId() {
        return progressId;
    }

    public void setProgressId(long progressId) {
        this.progressId = progressId;
    }

    public long getEntryOrgId() {
        return entryOrgId;
    }

    public void setEntryOrgId(long entryOrgId) {
        this.entryOrgId = entryOrgId;
    }

    public boolean isCslInOne() {
        return cslInOne;
    }

    public void setCslInOne(boolean cslInOne) {
        this.cslInOne = cslInOne;
    }


    public void setEntryCtx(boolean entryCtx) {
        this.entryCtx = entryCtx;
    }

    /** True while the run merges children into a parent (consolidation step). */
    public boolean isCsl() {
        return csl;
    }

    public void setCsl(boolean csl) {
        this.csl = csl;
    }

    public boolean isMergeAll() {
        return mergeAll;
    }

    public void setMergeAll(boolean mergeAll) {
        this.mergeAll = mergeAll;
    }


    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }


    public void setSkipPcRule(boolean skipPcRule) {
        this.skipPcRule = skipPcRule;
    }

    public boolean isSkipEcRule() {
        return skipEcRule;
    }

    public void setSkipEcRule(boolean skipEcRule) {
        this.skipEcRule = skipEcRule;
    }


    public void setSkipInvElim(boolean skipInvElim) {
        this.skipInvElim = skipInvElim;
    }


    public void setSkipCommPaperElim(boolean skipCommPaperElim) {
        this.skipCommPaperElim = skipCommPaperElim;
    }


    public void setSkipIntrElim(boolean skipIntrElim) {
        this.skipIntrElim = skipIntrElim;
    }

    /** The currencies (id, number) of the conversion now run: the source first, then the target. */
    public List<Pair<Long, String>> getNowPaths() {
        return nowPaths;
    }

    /**
     * Stores the given list itself, so copies cloned after this call share it, while copies cloned
     * earlier keep the list they had.
     */
    public void setNowPaths(List<Pair<Long, String>> nowPaths) {
        this.nowPaths = nowPaths;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // A missing key returns null. The cast is unchecked, so a value of the wrong type fails
        // with ClassCastException only where the caller assigns it to T.
        return (T) values.get(key);
    }
}
