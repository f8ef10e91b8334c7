/*
 * Holds the inputs for one merge-control run. Model, scenario, year and period go to
 * AbstractContext through super. It adds an org filter, a flow step, a stage, a list of records, a
 * string-keyed map for extra parameters, and a flag to ignore the org effective version.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.SimpleItem;

/**
 * 合并控制上下文
 */
public class McContext extends AbstractContext {

    /**
     * 组织过滤
     */
    private Collection<SimpleItem> orgList;

    /**
     * 工作流环节
     */
    DynamicObject flowStep;

    /**
     * 数据列表
     */
    List<DynamicObject> dataList = new ArrayList<>();

    /**
     * 存储对象,多个参数以类似Map形式存储
     */
    private Map<String, Object> dataMap = new HashMap<>();

    /**
     * 合并控制子流程阶段
     */
    DynamicObject stage;

    /**
     * 是否忽略组织生效版本
     */
    private boolean isIgnoreOrgEffect = false;

    /**
     * orgList stays null with this constructor, so getOrgList returns null rather than an empty
     * collection.
     */
    public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        super(model, scenario, fy, period);
    }

    public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, Collection<SimpleItem> orgList) {
        super(model, scenario, fy, period);
        // The collection is stored by reference, so later changes made by the caller show through
        // getOrgList.
        this.orgList = orgList;
    }

    public Collection<SimpleItem> getOrgList() {
        return orgList;
    }

    public DynamicObject getFlowStep() {
        return flowStep;
    }

    public void setFlowStep(DynamicObject flowStep) {
        this.flowStep = flowStep;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    /**
     * Replaces the empty list created at field initialisation; passing null makes getDataList
     * return null.
     */
    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    /**
     * Replaces the default empty map entirely, so entries put earlier through getDataMap are no
     * longer reachable from this context.
     */
    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public DynamicObject getStage() {
        return stage;
    }

    public void setStage(DynamicObject stage) {
        this.stage = stage;
    }

    public boolean isIgnoreOrgEffect() {
        return isIgnoreOrgEffect;
    }

    public void setIgnoreOrgEffect(boolean ignoreOrgEffect) {
        isIgnoreOrgEffect = ignoreOrgEffect;
    }
}
