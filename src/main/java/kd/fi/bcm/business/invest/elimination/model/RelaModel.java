/*
 * Holds a mutable description of one investment relation: a merge node, a holding company, an
 * investee company, and the relation type with its category. It also carries the template ids
 * chosen for the relation and the template objects it matched. The identity fields, the template
 * collections and the flag are public and also have getters. Any extra values go into a
 * string-keyed property map through put and get.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 持股主体+投资公司+关系类型 投资关系
 * 股权追踪取到的中间层的关系
 */
public class RelaModel {
    /**
     * 合并主体ID
     */
    public long mergeId;
    /**
     * 合并主体编码
     */
    public String mergeNum;
    /**
     * 持股主体
     */
    public long holdCompanyId;
    /**
     * Company numbers and names sit beside the ids and are filled independently; nothing here
     * keeps them consistent with the ids.
     */
    public String holdCompanyNum;
    public String holdCompanyName;
    /**
     * 子公司，投资公司
     */
    public long invCompanyId;
    public String invCompanyNum;
    public String invCompanyName;
    /**
     * 关系类型
     */
    private String relationType;
    /**
     * 类型类别
     */
    private String categorized;
    /**
     * 指定的抵消模板ID
     */
    public Set<Long> dispenseTmplIds = new HashSet<>();
    /**
     * 满足的分配模板
     */
    public List<DynamicObject> dispenseTmpls = new ArrayList<>(16);
    /**
     * 投资抵消调整模板
     */
    public boolean isUsedInvAdjElimTmpl = false;
    /**
     * 方便于一些属性存放
     */
    public Map<String, Object> property = new HashMap<>();


    /**
     * Overwrites any earlier value stored under the same key.
     */
    public void put(String key, Object value) {
        property.put(key, value);
    }

    /**
     * Unchecked cast: a missing key returns null, and a mismatched type fails where the caller
     * assigns the result.
     */
    public <T> T get(String key) {
        return (T) property.get(key);
    }

    public long getHoldCompanyId() {
        return holdCompanyId;
    }

    public String getHoldCompanyNum() {
        return holdCompanyNum;
    }

    public String getHoldCompanyName() {
        return holdCompanyName;
    }

    public long getInvCompanyId() {
        return invCompanyId;
    }

    public String getInvCompanyNum() {
        return invCompanyNum;
    }

    public String getInvCompanyName() {
        return invCompanyName;
    }

    /**
     * Returns the field's own set, so a caller that adds ids changes this object.
     */
    public Set<Long> getDispenseTmplIds() {
        return dispenseTmplIds;
    }

    public boolean isUsedInvAdjElimTmpl() {
        return isUsedInvAdjElimTmpl;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public void setMergeId(long mergeId) {
        this.mergeId = mergeId;
    }

    public long getMergeId() {
        return mergeId;
    }

    public void setMergeNum(String mergeNum) {
        this.mergeNum = mergeNum;
    }

    public String getMergeNum() {
        return mergeNum;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public List<DynamicObject> getDispenseTmpls() {
        return dispenseTmpls;
    }

    /**
     * Replaces the list reference, so a later change to the passed list is visible through
     * getDispenseTmpls.
     */
    public void setDispenseTmpls(List<DynamicObject> dispenseTmpls) {
        this.dispenseTmpls = dispenseTmpls;
    }
}
