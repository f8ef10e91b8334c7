/*
 * Holds the member sets and member mappings collected for a batch of collection formulas, filled
 * in step by step as each formula is handled. The setters for refParam, floatParam and the two
 * multimaps accumulate: the first call keeps the object it is given and later calls add into it,
 * so the result grows across formulas. The setters for vDataDims, inParams and pageDims replace
 * the field outright. The first map or multimap passed in is stored by reference, so later merges
 * also change that object as seen by whoever created it.
 */
package kd.fi.bcm.spread.datacollect.model;

import com.google.common.collect.HashMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RefParamResult {

    /**
     * 引用参数 | 维度 -> 成员
     */
    private Map<String, Set<String>> refParam;
    /**
     * 浮动参数 | 函数编码|参数 -> 成员
     */
    private Map<String, Set<String>> floatParam;

    /**
     * 会计维度成员映射 | 会计维度-会计成员 -> 集成维度-集成成员
     */
    private HashMultimap<String, String> glMem2BcmMems;
    /**
     * 会计维度及集成成员到会计成员的映射
     */
    private HashMultimap<String, String> glDimBcmMem2GlMems;
    /**
     * 模板引用维度
     */
    private List<String> vDataDims;
    /**
     * 方案函数内部参数
     */
    private Map<String,String> inParams;
    /**
     * 分页维度
     */
    private Map<Long,Map<String,String>> pageDims;
    /**
     * Leaves every field null, so the accumulating setters adopt the first object each one
     * receives.
     */
    public RefParamResult() {
    }

    public RefParamResult(Map<String, Set<String>> refParam, HashMultimap<String, String> glMem2BcmMems, HashMultimap<String, String> glDimBcmMem2GlMems) {
        this.refParam = refParam;
        this.glMem2BcmMems = glMem2BcmMems;
        this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
    }


    public Map<String, Set<String>> getRefParam() {
        return refParam;
    }

    public void setRefParam(Map<String, Set<String>> refParam) {
        // Merges rather than replaces. The first call keeps the caller's map itself and later
        // calls merge into it, so a later set for the same key joins the earlier member set.
        if (this.refParam != null) {
            for (Map.Entry<String, Set<String>> entry : refParam.entrySet()) {
                this.refParam.merge(entry.getKey(), entry.getValue(), RefParamResult::unionMembers);
            }
        } else {
            this.refParam = refParam;
        }
    }

    /**
     * Builds a new set rather than adding to the earlier one, so a member set referenced from
     * elsewhere is not changed by a merge; e.g. {A,B} merged with {B,C} gives a fresh {A,B,C}.
     */
    private static Set<String> unionMembers(Set<String> earlier, Set<String> later) {
        Set<String> union = new HashSet<>(earlier);
        union.addAll(later);
        return union;
    }

    public HashMultimap<String, String> getGlMem2BcmMems() {
        return glMem2BcmMems;
    }

    public void setGlMem2BcmMems(HashMultimap<String, String> glMem2BcmMems) {
        if (this.glMem2BcmMems != null) {
            // Multimap putAll adds pairs, so a key seen before gains values instead of losing
            // them; a HashMultimap ignores a key-value pair it already holds.
            this.glMem2BcmMems.putAll(glMem2BcmMems);
        } else {
            this.glMem2BcmMems = glMem2BcmMems;
        }
    }

    public HashMultimap<String, String> getGlDimBcmMem2GlMems() {
        return glDimBcmMem2GlMems;
    }

    public void setGlDimBcmMem2GlMems(HashMultimap<String, String> glDimBcmMem2GlMems) {
        if (this.glDimBcmMem2GlMems != null) {
            this.glDimBcmMem2GlMems.putAll(glDimBcmMem2GlMems);
        } else {
            this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
        }
    }

    public Map<String, Set<String>> getFloatParam() {
        return floatParam;
    }

    public void setFloatParam(Map<String, Set<String>> floatParam) {
        if (this.floatParam != null) {
            // Unlike setRefParam this is a plain putAll: a later map with the same key replaces
            // the earlier member set rather than joining it.
            this.floatParam.putAll(floatParam);
        } else {
            this.floatParam = floatParam;
        }
    }

    public List<String> getVDataDims() {
        return vDataDims;
    }

    public void setVDataDims(List<String> vDataDims) {
        // Replaces rather than merges, so the last caller's list wins.
        this.vDataDims = vDataDims;
    }

    public Map<String, String> getInParams() {
        return inParams;
    }

    public void setInParams(Map<String, String> inParams) {
        this.inParams = inParams;
    }

    public Map<Long, Map<String, String>> getPageDims() {
        return pageDims;
    }

    public void setPageDims(Map<Long, Map<String, String>> pageDims) {
        this.pageDims = pageDims;
    }

    /**
     * Builds a result with only the three accumulating fields set; floatParam and the rest stay
     * null until set.
     */
    public static RefParamResult success(Map<String, Set<String>> refParam, HashMultimap<String, String> glMem2BcmMems,
                                         HashMultimap<String, String> glDimBcmMem2GlMems) {
        return new RefParamResult(refParam, glMem2BcmMems, glDimBcmMem2GlMems);
    }
}
