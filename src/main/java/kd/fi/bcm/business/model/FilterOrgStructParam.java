package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The question put to {@code EntityVersioningUtil}: which organisation positions take part in the merge structure of
 * a model's scenario, fiscal year (by id or by number) and period. {@code autoDelChild} (on by default) drops the
 * positions under a position that does not take part; with {@code openSortedDictionary} the filtering also records,
 * per position kept, the change type it came in with, for {@code EntityVersioningUtil.sortOrgByChangeType}.
 */
public class FilterOrgStructParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The filtering runs for the inner-trade check eliminations. */
    public static final String FROM_CHECKELIM = "checkelim";

    private final Long modelId;
    private final Long scenarioId;
    private Long yearId;
    private String yearNumber;
    private final Long periodId;
    private boolean autoDelChild = true;
    private boolean openSortedDictionary;
    private String from;
    private final Map<Long, Long> sortedDictionary = new HashMap<>(16);

    public FilterOrgStructParam(Long modelId, Long scenarioId, String yearNumber, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearNumber = yearNumber;
        this.periodId = periodId;
    }

    public FilterOrgStructParam(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public FilterOrgStructParam(Long modelId, Long scenarioId, Long yearId, Long periodId, boolean autoDelChild,
            boolean openSortedDictionary) {
        this(modelId, scenarioId, yearId, periodId);
        this.autoDelChild = autoDelChild;
        this.openSortedDictionary = openSortedDictionary;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /** The fiscal year member, found by id or by number, whichever the param was made with. */
    public IDNumberTreeNode getYearNode() {
        if (yearId != null) {
            return MemberReader.findFyMemberById(modelId, yearId);
        }
        return MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId), yearNumber);
    }

    public boolean isAutoDelChild() {
        return autoDelChild;
    }

    public FilterOrgStructParam setAutoDelChild(boolean autoDelChild) {
        this.autoDelChild = autoDelChild;
        return this;
    }

    public boolean isOpenSortedDictionary() {
        return openSortedDictionary;
    }

    public FilterOrgStructParam setOpenSortedDictionary(boolean openSortedDictionary) {
        this.openSortedDictionary = openSortedDictionary;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public FilterOrgStructParam setFrom(String from) {
        this.from = from;
        return this;
    }

    /**
     * Position id to the id of the change type it came in with (0 for none), filled by the filtering when
     * {@code openSortedDictionary} is on; empty otherwise.
     */
    public Map<Long, Long> getSortedDictionary() {
        return sortedDictionary;
    }
}
