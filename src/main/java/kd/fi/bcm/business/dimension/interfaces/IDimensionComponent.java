/*
 * Builds a new platform DynamicObject for the entity named by getDynaEntityname and fills it from
 * the implementing model object. initToDyna copies field values by reflection from the concrete
 * class up through each superclass. It then localizes the member name with a resource key made
 * from the dimension number and the member number. Finally it sets flags that depend on the
 * entity: the dimension entity, intercompany trees, process trees and account trees each get their
 * own handling.
 */
package kd.fi.bcm.business.dimension.interfaces;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.model.AccountMemTree;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 维度组件接口
 */
public interface IDimensionComponent extends Serializable {
    /**
     * 域模型转动态对象
     *
     * @return
     */
    default DynamicObject initToDyna() {
        // dimNumber is the prefix of the resource key: "Dimension" for the dimension entity
        // itself, otherwise the number that DimEntityNumEnum maps to the entity name.
        String dimNumber = "";
        // Account trees use CM keys unless an AccountMemTree's model holds the RPT type in
        // reporttype.
        ApplicationTypeEnum app = ApplicationTypeEnum.CM;
        if ("bcm_dimension".equals(getDynaEntityname())) {
            dimNumber = "Dimension";
        } else {
            dimNumber = DimEntityNumEnum.getNumberByEntieyNum(getDynaEntityname());
        }
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(this.getDynaEntityname());
        Class<?> clazz = this.getClass();
        try {
            // Walks from the concrete class up to, but not including, Object, so inherited fields
            // are copied as well.
            while (clazz != Object.class) {
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    // Synthetic fields, the children list, serialVersionUID and the outer-instance
                    // field this$0 are skipped and never reach the entity.
                    if(field.isSynthetic()) {
                        continue;
                    }
                    ReflectionUtils.makeAccessible(field);
                    String fieldName = field.getName();
                    if (fieldName.equals("children") || fieldName.equals("serialVersionUID") || fieldName.equals("this$0"))
                        continue;
                    // Each remaining field name is used as the property name, so the entity must
                    // define it; a missing property throws, and the catch below wraps it.
                    dyna.set(fieldName, field.get(this));
                }
                // This block runs once per class level, right after that level's fields are
                // copied, so values written on the last pass are the ones returned.
                String name = dyna.getString("name");
                String number = dyna.getString("number");
                if(StringUtils.isNotEmpty(name)) {
                    if("bcm_accountmembertree".equals(getDynaEntityname())){
                        if(this instanceof AccountMemTree){
                            app = ApplicationTypeEnum.getEnumByIndex(((AccountMemTree)this).getModel().getString("reporttype"));
                        }
                        // The current name is the fallback text for a key of the form
                        // dimNumber_rpt_number or dimNumber_cm_number.
                        if(ApplicationTypeEnum.RPT.getAppnum().equals(app.getAppnum())) {
                            dyna.set("name", ResManager.getLocaleString(name, dimNumber + "_rpt_" + number, "fi-bcm-business"));
                        } else {
                            dyna.set("name", ResManager.getLocaleString(name, dimNumber + "_cm_" + number, "fi-bcm-business"));
                        }
                    }else if("bcm_dimension".equals(getDynaEntityname())){
                        dyna.set("name",ResManager.getLocaleString(name, dimNumber+"_"+number, "fi-bcm-business"));
                        // Only the internal-company member, matched case-insensitively, gets the
                        // Dimension_1 description; every other dimension gets Dimension_0.
                        boolean flag = ((SysDimensionEnum.InternalCompany.getNumber()).equalsIgnoreCase(number));
                        dyna.set("description", flag ? ResManager.getLocaleString("始终预置，如无来源于组织的成员，则前台不显示该维度。", "Dimension_1", "fi-bcm-business") : ResManager.getLocaleString("始终预置", "Dimension_0", "fi-bcm-business"));
                    }else{
                        dyna.set("name",ResManager.getLocaleString(name, dimNumber+"_"+number, "fi-bcm-business"));
                    }
                }
                // In intercompany trees the ICOEntity and ICEntity members are forced to non-leaf.
                if("bcm_icmembertree".equals(getDynaEntityname()) && Arrays.asList("ICOEntity", "ICEntity").contains(number)){
                    dyna.set("isleaf",0);
                }

                // Process members whose number is in setProcess get parentchild "1"; all others
                // get "0".
                if("bcm_processmembertree".equals(getDynaEntityname())){
                    if(setProcess.contains(number)){
                        dyna.set("parentchild","1");
                    }else{
                        dyna.set("parentchild","0");
                    }
                }
                // Every entity gets status C and enable 1, whatever the copied fields held.
                dyna.set("status", "C");
                dyna.set("enable", "1");
                clazz = clazz.getSuperclass();
            }
            return dyna;
        } catch (Exception e) {
            // Any reflection or set failure is rethrown as a KDBizException with an empty code and
            // the original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 获取当前对应的动态实体名称
     *
     * @return String
     */
    String getDynaEntityname();

    /**
     * 流程成员预置层级
     */
    Set<String> setProcess = Sets.newHashSet("CCTotal", "CCADJ", "CC", "EJE",
            "PRPT", "CADJ", "ARPT",
            "ADJ", "TARPT", "TADJ", "TRpt");
}
