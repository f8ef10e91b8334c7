/*
 * Builds the unsaved child-configuration record (bcm_adjustbiztypeconfig) of one finance
 * parameter. Each child config in the list becomes one entry row, switched on for display, with
 * the child's name used as its preset name, display name and description. The list is copied when
 * the object is made, so toDy always sees the list as it was passed.
 */
package kd.fi.bcm.business.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 财务参数的子配置（bcm_adjustbiztypeconfig）：参数下按业务类型逐项开关的子参数，每项一条分录，新建时显示（开）。
 */
public class BatchConfigModel {

    public static final String ENTITY = "bcm_adjustbiztypeconfig";

    private final String number;
    private final List<ChildConfigEnum> childConfigs;

    /**
     * @param number 所属财务参数编码
     * @param childConfigs 子参数
     */
    public BatchConfigModel(String number, List<ChildConfigEnum> childConfigs) {
        this.number = number;
        // A null list becomes empty, and toDy then returns a record with no entry rows. The copy
        // keeps later changes to the caller's list out of this object.
        this.childConfigs = childConfigs == null ? Collections.emptyList() : new ArrayList<>(childConfigs);
    }

    /**
     * 所属财务参数编码。
     */
    public String getNumber() {
        return number;
    }

    /**
     * 体系下新的子配置对象（未保存）：每个子参数一条分录，业务类型值为子参数的键，预置名称与显示名称为子参数名称。
     *
     * @param modelId 体系id
     * @return 只有一个元素：子配置对象
     */
    public DynamicObject[] toDy(Object modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // modelId arrives untyped and is converted with LongUtil; ConfigModel passes its Long
        // model id here.
        dy.set("model", LongUtil.toLong(modelId));
        dy.set("number", number);
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        for (ChildConfigEnum child : childConfigs) {
            DynamicObject entry = entries.addNew();
            entry.set("businesstypevalue", child.getBusinesstypevalue());
            entry.set("isshow", Boolean.TRUE);
            entry.set("presetname", child.getName());
            entry.set("showname", child.getName());
            entry.set("entrydescription", child.getName());
        }
        // Always one element; ConfigModel.toDy takes index 0 and appends it after the setting
        // record.
        return new DynamicObject[]{dy};
    }
}
