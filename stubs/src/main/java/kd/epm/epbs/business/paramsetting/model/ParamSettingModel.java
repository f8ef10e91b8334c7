// Stands in for the base layer: the definition of a parameter, turned into an epbs_preset_param object.
package kd.epm.epbs.business.paramsetting.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;

/**
 * A parameter definition: number, name, description, data type, form, the settings-tree nodes it shows under,
 * whether it is isolated per model, a system parameter and shown, and its default params.
 * {@link #genDynamicObject()} makes the epbs_preset_param object of it, with an empty entryentity for the values
 * per model.
 */
public class ParamSettingModel {

    private String number;
    private LocaleString name;
    private LocaleString desc;
    private PsDataTypeEnum type = PsDataTypeEnum.TEXT;
    private int formType;
    private ParamSetFormModel form;
    private List<Long> nodes = new ArrayList<>();
    private boolean isolate = true;
    private boolean sys;
    private boolean show = true;
    private String params;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }

    public void setType(PsDataTypeEnum type) {
        this.type = type;
    }

    public void setFormType(int formType) {
        this.formType = formType;
    }

    public void setFormWithFormModel(ParamSetFormModel form) {
        this.form = form;
    }

    public void setNodes(List<Long> nodes) {
        this.nodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
    }

    public void setIsolate(boolean isolate) {
        this.isolate = isolate;
    }

    public void setSys(boolean sys) {
        this.sys = sys;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /** A new, unsaved epbs_preset_param object of this definition; its entryentity is empty. */
    public DynamicObject genDynamicObject() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("epbs_preset_param");
        obj.set("number", number);
        obj.set("name", name == null ? "" : name.getLocaleValue());
        obj.set("desc", desc == null ? "" : desc.getLocaleValue());
        obj.set("type", type.getIndex());
        obj.set("formtype", formType);
        obj.set("isolate", isolate);
        obj.set("issys", sys);
        obj.set("isshow", show);
        obj.set("defaultparams", params);
        // The form and the tree nodes are kept where the schema holds them.
        if (obj.getDynamicObjectType().meta().prop("form") != null) {
            obj.set("form", form == null ? null : JSON.toJSONString(form));
        }
        if (obj.getDynamicObjectType().meta().prop("nodes") != null) {
            obj.set("nodes", nodes.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        obj.getDynamicObjectCollection("entryentity");
        return obj;
    }
}
