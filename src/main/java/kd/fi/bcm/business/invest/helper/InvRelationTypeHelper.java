package kd.fi.bcm.business.invest.helper;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.Consumer3;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Shareholding relation types of a model (bcm_invrelatype).
 */
public class InvRelationTypeHelper {

    private InvRelationTypeHelper() {
    }

    /** Hands each relation type of a template's selection (rows with "fbasedataid.number") to the consumer, in order. */
    public static void foreachRelationType(List<DynamicObject> relationTypes, Consumer<String> consumer) {
        for (DynamicObject relationType : relationTypes) {
            consumer.accept(relationType.getString("fbasedataid.number"));
        }
    }

    /** Hands each relation type of the model (category relation) to the consumer: number, name and whether it is in use. */
    public static void consumeStaticRelationsType(long modelId, Consumer3<String, LocaleString, Boolean> consumer) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
        for (DynamicObject type : QueryServiceHelper.query("bcm_invrelatype", "number,name,isuse", qf.toArray(), "dseq")) {
            consumer.accept(type.getString("number"), new LocaleString(type.getString("name")), type.getBoolean("isuse"));
        }
    }

    /**
     * The number of the relation type base data that a relation's type stands for: the stored type code itself
     * (1 direct, 2 indirect, ...); a rule's code (D, A, ...) is turned into its type code.
     */
    public static String findUnitNumber(String invRelaType, Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum) {
        InvRelaTypeEnum type = code2InvRelaTypeEnum.get(invRelaType);
        if (type != null) {
            return type.getType();
        }
        return invRelaType;
    }
}
