/*
 * Static helpers for the equity and investment side of consolidation. They check whether an
 * organisation may be edited for a model, scenario, year and period, and resolve which
 * organisations are effective under a merge node, with per-thread caching. They also query
 * share-relation, change-entry and dynamic stock ratio tables, rewrite account formulas, and copy
 * merge-node, merge-structure, investment-reference and dynamic change-type data from a source
 * period into a target period, collecting a failure reason per organisation. Merge-structure flags
 * and change-type settings go through the shared two-level cache in get(), keyed by
 * packMergeCacheKey and emptied through clearCache. Writers of those tables must call the matching
 * clear method, or readers keep stale values.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * description:股权相关服务工具类
 */
public class InvestServiceHelper {

    /**
     * Used by copyMergerStruct and copyMergerModule to log the formatted error text before they
     * rethrow it as a KDBizException.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvestServiceHelper.class);

    /**
     * Select list for both queryInvChangeEntry overloads: the base change columns, then five
     * groups that each hold a converted currency, a rate and a converted amount.
     */
    public static final String INVCHANGEENTRY =
            "shareholder,holderec,changedate,changetype,changeamount,account,remark,"
                    + "cvt1currenyid,rate1id,change1amount,"
                    + "cvt2currenyid,rate2id,change2amount,"
                    + "cvt3currenyid,rate3id,change3amount,"
                    + "cvt4currenyid,rate4id,change4amount,"
                    + "cvt5currenyid,rate5id,change5amount";

    /**
     * Select list for the two queryInvShareRela overloads; it carries no id or audit columns.
     */
    public static final String INVSHARERELA =
            "shareholder,changetype,invchangetype,sharescale,investdate,isout,investamount,"
                    + "holderec,remark,changescale,iscontrol";
    /**
     * Wider select list used only by queryInvShareRelaByModelID; it adds id, investee company,
     * currency, share case and the creator/modifier audit columns.
     */
    public static final String INVSHARERELAFIELD =
            "id,shareholder,investeecompany,changescale,sharescale,investdate,isout,"
                    + "investamount,"
                    + "holderec,invcompanycurrency,remark," + "creatorid,createtime,modifierid,"
                    + "modifytime,model,"
                    + "sharecase,changetype,iscontrol,invchangetype";
    /**
     * Fixes the order in which periodCopy processes the copy modules. Each module runs in its own
     * try block, so a failure in one still lets the later ones run.
     */
    private static final String[] copyModuleName = {InvCopyModuleEnum.MERGE_NODE.type(),
            InvCopyModuleEnum.MERGE_STRUCT.type(), InvCopyModuleEnum.INVEST_REF.type(),
            InvCopyModuleEnum.DYNAMICTYPE_REF.type()};

    /**
     * 检查组织是否可操作（写入权限、数据期间、版本化、提交状态）
     *
     * @param modelId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param orgId
     */
    public static void checkOrgAccessible(long modelId, long sceneId, long yearId, long periodId,
            long orgId) {
        // Zero ids are rejected before any lookup. The checks then run in order: concrete
        // organisation, write permission, data period, quote lock, submit status. The first
        // failing check throws, so the message names only that problem.
        checkParamIsNull(modelId, sceneId, yearId, periodId, orgId);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
        // A missing node, or the dimension root whose number is "Entity", means no concrete
        // organisation was picked.
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode || "Entity".equals(orgNode.getNumber())) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择具体组织。", "InvestServiceHelper_29", "fi-bcm-business"));
        }
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        //检查归档
        if (LockScopeServiceHelper.isExistArchiving(modelId, sceneNode.getNumber(),
                fyNode.getNumber(), periodNode.getNumber())) {
        }
        //权限检查
        if (!PermissionServiceImpl.getInstance(modelId)
                .hasWritePerm(orgNode.getDimId(), orgNode.getId())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("当前组织%s无写入权限。", "InvestServiceHelper_33",
                            "fi-bcm-business"), orgNode.getNumber()));
        }
        //数据期间检查
        if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) { //根据数据期间系统参数判断
            // The period-status check runs only when the model's boolean parameter CM012 is on;
            // otherwise a closed or unopened data period does not block the caller.
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, orgNode.getNumber(), sceneId,
                    yearId, periodId, "datastatus")) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("当前组织%s数据期间已关闭或未开启，无法进行操作。",
                                "InvestServiceHelper_30", "fi-bcm-business"), orgNode.getNumber()));
            }
        }
        //是否引用锁定
        if (MergeControlHelper.isQuoteLocked(modelId, sceneId, yearId, periodId, orgId)) {
            // Raised whenever MergeControlHelper reports a quote lock for this organisation and
            // period.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("当前组织%s未开启版本化。", "InvestServiceHelper_31",
                            "fi-bcm-business"), orgNode.getNumber()));
        }
        //合并状态检查
        McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, sceneId, yearId, periodId, orgId);
        // Only the flow state is tested here; the archive flag of McStatus is checked separately
        // in filterSubmitNode.
        if (mcStatus.getFlow().isSubmit()) {//已提交或已归档
            throw new KDBizException(String.format(
                    ResManager.loadKDString("当前组织%s默认币报表状态为“已提交”或者“已归档”，无法进行操作。",
                            "InvestServiceHelper_32", "fi-bcm-business"), orgNode.getNumber()));
        }
    }

    /**
     * 入参校验
     */
    public static void checkParamIsNull(long modelId, long sceneId, long yearId, long periodId,
            long orgId) {
        // Only exactly 0 counts as missing, so negative ids pass. The checks run model, scenario,
        // year, period, organisation, and the first zero found sets the message.
        if (modelId == 0L) {
            throw new KDBizException(
                    ResManager.loadKDString("体系不可为空", "InvestServiceHelper_24", "fi-bcm-business"));
        }
        if (sceneId == 0L) {
            throw new KDBizException(
                    ResManager.loadKDString("情景不可为空", "InvestServiceHelper_25", "fi-bcm-business"));
        }
        if (yearId == 0L) {
            throw new KDBizException(
                    ResManager.loadKDString("财年不可为空", "InvestServiceHelper_26", "fi-bcm-business"));
        }
        if (periodId == 0L) {
            throw new KDBizException(
                    ResManager.loadKDString("期间不可为空", "InvestServiceHelper_27", "fi-bcm-business"));
        }
        if (orgId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择具体组织", "InvestServiceHelper_28",
                    "fi-bcm-business"));
        }
    }

    /**
     * 将财年、期间参数（当前、上一、具体编码）转换为财年编码和期间编码
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param yearNum
     * @param periodNum
     * @return
     */
    public static Pair<String, String> cvtPeriodAndYear(long modelId, long scenarioId, long yearId,
            long periodId, String yearNum, String periodNum) {
        // Offsets stay 0 unless "LastYear" or "LastPeriod" is given. An empty value or "Current…"
        // is filled from the passed id. Any other text is taken as a literal member number, and
        // its id replaces the passed id so the offset step below starts from it.
        int periodOffset = 0;
        int yearOffset = 0;
        String modelNum = MemberReader.findModelNumberById(modelId);
        if (StringUtils.isEmpty(yearNum) || "CurrentYear".equals(yearNum)) {
            yearNum = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
        } else if ("LastYear".equals(yearNum)) {
            yearOffset = -1;
        } else {
            yearId = MemberReader.findFyMemberByNum(modelNum, yearNum).getId();
        }
        if (StringUtils.isEmpty(periodNum) || "CurrentPeriod".equals(periodNum)) {
            periodNum = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
        } else if ("LastPeriod".equals(periodNum)) {
            periodOffset = -1;
        } else {
            periodId = MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId();
        }
        // When either offset is -1, both numbers are overwritten by the member returned from
        // getPeriodByOffset. For example, yearNum "LastYear" with periodNum "CurrentPeriod" first
        // sets periodNum from periodId, then replaces both with the offset result.
        if (periodOffset != 0 || yearOffset != 0) {
            Tuple<Long, Long> yearAndPeriod = PeriodUtils
                    .getPeriodByOffset(modelId, ScenarioMemberEnum.getMemberByNumber(
                            MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber()),
                    yearId, periodId, yearOffset, periodOffset);
            yearNum = MemberReader.findFyMemberById(modelNum, yearAndPeriod.item1).getNumber();
            periodNum = MemberReader.findPeriodMemberById(modelNum, yearAndPeriod.item2).getNumber();
        }
        return Pair.onePair(yearNum, periodNum);
    }

    /**
     * 查找支配性持股公司
     *
     * @param modelId
     * @param cslId
     * @param sceneId
     * @param fyId
     * @param period
     * @param ctrlOrg
     * @return
     */
    public static String searchCtrlHoldingCompany(long modelId, long cslId, long sceneId, long fyId,
            long period, String ctrlOrg) {
        // A new scheme object is built on every call, so no state is kept between calls here.
        return new CtrlHoldingCompanyScheme(modelId, cslId, sceneId, fyId, period)
                .searchCtrlHoldingCompany(ctrlOrg);
    }

    /**
     * 查找组织在合并节点下的直接子级编码
     *
     * @param modelId    体系
     * @param scenarioId 情景
     * @param yearId     财年
     * @param periodId   期间
     * @param unitId     合并节点ID
     * @param entityNum  组织编码
     * @return
     */
    public static String searchNewCommonParent(Long modelId, Long scenarioId, Long yearId, Long periodId,
            long unitId, String entityNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(modelNum, "Entity", unitId);
        // Resolves the effective node through the thread-cached effective-organisation map of
        // unitId. A null or NotFound node raises an error that names both the organisation and the
        // merge node.
        IDNumberTreeNode adjOrg = queryEffectiveOrgNode(modelId, scenarioId, yearId, periodId, unitId,
                entityNum);
        if (adjOrg == null || adjOrg == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(String.format(ResManager
                            .loadKDString("组织%1$s在合并节点%2$s下无法找到，请检查配置。", "InvestServiceHelper_34",
                                    "fi-bcm-business"), entityNum,
                    unitNode.getNumber()));
        } else {
            // Returns the merge node's direct child that lies on the organisation's long-number
            // path, as computed by getParentDirectChild.
            return AdjustCheckServiceHelper
                    .getParentDirectChild(unitNode.getNumber(), adjOrg.getLongNumber());
        }
    }

    /**
     * 查找投资方与被投资方共同父级下包含该组织的直接子级编码
     *
     * @param modelId    体系
     * @param scenarioId 情景
     * @param yearId     财年
     * @param periodId   期间
     * @param unitId     合并节点ID
     * @param holder     投资方编码
     * @param invest     被投资方编码
     * @param entityNum  组织编码
     * @return
     */
    public static String searchOldCommonParent(Long modelId, Long scenarioId, Long yearId, Long periodId,
            long unitId, String holder, String invest, String entityNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode adjOrg = queryEffectiveOrgNode(modelId, scenarioId, yearId, periodId, unitId,
                entityNum);
        // Picks the counterpart of entityNum in the holding pair. With holder "A" and invest "B":
        // for entityNum "A" it compares against "B", and for any other entityNum it compares
        // against "A".
        final String investstr = StringUtil.equals(holder, entityNum) ? invest : holder;
        IDNumberTreeNode investeeOrg = queryEffectiveOrgNode(modelId, scenarioId, yearId, periodId, unitId,
                investstr);
        if (adjOrg == IDNumberTreeNode.NotFoundTreeNode) {
            IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(modelNum, "Entity", unitId);
            throw new KDBizException(String.format(ResManager
                            .loadKDString("组织%1$s在合并节点%2$s下无法找到，请检查配置。", "InvestServiceHelper_34",
                                    "fi-bcm-business"), entityNum,
                    unitNode.getNumber()));
        }
        if (investeeOrg == IDNumberTreeNode.NotFoundTreeNode) {
            IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(modelNum, "Entity", unitId);
            throw new KDBizException(String.format(ResManager
                            .loadKDString("组织%1$s在合并节点%2$s下无法找到，请检查配置。", "InvestServiceHelper_34",
                                    "fi-bcm-business"), investstr,
                    unitNode.getNumber()));
        }

        // Takes the common ancestor of the two long numbers. An empty result, or only the
        // dimension root "Entity", means the two organisations share no usable parent, so the call
        // fails.
        String commonLongNum = CheckingDataHandler
                .getTheSameParentLongNum(investeeOrg.getLongNumber(), adjOrg.getLongNumber());
        if (StringUtils.isEmpty(commonLongNum) || "Entity".equals(commonLongNum)) {
            throw new KDBizException(ResManager.loadKDString("无法找到共同父级。", "InvestServiceHelper_13",
                    "fi-bcm-business"));
        }
        // Long numbers join member numbers with "!", so the last segment is the nearest common
        // parent; for example "Entity!G!H" gives "H". The parent's direct child on the
        // organisation's path is then looked up.
        String directParent = commonLongNum.substring(commonLongNum.lastIndexOf("!") + 1);
        directParent = AdjustCheckServiceHelper
                .getParentDirectChild(directParent, adjOrg.getLongNumber());
        if (StringUtils.isEmpty(directParent) || "Entity".equals(directParent)) {
            throw new KDBizException(
                    ResManager.loadKDString("无法找到合适的父_子编码。", "InvestServiceHelper_14", "fi-bcm-business"));
        }
        return directParent;
    }
    /**
     * 查找组织的直接父级，未找到时在关联合并方案中查找
     *
     * @param unitId           合并节点ID
     * @param entityNum        组织编码
     * @param relaCslConfigPks 关联合并方案ID
     * @return 父_子编码
     */
    public static String searchDirectParent(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                            long unitId, String entityNum, List<Long> relaCslConfigPks) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(modelNum, "Entity", unitId);
        // The lookup tries the merge node first and falls back to the related schemes. The two
        // error messages tell whether related schemes were searched.
        Pair<Long,IDNumberTreeNode> adjOrg = queryEffectiveOrgNodeWithRelaCsls(modelId, scenarioId, yearId, periodId, unitId, entityNum, relaCslConfigPks);
        if (adjOrg.p2 == IDNumberTreeNode.NotFoundTreeNode) {
            if(CollectionUtil.isEmpty(relaCslConfigPks)){
                throw new KDBizException(String.format(ResManager
                        .loadKDString("组织%1$s在合并节点%2$s下无法找到，请检查配置。", "InvestServiceHelper_34",
                                "fi-bcm-business"), entityNum,
                        unitNode.getNumber()));
            }else{
                throw new KDBizException(String.format(ResManager
                        .loadKDString("关联视图无法找到组织%1$s，请检查配置。","InvestServiceHelper_35",
                                "fi-bcm-business"), entityNum));
            }
        } else {
            // The node may come from the merge node or from a related scheme's tree; either way
            // its parent_son number is returned.
            return adjOrg.p2.getParent_SonNumber();
        }
    }

    /**
     * 获取合并节点下的有效组织，未找到时在关联合并方案的视图中查找
     *
     * @param modelId          体系
     * @param scenarioId       情景
     * @param yearId           财年
     * @param periodId         期间
     * @param unitId           合并节点ID
     * @param entityNum        组织编码
     * @param relaCslConfigPks 关联合并方案ID
     * @return 合并方案ID（未在关联方案中找到时为0）与有效组织
     */
    public static Pair<Long,IDNumberTreeNode> queryEffectiveOrgNodeWithRelaCsls(Long modelId, Long scenarioId, Long yearId, Long periodId, Long unitId, String entityNum, List<Long> relaCslConfigPks) {
        // The fallback runs only when the node is not found under unitId and at least one related
        // scheme id was given; otherwise the first lookup is returned with scheme id 0.
        IDNumberTreeNode node = queryEffectiveOrgNode(modelId, scenarioId, yearId, periodId, unitId, entityNum);
        if(node == IDNumberTreeNode.NotFoundTreeNode && !CollectionUtil.isEmpty(relaCslConfigPks)) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            //循环关联合并方案 寻找有效组织
            Map<Long, IDNumberTreeNode> csl2Node = BcmThreadCache.findMemberByNum(modelNum, "Entity", "Entity")
                    .getChildren().stream().collect(Collectors.toMap(child -> (Long) child.getProperty("cslscheme.id"), child -> child, (c1, c2) -> c1));
            // Scheme roots are the children of the Entity root, keyed by their cslscheme.id
            // property; on a duplicate key the first child is kept. Schemes are tried in list
            // order, and the first one whose no-merge effective map holds entityNum wins. Its id
            // and the first id in that set are returned.
            for (long cslId : relaCslConfigPks) {
                IDNumberTreeNode root;
                if ((root = csl2Node.get(cslId)) != null) {//定位到方案根节点
                    // The NoMerge map is used here, so merge-structure rows marked as not merged
                    // do not hide the organisation in a related view.
                    Map<String, Set<Long>> orgMap = queryEffectiveOrgMapCacheNoMerge(modelId, scenarioId, yearId, periodId, root.getId());
                    Set<Long> orgList = orgMap.get(entityNum);
                    if (!CollectionUtil.isEmpty(orgList)) {
                        return Pair.onePair(cslId,BcmThreadCache.findNodeById(modelNum, "Entity", orgList.iterator().next()));
                    }
                }
            }
            // Nothing found in any related scheme: callers detect this through the NotFound node
            // in p2, while p1 stays 0.
            return Pair.onePair(0L,node);
        }
        return Pair.onePair(0L,node);
    }


    /**
     * 获取合并节点下的有效组织节点
     *
     * @param modelId 体系
     * @param scene   情景
     * @param fyId    财年
     * @param period  期间
     * @param pId     合并节点ID
     * @param number  组织编码
     * @return 有效组织节点
     */
    public static IDNumberTreeNode queryEffectiveOrgNode(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        // queryEffectiveOrg yields 0 when nothing matches. Callers of this method compare the
        // result with NotFoundTreeNode to detect that case.
        String modelNum = MemberReader.findModelNumberById(modelId);
        return BcmThreadCache.findNodeById(modelNum, "Entity", queryEffectiveOrg(modelId, scene, fyId, period, pId, number));
    }

    /**
     * 获取有效组织
     *
     * @param modelId 体系
     * @param scene   情景
     * @param fyId    财年
     * @param period  期间
     * @param pId     合并节点ID
     * @param number  组织编码
     * @return 有效组织主键
     */
    public static Long queryEffectiveOrg(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        Set<Long> effOrgList = queryEffectiveOrgList(modelId, scene, fyId, period, pId, number);
        // Returns the first id in the set's iteration order. A missing or empty set gives 0.
        return CollectionUtil.isEmpty(effOrgList) ? Long.valueOf(0L) : effOrgList.iterator().next();
    }

    public static Set<Long> queryEffectiveOrgList(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        Map<String, Set<Long>> cache = queryEffectiveOrgMapCache(modelId, scene, fyId, period, pId);
        // Returns null when number has no entry in the map, so callers must handle null as well as
        // an empty set.
        return cache.get(number);
    }

    public static Map<String, Set<Long>> queryEffectiveOrgMapCache(Long modelId, Long scene, Long fyId, Long period, Long pId) {
        // The result is built once per thread under "queryEffectiveOrg" plus scenario, year,
        // period and pId. All descendants of pId are filtered by versioned merge structure.
        // Children whose parent-child pair is explicitly marked as not merged are then dropped,
        // and organisation changes are applied. Finally the ids are grouped by member number in
        // change-type order.
        return (Map<String, Set<Long>>) BcmThreadCache.get("queryEffectiveOrg", scene, fyId, period, pId, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode nodeTree = MemberReader.findEntityMemberById(modelId, pId);
            FilterOrgStructParam param = new FilterOrgStructParam(modelId, scene, fyId, period)
                    .setAutoDelChild(false)
                    .setOpenSortedDictionary(true);
            Table<String, String, Boolean> mergeStructInfo = getMergeStructInfoSetting(modelId, scene, fyId, period);
            Set<Long> children = nodeTree.getAllChildrenIds();
            Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, children).keySet();
            //需要根据合并结构过滤一次组织
            effectiveOrgIds.removeIf(orgId -> {
                //合并结构中设置为不合并的，过滤
                IDNumberTreeNode child = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
                // A row with ismerge false removes the child; no row (null) keeps it. Example:
                // pair (H, S) stored as false drops S, while a child S2 with no row under H stays.
                Boolean isMergeStruct = mergeStructInfo.get(child.getParent().getNumber(), child.getNumber());
                return isMergeStruct != null && !isMergeStruct;
            });
            //处理组织变更逻辑
            EntityVersioningUtil.dealNonEffectiveChildren(modelId, children, effectiveOrgIds, HashBasedTable.create(), true);
            // 有效组织排序并向Map添加
            Map<String, Set<Long>> resultMap = EntityVersioningUtil.sortOrgByChangeType(modelNum, nodeTree.getNumber(), effectiveOrgIds, param.getSortedDictionary());
            // The merge node's own number is reset so that it maps only to pId, whatever the sort
            // step put there.
            resultMap.remove(nodeTree.getNumber());
            resultMap.computeIfAbsent(nodeTree.getNumber(), key -> Sets.newHashSet()).add(pId);
            return resultMap;
        });
    }

    public static Map<String, Set<Long>> queryEffectiveOrgMapCacheNoMerge(Long modelId, Long scene, Long fyId, Long period, Long pId) {
        // Cached under a separate key. Unlike queryEffectiveOrgMapCache it applies no
        // merge-structure filtering and no organisation-change handling, and it adds pId to the
        // node's own entry instead of replacing that entry.
        return (Map<String, Set<Long>>) BcmThreadCache.get("queryEffectiveOrg.NoMerge", scene, fyId, period, pId, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode nodeTree = MemberReader.findEntityMemberById(modelId, pId);
            FilterOrgStructParam param = new FilterOrgStructParam(modelId, scene, fyId, period)
                    .setOpenSortedDictionary(true);
            Set<Long> children = nodeTree.getAllChildrenIds();
            Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, children).keySet();

            // 有效组织排序并向Map添加
            Map<String, Set<Long>> resultMap = EntityVersioningUtil.sortOrgByChangeType(modelNum, nodeTree.getNumber(), effectiveOrgIds, param.getSortedDictionary());
            resultMap.computeIfAbsent(nodeTree.getNumber(), key -> Sets.newHashSet()).add(pId);
            return resultMap;
        });
    }

    /**
     * 根据被投单位查找变动记录
     *
     * @param invOrgId
     * @return
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId) {
        // A single equality filter on the investee company; no sort order is requested.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        return QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray());
    }

    /**
     * 根据被投单位和科目查找变动记录，按照changedate字段升序排列
     *
     * @param invOrgId
     * @return
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId, long accountId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add(new QFilter("account", "=", accountId));
        // Rows come back in ascending changedate order, so callers can replay changes
        // chronologically.
        return QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray(),
                "changedate");
    }

    /**
     * 根据被投单位和股权方案查找关系表
     *
     * @param invOrgId
     * @return
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId, long shareCaseId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        // Adds the share-case filter on top of the investee filter, unlike the single-argument
        // overload.
        qfBuilder.add("sharecase", "=", shareCaseId);
        return QueryServiceHelper.query("bcm_invsharerela", INVSHARERELA, qfBuilder.toArray());
    }


    /**
     * 根据被投单位查找关系表
     *
     * @param invOrgId
     * @return
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        return QueryServiceHelper.query("bcm_invsharerela", INVSHARERELA, qfBuilder.toArray());
    }

    /**
     * 根据体系和股权方案查找关系表
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId,
            long shareCaseId) {
        // The isolation filter for the model and share case comes from InvShareRelaService; rows
        // are ordered by investdate.
        QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(modelId, shareCaseId);
        return QueryServiceHelper
                .query("bcm_invsharerela", INVSHARERELAFIELD, qfBuilder.toArray(), "investdate");
    }

    /**
     * 根据体系查找投资单位对应的投资币别
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection queryInvShareRelaECByModel(long modelId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        // Filters only by model, so the same holder and currency pair can appear once for each
        // relation row.
        return QueryServiceHelper
                .query("bcm_invsharerela", "holderec,invcompanycurrency", qfBuilder.toArray());
    }

    /**
     * 获取股权变动表处理的科目
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getInvChangeAccountSetting(long modelId) {
        // Returns one row per configured account, with the account's id, number and name.
        return QueryServiceHelper.query("bcm_invchangeacct",
                "account.id,account.number,account.name",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /**
     * 转换投资科目公式成科目名称|变动类型名称
     *
     * @param formula
     * @param modelid
     * @return
     * @throws Exception
     */
    public static String translateInvformla(String formula, long modelid) throws Exception {
        // Only the first parsed function's parameters are read. Each parameter is split at its
        // first dot: prefix "A" gives the account and "CT" gives the change type. For example
        // "A.1001" sets accountNumber to "1001". Parameters without a dot, or starting with one,
        // are ignored, and a later match overwrites an earlier one.
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
        String accountNumber = "";
        String changeTypeNumber = "";
        //取维度参数
        for (ParamItem paramItem : pair.p2.get(0).getParamList()) {
            int index = paramItem.toString().indexOf('.');
            if (index > 0) {
                String dimNumber = paramItem.toString().substring(0, index);
                if (dimNumber.equals("A")) {
                    accountNumber = paramItem.toString().substring(index + 1);
                } else if (dimNumber.equals("CT")) {
                    changeTypeNumber = paramItem.toString().substring(index + 1);
                }
            }
        }
        DynamicObject changeTypeMember;
        DynamicObject accountMember = DimensionServiceHelper
                .queryMemberNameByNumber("bcm_accountmembertree", modelid, accountNumber);
        // The result starts as the account name. "|" and the change-type name are appended only
        // when the model has a change-type dimension, giving text such as "Cash|Opening".
        String result = accountMember.getString("name");
        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            changeTypeMember = DimensionServiceHelper
                    .queryMemberNameByNumber("bcm_changetypemembertree", modelid, changeTypeNumber);
            result = result + '|' + changeTypeMember.getString("name");
        }
        return result;
    }

    /**
     * 在公式各取数函数的参数列表中追加维度成员
     *
     * @param formula
     * @param shortnumber 维度简码
     * @param dimmem      加入的成员编码
     * @return
     */
    public static String addDimToFormula(String formula, String shortnumber, String dimmem) {
        // A null or empty formula is returned as it is, without parsing.
        if (StringUtils.isEmpty(formula)) {
            return formula;
        }

        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            pair = parser.parse(formula, coder);
        } catch (Exception e) {
            // Parse failures are rethrown as KDBizException, carrying the printed stack text.
            throw new KDBizException(ThrowableHelper.printError(e));
        }
        List<String> formulas = new ArrayList<>(pair.p2.size());
        //循环公式中的每个科目组件，在它们的参数列表中加入维度成员
        for (IFormula f : pair.p2) {
            // Every function except Inv, Esp and Bn gets the extra parameter at the end of its
            // list. For example, shortnumber "CT" with dimmem "X1" appends "CT.X1". Functions keep
            // their order in the list.
            ParamItem pi = new ParamItem(shortnumber + "." + dimmem);
            if (!(f.getName().equals(FormulaEnum.Inv.name())
                    || f.getName().equals(FormulaEnum.Esp.name())
                    || f.getName().equals(FormulaEnum.Bn.name()))) {
                f.getParamList().add(pi);
            }
            formulas.add(f.toString());
        }
        //还原公式
        formula = ChkCheckServiceHelper.fixFormulaIntoLetter(formulas, pair.p1);
        return formula;
    }

    /**
     * 保存合并节点的数据源设置（跳过已提交或已归档的节点）
     *
     * @param moduleList 合并节点数据
     * @param numbers    组织ID与编码
     * @param model      体系
     * @param scenario   情景
     * @param year       财年
     * @param period     期间
     * @return 保存结果
     */
    private static Object[] mergeNodeUpdate(List<DynamicObject> moduleList,
            Map<Long, String> numbers, Long model, Long scenario, Long year, Long period) {
        Map<Long, String> data = new HashMap<>(16);
        // The key set is copied into a new HashSet before it is passed on. Only organisations that
        // are in numbers and not submitted or archived take part; if the list holds the same org
        // twice, the later row's data source wins.
        Map<Long, McStatus> submitNode = filterSubmitNode(model, scenario, year, period,
                new HashSet<>(numbers.keySet()));
        moduleList.forEach(e -> {
            Long orgId = e.getLong("org.id");
            if (numbers.containsKey(orgId) && !submitNode.containsKey(orgId)) {
                data.put(orgId, e.getString("mergedatasource"));
            }
        });
        // Only the data-source values are written; nothing is deleted for organisations that were
        // left out.
        return MergeControlHelper.saveMergeDataSet(model, scenario, year, period, data);
    }

    /**
     * 过滤已提交或已归档的节点
     *
     * @param model   体系
     * @param scenario   情景
     * @param year    财年
     * @param period  期间
     * @param orgIds  组织ID
     * @return Map
     */
    public static Map<Long, McStatus> filterSubmitNode(Long model, Long scenario, Long year,
            Long period, Set<Long> orgIds) {
        // Keeps only organisations whose status is archived or whose flow is submitted.
        // Organisations that batchGetMcStatus does not return are simply absent from the result.
        Map<Long, McStatus> batchMcStatus = McStatus
                .batchGetMcStatus(model, orgIds, scenario, year, period);
        return batchMcStatus.entrySet().stream().filter(
                status -> status.getValue().getArchive().isArchive() || status.getValue().getFlow()
                        .isSubmit())
                .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));
    }

    /**
     * 股权数据期间复制
     *
     * @param returnData     复制参数
     * @param selectedNode   实体成员
     * @param modelId        体系
     * @param scenario       情景
     * @param year           财年
     * @param period         期间
     * @return  Tuple<String, String, String>
     */
    public static kd.fi.bcm.common.Tuple<String, String, String> periodCopy(Map returnData,
            DynamicObject selectedNode, Long modelId, Long scenario, Long year, Long period) {
        //messageColl存放复制错误结果
        Table<String, InvCopyModuleEnum, Collection<String>> messageColl = HashBasedTable.create();
        //exMsg存放复制异常
        List<String> exMsg = new ArrayList<>(16);
        // Each module reads its own Boolean flag from returnData, keyed by the module type. A null
        // or false flag skips the copy and leaves result empty, so no reasons are recorded for
        // that module.
        Arrays.stream(copyModuleName).forEach(module -> {
            InvCopyModuleEnum moduleEnum = InvCopyModuleEnum.getModuleEnumBy(module);
            try {
                Boolean moduleFlag = (Boolean) returnData.get(module);
                Map<String, Set<String>> result = new HashMap<>(16);
                // The merge structure is copied when its own flag or COPY_ALL_STRUCT is true.
                // Afterwards the target period's merge-structure cache entries are removed, so
                // later reads in this thread and elsewhere see the copied rows.
                if (InvCopyModuleEnum.MERGE_STRUCT == moduleEnum) {
                    Boolean copyAllStructflag = (Boolean) returnData.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
                    if (Boolean.TRUE.equals(moduleFlag) || Boolean.TRUE.equals(copyAllStructflag)) {
                        result = copyMergeInfo(returnData, selectedNode, module, modelId, scenario,
                                year, period, map -> copyMergerStruct(map));
                        String packKey = packMergeCacheKey("MergeStructInfoSetting", modelId, scenario, year, period);
                        ThreadCache.remove(packKey);
                        clearMergeStructInfoSettingCache(modelId, scenario, year, period);
                    }
                } else {
                    if (Boolean.TRUE.equals(moduleFlag)) {
                        result = copyMergeInfo(returnData, selectedNode, module, modelId, scenario,
                                year, period, map -> copyMergerModule(map));
                    }
                }
                // Reasons are stored as a table of organisation number by module, which
                // buildResult renders later.
                result.forEach((k, v) -> {
                    messageColl.put(k, moduleEnum, v);
                });
            } catch (Exception e) {
                // Any exception from a module, including the KDBizException rethrown by the copy
                // routines, becomes one generic line naming that module. The reasons collected for
                // that module are not added, because result is never assigned.
                String msg = String
                        .format(ResManager.loadKDString("股权复制%s异常。", "InvestServiceHelper_23",
                                "fi-bcm-business"), moduleEnum.text());
                exMsg.add(msg);
            }
        });

        // buildResult merges the per-organisation reasons and the exception lines into one
        // three-part tuple for the caller.
        return buildResult(messageColl, exMsg);
    }

    /**
     * 期间未开启提示
     */
    private static void periodNotOpenTip(List<String> periodNotOpen,
            Map<String, Set<String>> resultMap) {
        // Each organisation number gets the localized reason added to its own set, so repeating
        // the same reason for one organisation is stored only once.
        for (String orgNumber : periodNotOpen) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16))
                    .add(ResManager.loadKDString("期间未开启", "InvestServiceHelper_16", "fi-bcm-business"));
        }
    }

    /**
     * 无权限提示
     */
    private static void noPermTip(List<String> noPermMergeList,
            Map<String, Set<String>> resultMap) {
        // Same pattern as periodNotOpenTip, with the no-write-permission text.
        for (String orgNumber : noPermMergeList) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16))
                    .add(ResManager.loadKDString("无写入权限", "InvestServiceHelper_19", "fi-bcm-business"));
        }
    }

    /**
     * 节点已提交或归档提示
     */
    private static void submitTip(List<String> submitStatusList,
            Map<String, Set<String>> resultMap) {
        // Same pattern, with the submitted-or-archived text.
        for (String orgNumber : submitStatusList) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16))
                    .add(ResManager.loadKDString("合并节点已提交或已归档", "InvestServiceHelper_20", "fi-bcm-business"));
        }
    }

    /**
     * 包装返回结果
     */
    private static kd.fi.bcm.common.Tuple<String, String, String> buildResult(Table<String, InvCopyModuleEnum, Collection<String>> messageColl,
            List<String> exceptionMsg) {
        Set<String> failOrg;
        // The exception lines, joined by blank lines, are always the first element. With no
        // failing organisation, the header and detail parts are empty strings.
        if (messageColl.isEmpty() || CollectionUtil.isEmpty(failOrg = messageColl.rowKeySet())) {
            return new kd.fi.bcm.common.Tuple<>(String.join("\n\n", exceptionMsg), "", "");
        }
        // The header counts distinct failing organisations (row keys), not modules or reasons.
        String header = String
                .format(ResManager.loadKDString("%1$s 个组织复制失败。", "InvestServiceHelper_17", "fi-bcm-business"),
                        failOrg.size());
        InvCopyModuleEnum[] copyModuleEnums = InvCopyModuleEnum.values();
        StringJoiner detailMsg = new StringJoiner("\n\n");
        // Each organisation yields one block "org:" followed by ";"-separated module messages in
        // enum declaration order, each listing its reasons joined by ",". Blocks are separated by
        // blank lines; for example, two failing organisations give a count of 2 and two blocks.
        for (String org : failOrg) {
            StringJoiner moduleMsg = new StringJoiner(";");
            for (InvCopyModuleEnum copyModuleEnum : copyModuleEnums) {
                Collection<String> failDetails = messageColl.get(org, copyModuleEnum);
                if (!CollectionUtil.isEmpty(failDetails)) {
                    String text = copyModuleEnum.text();
                    String details = ResManager
                            .loadKDString("%1$s复制失败（%2$s）", "InvestServiceHelper_18", "fi-bcm-business");
                    String format = String.format(details, text, String.join(",", failDetails));
                    moduleMsg.add(format);
                }
            }
            detailMsg.add(org + ":" + moduleMsg);
        }
        return new kd.fi.bcm.common.Tuple<>(String.join("\n\n", exceptionMsg), header, detailMsg.toString());
    }

    /**
     * Works out which merge nodes may be copied and records why the others may not. It then hands
     * every computed set to the consumer, which performs the copy for this module.
     */
    private static Map<String, Set<String>> copyMergeInfo(Map<?, ?> returnData,
            DynamicObject selectedNode, String module, Long modelId, Long tarScenario,
            Long tarYear, Long tarPeriod,
            Consumer<Map<String, Object>> consumer) {
        //目标合并结构
        String copyWay = (String) returnData.get("copyway");
        Set<Long> allChildren = new HashSet<>(16);
        // The root callback fills allChildren with the root's direct children for NODE_ONLY and
        // with all of its descendants for any other copy way. The collected merge nodes themselves
        // depend on the copy way, as set in collectMergeNode.
        Map<Long, String> mergeNodeId2Number = collectMergeNode(selectedNode, modelId, copyWay,
                root -> {
                    if (InvCopyWayEnum.NODE_ONLY.type().equals(copyWay)) {
                        allChildren.addAll(root.getChildrenIds());
                    } else {
                        allChildren.addAll(root.getAllChildren().stream().map(IDNumberTreeNode::getId)
                                .collect(Collectors.toSet()));
                    }
                });
        //有效组织
        Set<Long> tarEffectiveMerge = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                new FilterOrgStructParam(modelId, tarScenario, tarYear, tarPeriod, false, false),
                new ArrayList<>(mergeNodeId2Number.keySet())).keySet();
        //期间未开启
        Set<String> periodOpenNumber = InvRelationSearchService
                .batchSelectPeriodStatusOpen(modelId, Sets.newHashSet(mergeNodeId2Number.values()),
                        tarScenario, tarYear, tarPeriod, "datastatus");
        // Only nodes that are effective in the target period are reported or excluded. A node that
        // is not effective there is neither copied nor given a reason.
        Set<Long> periodNotOpenMerge = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> tarEffectiveMerge.contains(entry.getKey()))
                .filter(entry -> !periodOpenNumber.contains(entry.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        // Converts the excluded ids back to member numbers, because messages are keyed by number.
        List<String> periodNotOpen = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> periodNotOpenMerge.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        //无权限
        Set<Long> havePermMerge = InvRelationSearchService
                .dealNoPermOrg(Sets.newHashSet(mergeNodeId2Number.keySet()), modelId);
        // The permission check covers every collected node, but only effective ones end up in the
        // excluded list, as with the period check.
        List<Long> noPermMerge = mergeNodeId2Number.keySet().stream()
                .filter(tarEffectiveMerge::contains)
                .filter(id -> !havePermMerge.contains(id))
                .collect(Collectors.toList());
        List<String> noPermMergeList = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> noPermMerge.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        //合并状态为已提交
        List<String> submitStatusList = new ArrayList<>(16);
        List<Long> finalSubmitStatus = new ArrayList<>(16);
        // Submit status is checked only for MERGE_NODE, and for MERGE_STRUCT when the model
        // parameter isStructNotCheckSubmitStatus is off. INVEST_REF and DYNAMICTYPE_REF never
        // check it, so finalSubmitStatus stays empty for them.
        boolean structNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(modelId, "isStructNotCheckSubmitStatus");
        if (!InvCopyModuleEnum.INVEST_REF.type().equals(module)
                && !InvCopyModuleEnum.DYNAMICTYPE_REF.type().equals(module)
                && (!InvCopyModuleEnum.MERGE_STRUCT.type().equals(module) || !structNotCheckSubmitStatus)) {
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, Sets.newHashSet(mergeNodeId2Number.keySet()),
                    tarScenario, tarYear, tarPeriod);
            // Only the submitted flow state counts here; archived-only nodes are not excluded at
            // this step.
            List<Long> submitStatus =
                mergeNodeId2Number.keySet().stream().filter(tarEffectiveMerge::contains)
                    .filter(id -> mcStatusMap.get(id).getFlow().isSubmit())
                    .collect(Collectors.toList());
            submitStatusList = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> submitStatus.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
            finalSubmitStatus.addAll(submitStatus);
        }
        //可以被复制的组织编码
        Map<Long, String> copyMerge = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> tarEffectiveMerge.contains(entry.getKey()))
                .filter(entry -> !periodNotOpenMerge.contains(entry.getKey()))
                .filter(entry -> !noPermMerge.contains(entry.getKey()))
                .filter(entry -> !finalSubmitStatus.contains(entry.getKey()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue));
        // copyMerge holds the effective nodes minus those excluded for period, permission or
        // submit status. All sets go into a string-keyed map that the consumers cast back, so a
        // key renamed here must also be renamed in copyMergerStruct and copyMergerModule.
        Map<String, Object> tempParamMap = new HashMap<>(16);
        tempParamMap.put("returnData", returnData);
        tempParamMap.put("allChildren", allChildren);
        tempParamMap.put("tarEffectiveMerge", tarEffectiveMerge);
        tempParamMap.put("periodNotOpenMerge", periodNotOpenMerge);
        tempParamMap.put("noPermMerge", noPermMerge);
        tempParamMap.put("submitStatus", finalSubmitStatus);
        tempParamMap.put("copyMerge", copyMerge);
        tempParamMap.put("modelId", modelId);
        tempParamMap.put("tarScenario", tarScenario);
        tempParamMap.put("tarYear", tarYear);
        tempParamMap.put("tarPeriod", tarPeriod);
        tempParamMap.put("module", module);
        //组织编码 -> 失败原因
        Map<String, Set<String>> multimap = new HashMap<>(16);
        //期间未开启提示
        periodNotOpenTip(periodNotOpen, multimap);
        //无权限提示
        noPermTip(noPermMergeList, multimap);
        //提交
        submitTip(submitStatusList, multimap);
        // Reasons are already collected when the consumer runs. If the consumer throws, the
        // exception goes up to periodCopy and this method's map is never returned.
        consumer.accept(tempParamMap);
        return multimap;
    }

    /**
     * Builds new bcm_mergestructinfo rows for the target period, one per parent-child pair whose
     * parent is an eligible merge node. It then replaces the target rows of all copyMerge parents
     * in one transaction and marks changed parents and their ancestors for recalculation.
     */
    private static void copyMergerStruct(Map<String, Object> paramMap) {
        try {
            //目标可用组织
            Set<Long> allChildren = (Set<Long>) paramMap.get("allChildren");
            Set<Long> tarEffectiveMerge = (Set<Long>) paramMap.get("tarEffectiveMerge");
            Set<Long> periodNotOpenMerge = (Set<Long>) paramMap.get("periodNotOpenMerge");
            List<Long> noPermMerge = (List<Long>) paramMap.get("noPermMerge");
            List<Long> submitStatus = (List<Long>) paramMap.get("submitStatus");
            Map<Long, String> copyMerge = (Map<Long, String>) paramMap.get("copyMerge");
            Long modelId = (Long) paramMap.get("modelId");
            Long tarScenario = (Long) paramMap.get("tarScenario");
            Long tarYear = (Long) paramMap.get("tarYear");
            Long tarPeriod = (Long) paramMap.get("tarPeriod");
            Map<?, ?> returnData = (Map<?, ?>) paramMap.get("returnData");
            //源数据
            Long fromSceneId = (Long) returnData.get("sceneId");
            Long fromYearId = (Long) returnData.get("yearId");
            Long fromPeriodId = (Long) returnData.get("periodId");
            // A missing COPY_ALL_STRUCT flag counts as false.
            Boolean copyAllStruct = (Boolean) returnData.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
            copyAllStruct = Objects.isNull(copyAllStruct) ? Boolean.FALSE : copyAllStruct;
            //源合并结构数据
            Table<String, String, DynamicObject> srcMergeStrSetting = queryMergeStructInfoSetting(
                    modelId, fromSceneId, fromYearId, fromPeriodId, copyMerge.values());
            //源数据有效组织
            Set<Long> srcEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                    new FilterOrgStructParam(modelId, fromSceneId, fromYearId, fromPeriodId, false,
                            false),
                    new ArrayList<>(allChildren)).keySet();
            // Effectiveness of each child is computed for both periods; the source set and the
            // target set drive the per-child decisions below.
            Set<Long> tarEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                    new FilterOrgStructParam(modelId, tarScenario, tarYear, tarPeriod, false,
                            false),
                    new ArrayList<>(allChildren)).keySet();
            List<DynamicObject> resultDyList = new ArrayList<>(allChildren.size());
            Map<Long, List<DynamicObject>> orgpnumberMap = new HashMap<>(16);
            for (Long child : allChildren) {
                IDNumberTreeNode childNode = MemberReader.findEntityMemberById(modelId, child);
                IDNumberTreeNode parent = childNode.getParent();
                Long parentId = parent.getId();
                // A child is considered only when its direct parent passed every eligibility test
                // in copyMergeInfo. Children of excluded parents produce no row.
                if (tarEffectiveMerge.contains(parentId)
                        && !periodNotOpenMerge.contains(parentId)
                        && !noPermMerge.contains(parentId)
                        && !submitStatus.contains(parentId)) {
                    DynamicObject newMergeStructDy = BusinessDataServiceHelper
                            .newDynamicObject("bcm_mergestructinfo");
                    newMergeStructDy.set("model", modelId);
                    newMergeStructDy.set("scenario", tarScenario);
                    newMergeStructDy.set("year", tarYear);
                    newMergeStructDy.set("period", tarPeriod);
                    //赋值父级组织编码
                    newMergeStructDy.set("orgpnumber", parent.getNumber());
                    //赋值子级组织编码
                    newMergeStructDy.set("orgnumber", childNode.getNumber());
                    //获取子级节点数据
                    DynamicObject oldMergeStructDy = srcMergeStrSetting.get(parent.getNumber(), childNode.getNumber());
                    // True only when the model parameter isMergeInfoStruct is on and a
                    // full-structure copy was requested; otherwise it is false.
                    boolean isMergeInfoStruct = ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct")
                        ? copyAllStruct : false;
                    // Without a source row, a child is skipped unless isMergeInfoStruct is true.
                    // It is then merged if it is effective in the source, not merged if it is
                    // effective only in the target, and skipped otherwise. With a source row, the
                    // flags are copied unless isMergeInfoStruct is false and the child is not
                    // effective in the target.
                    if (oldMergeStructDy == null) {
                        //源合并结构数据不存在，则按源数据的有效组织确定是否合并
                        if (!isMergeInfoStruct) {
                            continue;
                        }
                        if (srcEffectiveOrg.contains(child)) {
                            newMergeStructDy.set("ismerge", true);
                        } else if (tarEffectiveOrg.contains(child)){
                            //源期间无效、目标期间有效的组织设置为不合并
                            newMergeStructDy.set("ismerge", false);
                        } else {
                            continue;
                        }
                    } else {
                        // 否则复制合并结构数据
                        if (!isMergeInfoStruct && !tarEffectiveOrg.contains(child)) {
                            continue;
                        }
                        // The merge flag, merge method and the three user-defined fields are
                        // carried over from the source row as they are.
                        newMergeStructDy.set("ismerge", oldMergeStructDy.get("ismerge"));
                        newMergeStructDy.set("mergemethod", oldMergeStructDy.get("mergemethod"));
                        newMergeStructDy.set("userdefined1", oldMergeStructDy.get("userdefined1"));
                        newMergeStructDy.set("userdefined2", oldMergeStructDy.get("userdefined2"));
                        newMergeStructDy.set("userdefined3", oldMergeStructDy.get("userdefined3"));
                    }
                    resultDyList.add(newMergeStructDy);
                    // New rows are grouped by parent id so each parent's proposed structure can be
                    // compared with its current effective children.
                    orgpnumberMap.computeIfAbsent(parentId, e -> new ArrayList<>(16))
                        .add(newMergeStructDy);
                }
            }
            // 收集合并结构有变化的组织及其所有上级组织，用于更新计算状态
            Set<Long> parentIdsTotal = new HashSet<>(16);
            // The comparison runs before the transaction, against the target's current merge
            // structure. For each parent whose structure changes, that parent and all ancestors
            // from getOrgParents are queued for a calculation-status update.
            orgpnumberMap.entrySet().stream().forEach(
                    entry -> {
                        // 判断此组织下的合并结构是否有变化
                        boolean changed = checkMergeStructChanged(modelId,
                                tarScenario, tarYear, tarPeriod, entry.getKey(), entry.getValue());
                        if (changed) {
                            // 收集此组织的所有上级组织
                            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,
                                    entry.getKey());
                            DynamicObjectCollection orgParents = MergeControlHelper
                                    .getOrgParents(modelId, orgNode.getLongNumber(), false);
                            Set<Long> parentIds = orgParents.stream()
                                    .map(o -> o.getLong("id"))
                                    .collect(Collectors.toSet());
                            parentIds.add(entry.getKey());
                            parentIdsTotal.addAll(parentIds);
                        }
                    }
            );
            // 事务
            PlatUtil.executeWithTX(tx -> {
                // Target rows are deleted for every copyMerge parent, even one that gets no new
                // rows. A parent whose children were all skipped therefore ends with no structure
                // rows in the target period.
                QFBuilder baseQf = new QFBuilder("model", "=", modelId);
                baseQf.add("scenario", "=", tarScenario);
                baseQf.add("year", "=", tarYear);
                baseQf.add("period", "=", tarPeriod);
                baseQf.add("orgpnumber", "in", copyMerge.values());
                DeleteServiceHelper
                        .delete("bcm_mergestructinfo", baseQf.toArray());
                if (!resultDyList.isEmpty()) {
                    SaveServiceHelper.save(resultDyList.toArray(new DynamicObject[0]));
                    //清除缓存
                    clearMergeStructInfoSettingCache(modelId, tarScenario, tarYear, tarPeriod);
                }
                // 更新有变化组织及其上级组织的计算状态
                if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
                    MergeStatusHelper.batchUpdateCalcStatus(modelId,
                            tarScenario, tarYear, tarPeriod, parentIdsTotal);
                }
            });
        } catch (Exception e) {
            // Any failure, including one inside the transaction, is logged and rethrown with a
            // localized prefix. periodCopy turns it into a generic module message.
            String msg = String
                    .format(ResManager.loadKDString("股权复制合并架构信息异常：%s", "InvestServiceHelper_21",
                            "fi-bcm-business"), ThrowableHelper.printError(e));
            log.error(msg);
            throw new KDBizException(msg);
        }
    }

    private static Map<Long, String> collectMergeNode(DynamicObject selectedNode, Long modelId,
            String copyWay, Consumer<IDNumberTreeNode> rootNodeConsumer) {
        Map<Long, String> mergeNodeId2Number;
        IDNumberTreeNode mergeNode = MemberReader
                .findEntityMemberById(modelId, selectedNode.getLong("id"));
        // ENTITY_AND_SUB starts from the Entity root instead of the selected node. Both *_AND_SUB
        // ways map the nodes returned by getAllChildren(1) plus the root, while any other way maps
        // only the selected node. The root is passed to the callback in every case.
        if (InvCopyWayEnum.ENTITY_AND_SUB.type().equals(copyWay)) {
            //根节点换成实体成员
            String modelNum = MemberReader.findModelNumberById(modelId);
            mergeNode = MemberReader.findEntityMemberByNum(modelNum, "Entity");
            mergeNodeId2Number = mergeNode.getAllChildren(1).stream()
                    .collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
            // 添加根节点
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        } else if (InvCopyWayEnum.NODE_AND_SUB.type().equals(copyWay)) {
            mergeNodeId2Number = mergeNode.getAllChildren(1).stream()
                    .collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
            //添加根节点
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        } else {
            mergeNodeId2Number = new HashMap<>(2);
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        }
        return mergeNodeId2Number;
    }


    /**
     * Clones the module's source-period rows into the target period. MERGE_NODE rows go through
     * the data-source save in mergeNodeUpdate; the other modules delete the target rows and save
     * the clones.
     */
    private static void copyMergerModule(Map<String, Object> paramMap) {
        try {
            Map<?, ?> returnData = (Map<?, ?>) paramMap.get("returnData");
            //源数据
            Long fromSceneId = (Long) returnData.get("sceneId");
            Long fromYearId = (Long) returnData.get("yearId");
            Long fromPeriodId = (Long) returnData.get("periodId");
            Map<Long, String> copyMerge = (Map<Long, String>) paramMap.get(
                    "copyMerge");
            Long modelId = (Long) paramMap.get("modelId");
            Long tarScenario = (Long) paramMap.get("tarScenario");
            Long tarYear = (Long) paramMap.get("tarYear");
            Long tarPeriod = (Long) paramMap.get("tarPeriod");
            String module = (String) paramMap.get("module");
            // The source filter uses the period chosen in returnData; the target period is applied
            // only to the delete filter.
            QFBuilder baseqf = new QFBuilder("model", "=", modelId);
            baseqf.add("scenario", "=", fromSceneId);
            baseqf.add("year", "=", fromYearId);
            baseqf.add("period", "=", fromPeriodId);
            QFBuilder moduleQf = new QFBuilder();
            QFBuilder moduleDelQf = new QFBuilder();
            List<DynamicObject> moduleList = new ArrayList<>(10);
            // One timestamp and one user id are shared by every cloned row from this call.
            Date now = new Date();
            long userId = RequestContext.get().getCurrUserId();
            //设置数据库查询条件
            setInvModuleQFilter(moduleQf, moduleDelQf, module, copyMerge,
                    modelId);
            //源数据
            Collection<DynamicObject> moduleData = BusinessDataServiceHelper
                    .loadFromCache(InvCopyModuleEnum.getModuleEnumBy(module).entityName(),
                            moduleQf.and(baseqf).toArray()).values();
            // Each row is deep-cloned and moved to the target period. DYNAMICTYPE_REF records the
            // user in modifierid, while the other modules use modifier.
            moduleData.forEach(s -> {
                //深度克隆
                DynamicObject target = (DynamicObject) OrmUtils.clone(s, false, true);
                //更新关键维度
                target.set("scenario_id", tarScenario);
                target.set("year_id", tarYear);
                target.set("period_id", tarPeriod);
                if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
                    target.set("modifierid", userId);
                } else {
                    target.set("modifier", userId);
                }
                target.set("modifytime", now);
                moduleList.add(target);
            });
            //目标期间条件
            QFBuilder qfDelete = new QFBuilder("model", "=", modelId);
            qfDelete.add("scenario", "=", tarScenario);
            qfDelete.add("year", "=", tarYear);
            qfDelete.add("period", "=", tarPeriod);
            // For MERGE_NODE, target rows whose org number is not among the clones get
            // mergedatasource "1" and are saved with the rest. Example: the source has S1 and the
            // target has S1 and S2, so S2 is set to "1". Only orgs in copyMerge that are not
            // submitted or archived are actually written.
            if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
                Collection<DynamicObject> currData = BusinessDataServiceHelper.loadFromCache(
                        InvCopyModuleEnum.getModuleEnumBy(module).entityName(),
                        moduleDelQf.and(qfDelete).toArray()).values();
                List<DynamicObject> diffList = currData.stream().filter(
                        c -> !moduleList.stream().map(m -> m.get("org.number")).collect(
                                Collectors.toList()).contains(c.get("org.number")))
                        .collect(Collectors.toList());
                diffList.forEach(diff -> diff.set("mergedatasource", "1"));
                moduleList.addAll(diffList);
                mergeNodeUpdate(moduleList, copyMerge, modelId, tarScenario, tarYear, tarPeriod);
            } else if (!moduleList.isEmpty()) {
                moduleList.forEach(investref -> {
                    investref.set("sharecase", 0L);
                    //移除模板为空的分录
                    DynamicObjectCollection colls = investref.getDynamicObjectCollection("effecttemp");
                    Iterator<DynamicObject> iterator = colls.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject entry = iterator.next();
                        DynamicObject template = entry.getDynamicObject("temp");
                        if (Objects.isNull(template)) {
                            iterator.remove();
                        }
                    }
                });
                DeleteServiceHelper.delete(
                        InvCopyModuleEnum.getModuleEnumBy(module).entityName(),
                        moduleDelQf.and(qfDelete).toArray());
                SaveServiceHelper.save(moduleList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            String msg = String
                    .format(ResManager.loadKDString("股权复制合并节点或股比关系信息异常：%s", "InvestServiceHelper_22",
                            "fi-bcm-business"), ThrowableHelper.printError(e));
            log.error(msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * 设置股权类型Qfilter
     *
     * @param moduleQf
     * @param moduleDelQf
     * @param module
     * @param numbers
     */
    private static void setInvModuleQFilter(QFBuilder moduleQf, QFBuilder moduleDelQf,
            String module, Map<Long, String> numbers, Long modelId) {
        //非共享存储的组织ID
        Set<Long> storageIds = selectStorageIds(numbers.values(), modelId);
        // Source rows are read only for members with their own storage, while deletes cover both
        // the selected ids and those ids. Example: numbers {11→"K"} where 11 is a shared copy and
        // 20 is the stored "K" gives storageIds {20}. The source filter is then org in {20} and
        // the delete filter org in {11, 20}.
        HashSet<Long> allIds = Sets.newHashSet(numbers.keySet());
        allIds.addAll(storageIds);
        if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
            moduleQf.add("org", "in", storageIds);
            moduleDelQf.add("org", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.MERGE_STRUCT.type())) {
            // The merge structure is keyed by parent number rather than id, so both filters use
            // the member numbers.
            moduleQf.add("orgpnumber", "in", numbers.values());
            moduleDelQf.add("orgpnumber", "in", numbers.values());
        } else if (module.equals(InvCopyModuleEnum.INVEST_REF.type())) {
            moduleQf.add("orgunit", "in", storageIds);
            moduleDelQf.add("orgunit", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
            // Only group-level change-type rows are copied, but deletes also remove the detail
            // level, so target detail rows do not outlive their replaced group rows.
            moduleQf.add("merge", "in", storageIds);
            moduleDelQf.add("merge", "in", allIds);
            //只复制GROUP_CHANGE_TYPE层级数据，删除时同时删除明细层级数据
            moduleQf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
            moduleDelQf.add("level", "in", Arrays.asList(InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode(), InvDynamicStockRatioConstant.LevelEnum.detail.getCode()));
        }
    }

    /**
     * 根据编码查询非共享存储的组织成员ID
     *
     * @param numbers
     * @return
     */
    public static Set<Long> selectStorageIds(Collection<String> numbers, Long modelId) {
        // Looks up by number within the model and drops shared-storage members, so a number shared
        // by several members resolves to the stored ones only.
        Set<Long> ids = new HashSet<>(numbers.size());
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", numbers);
        //排除共享存储类型
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection storageIds = QueryServiceHelper
                .query("bcm_entitymembertree", "id", qf.toArray());
        storageIds.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * 获取合并结构记录
     *
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param pNumberSet 父级组织编码，为null时不按父级过滤
     * @return
     */
    public static Table<String, String, DynamicObject> queryMergeStructInfoSetting(Long modelId,
            Long sceneId, Long fyId, Long periodId, Collection<String> pNumberSet) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", sceneId);
        qfBuilder.add("year", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        // A null set queries the whole period. A non-null set restricts the query to those parent
        // numbers.
        if (pNumberSet != null) {
            qfBuilder.add("orgpnumber", "in", pNumberSet);
        }
        DynamicObjectCollection mergeStructDys = QueryServiceHelper
                .query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge,mergemethod,"
                        + "userdefined1,userdefined2,userdefined3", qfBuilder.toArray());
        Table<String, String, DynamicObject> tmpSetting = HashBasedTable.create();
        for (DynamicObject mergeStruct : mergeStructDys) {
            // Rows are keyed by parent number and child number; a repeated pair keeps the last row
            // read.
            tmpSetting.put(
                    mergeStruct.getString("orgpnumber"),
                    mergeStruct.getString("orgnumber"),
                    mergeStruct);
        }
        return tmpSetting;
    }


    public static Table<String, String, Boolean> getMergeStructInfoSetting(Long modelId, Long sceneId,
            Long fyId, Long periodId) {
        // Cached through get() under "MergeStructInfoSetting_<model>_<scene>_<year>_<period>". The
        // same key also names the DataSet query, which try-with-resources closes once the table is
        // filled.
        String packKey = packMergeCacheKey("MergeStructInfoSetting", modelId, sceneId, fyId, periodId);
        return get(packKey, () -> {
            Table<String, String, Boolean> tmpSetting = HashBasedTable.create();
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("scenario", "=", sceneId);
            qfBuilder.add("year", "=", fyId);
            qfBuilder.add("period", "=", periodId);
            try (DataSet ds = QueryServiceHelper
                    .queryDataSet(packKey, "bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", qfBuilder.toArray(), null)) {
                ds.forEachRemaining(p -> tmpSetting.put(
                        p.getString("orgpnumber"),
                        p.getString("orgnumber"),
                        p.getBoolean("ismerge")));
            }
            return tmpSetting;
        });
    }

    /**
     * Removes the period's entry from both the thread cache and the app cache. Call it after any
     * write to bcm_mergestructinfo for that period, or getMergeStructInfoSetting keeps returning
     * the old flags.
     */
    public static void clearMergeStructInfoSettingCache(Long modelId, Long sceneId,
                                                        Long fyId, Long periodId) {
        clearCache(packMergeCacheKey("MergeStructInfoSetting", modelId, sceneId, fyId, periodId));
    }

    /**
     * 获取变动类型对应的变动设置（优先取关联变动类型的设置）
     *
     * @param modelId
     * @return 变动类型编码 -> 变动设置
     */
    public static Map<String, String> getInvChangetypeSetting(Long modelId) {
        //<变动类型编码，变动类型模型>
        Map<String, ChangeTypeModel> invChatyModels = getInvChangetypeModel(modelId);
        // Each change type takes the change setting of its related type when that related type is
        // among the enabled models; otherwise it keeps its own. Example: T2 related to T1 maps to
        // T1's change value, and a related type that is not enabled leaves T2 with its own.
        return getInvChangetypeModel(modelId).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, p -> invChatyModels
                        .getOrDefault(p.getValue().relatedChangeType(), p.getValue())
                        .change()));
    }

    /**
     * 获取启用的变动类型模型（按排序号排序）
     *
     * @param modelId
     * @return 变动类型编码 -> 变动类型模型
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        String packKey = packMergeCacheKey("InvCngtypeSet_V3.0", modelId, null, null, null);
        // Cached under a model-only key. The result is a LinkedHashMap in sorted order, with seq
        // renumbered from 1. Example: C seq 3, B seq 5 default, A seq 0 taking the newly-added
        // type's seq 5, the added type seq 5. C gets 1, B gets 2 as the default wins the tie, and
        // A and the added type follow.
        return InvestServiceHelper.get(packKey, () -> {
            //获取当前启用的变动类型map<变动类型编码，变动类型>
            Map<String, DynamicObject> invChangetypeDyMap = queryInvChangetypeDy(modelId);
            Map<String, ChangeTypeModel> invChangetypeSettingMap = new LinkedHashMap<>(invChangetypeDyMap.size());
            ChangeTypeModel addNewModel = new ChangeTypeModel(invChangetypeDyMap.get(OrgBizChangeTypeEnum.initNewlyAdded.getCode()));
            //按排序号升序（排序号为0的取新增变动类型的排序号）
            Comparator<ChangeTypeModel> dseqComparator = Comparator.comparingInt(p -> p.seq() == 0 ? addNewModel.seq() : p.seq());
            //默认变动类型排在前面
            Comparator<ChangeTypeModel> defaultComparator = Comparator.comparingInt(p -> p.isdefault() ? 0 : 1);
            // The counter is used inside the forEach lambda, which cannot change a plain local
            // int.
            AtomicInteger seqAto = new AtomicInteger(0);
            //key:变动类型编码
            invChangetypeDyMap.values().stream().map(ChangeTypeModel::new)
                    .sorted(dseqComparator.thenComparing(defaultComparator))
                    .collect(Collectors.toList())
                    .forEach(p -> {
                        p.setSeq(seqAto.incrementAndGet());
                        invChangetypeSettingMap.put(p.number(), p);
                    });
            return invChangetypeSettingMap;
        });
    }

    /**
     * 获取启用的变动类型档案
     *
     * @param modelId
     * @return 变动类型编码 -> 变动类型档案
     */
    public static Map<String, DynamicObject> queryInvChangetypeDy(Long modelId) {
        // Loads enabled change types of the model, sorted with "model desc". computeIfAbsent keeps
        // the first record for each number in that order.
        QFilter filter = new QFilter("enable", "=", "1").and("model", "=", modelId);
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("bcm_invchangetype",
                "relatedchangetype.number,id,name,number,isdefault,change,dseq", filter.toArray(),
                "model desc");
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.length);
        for (DynamicObject invChangeType : invChangeTypes) {
            invChangetypeSettingMap
                    .computeIfAbsent(invChangeType.getString("number"), k -> invChangeType);
        }
        return invChangetypeSettingMap;
    }

    /**
     * Call after any change to change-type records of the model, so getInvChangetypeModel and
     * getInvChangetypeSetting reload.
     */
    public static void clearInvChangetypeSettingCache(Long modelId) {
        clearCache(packMergeCacheKey("InvCngtypeSet_V3.0", modelId, null, null, null));
    }

    /**
     * 检查该组织到祖先合并组织是否有效组织
     *
     * @param modelId  体系ID
     * @param sceneId  情景ID
     * @param fyId     财年ID
     * @param periodId 期间ID
     * @param pId      父级组织ID
     * @param id       当前组织ID
     * @return Boolean
     */
    public static boolean checkOrgAccessFromPath(Long modelId, Long sceneId, Long fyId,
            Long periodId, long pId, long id) {
        // Walks the org's long number from the org upward, checking each parent-child pair, and
        // stops on reaching pId's number or on the first pair marked false. Example:
        // "Entity!G!H!S" with pId H checks (H, S) only. If pId is not on the path, the walk
        // continues up to (Entity, G).
        Table<String, String, Boolean> mergeStructInfo = getMergeStructInfoSetting(modelId,
                sceneId, fyId, periodId);
        Boolean isEffective = null;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, id);
        IDNumberTreeNode pNode = MemberReader.findEntityMemberById(modelId, pId);
        String[] orgPath = orgNode.getLongNumber().split("!");
        for (int i = orgPath.length - 1; i > 0; i--) {
            if (pNode.getNumber().equals(orgPath[i])) {
                break;
            }
            //orgPath[i - 1]表示上级组织编码，orgPath[i]表示下级组织编码
            isEffective = mergeStructInfo.get(orgPath[i - 1], orgPath[i]);
            if (isEffective != null && !isEffective) {
                break;
            }
        }
        //说明没有合并结构数据或者组织的合并结构是有效的
        return isEffective == null || isEffective;
    }

    /**
     * 查询有效的动态股比明细数据
     *
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param mergeId 合并节点ID
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryEffDynamicShareRela(Long sceneId, Long fyId,
            Long periodId, Long mergeId) {
        // Selects level 2 rows with status "0"; queryDynamicShareRelaDeleteList below selects the
        // same level with status "1".
        QFBuilder qb = new QFBuilder("status", "=", "0");
        qb.add("level", "=", 2);
        return queryDynamicShareRela(sceneId, fyId, periodId, mergeId, qb);
    }

    public static DynamicObjectCollection queryDynamicShareRelaDeleteList(Long sceneId, Long fyId,
                                                                          Long periodId, Long mergeId) {
        QFBuilder qb = new QFBuilder("status", "=", "1");
        qb.add("level", "=", 2);
        return queryDynamicShareRela(sceneId, fyId, periodId, mergeId, qb);
    }

    /**
     * 根据情景、财年、期间、合并节点及附加条件查询动态股比数据
     *
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param mergeId 合并节点ID
     * @param otherQFilter 附加查询条件
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryDynamicShareRela(Long sceneId, Long fyId,
            Long periodId, Long mergeId, QFBuilder otherQFilter) {
        // Results are sorted by level and then seqnum. A null mergeId covers every merge node, and
        // a null otherQFilter adds no extra conditions.
        QFBuilder qb = new QFBuilder("scenario", "=", sceneId);
        qb.add("scenario", "=", sceneId);
        qb.add("year", "=", fyId);
        qb.add("period", "=", periodId);
        if (mergeId != null) {
            qb.add("merge", "=", mergeId);
        }
        if (otherQFilter != null) {
            qb.add(otherQFilter.toList());
        }
        return QueryServiceHelper.query("bcm_dynamicstockratio",
                "shareholder,investeecompany,invchangetype,openscale,changescale,sharescale,"
                        + "confirmopenscale,confirmchangescale,confirmsharescale,investdate,"
                        + "investammount,sharecase,modifytime,modifierid",
                qb.toArray(), "level,seqnum");
    }



    public static <T> T get(String packKey, CacheLoader<T> loader) {
        // Two-level cache: the thread cache runs this block once per key per thread. A miss in the
        // app cache loads the value and stores its Base64 form unless it is null. If
        // deserialization fails, the app entry is removed and the value is reloaded without being
        // stored back. Cached values must be serializable with SerializationUtils.
        return ThreadCache.get(packKey, () -> {
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            if (cacheStr == null) {
                T t = loader.load();
                if (t != null) {
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                }
                return t;
            } else {
                try {
                    return SerializationUtils.deSerializeFromBase64(cacheStr);
                } catch (Throwable t) {
                    AppCacheServiceHelper.remove(packKey);
                    return loader.load();
                }
            }
        });
    }

    /**
     * Clears both levels; removing only the app-cache entry would leave the current thread with
     * its old value.
     */
    private static void clearCache(String cacheKey) {
        ThreadCache.remove(cacheKey);
        AppCacheServiceHelper.remove(cacheKey);
    }

    public static String packMergeCacheKey(String sign, Long modelId, Long sceneId, Long fyId,
                                           Long periodId) {
        // Parts are joined with "_" and null parts are skipped. ("MergeStructInfoSetting", 1, 2,
        // 3, 4) gives "MergeStructInfoSetting_1_2_3_4", and ("InvCngtypeSet_V3.0", 1, null, null,
        // null) gives "InvCngtypeSet_V3.0_1". modelId must not be null.
        StringJoiner sb = new StringJoiner("_");
        sb.add(sign);
        sb.add(modelId.toString());
        if (sceneId != null) {
            sb.add(sceneId.toString());
        }
        if (fyId != null) {
            sb.add(fyId.toString());
        }
        if (periodId != null) {
            sb.add(periodId.toString());
        }
        return sb.toString();
    }


    public static DynamicObjectCollection queryDynamicShareRelation(long modelId,
            ReportTypeEnum reportType, Long mergeId, long sceneId, long yearId, long periodId) {
        // Always filters model, scenario, status "0" and levels 2 and 3. The year and period
        // condition depends on the report type; a report type other than ALL, YEAR or MONTH adds
        // no period condition.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("scenario", "=", sceneId);
        qb.add("status", "=", "0");
        qb.add("level", "in", Sets.newHashSet(2, 3));
        // 共享成员取其复制来源成员
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeId);
        // For a shared member, the query uses the id of the member it was copied from.
        if (mergeNode.isShare()) {
            mergeId = mergeNode.getCopyfromId();
        }
        qb.add("merge", "=", mergeId);
        Set<IDNumberTreeNode> periods = getEffectivePeriod(modelId, sceneId);
        Set<String> enablePeriods = periods.stream().map(IDNumberTreeNode::getNumber)
                .collect(Collectors.toSet());
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        // ALL covers every enabled period from the year's latest leaf period back through earlier
        // years, so the earlier years' rows are also returned.
        if (ReportTypeEnum.ALL == reportType) {
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods,
                    periodId);
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。",
                                "InvestServiceHelper_10", "fi-bcm-business"), yearNum));
            }
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum,
                    enablePeriods, maxPeriodList, false);
            // Each year contributes "year = y and period in (...)", and the clauses are joined
            // with OR.
            QFilter qf = null;
            for (Map.Entry<Long, Set<Long>> kv : queryYearPeriodIds.entrySet()) {
                QFilter temp = new QFilter("year", "=", kv.getKey())
                        .and("period", "in", kv.getValue());
                if (qf == null) {
                    qf = temp;
                } else {
                    qf = qf.or(temp);
                }
            }
            qb.add(qf);
        } else if (ReportTypeEnum.YEAR == reportType) {
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods,
                    periodId);
            // YEAR keeps only the current year's enabled periods up to and including its latest
            // leaf period.
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。",
                                "InvestServiceHelper_10", "fi-bcm-business"), yearNum));
            }
            // 只取本年的期间
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum,
                    enablePeriods, maxPeriodList, true);
            QFilter currentQfilter = new QFilter("year", "=", yearId)
                    .and("period", "in",
                            queryYearPeriodIds.get(yearId));
            qb.add(currentQfilter);
        } else if (ReportTypeEnum.MONTH == reportType) {
            // MONTH uses the current year and the enabled leaf periods under periodId.
            qb.add(new QFilter("year", "=", yearId));
            qb.add(new QFilter("period", "in",
                    getEffectLeafPeriod(modelId, enablePeriods, periodId).stream()
                            .map(IDNumberTreeNode::getId).collect(Collectors.toSet())));
        }
        return QueryServiceHelper.query("bcm_dynamicstockratio",
                "id,seqnum,level,scenario,year,year.number,year.name,period,"
                        + "period.number,period.name,period.expmonth,period.expday,"
                        + "shareholder.id,shareholder.number as shareholdernumber,"
                        + "shareholder.name as shareholdername,"
                        + "investeecompany.id,investeecompany.number as investeecompanynumber,"
                        + "investeecompany.name as investeecompanyname,"
                        + "invchangetype.id,invchangetype.name as invchangetypename,openscale,changescale,"
                        + "sharescale,confirmopenscale,confirmchangescale,confirmsharescale,investdate,"
                        + "modifytime,modifierid.name as modifier",
                qb.toArray());
    }

    /**
     * 获取查询年、期间id，供构建数据清单查询条件使用<br>
     * @param modelId 体系id
     * @param yearNum 年编码
     * @param enablePeriods 启用期间的编码
     * @param maxPeriodNodes 当前年有效的最大期间
     * @param isGetCurrentYearPeriod true：只获取本年的期间，否则获取往前所有年的期间
     * @return key：需要查询的年id,value：查询该年对应的期间id
     */
    private static Map<Long, Set<Long>> getQueryYearPeriodIds(long modelId, String yearNum,
            Set<String> enablePeriods, List<IDNumberTreeNode> maxPeriodNodes,
            boolean isGetCurrentYearPeriod) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Only the first of the latest nodes is used as the starting point; all of them are added
        // at the end. getLastPeriodIncludeYear steps back one period, returning year and period
        // numbers, and may cross into an earlier year.
        IDNumberTreeNode periodNode = maxPeriodNodes.get(0);
        String[] lastPeriod;
        IDNumberTreeNode node;
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, yearNum);
        if (isGetCurrentYearPeriod) {
            lastPeriod = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum,
                    periodNode.getNumber(), true);
            // Current-year mode stops as soon as the step returns a different year. Only enabled
            // periods are kept.
            while (yearNum.equals(lastPeriod[0])) {
                node = MemberReader.findPeriodMemberByNum(modelNum, lastPeriod[1]);
                if (enablePeriods.contains(node.getNumber())) {
                    result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16))
                            .add(node.getId());
                }
                lastPeriod = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum,
                        lastPeriod[1], true);
            }
        } else {
            lastPeriod = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum,
                    periodNode.getNumber(), true);
            // All-years mode keeps stepping until either returned part is null, filing each
            // enabled period under the year it belongs to.
            while (lastPeriod[0] != null && lastPeriod[1] != null) {
                IDNumberTreeNode perNode = MemberReader
                        .findPeriodMemberByNum(modelNum, lastPeriod[1]);
                if (enablePeriods.contains(perNode.getNumber())) {
                    IDNumberTreeNode tempYearNode = MemberReader
                            .findFyMemberByNum(modelNum, lastPeriod[0]);
                    result.computeIfAbsent(tempYearNode.getId(), k -> new HashSet<>(16))
                            .add(perNode.getId());
                }
                lastPeriod = PeriodUtils.getLastPeriodIncludeYear(modelNum, lastPeriod[0],
                        lastPeriod[1], true);
            }
        }
        // 加入当前年的最大期间
        result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).addAll(
                maxPeriodNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        return result;
    }

    /**
     * 获取一个年有效的最大期间节点
     *
     * @param yearNum 年编码
     * @param periodNodes 期间的集合
     * @return IDNumberTreeNode
     */
    private static List<IDNumberTreeNode> getMaxPeriod(String yearNum,
            Set<IDNumberTreeNode> periodNodes) {
        // An empty set means no enabled leaf period lies under the chosen period, so the call
        // fails here instead of iterating.
        if (CollectionUtils.isEmpty(periodNodes)){
            throw new KDBizException(ResManager.loadKDString("没有找到有效的期间，请重新选择。",
                    "InvestServiceHelper_9", "fi-bcm-business"));
        }

        String yearStr = "";
        // For a year number that starts with the year dimension's short number, the characters
        // after the first two are parsed as the year. Any other format falls back to the year
        // returned by DateUtils.getCurrentData().
        if (yearNum.startsWith(DimTypesEnum.YEAR.getShortNumber())) {
            yearStr = yearNum.substring(2);
        } else {
            // 处理年编码为非YYYY类型的编码情况，取当前年进行期间对比
            yearStr = DateUtils.getCurrentData().get(1) + "";
        }
        int year = Integer.parseInt(yearStr);
        Iterator<IDNumberTreeNode> it = periodNodes.iterator();
        List<IDNumberTreeNode> maxNodeList = new ArrayList<>(16);
        IDNumberTreeNode maxNode = it.next();
        maxNodeList.add(maxNode);
        // Month and day come from the node's expmonth and expday properties, with the month
        // lowered by one for the date call. Example: nodes ending (6,30), (12,31) and (12,31)
        // leave both 12/31 nodes in the list.
        Date maxDate = PeriodUtils.getDate(year,
                Integer.parseInt(maxNode.getProperty("expmonth").toString()) - 1,
                Integer.parseInt(maxNode.getProperty("expday").toString()));
        IDNumberTreeNode tempNode;
        Date tempDate;
        while (it.hasNext()) {
            tempNode = it.next();
            tempDate = PeriodUtils.getDate(year,
                    Integer.parseInt(tempNode.getProperty("expmonth").toString()) - 1,
                    Integer.parseInt(tempNode.getProperty("expday").toString()));
            int compareValue = maxDate.compareTo(tempDate);
            if (compareValue == 0) {
                maxNodeList.add(tempNode);
            } else if (compareValue < 0) {
                maxDate = tempDate;
                maxNodeList.clear();
                maxNodeList.add(tempNode);
            }
        }
        return maxNodeList;
    }

    /**
     * 获取有效期间
     *
     * @param modelId
     * @param enablePeriods 有效期间编码set
     * @param periodId
     * @return Set<IDNumberTreeNode>
     */
    private static Set<IDNumberTreeNode> getEffectLeafPeriod(long modelId, Set<String> enablePeriods,
            long periodId) {
        // Collects enabled leaves under periodId; if periodId itself is an enabled leaf, it is the
        // only result.
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        IDNumberTreeNode node = MemberReader.findPeriodMemberById(modelId, periodId);
        getLeafNode(result, enablePeriods, node);
        return result;
    }

    /**
     * 获取期间下的叶子节点
     *
     * @param result 用于存储结果节点的集合
     * @param enablePeriods 有效期间编码set
     * @param node 当前节点
     */
    private static void getLeafNode(Set<IDNumberTreeNode> result, Set<String> enablePeriods,
            IDNumberTreeNode node) {
        // Recursion descends through every non-leaf node. Disabled leaves are dropped, but their
        // enabled siblings are kept.
        if (node.isLeaf()) {
            if (enablePeriods.contains(node.getNumber())) {
                result.add(node);
            }
        } else {
            for (IDNumberTreeNode child : node.getChildren()) {
                getLeafNode(result, enablePeriods, child);
            }
        }
    }

    /**
     * 获取情景适用期间
     *
     * @param modelId 体系id
     * @param sceneId 情景id
     * @return  Set<IDNumberTreeNode>
     */
    private static Set<IDNumberTreeNode> getEffectivePeriod(long modelId, long sceneId) {
        // A null collection means the scenario does not belong to the model. Otherwise each
        // fbasedataid key becomes a period node, and duplicates collapse in the set.
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId, sceneId);
        if (coll == null) {
            throw new KDBizException(
                    ResManager.loadKDString("体系与情景对不上，请重新选择。", "InvestServiceHelper_5",
                            "fi-bcm-business"));
        }
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        for (Long periodId : periodIds) {
            result.add(MemberReader.findPeriodMemberById(modelId, periodId));
        }
        return result;
    }

    public static List<Long> queryInvSheetPaperResult(Long model, Long scene, Long year, Long period, Set<String> orgNumSet, Set<Long> tempPkSet) {
        List<Long> result = new ArrayList<>(16);
        // Matches adjustments in the listed process codes for the given entity numbers that came
        // from the investment sheet, either by adjustment source type or by entry source. A
        // non-null tempPkSet further limits the match to those adjust.extend values.
        QFilter qb = new QFilter("adjust.process", "in", Arrays.asList("ADJ", "CADJ", "EJE", "EICA", "EIT", "EOE", "ECF", "EOther", "CCADJ"))
                .and("adjust.entity.number", "in", orgNumSet)
                .and(
                        new QFilter("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "")
                                .or("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue() + ""));
        if (tempPkSet != null) {
            qb.and("adjust.extend", "in", tempPkSet);
        }
        // collectAdjust returns sets of ids, which are flattened into one list; an id held by two
        // sets appears twice.
        AdjustmentServiceHelper.collectAdjust(model, scene, year, period, null, qb).values()
                .forEach(idSet -> idSet.forEach(id -> result.add((Long) id)));
        return result;

    }

    /**
     * 执行业务规则
     *
     * @param param 业务规则参数
     * @param records 单据实体
     */
    public static void excRule(BizRuleExecParam param, DynamicObject[] records,
        List<BizRuleExecParam> excuteParams) {
        // Runs every execution parameter in one call. The result maps a business-rule id to a
        // failure reason, and ids with no reason count as successes.
        Map<Long, String> result = OlapServiceHelper
            .excuteScript4ReportParams(param.getModelNum(), excuteParams,
                ApplicationTypeEnum.CM);
        for (DynamicObject record : records) {
            long bizRuleId = record.getLong("bizrule");
            // Debug logs are kept in ThreadCache under the rule id as text. Only LOG-level entries
            // are kept, joined with ",", and appended after the failure reason on its own line.
            List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>) ThreadCache
                .get(String.valueOf(bizRuleId));
            String executeInfoMsg = "";
            if (CollectionUtils.isNotEmpty(infolist)) {
                executeInfoMsg = infolist.stream()
                    .filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG)
                    .map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
            }
            String reason = result.get(bizRuleId);
            if (StringUtils.isNotEmpty(reason)) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
            } else {
                //不抛异常，记录返回值
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason", executeInfoMsg);
            }
            // Start and end times come from ThreadCache keys "<id>startTime" and "<id>endTime". A
            // missing end time is replaced with the current millisecond time, while a missing
            // start time is left unset.
            if (ThreadCache.get(bizRuleId + "startTime") != null){
                record.set("starttime",ThreadCache.get(bizRuleId + "startTime"));
            }
            if (ThreadCache.get(bizRuleId + "endTime") != null){
                record.set("endtime",ThreadCache.get(bizRuleId + "endTime"));
            }
            else{
                record.set("endtime",System.currentTimeMillis());
            }
        }
        // All records are written in one batch after the loop.
        SaveServiceHelper.update(records);
    }

    /**
     * 检查合并结构和计算出的有效子组织是否有变化
     * @param modelId 模型ID
     * @param scenarioId 情景ID
     * @param fyId 年ID
     * @param periodId 期间ID
     * @param orgId 组织ID
     * @param list 合并结构
     * @return boolean
     */
    public static boolean checkMergeStructChanged(long modelId, long scenarioId, long fyId,
        long periodId, Long orgId, List<DynamicObject> list) {
        IDNumberTreeNode selectedNode = MemberReader
            .findEntityMemberById(modelId, orgId);
        // The set collects the effective direct children of orgId, taking the first id of each map
        // entry and keeping it only when its parent is orgId.
        Map<String, Set<Long>> stringListMap = queryEffectiveOrgMapCache(modelId, scenarioId,
            fyId, periodId, orgId);
        Set<String> subNodeSet = new HashSet<>(16);
        stringListMap.forEach((key, value) -> {
            if (!value.isEmpty()) {
                IDNumberTreeNode entityMember = MemberReader
                    .findEntityMemberById(modelId, value.iterator().next());
                if (Objects.nonNull(entityMember.getParent()) && entityMember.getParent().getNumber().equals(selectedNode.getNumber())) {
                    subNodeSet.add(entityMember.getNumber());
                }
            }
        });
        // If exactly one side is empty, that is always a change. If both are empty, the method
        // falls through and returns false.
        if ((CollectionUtils.isEmpty(list) && CollectionUtils.isNotEmpty(subNodeSet))
            || (CollectionUtils.isEmpty(subNodeSet) && CollectionUtils.isNotEmpty(list))) {
            return true;
        }
        Set<String> numberSet = new HashSet<>(16);
        boolean flag = false;
        // A row disagrees when an effective child is marked not merged, or a non-effective child
        // is marked merged. The first disagreement sets the flag and stops the loop.
        for (DynamicObject mergeStruct : list) {
            numberSet.add(mergeStruct.getString("orgnumber"));
            if (subNodeSet.contains(mergeStruct.getString("orgnumber"))) {
                //有效子组织应为合并
                if (mergeStruct.getBoolean("ismerge")) {
                    continue;
                }
                flag = true;
            } else {
                //非有效子组织应为不合并
                if (!mergeStruct.getBoolean("ismerge")) {
                    continue;
                }
                flag = true;
            }
            break;
        }
        // An effective child with no row at all also counts as a change. Example: effective {S1,
        // S2} with rows S1 merged and S3 not merged gives S2 left over, so the result is true.
        subNodeSet.removeAll(numberSet);
        if (CollectionUtils.isNotEmpty(subNodeSet)) {
            return true;
        }
        return flag;
    }
}
