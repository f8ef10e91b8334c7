/*
 * Checks whether the entry rows of the selected adjustments match target linkage rules already
 * configured for a scenario, year and period, and warns about each overlap. beforeExcute must run
 * first. It fills the shared linkDeploy index, the scheme-number map and the per-scheme entity
 * scopes. dealAdjustDatas then reads these for each adjustment: it keys each checked row by its
 * account and change type, and drops candidates that fail the entity-scope or dimension-member
 * checks. Adjustments created by linkage or automatically are passed without checking.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 检查目标联动类型配置重复
 */
public class AdjustCheckTarLinkRepeatOperation extends AbstractAdjustOperation {

    private final long scenario;
    private final long year;
    private final long period;
    /**
     * Detail rows of non-source linkage types, keyed by "accountNumber!changetypeNumber"; a key
     * can hold several rows.
     */
    private final HashMultimap<String, DynamicObject> linkDeploy = HashMultimap.create();
    /**
     * Entity scope of each linkage scheme, keyed by scheme id; schemes without a scope have no
     * entry and so match every entity.
     */
    private final Map<Long, DimensionScope> linkApplyEntityMap = new HashMap<>(16);
    /**
     * Maps a detail row id to the number of the scheme that owns it, for the warning text.
     */
    private final Map<Long, String> linkDeployMsg = new HashMap<>(16);
    private final static Map<String, String> deployMap = new HashMap<>();
    static {
        //分录维度字段和联动方案维度字段映射
        deployMap.put("account", "account");
        deployMap.put("changetype", "changetype");
        deployMap.put("audittrail", "audittrial");
        deployMap.put("mycompany", "mycompany");
        deployMap.put("internalcompany", "intercompany");
        deployMap.put("dim1", "userdefined1");
        deployMap.put("dim2", "userdefined2");
        deployMap.put("dim3", "userdefined3");
        deployMap.put("dim4", "userdefined4");
        deployMap.put("dim5", "userdefined5");
        deployMap.put("dim6", "userdefined6");
    }

    public AdjustCheckTarLinkRepeatOperation(Long modelId, Long scenario, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scenario = scenario;
        this.year = year;
        this.period = period;

        // Removes system dimensions other than account, internalcompany, audittrail, changetype
        // and mycompany, so later field lists and member comparisons only cover those plus the
        // non-system dimensions.
        this.actx.getSctx().removeIf(p -> p.isIssys() && !"account".equals(p.getFieldmapped()) &&
                !"internalcompany".equals(p.getFieldmapped()) &&
                !"audittrail".equals(p.getFieldmapped()) &&
                !"changetype".equals(p.getFieldmapped()) &&
                !"mycompany".equals(p.getFieldmapped()));

    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        queryParam.setLoadType(2);
        // 抵销分录表头字段
        queryParam.addAdjustField("sourcetype");
        queryParam.addAdjustField("linkcreatetype");

        // 抵销分录分录字段
        queryParam.addEntryField("id");
        queryParam.addEntryField("adjust.id");
        queryParam.addEntryField("isdefaultcurrency");
        queryParam.addEntryField("entrysource");
        queryParam.addEntryField("groupnum");
        queryParam.addEntryField("dseq");

        // Member numbers of every mapped dimension field are loaded so that keys and member
        // comparisons can use them.
        this.actx.getSctx().getFieldMap().keySet().forEach(field -> {
            queryParam.addEntryField(field + ".number");
        });
    }


    @Override
    protected void beforeExcute() {

        // Only enabled schemes (status "1") of this model whose ids are returned for this scenario
        // are loaded.
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(getModelId(), scenario));
        qf.add("status", "=", "1");
        Collection<DynamicObject> filterLinks = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", getLinkEntrySelectField(), qf.toArray()).values();
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(getModelId());
        filterLinks.forEach(link -> {
            // Schemes not effective for the requested year and period are skipped, so none of
            // their rows are indexed. For example, a row with account A1 and change type C1 is
            // stored under "A1!C1".
            if (ConvertDifferenceHandle.isApply(year, period, link.getDynamicObjectCollection("effective"), yearIdsList)) {
                link.getDynamicObjectCollection("entryentity").forEach(detailLink -> {
                    if (!LinkageTypeEnum.SOURCE.getIndex().equals(detailLink.getString("linkagetype"))) {
                        linkDeploy.put(detailLink.getString("account.number").concat("!").concat(detailLink.getString("changetype.number")), detailLink);
                        linkDeployMsg.put(detailLink.getLong("id"), link.getString("number"));
                    }
                });
            }
        });

        if (linkDeploy.isEmpty()) {
            // With nothing indexed, no adjustment could be checked, so the whole operation stops
            // here.
            throw new KDBizException(ResManager.loadKDString("无可用联动配置信息。",
                    "AdjustCheckTarLinkRepeatOperation_0", "fi-bcm-business", new Object[0]));
        }

        // Scopes are computed for every loaded scheme, including those skipped above for
        // effectiveness; only the effective ones are ever looked up.
        filterLinks.forEach(dys -> {
            DimensionScope entityScope = LinkageMappingServiceHelper.getApplyEntityScope(getModelId(),dys);
            if (entityScope != null){
                linkApplyEntityMap.put(dys.getLong("id"),entityScope);
            }
        });
    }

    /**
     * 获取联动方案查询字段字符串
     */
    private String getLinkEntrySelectField() {
        Set<String> fields = new HashSet<>(8);
        fields.add("id");
        fields.add("number");
        fields.add("entryentity.groupnum");
        fields.add("entryentity.seq");
        fields.add("entryentity.linkagetype");

        for (Dimension dim : this.actx.getSctx().getDimensions()) {
            // Adds the scheme-side field for each remaining dimension, translated through
            // deployMap.
            fields.add(deployMap.get(dim.getFieldmapped()) + ".number");
        }
        fields.add("effective.effectiveyear");
        fields.add("effective.effectiveperiod");
        fields.add("effective.applytype");
        fields.add("effective.yearscope");

        fields.add("applyentity.entityisexcept");
        fields.add("applyentity.entitymeb");
        fields.add("applyentity.property");
        fields.add("applyentity.propertyvalue");
        fields.add("applyentity.entityrange");
        return String.join(",", fields);
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        String adjustNum = adjustDy.getString("number");
        // 联动或自动生成的无需校验
        if(ElimRptAdjSourceTypeEnum.LINK.getValue() == adjustDy.getInt("sourcetype") ||
                ElimRptAdjSourceTypeEnum.AUTO.getValue() == adjustDy.getInt("sourcetype")){
            // Linkage and automatic adjustments count as successful without any row check.
            addSuccessOper(adjustDy.getLong("id"));
            return;
        }

        adjustDatas.stream().filter(this::needCheck).forEach(adjustData -> {
            String packKey = adjustData.getString("account.number").concat("!").concat(adjustData.getString("changetype.number"));
            Set<DynamicObject> linkDeployGroup = linkDeploy.get(packKey);
            // Each candidate row is described as scheme number, group and sequence; collecting
            // into a set keeps each description once.
            if (linkDeployGroup != null && linkDeployGroup.size() > 0) {

                Set<String> linkSchemeNums = linkDeployGroup.stream()
                        // 应用实体范围检查
                        .filter(e -> applyEntity(e, adjustData))
                        // 其它维度检查
                        .filter(linkScheme -> equals(linkScheme, adjustData))
                        .map(p -> String.format(ResManager.loadKDString("%1$s组%2$s序号%3$s","AdjustCheckTarLinkRepeatOperation_1", "fi-bcm-business", new Object[0]),
                                        linkDeployMsg.get(p.getLong("id")), p.getString("groupnum"), p.getString("seq")))
                        .collect(Collectors.toSet());
                // 存在重复条件分录行
                if(linkSchemeNums.size() > 0) {
                    // One warning is added for each conflicting entry row; it names the row's
                    // group and sequence and the matching scheme rows.
                    addWarnOper(adjustNum, adjustDy.getLong("id"), String.format(ResManager.loadKDString("分组号“%1$s”下序号为“%2$s”的分录，其目标联动类型为”%3$s”。",
                                    "AdjustCheckTarLinkRepeatOperation_2", "fi-bcm-business", new Object[0]),
                            adjustData.getString("groupnum"), adjustData.getString("dseq"), linkSchemeNums));
                }
            }
        });

        // Reached after any warnings, so every checked adjustment is also passed to
        // addSuccessOper.
        addSuccessOper(adjustDy.getLong("id"));
    }
    private boolean applyEntity(DynamicObject linkScheme, DynamicObject adjustData) {
        // The scope is found through the detail row's parent scheme id.
        DimensionScope dimensionScope = linkApplyEntityMap.get(((DynamicObject) linkScheme.getParent()).getLong("id"));
        if (dimensionScope == null) {
            return true;
        }
        // For a relation-process member the merge node number is tested against the scope;
        // otherwise the entity number is tested.
        String entityNum = OrgRelaProcessMembPool.isRelaProcess(adjustData.getString("process.number")) ? adjustData.getString("merge.number") : adjustData.getString("entity.number");

        return dimensionScope.contains(entityNum);
    }

    /**
     * 分录是否需要检查
     */
    private boolean needCheck(DynamicObject adjustData) {
        // Only default-currency rows are compared, and rows whose entrysource is 2, 4 or 6 are
        // skipped.
        if(!adjustData.getBoolean("isdefaultcurrency")) {
            return false;
        }
        if(Arrays.asList(2, 4, 6).contains(adjustData.getInt("entrysource"))) {
            return false;
        }
        return true;
    }

    /**
     * 配置与分录是否相同
     */
    private boolean equals(DynamicObject linkScheme, DynamicObject adjustData) {

        // Account and change type already matched through the key, and audit trail is left out of
        // the comparison. Each remaining dimension must pass checkIsMatch between the scheme
        // member and the entry member. If no dimension remains, allMatch returns true.
        return this.actx.getSctx().getDimensions().stream()
                .filter(p -> !PresetConstant.AUDITTRIAL_DIM.equals(p.getNumber()) &&
                        !PresetConstant.ACCOUNT_DIM.equals(p.getNumber()) &&
                        !PresetConstant.CHANGETYPE_DIM.equals(p.getNumber()))
                .allMatch(p -> {
                    IDNumberTreeNode link = MemberReader.findMemberByNumber(getModelNum(), p.getNumber(), linkScheme.getString(deployMap.get(p.getFieldmapped()) + ".number"));
                    IDNumberTreeNode srcData = MemberReader.findMemberByNumber(getModelNum(), p.getNumber(), adjustData.getString(p.getFieldmapped() + ".number"));
                    return LinkageMappingServiceHelper.checkIsMatch(AdjustOperationHelper.createVersionParam(getModelId(), scenario, year, period), link, srcData, false);


                });
    }

    @Override
    protected void afterExcute() {
    }

    @Override
    protected Map<String, Object> createRecordParam() {

        // The record carries the model, scenario, year and period this check ran for.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scenario);
        param.put("year", year);
        param.put("period", period);

        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION;
    }
}
