package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Turns the fixed list of shareholding relation types into base data of each model (bcm_invrelatype): one row per
 * static type, category relation, numbered by the type code its relations store (1 direct, 2 indirect, ... 25), so
 * that templates and papers keyed by the base data's number match the relations; its name is the code rules give
 * (D, A, M, SLU, DLU, UD1 ... UD20). The five built-in types are in use, the custom ones not until a user names them.
 */
public class InvRelationTypeCombo2BaseDataUpgradeService {

    private static final int BUILT_IN_COUNT = 5;

    /** Creates the relation types of the models that have none yet. */
    public void doInit(Set<Long> modelIds) {
        List<DynamicObject> toSave = new ArrayList<>(32);
        for (Long modelId : modelIds) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            if (QueryServiceHelper.exists("bcm_invrelatype", qfBuilder.toArray())) {
                continue;
            }
            int seq = 0;
            for (Map.Entry<String, InvRelaTypeEnum> entry : InvRelationTypeConstant.getCode2InvRelaTypeEnum().entrySet()) {
                DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bcm_invrelatype");
                type.set("model", modelId);
                type.set("number", entry.getValue().getType());
                type.set("name", entry.getKey());
                type.set("type", entry.getValue().getType());
                type.set("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
                type.set("isuse", seq < BUILT_IN_COUNT);
                type.set("dseq", ++seq);
                toSave.add(type);
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}
