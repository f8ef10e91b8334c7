/*
 * Builds equity-investment elimination records in two steps: genInvElimHeadDyna creates a
 * bcm_rptadjust header with its common-dimension and summary-dimension rows, and
 * genInvElimEntryDyna creates one bcm_rptadjustdata row per calculation line. Each row points at
 * its header through the header id, so the header has to be built first. GenerateContext supplies
 * the model, scenario, year, period, merge org, user and member-id lookups used by both steps. The
 * process member per template and the EJE leaf flag are cached in ThreadCache, so they are
 * resolved at most once per thread.
 */
package kd.fi.bcm.business.invest.elimination;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 股权抵销分录生成工具类
 * @ClassName: InvElimRecorderGenHelper
 */
public class InvElimRecorderGenHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimRecorderGenHelper.class);

    /**
     * 抵消分录头赋值，汇总到维度只设置维度不设置成员
     *
     * @param template     抵消模板
     * @param number       批次号
     * @param ctx 上下文
     */
    public static DynamicObject genInvElimHeadDyna(InvElimTemplateModel template, String number, GenerateContext ctx) {

        // The id is assigned up front from a global generator so that entry rows can reference the
        // header before it is saved.
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        elimInfo.set("linkagelinksource", 0L);
        // The name joins the template name, fiscal-year name and period name with underscores,
        // e.g. template "T", year "Y1", period "P1" gives "T_Y1_P1".
        elimInfo.set("name", template.getName() + "_" + ctx.getFyName() + "_" + ctx.getPeriodName());
        elimInfo.set("model", ctx.getModelId());
        elimInfo.set("scenario", ctx.getScenarioId());
        elimInfo.set("year", ctx.getFyId());
        elimInfo.set("period", ctx.getPeriodId());
        elimInfo.set("modifier", ctx.getUser());
        elimInfo.set("modifytime", ctx.getNowTime());
        elimInfo.set("creator", ctx.getUser());
        elimInfo.set("createtime", ctx.getNowTime());
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        String process = template.getProcess();
        elimInfo.set("process", process);
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(process));
        elimInfo.set("belongorg", ctx.getOrgUnitId());
        // New headers start in temporary-save status rather than a submitted state.
        elimInfo.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        elimInfo.set("journaltype", template.getJournaltype());
        elimInfo.set("balancetype", template.getBalanceType().getIndex());
        elimInfo.set("linkcreatetype", template.getLinkCreateType().getValue());
        elimInfo.set("templatecatalog", template.getTemplatecatalog());
        elimInfo.set("description", ResManager.loadKDString("自动生成-权益抵销", "InvElimRecorderGenHelper_0", "fi-bcm-business", new Object[0]));
        elimInfo.set("entity", ctx.getOrgUnitId());

        elimInfo.set("extend", null);
        // checkrecord holds the template id, which ties the generated header back to the template
        // it came from.
        elimInfo.set("checkrecord", template.getTemplateId());
        elimInfo.set("number", number);
        elimInfo.set("entrysource", "0");//数据来源
        elimInfo.set("multiplecurrency", "0");//多币种
        elimInfo.set("cvtbeforecurrency", 0L);//折算前币种
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());//抵消分录分类

        //前端维度
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        // Sequence numbers start at 1 and follow the iteration order of the context's
        // common-dimension map, one per entry.
        int seq = 1;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        for (Map.Entry<Long, Long> entry : ctx.getCommDimMap().entrySet()) {
            // Each map entry is a dimension id and member id pair, and each becomes one
            // common-dimension row.
            commembentry.add(getCommonDimDynamicObject(type, entry.getKey(), entry.getValue(), seq++));
        }
        //处理流程与币种
        dealProcessCY(ctx,process,commembentry,type);

        //汇总到维度
        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        // The type is switched to the summary collection's own row type before any summary rows
        // are built, because rows must be created with the type of the collection they are added
        // to.
        type = spreadmembentry.getDynamicObjectType();
        // The sequence restarts for summary rows and runs on across both loops, e.g. two default
        // dimensions and one user-defined dimension get 1, 2 and 3.
        seq = 1;
        //前端维度
        for (Long dim : ctx.getSpreadDefaultDim()) {
            // Summary rows carry only the dimension, with a null member, as the header comment
            // says.
            spreadmembentry.add(getSpreadDimDynamicObject(type, dim, null, seq++));
        }
        //自定义维度
        for (Long dim : ctx.getSpreadUserDefineDim()) {
            spreadmembentry.add(getSpreadDimDynamicObject(type, dim, null, seq++));
        }

        return elimInfo;
    }

    /**
     * 处理流程与币种：流程采用模板流程，RAdj流程下币种取单位币种
     * @param ctx
     * @param process
     * @param commembentry
     * @param type
     */
    private static void dealProcessCY(GenerateContext ctx, String process, DynamicObjectCollection commembentry, DynamicObjectType type) {
        //处理流程与币种
        String comDimension = "comdimension";
        // Each common row is checked against the process dimension and then, for RAdj only,
        // against the currency dimension; matching rows are overwritten in place.
        for (DynamicObject entry : commembentry) {
            // The process dimension id is looked up again on every pass; a row matches when its
            // comdimension equals this id.
            long dimIdProcess = ctx.getDimIdByNumber(PresetConstant.PROCESS_DIM);
            if(dimIdProcess == entry.getLong(comDimension)){
                int dimSeq = entry.getInt("seq");
                // The replacement keeps the row's existing seq and takes the member id of the
                // template's process number from the process member tree.
                DynamicObject processDy = getCommonDimDynamicObject(type, dimIdProcess, ctx.getMembId("bcm_processmembertree", process), dimSeq);
                // Fields are copied into the existing row instead of swapping the object, so the
                // row keeps its position in the collection.
                setCommonDimDynamicObject(entry,processDy);
            }
            //仅RAdj流程处理币种维度
            if (!"RAdj".equals(process)){
                // For any process other than RAdj the currency step is skipped, and the currency
                // row keeps the value it got from the context map.
                continue;
            }
            // For RAdj the currency row is set to the member for the context's unit currency.
            long dimIdCurrency = ctx.getDimIdByNumber(PresetConstant.CURRENCY_DIM);
            if(dimIdCurrency == entry.getLong(comDimension)){
                int dimSeq = entry.getInt("seq");
                DynamicObject cyDy = getCommonDimDynamicObject(type, dimIdCurrency, ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()), dimSeq);
                setCommonDimDynamicObject(entry,cyDy);
            }
        }
    }

    /**
     * Row-level counterpart of the header rule: it runs after the row's currency has been chosen,
     * so for RAdj it overrides even a detail-entity currency with the unit currency.
     */
    private static void dealEntryProcessCY(String process, GenerateContext ctx, DynamicObject dynaObj) {
        //处理流程与币种
        if ("RAdj".equals(process)) {
            dynaObj.set("currency", ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()));
        }
    }

    /**
     * 提取生成抵消处理共同维度方法
     * @param objType
     * @param dimid
     * @param membid
     * @param seq
     */
    private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        // Only builds the row; the caller must add it to the collection whose type was passed in.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * 设置前端维度属性
     *
     * @param value  数据来源
     * @param modify 目标对象
     */
    private static void setCommonDimDynamicObject(DynamicObject modify, DynamicObject value) {
        // The target comes first and the source second, the reverse of what the doc comment's
        // order suggests; only these three fields are copied.
        modify.set("comdimension", value.get("comdimension"));
        modify.set("commembid", value.get("commembid"));
        modify.set("seq", value.get("seq"));
    }

    /**
     * 提取生成抵消处理汇总维度方法
     * @param objType
     * @param dimid
     * @param membid
     * @param seq
     */
    private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        // Same shape as the common-dimension builder, but it writes the spreaddimension and
        // spreadmembid fields of the summary collection.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * The process member id is resolved in this order: an explicit template process number;
     * otherwise IRpt for investment-adjustment templates; otherwise EJE if EJE is a leaf in this
     * model, else EOE.
     */
    private static long getProcessId(InvElimTemplateModel template, GenerateContext ctx) {
        // The cache key contains only the template id, so every entry built from the same template
        // within a thread reuses the first resolved id.
        return (Long) ThreadCache.get("template-" + template.getTemplateId(), () -> {
            if (StringUtils.isNotEmpty(template.getProcess())) {
                return MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, template.getProcess()).getId();
            }
            return template.isUsedInvAdjElimTmpl() ? ctx.getMembId("bcm_processmembertree", "IRpt")
                    : ctx.getMembId("bcm_processmembertree", processEJEIsLeaf(ctx.getModelId()) ? ElimTypeEnum.EJE.getNumber() : ElimTypeEnum.EOE.getNumber());
        });
    }

    /**
     * 生成抵消分录明细
     *
     * @param ctx 上下文
     * @param line       计算行
     * @param parent     根对象
     * @param seq        顺序号
     * @param groupNumber 组号
     */
    public static DynamicObject genInvElimEntryDyna(GenerateContext ctx, InvCalcLine line,
                                                    InvElimTemplateModel template, DynamicObject parent, int seq, String groupNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        // Each data row gets its own global id at construction.
        DynamicObject dynaObj = new DynamicObject(entityType, GlobalIdUtil.genGlobalLongId());
        //顺序号
        dynaObj.set("dseq", line.getSeq());
        // Links the row to the header through the header's id.
        dynaObj.set("adjust", parent.getLong("id"));
        dynaObj.set("model", ctx.getModelId());
        dynaObj.set("scenario", ctx.getScenarioId());
        dynaObj.set("year", ctx.getFyId());
        dynaObj.set("period", ctx.getPeriodId());
        dynaObj.set("process", getProcessId(template, ctx));
        dynaObj.set("merge", ctx.getOrgUnitId());

        //投资成员
        long entityId = 0L;
        // The entity is the holding company when the entry is set to fill the investing company,
        // and the investee company otherwise.
        String entityNum = line.getEntry().isFillInvestCompany()
                ? line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum();
        //需校验合并结构或为关联流程时查询有效组织
        if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), "isNeedCheckMergeStruct")
                || OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
            entityId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                    ctx.getPeriodId(), ctx.getOrgUnitId(), entityNum);
        } else {
            IDNumberTreeNode entityNode = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "Entity", entityNum);
            // A NotFoundTreeNode result is mapped to 0 so that the validity check below rejects
            // it.
            entityId = entityNode == IDNumberTreeNode.NotFoundTreeNode ? 0L : entityNode.getId();
        }
        // When no valid entity id is found, a debug message with the company number is logged and
        // null is returned, so callers must handle a missing row.
        if (!LongUtil.isvalidLong(entityId)) {
            WatchLoggerUtil.debug(log, String.format(ResManager.loadKDString("---invest--生成分录找不到可用明细组织%1$s，排查以下可能：1.是否组织有效;2.是否到父级路径有不参与合并节点;3.组织成员是否存在"
                    , "InvElimRecorderGenHelper_2", "fi-bcm-business", new Object[0])
                    , line.getEntry().isFillInvestCompany() ? line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum()));
            return null;
        }
        dynaObj.set("entity", entityId);
        //本方公司与往来公司
        dynaObj.set("mycompany", transInvDataFromValue(ctx, line, false));
        dynaObj.set("internalcompany", transInvDataFromValue(ctx, line, true));
        //科目
        dynaObj.set("account", ctx.getMembId(DimensionServiceHelper.getDimMembEntityNumByDimNum("account"), line.getEntry().getAcct()));
        //更改类型
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(ctx.getModelId()))) {
            // The change-type member is set only if the model has that dimension; the audit-trail
            // member below follows the same rule.
            dynaObj.set("changetype", ctx.getMembId(DimensionServiceHelper.getDimMembEntityNumByDimNum("changetype"), line.getEntry().getChangeType()));
        }
        if (MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(ctx.getModelId()))) {
            dynaObj.set("audittrail", ctx.getMembId(DimensionServiceHelper.getDimMembEntityNumByDimNum("audittrail"), line.getEntry().getAudittrail()));
        }
        //币种
        dynaObj.set("currency", template.isUsedInvAdjElimTmpl() ? ctx.getMembId("bcm_currencymembertree",
                ctx.getDetailEntityCurrency() == null ? ctx.getUnitCurrency()
                        : ctx.getDetailEntityCurrency().p2) : ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()));
        // Must come after the currency is set, because for RAdj it replaces that value.
        dealEntryProcessCY(template.getProcess(), ctx, dynaObj);
        //准则
        dynaObj.set("multigaap", line.getEntry().getOtherDimSetting().getOrDefault(PresetConstant.RULE_DIM, Pair.onePair(0L, "")).p1);
        //数据分类
        dynaObj.set("datasort", line.getEntry().getOtherDimSetting().getOrDefault(PresetConstant.DATASORT_DIM, Pair.onePair(0L, "")).p1);

        // For each user-defined dimension, the mapped field gets the member from the entry's
        // settings; a missing setting or a setting with id 0 falls back to the member numbered
        // "<dimension>None", e.g. "UD1None" for dimension "UD1", and to 0 when that member does
        // not exist.
        ctx.getUserDefineDimFieldMapped().forEach((dimNumber, value) -> {
            Map<String, Pair<Long, String>> otherDimSetting = line.getEntry().getOtherDimSetting();
            Pair<Long, String> defDim = otherDimSetting.get(dimNumber);
            if (defDim == null || defDim.p1 == 0L) {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(ctx.getModelNum(), dimNumber, dimNumber + "None");
                if (member != null && IDNumberTreeNode.NotFoundTreeNode != member) {
                    defDim = Pair.onePair(member.getId(), member.getNumber());
                } else {
                    defDim = Pair.onePair(0L, "");
                }
            }
            dynaObj.set(value, defDim.p1);
        });

        // The description has the form "template（holder->investee）" followed by the entry's own
        // description, using full-width parentheses.
        dynaObj.set("description", String.format("%s（%s->%s）", template.getName(),
                line.getRelaModel().getHoldCompanyName(), line.getRelaModel().getInvCompanyName()) + line.getEntry().getDescription());
        dynaObj.set("calculatecontent", line.getDebugFormula());
        // Marks the row's data source with code 5, while the header's entrysource is "0".
        dynaObj.set("entrysource", 5);
        dynaObj.set("checkrecordentry", null);
        dynaObj.set("groupnum", groupNumber);
        // A dc of 0 puts the value on the debit side and any other dc puts it on the credit side,
        // e.g. dc=1 with value 100 gives debit 0 and credit 100.
        dynaObj.set("debit", line.getEntry().getDc() == 0 ? line.getValue() : 0L);
        dynaObj.set("credit", line.getEntry().getDc() == 0 ? 0L : line.getValue());
        // summoney is computed from the debit and credit just stored, so it must come after both
        // sets.
        dynaObj.set("summoney", AdjustOperationUtils.handleSummoney(dynaObj.getBigDecimal("debit"), dynaObj.getBigDecimal("credit")));
        dynaObj.set("differ", 0D);
        dynaObj.set("isdefaultcurrency","1");
        // The header's process string is passed in, not the row's process id, when filling the
        // OLAP org fields.
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(ctx.getModelNum(), parent.getString("process"), dynaObj);
        return dynaObj;
    }

    /**
     * 按余额方向与借贷方向保证金额正负
     *
     * @param line
     */
    private static BigDecimal handelSummoney(InvCalcLine line) {

        // The sign follows the balance direction: with drcrdirect 1 a debit (dc 0) stays positive
        // and a credit is negated; with 2 the reverse; any other direction returns the value
        // unchanged, e.g. drcrdirect 2, dc 0, value 50 gives -50.
        if (line.getEntry().getDrcrdirect() == 1) {
            return line.getEntry().getDc() == 0 ? line.getValue() : line.getValue().negate();
        } else if (line.getEntry().getDrcrdirect() == 2) {
            return line.getEntry().getDc() == 1 ? line.getValue() : line.getValue().negate();
        } else {
            return line.getValue();
        }
    }

    /**
     * Returns 0 when the model lacks the my-company or internal-company dimension, or when the
     * entry has no company id for that side.
     */
    private static long transInvDataFromValue(GenerateContext ctx, InvCalcLine line, boolean isIC) {
        boolean isExistDim = ctx.isExistDim(isIC ? PresetConstant.INTERNALCOMPANY_DIM : PresetConstant.MYCOMPANY_DIM);
        if (isExistDim) {
            Long companyId = isIC ? line.getEntry().getIcCompanyId() : line.getEntry().getMycompanyId();
            if (Objects.nonNull(companyId)) {
                // The system-variable ids for the investing unit and the subsidiary unit are
                // resolved through the context's company maps, keyed by holding-company or
                // investee number, and default to 0 when the number is absent.
                if (LongUtil.toLong(SystemVarsEnum.MC_INV_UNIT.getId()).compareTo(companyId) == 0) {
                    //投资公司
                    return isIC ? ctx.getICCompanyMap().getOrDefault(line.getRelaModel().getHoldCompanyNum(), 0L).longValue()
                            : ctx.getMyCompanyMap().getOrDefault(line.getRelaModel().getHoldCompanyNum(), 0L).longValue();
                } else if (LongUtil.toLong(SystemVarsEnum.MC_SUB_UNIT.getId()).compareTo(companyId) == 0) {
                    //被投资公司
                    return isIC ? ctx.getICCompanyMap().getOrDefault(line.getRelaModel().getInvCompanyNum(), 0L).longValue()
                            : ctx.getMyCompanyMap().getOrDefault(line.getRelaModel().getInvCompanyNum(), 0L).longValue();
                } else {
                    // Any other company id is resolved by the entry's configured company number in
                    // that dimension's member entity.
                    String companyNumber = isIC ? line.getEntry().getIcCompany() : line.getEntry().getMycompany();
                    return ctx.getMembId(isIC ? DimensionServiceHelper.getDimMembEntityNumByDimNum(PresetConstant.INTERNALCOMPANY_DIM.toLowerCase(Locale.ROOT))
                            : DimensionServiceHelper.getDimMembEntityNumByDimNum(PresetConstant.MYCOMPANY_DIM.toLowerCase(Locale.ROOT)), companyNumber);
                }
            }
        }
        return 0L;
    }

    /**
     * 判断EJE节点是否为叶子节点
     *
     * @param modelId
     */
    public static boolean processEJEIsLeaf(long modelId) {
        // The result is cached per model in ThreadCache, so the query runs at most once per model
        // per thread.
        String key = "ejeIsLeaf|" + modelId;
        if (ThreadCache.exists(key)) {
            return (Boolean) ThreadCache.get(key);
        }
        // Reads the isleaf flag of the EJE process member in this model with a single-record
        // query.
        boolean ejeIsLeaf = QueryServiceHelper.queryOne("bcm_processmembertree", "isleaf",
                        new QFBuilder("model", "=", modelId).add("number", "=", ElimTypeEnum.EJE.getNumber()).toArray())
                .getBoolean("isleaf");
        ThreadCache.put(key, ejeIsLeaf);
        return ejeIsLeaf;
    }

}
