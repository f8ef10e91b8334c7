/*
 * Treats a model as upgraded when its currency member tree holds a member whose number equals
 * `CurrencyEnum.DC`. The methods either check a single model from the member cache or build the
 * sets of upgraded and not-upgraded model ids, storing both in the common cache. `isInWhiteList`
 * lets every form through except "bcm"-prefixed forms missing from `WHITE_LIST`.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description 升级模型判断
 */

public class UpgradeStatusUtil {

    /**
     * Holds form ids; only ids starting with "bcm" are ever checked against this list.
     */
    public static List<String> WHITE_LIST = Lists.newArrayList("bcm_apphome", "bcm_upgrademanage","bcm_card_myvalue","bcm_upgradelog",
            "bcm_singlemember_rate","epbs_datasource","bcm_modelperm","bcm_modelolap_recordpage","bcm_modelcopyandtransfer","bcm_model_upload",
            "bcm_query_mainpage","bcm_query_result");

    /**
     * Scans the cached currency tree nodes of the given model for the DC member number.
     */
    public static Boolean isModelUpgraded(long modelId){
        return MemberReader.getAllNodeFromCache("bcm_currencymembertree", modelId).values().stream()
                .anyMatch(x->CurrencyEnum.DC.getNumber().equals(x.getNumber()));
    }

    /**
     * Queries every currency member with the DC number and stores the set of their "model" values
     * under this cache key.
     */
    public static Set<Object> getUpgradesModelIds() {
        return (Set<Object>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getUpgradesModelIds", ()->{
            QFBuilder qb = new QFBuilder("number", "=", CurrencyEnum.DC.getNumber());
            DynamicObjectCollection records = QueryServiceHelper.query("bcm_currencymembertree",
                    "id,number,model",
                    qb.toArray());
            return DynamicObjectCollectionUtil.getFieldSet(records, "model");
        });
    }

    public static Set<Long> getUnUpgradeModels(){
        // Selects models whose ids are not in the upgraded set. This depends on
        // `getUpgradesModelIds` but is stored under its own key.
        return (Set<Long>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getUnUpgradeModels",()->{
            DynamicObjectCollection records = QueryServiceHelper.query("bcm_model",
                    "id",
                    new QFilter("id","not in",getUpgradesModelIds()).toArray());
            return records.stream().map(m->m.getLong("id")).collect(Collectors.toSet());
        });
    }

    /**
     * For the generic list form "bos_list", the bill form id is taken from the list parameter or
     * from the "billFormId" custom parameter. A null, empty or non-"bcm" id returns true.
     */
    public static boolean isInWhiteList(FormShowParameter fs){
        String formId=fs.getFormId();
        if("bos_list".equals(formId)){
            if(fs instanceof ListShowParameter){
                formId=((ListShowParameter)fs).getBillFormId();
            }else {
                formId=(String) fs.getCustomParam("billFormId");
            }
        }
        if(StringUtils.isNotEmpty(formId) && formId.startsWith("bcm")){
            return WHITE_LIST.contains(formId);
        }
        return true;
    }

}
