/*
 * Carries the filter and column choices for exporting elimination adjustment entries: model,
 * scenario, organization range, year-period pairs, entry statuses, link inclusion and
 * permission-class flags, plus the head, dimension and entry field lists to read. Callers fill it
 * either through the full constructor or through the no-argument constructor and setters. It
 * implements Serializable, and orgRange has a serializable type, so the whole object can be passed
 * or stored as one value.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 抵销分录导出参数
 */
public class QueryAdjustParam implements Serializable {
    private static final long serialVersionUID = 8108747772093471668L;

    /**
     * 模型id
     */
    private long modelId;

    /**
     * 组织范围
     */
    private QueryOrgRange orgRange;

    /**
     * 场景id
     */
    private long sceneId;

    /**
     * 会计年期集合
     */
    private List<Pair<Long, Long>> fyPeriodPairs;

    /**
     * 包含联动的
     */
    private boolean isIncludeLink;

    /**
     * 分录状态
     */
    private Set<String> adjStatus;

    /**
     * 包含的权限组
     */
    private boolean isContainPermClass = false;

    /**
     * Head, dimension and entry field names, kept as three separate lists so each level of the
     * adjustment can be given its own columns.
     */
    private List<String> headFields;

    private List<String> dimFields;

    private List<String> entryFields;

    /**
     * Optional set of adjustment ids; the full constructor does not set it, so it stays null until
     * setAdjustIds is called.
     */
    private Set<Long> adjustIds;

    /**
     * Optional ordering text; like adjustIds, it is set only through its setter and is null
     * otherwise.
     */
    private String orderBy;

    /**
     * Leaves every object field null, both ids at 0 and both flags false, so callers must set what
     * the export needs through the setters.
     */
    public QueryAdjustParam() {

    }

    /**
     * Each argument is stored as passed, with no copying or validation; adjustIds and orderBy are
     * not parameters here and stay null.
     */
    public QueryAdjustParam(long modelId, QueryOrgRange orgRange, long sceneId, List<Pair<Long, Long>> fyPeriodPairs, boolean isIncludeLink, Set<String> adjStatus, List<String> headFields, List<String> dimFields,List<String> entryFields, boolean isContainPermClass) {
        this.modelId = modelId;
        this.orgRange = orgRange;
        this.sceneId = sceneId;
        this.fyPeriodPairs = fyPeriodPairs;
        this.isIncludeLink = isIncludeLink;
        this.adjStatus = adjStatus;
        this.headFields = headFields;
        this.dimFields = dimFields;
        this.entryFields = entryFields;
        this.isContainPermClass = isContainPermClass;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public QueryOrgRange getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(QueryOrgRange orgRange) {
        this.orgRange = orgRange;
    }

    /**
     * Each pair holds two Long ids; the getter returns the stored list itself, so changes made
     * through it change this parameter.
     */
    public List<Pair<Long, Long>> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public void setFyPeriodPairs(List<Pair<Long, Long>> fyPeriodPairs) {
        this.fyPeriodPairs = fyPeriodPairs;
    }

    public boolean isIncludeLink() {
        return isIncludeLink;
    }

    public void setIncludeLink(boolean includeLink) {
        isIncludeLink = includeLink;
    }

    public Set<String> getAdjStatus() {
        return adjStatus;
    }

    public void setAdjStatus(Set<String> adjStatus) {
        this.adjStatus = adjStatus;
    }

    public List<String> getHeadFields() {
        return headFields;
    }

    public void setHeadFields(List<String> headFields) {
        this.headFields = headFields;
    }

    public List<String> getDimFields() {
        return dimFields;
    }

    public void setDimFields(List<String> dimFields) {
        this.dimFields = dimFields;
    }

    public List<String> getEntryFields() {
        return entryFields;
    }

    public void setEntryFields(List<String> entryFields) {
        this.entryFields = entryFields;
    }

    public boolean isContainPermClass() {
        return isContainPermClass;
    }

    public void setContainPermClass(boolean containPermClass) {
        isContainPermClass = containPermClass;
    }

    public Set<Long> getAdjustIds() {
        return adjustIds;
    }

    public void setAdjustIds(Set<Long> adjustIds) {
        this.adjustIds = adjustIds;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
