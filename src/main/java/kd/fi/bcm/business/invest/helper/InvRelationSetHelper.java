/*
 * Stores and reads one settings record per model in the "bcm_invrelationset" entity and checks a
 * shareholder's entity permission. saveRelationParam builds a default record through
 * saveParamData, then saves it and runs the group initialisation inside one callback. doSave
 * deletes every record of the model before saving the supplied one, so the new record replaces the
 * old settings. The read helpers query that record by model. isTotalScore caches its answer for
 * the current thread.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Sets;

import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.upgrade.InvRelationTypeCombo2BaseDataUpgradeService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * 持股比率设置帮助类
 */
public class InvRelationSetHelper {


    /**
     * 保存设置信息
     */
    public static void saveRelationParam(long modelId) {
        // The flags are passed in saveParamData's parameter order: directeown, indireownsum and
        // intrashareeown are true, and the other five are false.
        DynamicObject inv = saveParamData(modelId, true, true, false, false, true, false, false, false);
        // The record is saved and the base-data groups are initialised inside the same
        // executeWithTXNew callback, so both run under that call's transaction handling.
        PlatUtil.executeWithTXNew(txHandle -> {
            //保存报表上的持股比例赋值参数
            SaveServiceHelper.save(new DynamicObject[]{inv});
            //初始化的时候保存基础资料组别
            new InvRelationTypeCombo2BaseDataUpgradeService().doInit(Sets.newHashSet(modelId));
        });
    }

    /**
     * 构建持股比例赋值参数
     */
    public static DynamicObject saveParamData(long modelId, Boolean directeown, Boolean indireownsum, Boolean indireownmul, Boolean inshareeown, Boolean intrashareeown, Boolean showinvalidentity, Boolean supportruleexc, Boolean includesameparent) {
        // The record is only built here; callers must save it. The totalscore and accuracy fields,
        // which the readers below query, are not set.
        DynamicObject invParam = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationset");
        invParam.set("model", modelId);
        invParam.set("directeown", directeown);
        invParam.set("indireownsum", indireownsum);
        invParam.set("indireownmul", indireownmul);
        invParam.set("inshareeown", inshareeown);
        invParam.set("intrashareeown", intrashareeown);
        invParam.set("showinvalidentity", showinvalidentity);
        invParam.set("supportruleexc", supportruleexc);
        invParam.set("includesameparent", includesameparent);
        return invParam;
    }


    /**
     * 查询参数并消费
     */
    public static void consumeBy(long modelId, Consumer<DynamicObject> consumer){
        // queryOne gives null when the model has no record, and the consumer receives that null
        // unchanged.
        DynamicObject invParams = QueryServiceHelper.queryOne("bcm_invrelationset", "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,totalscore,accuracy,supportruleexc,includesameparent",
                new QFilter[]{new QFilter("model", "=", modelId)});
        consumer.accept(invParams);
    }


    /**
     * 保存
     */
    public static void doSave(long modelId , Supplier<DynamicObject> supplier){
        // The supplier is called before the delete, so if it throws, the existing record is left
        // untouched.
        DynamicObject invParam = supplier.get();
        DeleteServiceHelper.delete("bcm_invrelationset", new QFilter[]{new QFilter("model", "=", modelId)});
        SaveServiceHelper.save(invParam.getDataEntityType(), new DynamicObject[]{invParam});
    }


    public static String queryAccuracy(long modelId){
        DynamicObject config = QueryServiceHelper.queryOne("bcm_invrelationset", "accuracy", new QFilter("model", "=", modelId).toArray());
        // A missing record or a blank value falls back to "2". A stored " 4 " is trimmed and
        // returned as "4".
        return config != null && !StringUtils.isBlank(config.getString("accuracy")) ? config.getString("accuracy").trim() : "2";
    }

    /**
     * 查询单个参数
     */
    public static DynamicObject queryRelationSet(long modelId) {
        return QueryServiceHelper.queryOne("bcm_invrelationset", "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,totalscore,accuracy,supportruleexc,includesameparent",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /**
     * 是否合计持有
     */
    public static boolean isTotalScore(long modelId) {
        // The result is cached per thread under the key modelId +
        // "_CtrlHoldingCompanyPeekSetting". A change saved later in the same thread is therefore
        // not seen. A missing record counts as false.
        return ThreadCache.get(modelId + "_CtrlHoldingCompanyPeekSetting",
                () -> {
                    DynamicObject dynamicObject =
                            QueryServiceHelper.queryOne("bcm_invrelationset", "totalscore", new QFBuilder("model", "=", modelId).toArray());
                    return dynamicObject != null && dynamicObject.getBoolean("totalscore");
                }
        );
    }

    /**
     * Throws only when the model's config flag is on, the current user is not an admin, the
     * shareholder number resolves to an entity member, and that member's base node has no
     * permission. A number not found in the entity tree passes without error.
     */
    public static void checkShareholderHasEntityPerm(Long modelId,String shareholderNum){
        //判断是否是要验证组织成员权限
        boolean isValidateEntityPermForShareHolder = ConfigServiceHelper.getBoolParam(modelId, "isValidateEntityPermForShareHolder");
        if(isValidateEntityPermForShareHolder){
            PermissionService instance = PermissionServiceImpl.getInstance(modelId);
            if(!instance.isAdmin()){
                //权限判断
                Long entityDimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
                IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), shareholderNum);
                if(entityMember != IDNumberTreeNode.NotFoundTreeNode) {
                    // Permission is checked against the id of the base tree node, not the node
                    // found by number.
                    entityMember = entityMember.getBaseTreeNode();
                    if(instance.hasNoPerm(entityDimId, entityMember.getId())){
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("投资单位%s无组织成员权限。", "CalculateShareRelaService_6", "fi-bcm-business", new Object[0]),shareholderNum));
                    }
                }
            }
        }
    }

}
