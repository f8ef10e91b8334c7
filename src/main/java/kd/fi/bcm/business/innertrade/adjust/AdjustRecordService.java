/*
 * Builds automatic inter-company elimination adjustments for one merge organization, scenario,
 * year and period from internal-trade data, handling the context's templates one at a time.
 * generateAdjustInfo checks that the organization may be changed and loads the active adjustment
 * settings grouped by template. It drops settings whose earlier output was hand-edited or touches
 * locked data, deletes the earlier automatic adjustments of the rest, and converts the survivors
 * into runtime models. generateAdjustDataBytmpl pairs each trade row with every setting of the
 * same business type, and buildAdjust turns each setting's rows into one balanced adjustment.
 * saveAdjustInfo persists adjustments, details and link mappings in one transaction, checks data
 * locks and syncs the unlocked ones, while the context's lock-stage table and hand-edit map
 * collect what the final result message reports.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustBuilder;
import kd.fi.bcm.common.adjust.AdjustHeadDyn;
import kd.fi.bcm.common.adjust.IAdjustEntry;
import kd.fi.bcm.common.adjust.IAdjustHead;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * 调整分录生成执行
 */
public class AdjustRecordService {
    /**
     * Static and shared by every instance; generateAdjustInfo starts its watch first and closes it
     * with infoEnd only after a successful run.
     */
    protected static WatchLogger log= BcmLogFactory.getWatchLogInstance(true, AdjustRecordService.class.getClass());

    /**
     * Formula text that marks a template entry as the balancing entry. Such entries take no amount
     * from trade data and are later filled with the difference that keeps their group balanced.
     */
    private static final String BN_FUN = "Bn()";

    /**
     * Run context supplied by the constructor. Besides the model, scenario, year, period and merge
     * organization ids, it holds the tables this class writes into: lock-stage schemes and
     * hand-edited settings.
     */
    private AdjustICContext ac;

    /**
     * The context is kept as given, not copied, so entries added here to its tables are visible to
     * the caller after generateAdjustInfo returns.
     */
    public AdjustRecordService(AdjustICContext adjustICContext) {
        this.ac = adjustICContext;
    }


    /**
     * 按模板逐个生成分录，组织级错误终止生成，模板级错误按执行来源跳过或终止
     *
     * @return
     */
    public Map<String, String> generateAdjustInfo() {
        log.startWatch();
        Map<String,String> result = new HashMap<>(16);
        // The merge organization is resolved once up front because its number is needed by the
        // period checks and by every log and error message below, including the outer catch block.
        IDNumberTreeNode orgMember = MemberReader.findMemberById(this.ac.getModelId(), "bcm_entitymembertree", this.ac.getMergeOrgId());
        int count = 0;
        try {
            // Organization-level checks throw before anything is loaded. The outer catch turns
            // them into a code -1 result, so no template is processed when a period is closed or
            // the flow is already submitted.
            checkOrgPeriodOpen(orgMember.getNumber());
            // A quote lock on this organization, scenario, year and period stops generation
            // entirely with a business error, handled by the outer catch like the period checks.
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(this.ac.getModelId(), this.ac.getScenarioId(), this.ac.getYearId(), this.ac.getPeriodId(), this.ac.getMergeOrgId());
            if (isQuoteLocked) {
                throw new KDBizException(String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，不能生成抵销分录：%s", "AdjustRecordService_6", "fi-bcm-business", new Object[0]), orgMember.getNumber()));
            }
            // 查询符合条件的生成分录设置
            this.ac.init();
            // Only settings of this model, of the context's templates and with status "1" are
            // loaded. The process filter is added only when process ids are given, so an empty
            // list means settings of every process.
            QFilter qFilter = new QFilter("model", "=", this.ac.getModelId());
            qFilter.and(new QFilter("templateid", "in", this.ac.getTmpIds()));
            qFilter.and(new QFilter("status", "=", "1"));
            if (!CollectionUtils.isEmpty(this.ac.getProcessIds())) {
                qFilter.and(new QFilter("process", "in", this.ac.getProcessIds()));
            }
            // The entity's field set is copied into a modifiable set so the entry sequence can be
            // requested explicitly. changeDynamicObjectToEntity reads that seq, and buildAdjust
            // later orders entries by it.
            Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
            fields = new HashSet<>(fields);
            fields.add("entryentity.seq");
            // Settings are grouped by template id. A template with no active setting has no key
            // and is skipped in the loop below.
            Map<Long, List<DynamicObject>> adjsettingMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_adjsetting", String.join(",", fields), new QFilter[]{qFilter})).collect(Collectors.groupingBy(d -> Long.valueOf(d.getLong("templateid"))));
            // Copies each list before removeSettingAndDelAdjust removes blocked settings from the
            // originals. This lets getResultMessage still find the names of the settings it
            // reports as locked or hand-edited.
            Map<Long, List<DynamicObject>> adjsettingAllMap = new HashMap(16);
            adjsettingMap.forEach((id, list) -> adjsettingAllMap.put(id, new ArrayList(list)));
            // The template count divides each progress step. For example, with 4 templates the
            // steps report 6, 12, 18 and 25 percent for every template; with more than 25
            // templates the first step reports 0 because of integer division.
            int tmplCount = this.ac.getTmpIds().size();

            for (Long tmpId : this.ac.getTmpIds()) {
                try {
                    // A null or empty setting list skips the template without touching its earlier
                    // adjustments.
                    List<DynamicObject> adjsettings = adjsettingMap.get(tmpId);
                    if (adjsettings != null && !adjsettings.isEmpty()) {
                        log.info(String.format("组织：%s，初始化AdjustICContext耗时", orgMember.getNumber()));
                        // Must precede conversion. It removes from adjsettings every setting whose
                        // earlier output must be kept, so those settings produce no new
                        // adjustment, and deletes the earlier automatic adjustments of the rest so
                        // regenerating does not duplicate them.
                        removeSettingAndDelAdjust(tmpId, adjsettings);
                        log.info(String.format("组织：%s，删除历史分录耗时", orgMember.getNumber()));
                        freshProcess(25 / tmplCount);
                        List<AdjustTmplSetting> tempSettingList = changeDynamicObjectToEntity(adjsettings);
                        log.info(String.format("组织：%s，初始化模版耗时", orgMember.getNumber()));
                        freshProcess(50 / tmplCount);
                        // Returns one report data object per trade row and matching setting. An
                        // empty list is allowed and makes saveAdjustInfo return 0.
                        List<AdjustReportData> adjustReportData = generateAdjustDataBytmpl(tempSettingList, tmpId);// 查询符合条件的交易数据，并转换
                        log.info(String.format("组织：%s，准备分录数据耗时", orgMember.getNumber()));
                        freshProcess(75 / tmplCount);
                        // Returns the number of adjustment heads built for this template, which is
                        // added to the running total shown in the result.
                        int adjCount = saveAdjustInfo(tmpId, adjustReportData);// 保存生成的分录：bcm_rptadjust
                        log.info(String.format("组织：%s，保存完分录数据耗时", orgMember.getNumber()));
                        freshProcess(100 / tmplCount);
                        // Only templates that finished without an exception add to the count.
                        count += adjCount;
                    }
                } catch (Exception e) {
                    // Template-level failure. With execute source "0", the error is prefixed with
                    // the template number and name, logged, and the loop goes on with the next
                    // template. With any other source it is rethrown, and the outer catch ends the
                    // whole run with code -1.
                    DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(this.ac.getModelId(), tmpId);
                    String message = e.getMessage();
                    if (templateInfo != null && "0".equals(this.ac.getExecuteSourceType())) {
                        message = String.format("%s %s %s", templateInfo.getString("number"), templateInfo.getString("name"), message);
                    }

                    if ("0".equals(this.ac.getExecuteSourceType())) {
                        log.error(String.format("组织 %s 生成分录发生错误：%s", orgMember.getNumber(), message));
                    } else {
                        throw new KDBizException(message);
                    }
                }
            }

            // Reached when every template either succeeded or was skipped under source "0", so
            // code "0" does not mean every template produced adjustments.
            result.put("code", "0");
            result.put("message", getResultMessage(count, adjsettingAllMap));
            log.infoEnd(String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
        } catch (Exception e) {
            // Org-level checks, query errors and rethrown template errors land here. The message
            // gets a localized failure prefix and the method returns at once, while the finally
            // block still reports 100 percent.
            log.error(String.format("组织 %s，生成分录发生错误,\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message", String.format(ResManager.loadKDString("生成分录失败：%s", "AdjustRecordHelper_03", "fi-bcm-business", new Object[0]), e.getMessage()));
            return result;
        } finally {
            // Progress always ends at 100 percent, whether the run succeeded or failed.
            freshProcess(100);
        }

        return result;
    }

    /**
     * 获取生成分录结果信息
     *
     * @param count
     * @param adjsettingMap
     * @return
     */
    private String getResultMessage(int count, Map<Long, List<DynamicObject>> adjsettingMap) {
        // Starts with the same success count that is logged at the end of generateAdjustInfo, then
        // appends one line per locked setting and a single line for all hand-edited settings.
        StringBuilder sb = new StringBuilder(String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
        if (!this.ac.getLockStageSchemes().isEmpty()) {
            // Each cell of the lock-stage table is keyed by template id and setting id, with the
            // set of locked stage-scheme pairs as value. A line is written only when both the
            // template info and the setting are found.
            this.ac.getLockStageSchemes().cellSet().forEach(cell -> {
                DynamicObject tmplInfo = this.ac.getTmplInfo().get(cell.getRowKey());
                // Looks the setting up in the unmodified copy of the settings, because it may
                // already have been removed from the working list.
                Optional<DynamicObject> optional = adjsettingMap.get(cell.getRowKey()).stream().filter(e -> ((Long) cell.getColumnKey()).equals(e.getLong("id"))).findFirst();
                if (optional.isPresent() && tmplInfo != null) {
                    sb.append("\n");
                    sb.append(String.format(ResManager.loadKDString("交易模板%1$s(%2$s)分录设置%3$s(%4$s)如下分阶段设置已锁定:%5$s，对应的分录不能删除或审核。", "AdjustRecordService_11", "fi-bcm-business", new Object[0]), tmplInfo.getString("name"), tmplInfo.getString("number"), optional.get().getString("name"), optional.get().getString("number"), String.join(",", cell.getValue().stream().map(p -> String.format("%s(%s)", p.p1, p.p2)).collect(Collectors.toSet())) ));
                }
            });
        }

        // These are settings skipped because an earlier adjustment of theirs was not created
        // automatically. Names are gathered in a set so one line lists them all, comma separated.
        if (!this.ac.getUnAutoAdjustLock().isEmpty()) {
            Set<String> settingName = new HashSet<>(16);
            this.ac.getUnAutoAdjustLock().forEach((tId, sId) -> {
                DynamicObject tmplInfo = this.ac.getTmplInfo().get(tId);
                Optional<DynamicObject> optional = adjsettingMap.get(tId).stream().filter(e -> sId.equals(e.getLong("id"))).findFirst();
                if (optional.isPresent() && tmplInfo != null) {
                    settingName.add(String.format(ResManager.loadKDString("交易模板%1$s(%2$s)分录设置%3$s(%4$s)", "AdjustRecordService_12", "fi-bcm-business", new Object[0]), tmplInfo.getString("name"), tmplInfo.getString("number"), optional.get().getString("name"), optional.get().getString("number")));
                }
            });
            // The line is appended only when at least one template and setting were found for the
            // recorded ids.
            if (!settingName.isEmpty()) {
                sb.append("\n");
                sb.append(String.format(ResManager.loadKDString("如下分录设置生成的分录存在手工修改，对应分录设置不能重新生成分录：%s。", "AdjustRecordService_13", "fi-bcm-business", new Object[0]), (CharSequence) String.join(",", settingName))) ;
            }
        }
        return sb.toString();
    }

    /**
     * 删除历史生成分录
     * @param tmpId
     * @param adjsettings
     */
    private void removeSettingAndDelAdjust(Long tmpId, List<DynamicObject> adjsettings) {

        // Looks up, in one query for all settings of the template, the earlier adjustments linked
        // to each setting for this period and merge organization.
        Map<Long, Pair<Boolean, Pair<Set<Long>, Set<Long>>>> pairMap = getAdjustInfo(adjsettings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        Set<Long> needDeleteAdjustIds = new HashSet<>(16);
        Iterator<DynamicObject> it = adjsettings.iterator();

        while (it.hasNext()) {
            DynamicObject setting = it.next();
            // A setting with no earlier linked adjustment has no entry in the map, so it is kept
            // and nothing is deleted for it.
            Pair<Boolean, Pair<Set<Long>, Set<Long>>> setPair = pairMap.get(setting.getLong("id"));
            if (setPair != null) {
                // Any earlier adjustment that is not of the automatic source type blocks
                // regeneration. The setting is dropped and recorded in the context so the result
                // message names it.
                if (setPair.p1) {
                    it.remove();
                    this.ac.getUnAutoAdjustLock().put(tmpId, setting.getLong("id"));
                } else if (checkLockAdjust(setting, setPair.p2.p2)) {
                    it.remove();
                } else {
                    // Only settings that pass both checks have their earlier automatic adjustments
                    // queued for deletion.
                    needDeleteAdjustIds.addAll(setPair.p2.p1);
                }
            }
            if (!needDeleteAdjustIds.isEmpty()) {
                deleteAdjustInfo(needDeleteAdjustIds);
            }
        }

    }

    /**
     * Progress is pushed only when the context has a consumer; without one these calls do nothing.
     */
    private void freshProcess(int percent) {
        if (this.ac.getTaskConsumer() != null) {
            this.ac.getTaskConsumer().accept(Integer.valueOf(percent));
        }
    }

    /**
     * 获取已生成只读分录以及自动生成分录key是分录设置，P1-是否包含不可重新生成分录，P2-P1-源分录设置生成的自动分录，P2已审核状态的自动分录
     * @param adjSettingIds
     * @return
     */
    private Map<Long, Pair<Boolean, Pair<Set<Long>, Set<Long>>>> getAdjustInfo(Set<Long> adjSettingIds) {
        Map<Long, Pair<Boolean, Pair<Set<Long>, Set<Long>>>> result = new HashMap(16);
        // Mappings of the inter-trade setting biz type tie an adjustment to the setting that
        // generated it. The filters keep only adjustments of this model, year, scenario, period
        // and merge entity, so runs for other periods or organizations are untouched.
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id,elim.sourcetype,elim.status,linkid", new QFilter[]{new QFilter("model", "=", this.ac.getModelId()), new QFilter("biztype", "=", LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType()), new QFilter("elim.year", "=", this.ac.getYearId()), new QFilter("elim.scenario", "=", this.ac.getScenarioId()), new QFilter("elim.period", "=", this.ac.getPeriodId()), new QFilter("elim.entity", "=", this.ac.getMergeOrgId()), new QFilter("linkid", "in", adjSettingIds)});
        if (mappings != null && !mappings.isEmpty()) {
            // Grouping by linkid gives one list per setting; settings without mappings get no
            // entry in the result.
            Map<Long, List<DynamicObject>> mappingMap = (Map) mappings.stream().collect(Collectors.groupingBy(e -> Long.valueOf(e.getLong("linkid"))));
            mappingMap.forEach((adjSettingId, list) -> {
                Set<Long> autoAdjustIds = new HashSet<>(16);
                Set<Long> auditAdjustIds = new HashSet<>(16);
                boolean isLock = false;

                for (DynamicObject m : list) {
                    // For example, a setting with three mapped adjustments (two automatic, one of
                    // them audited, and one manual) yields lock flag true, two automatic ids and
                    // one audited id.
                    if (m.getInt("elim.sourcetype") == ElimRptAdjSourceTypeEnum.AUTO.getValue()) {
                        autoAdjustIds.add(Long.valueOf(m.getLong("elim.id")));
                        if (RptAdjustStatusEnum.AUDIT.status().equals(m.getString("elim.status"))) {
                            auditAdjustIds.add(Long.valueOf(m.getLong("elim.id")));
                        }
                    } else {
                        // A non-automatic adjustment only sets the flag; its id is not collected,
                        // so such adjustments are never deleted here.
                        isLock = true;
                    }
                }

                result.put(adjSettingId, Pair.onePair(Boolean.valueOf(isLock), Pair.onePair(autoAdjustIds, auditAdjustIds)));
            });
        }

        return result;
    }

    /**
     * 检查分录对应的数据是否已被锁定
     * @param setting
     * @param adjustIds
     * @return
     */
    private boolean checkLockAdjust(DynamicObject setting, Set<Long> adjustIds) {
        // With no audited automatic adjustment there is nothing to check, so the setting is not
        // treated as locked.
        if (CollectionUtils.isEmpty(adjustIds)) {
            return false;
        }

        // The callback receives lock details from the helper and merges the locked stage pairs
        // into the context's table under this setting's template id and id, creating the set on
        // the first hit. It returns an empty string.
        Map<Long, HashBasedTable<Long, Long, List<String>>> checkResult = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(ResManager.loadKDString("内部交易-删除分录", "AdjustRecordService_10", "fi-bcm-business", new Object[0]), new AdjustOperationContext(this.ac.getModelId(), this.ac.getScenarioId(), this.ac.getYearId(), this.ac.getPeriodId()), adjustIds, pair -> {
            Set<Pair<String, String>> pairSet = this.ac.getLockStageSchemes().get(setting.getLong("templateid"), setting.getLong("id"));
            if (pairSet == null) {
                pairSet = new HashSet<>(pair.p2);
            } else {
                pairSet.addAll(pair.p2);
            }

            this.ac.getLockStageSchemes().put(setting.getLong("templateid"), setting.getLong("id"), pairSet);
            return "";
        });

        // A non-empty result map means at least one of the adjustments touches locked data. The
        // error is logged, and the caller drops the setting.
        if (!checkResult.isEmpty()) {
            log.error("维度组织已被锁定，checkResult：" + checkResult);
            return true;
        }

        return false;
    }

    /**
     * 删除历史分录
     *
     * @param adjustIds
     */
    private void deleteAdjustInfo(Set<Long> adjustIds) {
        // Deletes through the auto-adjust clear helper, scoped to this model, scenario, year and
        // period.
        OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust("innertrade:AdjustRecordServicedeleteAdjustInfo", this.ac.getModelId(), this.ac.getScenarioId(), this.ac.getYearId(), this.ac.getPeriodId(), new ArrayList<>(adjustIds));
        // A failed deletion throws, and the per-template catch in generateAdjustInfo either logs
        // or rethrows it. Either way, a template whose old adjustments could not be removed builds
        // no new ones.
        if (!operationResult.isSuccess()) {
            log.error(String.format("deleteAdjustInfo error, Message: %1$s   AllErrorInfo :%2$s ", operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
            throw new KDBizException(String.format("AdjustClearServiceHelper.batchDeleteAutoAdjust :Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
        }
    }

    /**
     * 转换成运行时模型
     *
     * @param adjsettings
     * @return
     */
    private List<AdjustTmplSetting> changeDynamicObjectToEntity(List<DynamicObject> adjsettings) {
        // Builds one runtime setting per loaded setting. Header fields come from the object, and
        // run-wide values (scenario, year, period, merge org, currency) come from the context, so
        // every setting of a run shares the same period and currency.
        List<AdjustTmplSetting> result = new ArrayList<>(16);

        for (DynamicObject dy : adjsettings) {
            AdjustTmplSetting adjustTmplSetting = new AdjustTmplSetting();
            adjustTmplSetting.setId(Long.valueOf(dy.getLong("id")));
            adjustTmplSetting.setModelId(Long.valueOf(dy.getLong("model.id")));
            adjustTmplSetting.setTemplateId(Long.valueOf(dy.getLong("templateid")));
            // The template number comes from the context's template info. When the template is not
            // found, it stays unset and is formatted into the adjustment description as such.
            DynamicObject tmplDyn = this.ac.getTmplInfo().get(Long.valueOf(dy.getLong("templateid")));
            if (tmplDyn != null) {
                adjustTmplSetting.setTemplateNumber(tmplDyn.getString("number"));
            }

            adjustTmplSetting.setScenarioId(this.ac.getScenarioId());
            adjustTmplSetting.setStatus(dy.getString("status"));
            adjustTmplSetting.setNumber(dy.getString("number"));
            adjustTmplSetting.setName(dy.getString("name"));
            adjustTmplSetting.setBusinessType(dy.getString("businesstype"));
            adjustTmplSetting.setJournalType(dy.getString("journaltype"));
            adjustTmplSetting.setProcessId(Long.valueOf(dy.getLong("process.id")));
            adjustTmplSetting.setDescription(dy.getString("description"));
            // 模板条件： 年月组织币别
            adjustTmplSetting.setYearId(this.ac.getYearId());
            adjustTmplSetting.setPeriodId(this.ac.getPeriodId());
            adjustTmplSetting.setMergeOrgId(this.ac.getMergeOrgId());
            adjustTmplSetting.setCurrencyId(this.ac.getCurrencyId());
            // islinkage later decides the link create type in buildAdjustHeader: 1 means
            // automatic, 0 means manual, and any other value means common.
            adjustTmplSetting.setLinkageType(dy.getInt("islinkage"));
            adjustTmplSetting.setAdjustCatalogId(Long.valueOf(dy.getLong("adjustcatalog.id")));
            // 分录明细
            Set<AdjustTmplSetting.Entry> entrySet = new HashSet<>(16);
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            if (entryentity != null && entryentity.size() > 0) {
                for (DynamicObject entry : entryentity) {
                    AdjustTmplSetting.Entry tmplEntry = new AdjustTmplSetting.Entry();
                    tmplEntry.setId(Long.valueOf(entry.getLong("id")));
                    tmplEntry.setAccount(Long.valueOf(entry.getLong("accountdyn.id")));
                    tmplEntry.setAccountNum(entry.getString("accountdyn.number"));
                    tmplEntry.setAccountType(entry.getString("accountclasstype"));
                    tmplEntry.setAudittrail(Long.valueOf(entry.getLong("audittraildyn.id")));
                    tmplEntry.setAudittrailNum(entry.getString("audittraildyn.number"));
                    tmplEntry.setAudittrailType(entry.getString("audittrailclasstype"));
                    tmplEntry.setDim1(Long.valueOf(entry.getLong("dim1dyn.id")));
                    tmplEntry.setDim1Num(entry.getString("dim1dyn.number"));
                    tmplEntry.setDim1Type(entry.getString("dim1classtype"));
                    tmplEntry.setDim2(Long.valueOf(entry.getLong("dim2dyn.id")));
                    tmplEntry.setDim2Num(entry.getString("dim2dyn.number"));
                    tmplEntry.setDim2Type(entry.getString("dim2classtype"));
                    tmplEntry.setDim3(Long.valueOf(entry.getLong("dim3dyn.id")));
                    tmplEntry.setDim3Num(entry.getString("dim3dyn.number"));
                    tmplEntry.setDim3Type(entry.getString("dim3classtype"));
                    tmplEntry.setDim4(Long.valueOf(entry.getLong("dim4dyn.id")));
                    tmplEntry.setDim4Num(entry.getString("dim4dyn.number"));
                    tmplEntry.setDim4Type(entry.getString("dim4classtype"));
                    tmplEntry.setDim5(Long.valueOf(entry.getLong("dim5dyn.id")));
                    tmplEntry.setDim5Num(entry.getString("dim5dyn.number"));
                    tmplEntry.setDim5Type(entry.getString("dim5classtype"));
                    tmplEntry.setDim6(Long.valueOf(entry.getLong("dim6dyn.id")));
                    tmplEntry.setDim6Num(entry.getString("dim6dyn.number"));
                    tmplEntry.setDim6Type(entry.getString("dim6classtype"));
                    tmplEntry.setDatasort(Long.valueOf(entry.getLong("datasortdyn.id")));
                    tmplEntry.setDatasortNum(entry.getString("datasortdyn.number"));
                    tmplEntry.setDatasortType(entry.getString("datasortclasstype"));
                    tmplEntry.setMultigaap(Long.valueOf(entry.getLong("multigaapdyn.id")));
                    tmplEntry.setMultigaapNum(entry.getString("multigaapdyn.number"));
                    tmplEntry.setMultigaapType(entry.getString("multigaapclasstype"));
                    tmplEntry.setChangetype(Long.valueOf(entry.getLong("changetypedyn.id")));
                    tmplEntry.setChangetypeNum(entry.getString("changetypedyn.number"));
                    tmplEntry.setChangetypeType(entry.getString("changetypeclasstype"));
                    tmplEntry.setEntity(entry.getString("entity"));
                    tmplEntry.setMycompany(entry.getString("mycompany"));
                    tmplEntry.setOpcompany(entry.getString("opcompany"));
                    // An entry holds a debit or a credit formula, and the debit text wins when
                    // both are set. The chosen text is either the balancing marker or a field id
                    // of the trade table.
                    String filed = StringUtils.isNotEmpty(entry.getString("debit")) ? entry.getString("debit") : entry.getString("credit");
                    tmplEntry.setDebit(entry.getString("debit"));
                    tmplEntry.setCredit(entry.getString("credit"));
                    // For example, an entry with debit "Bn()" is flagged as balancing and keeps an
                    // empty field set. An entry with credit "1001" gets the field set {"1001"},
                    // and its amount lands on the credit side.
                    tmplEntry.setBn(BN_FUN.equals(filed));
                    tmplEntry.setFieldIds(Sets.newHashSet());
                    tmplEntry.setSeq(Integer.valueOf(entry.getInt("seq")));
                    // The balancing entry also supplies the setting's audit trail, data sort and
                    // multi-GAAP. If a setting has several balancing entries, the last one
                    // iterated wins.
                    if (BN_FUN.equals(filed)) {
                        adjustTmplSetting.setAudittrailId(tmplEntry.getAudittrail());
                        adjustTmplSetting.setDatasortId(tmplEntry.getDatasort());
                        adjustTmplSetting.setMultigaapId(tmplEntry.getMultigaap());
                    } else {
                        Set<String> fieldSet = new HashSet<>(16);
                        fieldSet.add(filed);
                        tmplEntry.setFieldIds(fieldSet);
                    }

                    entrySet.add(tmplEntry);
                }
            }

            adjustTmplSetting.setEntryCol(entrySet);
            result.add(adjustTmplSetting);
        }

        return result;
    }

    /**
     * 按模板初始化，生成符合条件的分录
     *
     * @param tempSettingList
     * @param tmpId
     * @return
     */
    private List<AdjustReportData> generateAdjustDataBytmpl(List<AdjustTmplSetting> tempSettingList, Long tmpId) {
        // The year and period members are used only for their names in each adjustment name.
        IDNumberTreeNode yearNode = MemberReader.findMemberById(this.ac.getModel().p1, "bcm_fymembertree", this.ac.getYear().p1);
        IDNumberTreeNode periodNode = MemberReader.findMemberById(this.ac.getModel().p1, "bcm_periodmembertree", this.ac.getPeriod().p1);
        // <映射字段，维度编码>，仅非系统维度
        Map<String, String> cusDimMap = this.ac.getAllDims().values().stream().filter(e -> !e.getBoolean("issysdimension")).collect(Collectors.toMap(k -> k.getString("fieldmapped"), v -> v.getString("number")));
        // Trade data is queried per template for the context's model, entity, scenario, year,
        // period and currency. A null or empty table yields an empty list.
        IntrMergeParam param = new IntrMergeParam(this.ac.getModel(), tmpId, this.ac.getEntity(), this.ac.getScenario(), this.ac.getYear(), this.ac.getPeriod(), this.ac.getCurrency());
        IntrTable intrTable = QueryIntrDataHelper.queryIntrDataByParam(param);
        List<AdjustReportData> result = new ArrayList<>(16);
        if (intrTable != null && intrTable.getRows() != null && intrTable.getRows().size() > 0) {
            // Maps a head field's id text, or its number when the id is null, to the number used
            // as the key in row data. Later duplicates replace earlier ones.
            Map<String, String> fieldIdNumMap = (Map) intrTable.getHead().stream().collect(Collectors.toMap(e -> (e.getId()) == null ? e.getNumber() : e.getId().toString(), IntrField::getNumber, (e1, e2) -> e2));

            for (IntrRow row : intrTable.getRows()) {
                // Rows without a business type in INTR_001 cannot match any setting and are
                // skipped.
                if (row.getData().get("INTR_001") == null || !StringUtils.isNotEmpty((String) row.getData().get("INTR_001"))) {
                    continue;
                }
                String salerOrgNum = row.getData().get(IntrConstant.FIELD_ORG_NUMBER).toString();
                String buyerOrgNum = row.getData().get(IntrConstant.FIELD_IC_NUMBER).toString();
                String businessType = row.getData().get("INTR_001").toString();

                // 模板设置交易类型内存过滤
                Set<AdjustTmplSetting> settings = tempSettingList.stream().filter(e -> e.getBusinessType().equals(businessType)).collect(Collectors.toSet());

                // 循环生成分录
                for (AdjustTmplSetting adjustTmplSetting : settings) {
                    // One report data object is made per row and setting. Both organizations are
                    // resolved for each pairing, so an unknown seller or buyer number throws and
                    // ends this template.
                    AdjustReportData reportData = new AdjustReportData(adjustTmplSetting);
                    reportData.setRow(row);
                    // 组织按交易档案配置，金额方向按分录配置分别赋值和默认赋值
                    // 销售方
                    reportData.setSalerOrgId(findOrgIdByNum(salerOrgNum));
                    reportData.setSalerOrgNumber(salerOrgNum);
                    // 购买方
                    reportData.setBuyerOrgId(findOrgIdByNum(buyerOrgNum));
                    reportData.setBuyerOrgNumber(buyerOrgNum);
                    // The name format is "setting name(business type)_year_period"; only the first
                    // report data of a setting supplies the adjustment name in buildAdjust.
                    reportData.setAdjname(String.format("%s(%s)_%s_%s", adjustTmplSetting.getName(), businessType, yearNode.getName(), periodNode.getName()));
                    // 关联行ID
                    reportData.setReportRowId(row.getId());
                    // 报表字段<FIELD_ACCOUNT,Account>
                    reportData.setAccount(row.getData().get("Account") == null ? "" : row.getData().get("Account").toString());
                    reportData.setAudittrail(row.getData().get("AuditTrail") == null ? "" : row.getData().get("AuditTrail").toString());
                    // Custom dimension values are read from the row under the dimension number. A
                    // model without that custom dimension, or a null cell, gives an empty string,
                    // which getMemberIdBySign then uses for "$Cur".
                    reportData.setDim1(cusDimMap.containsKey("dim1") && row.getData().get(cusDimMap.get("dim1")) != null ? row.getData().get(cusDimMap.get("dim1")).toString() : "");
                    reportData.setDim2(cusDimMap.containsKey("dim2") && row.getData().get(cusDimMap.get("dim2")) != null ? row.getData().get(cusDimMap.get("dim2")).toString() : "");
                    reportData.setDim3(cusDimMap.containsKey("dim3") && row.getData().get(cusDimMap.get("dim3")) != null ? row.getData().get(cusDimMap.get("dim3")).toString() : "");
                    reportData.setDim4(cusDimMap.containsKey("dim4") && row.getData().get(cusDimMap.get("dim4")) != null ? row.getData().get(cusDimMap.get("dim4")).toString() : "");
                    reportData.setDim5(cusDimMap.containsKey("dim5") && row.getData().get(cusDimMap.get("dim5")) != null ? row.getData().get(cusDimMap.get("dim5")).toString() : "");
                    reportData.setDim6(cusDimMap.containsKey("dim6") && row.getData().get(cusDimMap.get("dim6")) != null ? row.getData().get(cusDimMap.get("dim6")).toString() : "");
                    reportData.setDatasort(row.getData().get("DataSort") == null ? "" : row.getData().get("DataSort").toString());
                    reportData.setMultigaap(row.getData().get("MultiGAAP") == null ? "" : row.getData().get("MultiGAAP").toString());
                    reportData.setChangetype(row.getData().get("ChangeType") == null ? "" : row.getData().get("ChangeType").toString());

                    // 按分录设置从交易数据取金额，赋值在借方或贷方
                    List<AdjustReportData.Entry> entries = new ArrayList<>(16);
                    // Each template entry yields one entry here, including balancing entries,
                    // which get no amount.
                    Set<AdjustTmplSetting.Entry> tmplEntrySet = adjustTmplSetting.getEntryCol();
                    tmplEntrySet.forEach(tmplEntry -> {
                        AdjustReportData.Entry entryData = new AdjustReportData.Entry(tmplEntry);
                        // Only non-balancing entries with a field id read an amount. For example,
                        // field id "1001" mapped to column "N1" with row value "250.5" puts 250.5
                        // on the entry's debit or credit.
                        if (!tmplEntry.isBn() && tmplEntry.getFieldIds() != null && tmplEntry.getFieldIds().stream().findFirst().isPresent()) {
                            String fieldId = tmplEntry.getFieldIds().stream().findFirst().get();
                            // A missing column or cell gives zero. Any value that is not numeric
                            // text also becomes zero, so the BigDecimal parse below never sees it.
                            Object amount = row.getData().getOrDefault(fieldIdNumMap.get(fieldId), BigDecimal.ZERO);
                            if (!NumberUtil.isNumeric(amount.toString())) {
                                amount = BigDecimal.ZERO;
                            }

                            // The side is taken from the template entry: a non-empty debit formula
                            // means debit, otherwise credit.
                            if (StringUtils.isNotEmpty(tmplEntry.getDebit())) {
                                entryData.setDebitAmount(new BigDecimal(amount.toString()));
                            } else {
                                entryData.setCreditAmount(new BigDecimal(amount.toString()));
                            }
                        }

                        entries.add(entryData);
                    });
                    if (entries.size() > 0) {
                        reportData.setEntries(entries);
                    }

                    // A setting without entries produces no report data for the row.
                    if (reportData.getEntries() != null && reportData.getEntries().size() > 0) {
                        result.add(reportData);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 从转组织中查询值
     *
     * @param orgNum
     * @return
     */
    private Long findOrgIdByNum(String orgNum) {
        // Organizations are looked up by number in the context's change-type ordered map. A
        // missing number or an id of -1 throws, which stops generation for the template.
        Pair<Long, String> pair = this.ac.getSortedOrgByChangeType().get(orgNum);
        if (pair == null || pair.p1 == -1L) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到可生成分录的组织：%s", "AdjustRecordHelper_06", "fi-bcm-business", new Object[0]), orgNum));
        }

        return pair.p1;
    }

    /**
     * 保存生成的分录、分录明细及关联关系，并检查数据锁定
     *
     * @param tmpId
     * @param reportDataList
     * @return 生成的分录数
     */
    private int saveAdjustInfo(Long tmpId, List<AdjustReportData> reportDataList) {
        // Null or empty input saves nothing and returns 0.
        if (reportDataList != null && reportDataList.size() != 0) {
            List<DynamicObject> adjustLingMapping = new ArrayList(16);
            Map<Long, Long> adjustToSettingMap = new HashMap(16);
            Map<Long, List<AdjustReportData>> adjusts = new HashMap(16);
            // Groups report data by setting id so that each setting becomes one adjustment head,
            // with each of its rows as an entry group.
            reportDataList.forEach(e2 -> adjusts.computeIfAbsent(e2.getTmplSetting().getId(), k -> new ArrayList(16)).add(e2));
            // One builder collects every head of this template. The code reads getCurrent right
            // after buildAdjust as the head just built for that setting.
            AdjustBuilder<IAdjustHead> adjustBuilder = new AdjustBuilder<>(this.ac.getModelId(), this.ac.getScenarioId(), this.ac.getYearId(), this.ac.getPeriodId(), AdjustHeadDyn::new);
            adjustBuilder.setCodeRuleFunc(String[]::new);
            adjusts.forEach((tmpSettingId, reportDatas) -> {
                if (!reportDatas.isEmpty()) {
                    buildAdjust(adjustBuilder, reportDatas);

                    // A head whose entries were all removed by failed checks gets no mappings.
                    // buildAdjust has also removed failed report data from reportDatas, so only
                    // rows that produced entries are linked.
                    if (!CollectionUtils.isEmpty(adjustBuilder.getCurrent().getEntrys())) {
                        DynamicObject head = (DynamicObject) adjustBuilder.getCurrent().getData();
                        genLinkAdjustMapping(this.ac.getModelId(), reportDatas.get(0).getTmplSetting().getId(), LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType(), head, adjustLingMapping);
                        // Maps adjustment id to setting id; after the lock check it is used to
                        // file lock details under the right setting.
                        adjustToSettingMap.put(adjustBuilder.getCurrent().getId(), reportDatas.get(0).getTmplSetting().getId());

                        // Each trade row used for the head gets its own trade-data mapping to that
                        // head.
                        for (AdjustReportData reportData : reportDatas) {
                            genLinkAdjustMapping(this.ac.getModelId(), reportData.getReportRowId(), LinkAdjustMappingEnum.INTER_TRADE_EXTDATA.getBizType(), head, adjustLingMapping);
                        }
                    }

                }
            });

            // buildDynamic returns the head objects and their detail objects per head. The heads
            // are numbered by batchSetNumbers before saving.
            Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> adjustPair = adjustBuilder.buildDynamic();
            if (!adjustPair.p1.isEmpty()) {
                AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", new ArrayList<>(adjustPair.p1));
                List<Long> elimDynaPks = adjustPair.p1.stream().map(e2 -> e2.getLong("id")).collect(Collectors.toList());
                // Heads whose link create type is automatic need linked adjustments built after
                // saving.
                List<Long> autoLinkElimDynaPks = adjustPair.p1.stream().filter(e2 -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e2.getString("linkcreatetype"))).map(e2 -> e2.getLong("id")).collect(Collectors.toList());

                //添加事务
                try (TXHandle tx = TX.required()) {
                    try {
                        DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                        // Heads are saved first, then details, then mappings, which reference the
                        // head objects built above.
                        SaveServiceHelper.save(elim.getDynamicObjectType(), adjustPair.p1.toArray(new Object[0]));
                        DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                        DynamicObject[] elimDatas = (DynamicObject[]) adjustPair.p2.values().stream().flatMap(e2 -> e2.stream()).toArray(e2 -> new DynamicObject[e2]);
                        // Detail sequence numbers are reset by the group-seq rule before the
                        // details are saved.
                        AdjustConvertUtil.batchResetSeq(Arrays.asList(elimDatas), true, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
                        SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDatas);
                        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
                        SaveServiceHelper.save(mapping.getDynamicObjectType(), adjustLingMapping.toArray(new Object[0]));
                        Map<Long, Long> linkAdjustMap = new HashMap(16);
                        if (autoLinkElimDynaPks.size() > 0) {
                            // Builds linkage adjustments for the automatic heads, then finds every
                            // adjustment whose linkage source is one of the new ids. Their ids
                            // join the list, and the map records linked id to source id.
                            LinkageMappingService.newObject(autoLinkElimDynaPks, EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage();
                            DynamicObjectCollection linkDyns = QueryServiceHelper.query("bcm_rptadjust", "id,linkagelinksource", (new QFilter("linkagelinksource", "in", elimDynaPks)).toArray());
                            if (!CollectionUtils.isEmpty(linkDyns)) {
                                for (DynamicObject linkDyn : linkDyns) {
                                    elimDynaPks.add(Long.valueOf(linkDyn.getLong("id")));
                                    linkAdjustMap.put(Long.valueOf(linkDyn.getLong("id")), Long.valueOf(linkDyn.getLong("linkagelinksource")));
                                }
                            }
                        }

                        // Lock details keyed by source adjustment, plus the set of ids to leave
                        // out of the sync.
                        Map<Long, Set<Pair<String, String>>> adjustLockInfo = new HashMap(16);
                        Set<Long> lockAdjustIds = new HashSet<>(16);


                        // The lock check covers both new and linked adjustments. For each reported
                        // lock, the callback marks the hit adjustment and both ends of any link
                        // pair touching it as locked, and files the lock pairs under the source
                        // adjustment id.
                        AdjustOperationHelper.batchCheckOlapDataLockByIds(ResManager.loadKDString("内部交易-生成分录", "AdjustRecordService_9", "fi-bcm-business", new Object[0]), new AdjustOperationContext(this.ac.getModelId(), this.ac.getScenarioId(), this.ac.getYearId(), this.ac.getPeriodId()), elimDynaPks, pair -> {
                            Long adjustId = ((IDynamicObjectModel) pair.p1).getBaseDataId("adjust");
                            lockAdjustIds.add(adjustId);
                            linkAdjustMap.entrySet().stream().filter(e2 -> e2.getKey().equals(adjustId) || e2.getValue().equals(adjustId)).forEach(e2 -> {
                                lockAdjustIds.add(e2.getKey());
                                lockAdjustIds.add(e2.getValue());
                            });
                            // A linked adjustment resolves to its source, so the lock details of
                            // both land on the same original head. For example, linked 20 with
                            // source 10 files its pairs under 10.
                            Long sourceAdjustId = linkAdjustMap.getOrDefault(adjustId, adjustId);
                            Set<Pair<String, String>> set = adjustLockInfo.get(sourceAdjustId);
                            if (set == null) {
                                set = new HashSet<>(pair.p2);
                            } else {
                                set.addAll(pair.p2);
                            }

                            adjustLockInfo.put(sourceAdjustId, set);
                            return "";
                        });
                        // Lock details move from adjustment ids to setting ids in the context
                        // table, merging with any pairs already stored for the same template and
                        // setting.
                        adjustLockInfo.forEach((adjustId, set) -> {
                            Long settingId = adjustToSettingMap.get(adjustId);
                            Set<Pair<String, String>> pairSet = this.ac.getLockStageSchemes().get(tmpId, settingId);
                            if (pairSet == null) {
                                pairSet = new HashSet<>(set);
                            } else {
                                pairSet.addAll(set);
                            }

                            this.ac.getLockStageSchemes().put(tmpId, settingId, pairSet);
                        });
                        // Locked adjustments stay saved but are left out; only the remaining ids
                        // are passed to doSysToMdd.
                        elimDynaPks.removeAll(lockAdjustIds);
                        if (!elimDynaPks.isEmpty()) {
                            AdjustCheckServiceHelper.doSysToMdd(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), elimDynaPks,true);
                        }
                    } catch (Throwable t) {
                        // Any exception or error rolls back the transaction and is logged, then
                        // rethrown as a business error carrying the full stack text.
                        tx.markRollback();
                        log.error("--AdjustRecordService.saveAdjustInfo--:\n" + ThrowableHelper.toString(t));
                        throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]);
                    }
                }
            }
            // Counts every head built, including heads left out of the sync because of locks.
            return adjustPair.p1.size();
        }
        return 0;
    }

    /**
     * 批量查询分录编码
     *
     * @param reportDataList
     * @return<组织编码&分录设置id，编码>
     */
    public Map<String, String> batchQueryElimNumber(List<AdjustReportData> reportDataList) {
        // Builds one key per distinct setting from the merge org number and the setting id, with a
        // null value; report data of the same setting collapse into one key.
        Map<String, String> result = new HashMap<>(16);
        reportDataList.forEach(r -> {
            result.put(this.ac.getMergeOrgNumber() + "&" + r.getTmplSetting().getId(), null);
        });
        int nullSize = result.size();
        if (nullSize > 0) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
            dy.set("createtime", TimeServiceHelper.now());
            // Numbers come in one batch of nullSize from the code rule of the report entity. A
            // null result or a wrong count throws.
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_intrreportentity", dy, null, nullSize);
            if (number == null || number.length != nullSize) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。",
                        "CheckRecordHelper_1", "fi-bcm-business", new Object[0]));
            }
            // Numbers are handed out in the key set's iteration order, so with two keys the first
            // key gets the first number and the second key gets the second.
            ArrayList<String> keys = Lists.newArrayList(result.keySet());
            for (int i = 0; i < nullSize; i++) {
                result.put(keys.get(i), number[i]);
            }
        }

        return result;
    }

    /**
     * These page dimensions are added to every head as common members with fixed ids; all other
     * model dimensions become spread dimensions.
     */
    private Set<String> commonDims = Sets.newHashSet(new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM});
    /**
     * Created lazily on the first balance check and then reused across the templates handled by
     * this instance.
     */
    private AdjustBalanceCheckService adjustBalanceCheckService;

    /**
     * 处理抵销分录信息（头部信息）
     *
     * @param reportData
     * @param adjustHead
     */
    private void buildAdjustHeader(AdjustReportData reportData, IAdjustHead adjustHead) {
        AdjustTmplSetting tmplSetting = reportData.getTmplSetting();
        // Every generated head starts as saved, with balance type balance, automatic source type,
        // check status "1" and link source 0.
        adjustHead.setStatus(RptAdjustStatusEnum.SAVE);
        adjustHead.setName(reportData.getAdjname());
        adjustHead.set("audittrail", tmplSetting.getAudittrailId());
        adjustHead.setBalancetype(BalanceTypeEnum.BALANCE);
        // With 1, saveAdjustInfo builds linked adjustments right after saving; 0 marks the head
        // manual; any other value marks it common.
        if (tmplSetting.getLinkageType() == 1) {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.AUTOCREATEADJUST);
        } else if (tmplSetting.getLinkageType() == 0) {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.MANUALCREATEADJUST);
        } else {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.COMMONADJUST);
        }
        adjustHead.setDescription(String.format(ResManager.loadKDString("交易底稿生成(%1$s)(%2$s)", "AdjustRecordHelper_09", "fi-bcm-business", new Object[0]), tmplSetting.getTemplateNumber(), tmplSetting.getNumber()));
        adjustHead.setEntity(tmplSetting.getMergeOrgId());

        // The business type comes from the number of the setting's process member.
        IDNumberTreeNode processMember = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(tmplSetting.getModelId()), tmplSetting.getProcessId());
        adjustHead.setBussnesstype(BusinessTypeEnum.searchByProcessNumber(processMember.getNumber()));
        adjustHead.set("journaltype", tmplSetting.getJournalType());
        adjustHead.set("checkstatus", "1");
        adjustHead.isMultiplecurrency(false);
        adjustHead.setSourceType(ElimRptAdjSourceTypeEnum.AUTO);
        adjustHead.set("entrysource", "0");
        adjustHead.set("linkagelinksource", 0);
        adjustHead.set("templatecatalog", tmplSetting.getAdjustCatalogId());
        // Common dimensions get sequences 0 to 4 in the fixed order year, period, scenario,
        // process, currency.
        int seq = 0;
        adjustHead.addCommonPageMemberDim((this.ac.getAllDims().get(PresetConstant.FY_DIM)).getLong("id"), tmplSetting.getYearId(), seq++);
        adjustHead.addCommonPageMemberDim((this.ac.getAllDims().get(PresetConstant.PERIOD_DIM)).getLong("id"), tmplSetting.getPeriodId(), seq++);
        adjustHead.addCommonPageMemberDim((this.ac.getAllDims().get(PresetConstant.SCENE_DIM)).getLong("id"), this.ac.getScenarioId(), seq++);
        adjustHead.addCommonPageMemberDim((this.ac.getAllDims().get(PresetConstant.PROCESS_DIM)).getLong("id"), tmplSetting.getProcessId(), seq++);
        adjustHead.addCommonPageMemberDim((this.ac.getAllDims().get(PresetConstant.CURRENCY_DIM)).getLong("id"), tmplSetting.getCurrencyId(), seq++);

        // Spread dimensions are numbered from 0 in the context's dimension map order, skipping the
        // five common ones.
        int seqspread = 0;
        for (String dim : this.ac.getAllDims().keySet()) {
            if (!this.commonDims.contains(dim)) {
                adjustHead.addSpreadMemberDim((this.ac.getAllDims().get(dim)).getLong("id"), seqspread++);
            }
        }

    }

    /**
     * 抵销数据与底稿主表、交易数据分录的关联
     */
    private void genLinkAdjustMapping(Long modelId, Long linkId, String bizType, DynamicObject elimInfo, List<DynamicObject> AdjustLingMapping) {
        // The new mapping is only collected into the list here; saveAdjustInfo saves it later
        // inside its transaction.
        DynamicObject rowDataMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
        rowDataMapping.set("model", modelId);
        rowDataMapping.set("linkid", linkId);
        rowDataMapping.set("elim", elimInfo);
        rowDataMapping.set("biztype", bizType);
        AdjustLingMapping.add(rowDataMapping);
    }

    /**
     * 整合借贷方分录，生成对应的抵销单，　生成抵销单主表和　抵销单明细
     */
    private void buildAdjust(AdjustBuilder<IAdjustHead> adjustBuilder, List<AdjustReportData> reportDatas) {
        // Holds report data whose entry group failed the checks. It is removed from the caller's
        // list at the end, so saveAdjustInfo does not map those rows.
        List<AdjustReportData> needDeleteAdjustReportData = new ArrayList<>(16);
        // The key is the lowercase number for system dimensions and the lowercase mapped field for
        // custom ones, such as "account" or "dim1". These match the signs used by
        // getMemberIdBySign and CHECK_DIM, and a duplicate key makes toMap throw.
        Map<String, String> dimNumbers = this.ac.getAllDims().values().stream().collect(Collectors.toMap((k) -> {
            return k.getBoolean("issysdimension") ? k.getString("number").toLowerCase() : k.getString("fieldmapped").toLowerCase();
        }, (v) -> {
            return v.getString("number");
        }));
        // 分录头按第一条数据生成
        adjustBuilder.newAdjustHead((adjustHead) -> {
            this.buildAdjustHeader(reportDatas.get(0), adjustHead);
            adjustHead.getId();
        });
        // Maps a group number to the report data and balancing entry used to balance that group;
        // putIfAbsent keeps the first balancing entry of a group.
        Map<String, Pair<AdjustReportData, AdjustReportData.Entry>> bnMap = new HashMap(16);
        AtomicInteger group = new AtomicInteger(1);

        for (AdjustReportData reportData : reportDatas) {
            reportData.getEntries().sort(Comparator.comparing((e) -> {
                return e.getTmplSettingEntry().getSeq();
            }));
            // Each report data is its own group: the first is "G1", the second "G2", and so on.
            String groupNum = "G" + group.getAndIncrement();
            // Once one entry of a group fails, the remaining entries of that group are skipped.
            AtomicBoolean addEntrySuccess = new AtomicBoolean(true);
            for (AdjustReportData.Entry entryData : reportData.getEntries()) {
                if (!addEntrySuccess.get()) {
                    continue;
                }
                // The balancing entry is remembered before the zero check, so it is still
                // available for balancing when its amounts are zero and it is not added here.
                if (entryData.getTmplSettingEntry().isBn()) {
                    bnMap.putIfAbsent(groupNum, Pair.onePair(reportData, entryData));
                }
                if (entryData.getDebitAmount().compareTo(BigDecimal.ZERO) == 0 && entryData.getCreditAmount().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                adjustBuilder.addEntry(groupNum, (head, entry) -> {
                    // A failed dimension check removes every entry of the group from the head,
                    // including entries added before it, and marks the report data for removal.
                    if (!buildAdjustEntry(head, entry, reportData, entryData, dimNumbers)) {
                        head.getEntrys().removeIf(e -> e.getGroupNum().equals(entry.getGroupNum()));
                        needDeleteAdjustReportData.add(reportData);
                        addEntrySuccess.set(false);
                    }
                });
            }
        }
        if (adjustBalanceCheckService == null) {
            adjustBalanceCheckService = new AdjustBalanceCheckService(this.ac.getModelId());
        }
        // The balance is checked on the dynamic form of the head just built; the callback gets a
        // group's key, rows and difference sum.
        Pair<DynamicObject, Collection<DynamicObject>> adjust = adjustBuilder.getCurrent().genDynamic();
        adjustBalanceCheckService.computeIfNoBalance(BalanceTypeEnum.BALANCE, adjust.p1, adjust.p2, e -> {
            Pair<AdjustReportData, AdjustReportData.Entry> pair = bnMap.get(e.getGroupKey());
            // A group that needs balancing but has no balancing entry stops the template with an
            // error.
            if(pair==null){
                throw new KDBizException(ResManager.loadKDString("分录设置未配置平衡数。",
                        "AdjustReportData_01", "fi-bcm-business", new Object[0]));
            }
            AdjustReportData.Entry entry = pair.p2;
            AdjustReportData reportData = pair.p1;
            Long bnAccountId = getMemberIdBySign(reportData, entry.getTmplSettingEntry(), "account", dimNumbers);
            // For an entry with only one side set, a credit-side entry receives the difference as
            // credit and a debit-side entry receives its negation as debit. For example, a
            // difference of 300 gives credit 300 or debit -300.
            boolean isDcBn = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(
                    MemberReader.findMemberById(reportData.getTmplSetting().getModelId(),"bcm_accountmembertree",bnAccountId)
                            .getProperty("drcrdirect"));
            BigDecimal diffSum = e.getDiffSum();
            if (isDcBn) {
                if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getCredit())) {
                    entry.setCreditAmount(diffSum);
                } else {
                    entry.setDebitAmount(diffSum.negate());
                }
            } else {
                if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getDebit())) {
                    entry.setDebitAmount(diffSum.negate());
                } else {
                    entry.setCreditAmount(diffSum);
                }
            }
            // The balancing entry joins the group of the last row of the unbalanced set.
            List<DynamicObject> rows = e.getRows();
            DynamicObject dy = rows.get(rows.size()-1);
            String groupnum = dy.getString("groupnum");
            // On success, the balance service resets the new entry's money direction. On failure,
            // the whole group is removed and its report data marked, as in the first pass.
            adjustBuilder.addEntry(groupnum, (head, adjustData) -> {
                if(buildAdjustEntry(head, adjustData, reportData, entry, dimNumbers)){
                    adjustBalanceCheckService.resetAdjustDataMoneyRedirect(adjustData.genDynamic());
                }else {
                    // 如果添加分录失败，把该组的分录明细删除
                    head.getEntrys().removeIf(en -> {
                        return en.getGroupNum().equals(groupnum);
                    });
                    needDeleteAdjustReportData.add(reportData);
                }
            });
        });
        // Removes failed report data from the caller's list so that no trade-row mapping is saved
        // for them.
        reportDatas.removeAll(needDeleteAdjustReportData);
    }

    /**
     * Fills an entry from the setting and the trade row, and returns whether it passes
     * checkAdjust. A member lookup that finds nothing throws instead of returning false.
     */
    private boolean buildAdjustEntry(IAdjustHead head, IAdjustEntry entry, AdjustReportData reportData, AdjustReportData.Entry entryData, Map<String, String> dimNumbers) {
        AdjustTmplSetting.Entry tmplSettingEntry = entryData.getTmplSettingEntry();
        // Audit trail, account, change type, multi-GAAP, data sort and dims 1 to 6 come through
        // getMemberIdBySign; entity and both companies come from the buyer or seller of the trade
        // row.
        entry.setAudittrailId(this.getMemberIdBySign(reportData, tmplSettingEntry, "audittrail", dimNumbers));
        entry.setEntity(this.getOrgIdByDimType(PresetConstant.ENTITY_DIM, reportData, entryData));
        entry.setMerge(reportData.getTmplSetting().getMergeOrgId());
        entry.setMyCompanyId(this.getOrgIdByDimType(PresetConstant.MYCOMPANY_DIM,reportData,entryData));
        entry.setInternalCompanyId(this.getOrgIdByDimType(PresetConstant.INTERNALCOMPANY_DIM,reportData,entryData));
        entry.setAccountId(this.getMemberIdBySign(reportData, tmplSettingEntry, "account", dimNumbers));
        entry.setChangeTypeId(this.getMemberIdBySign(reportData, tmplSettingEntry, "changetype", dimNumbers));
        entry.setCurrencyId(reportData.getTmplSetting().getCurrencyId());
        entry.setMultigaapId(this.getMemberIdBySign(reportData, tmplSettingEntry, "multigaap", dimNumbers));
        entry.setDataSort(this.getMemberIdBySign(reportData, tmplSettingEntry, "datasort", dimNumbers));
        entry.setDim1(this.getMemberIdBySign(reportData, tmplSettingEntry, "dim1", dimNumbers));
        entry.setDim2(this.getMemberIdBySign(reportData, tmplSettingEntry, "dim2", dimNumbers));
        entry.setDim3(this.getMemberIdBySign(reportData, tmplSettingEntry, "dim3", dimNumbers));
        entry.setDim4(this.getMemberIdBySign(reportData, tmplSettingEntry, "dim4", dimNumbers));
        entry.setDim5(this.getMemberIdBySign(reportData, tmplSettingEntry, "dim5", dimNumbers));
        entry.setDim6(this.getMemberIdBySign(reportData, tmplSettingEntry, "dim6", dimNumbers));
        entry.setDescription(reportData.getTmplSetting().getName());
        entry.setEntrySource(EntrySourceEnum.CHECKAUTOCREATE);
        entry.set("checkrecordentry", tmplSettingEntry.getId());
        entry.set("dseq", tmplSettingEntry.getSeq());

        // Amounts are the ones set by generateAdjustDataBytmpl or by the balancing callback.
        entry.setDebit(entryData.getDebitAmount());
        entry.setCredit(entryData.getCreditAmount());

        // Validates the dynamic form of the entry just filled.
        return checkAdjust(entry.genDynamic(), dimNumbers,reportData,tmplSettingEntry);
    }

    /**
     * 检查分录各维度成员是否为存储类型的明细节点，科目还须为抵消科目
     *
     * @param dyn 分录信息
     * @return 真-校验通过，假 校验不通过
     */
    private boolean checkAdjust(DynamicObject dyn,Map<String, String> dimNumbers,AdjustReportData reportData, AdjustTmplSetting.Entry tmplSettingEntry) {
        // Each checked dimension that exists in the model must resolve to a found leaf member of
        // real storage type, and the account must also be flagged as an offset account.
        String modelNum = MemberReader.findModelNumberById(this.ac.getModelId());
        for (String dimNum : CHECK_DIM) {
            if (dimNumbers.containsKey(dimNum)) {
                long memberId = dyn.getLong(dimNum);
                IDNumberTreeNode node = MemberReader.findMemberById(ac.getModelId(), MemberReader.getEntityNumberByDim(modelNum, dimNumbers.get(dimNum)), memberId);
                // For the account, isaccountoffset counts only when the property is present and
                // its text parses as true.
                if("account".equals(dimNum)){
                    boolean isaccountoffset = (node.getProperty("accountpart.isaccountoffset")!=null && Boolean.parseBoolean(node.getProperty("accountpart.isaccountoffset").toString()));
                    if(!(IDNumberTreeNode.NotFoundTreeNode!=node &&node.isLeaf() && isaccountoffset
                            && StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex()))){
                        log.error(String.format("分录明细被移除，科目不符合存储或者不共享的抵消明细节点，当前值：%s_%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s",node.getNumber(),node.getName(),node.isLeaf(),isaccountoffset,node.getStorageType(),reportData.getTmplSetting().getNumber(),reportData.getTmplSetting().getBusinessType(),tmplSettingEntry));
                        return false;
                    }
                }else {
                    // Other dimensions need only a found leaf member of real storage type.
                    if (!(IDNumberTreeNode.NotFoundTreeNode != node && node.isLeaf() && StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex()))) {
                        log.error(String.format("分录明细被移除，%s不符合存储或者不共享的明细节点，当前值：%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s",dimNumbers.get(dimNum),node.getNumber(),node.getName(),node.isLeaf(),node.getStorageType(),reportData.getTmplSetting().getNumber(),reportData.getTmplSetting().getBusinessType(),tmplSettingEntry));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Dimensions validated by checkAdjust, in this order; entity, companies and audit trail are
     * not checked there.
     */
    private final List<String> CHECK_DIM = Lists.newArrayList("account", "changetype", "datasort", "multigaap", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

    /**
     * 从交易数据中获取分录信息
     *
     * @param reportData
     * @param entrySetting
     * @param sign
     * @return
     */
    private Long getMemberIdBySign(AdjustReportData reportData, AdjustTmplSetting.Entry entrySetting, String sign, Map<String, String> dimNumbers) {
        // Returns 0 for a sign that is not a dimension of the model, so custom dimensions the
        // model lacks stay empty on the entry.
        Long id = 0L;
        if (!dimNumbers.containsKey(sign)) {
            return id;
        }
        Map<String, Object> data = reportData.getRow().getData();
        String modelNumber = MemberReader.findModelNumberById(this.ac.getModelId());
        String dimNumber = dimNumbers.get(sign);

        String accountNum;
        // Every branch follows the same rule. A linked type reads a member number from the trade
        // row column named by the entry's stored number; "$Cur" uses the row's own value of that
        // dimension; otherwise the fixed member id from the setting is used.
        if ("account".equals(sign)) {
            accountNum = entrySetting.getAccountNum();
            if (entrySetting.isLinkDim(entrySetting.getAccountType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                // For example, account number "$Cur" with row account "A100" resolves A100 in the
                // account dimension, while a fixed account returns the setting's account id
                // without any lookup.
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getAccount()).getId() : entrySetting.getAccount();
            }
        } else if ("audittrail".equals(sign)) {
            accountNum = entrySetting.getAudittrailNum();
            if (entrySetting.isLinkDim(entrySetting.getAudittrailType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getAudittrail()).getId() : entrySetting.getAudittrail();
            }
        } else if ("dim1".equals(sign)) {
            accountNum = entrySetting.getDim1Num();
            if (entrySetting.isLinkDim(entrySetting.getDim1Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim1()).getId() : entrySetting.getDim1();
            }
        } else if ("dim2".equals(sign)) {
            accountNum = entrySetting.getDim2Num();
            if (entrySetting.isLinkDim(entrySetting.getDim2Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim2()).getId() : entrySetting.getDim2();
            }
        } else if ("dim3".equals(sign)) {
            accountNum = entrySetting.getDim3Num();
            if (entrySetting.isLinkDim(entrySetting.getDim3Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim3()).getId() : entrySetting.getDim3();
            }
        } else if ("dim4".equals(sign)) {
            accountNum = entrySetting.getDim4Num();
            if (entrySetting.isLinkDim(entrySetting.getDim4Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim4()).getId() : entrySetting.getDim4();
            }
        } else if ("dim5".equals(sign)) {
            accountNum = entrySetting.getDim5Num();
            if (entrySetting.isLinkDim(entrySetting.getDim5Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim5()).getId() : entrySetting.getDim5();
            }
        } else if ("dim6".equals(sign)) {
            accountNum = entrySetting.getDim6Num();
            if (entrySetting.isLinkDim(entrySetting.getDim6Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim6()).getId() : entrySetting.getDim6();
            }
        } else if ("datasort".equals(sign)) {
            accountNum = entrySetting.getDatasortNum();
            if (entrySetting.isLinkDim(entrySetting.getDatasortType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDatasort()).getId() : entrySetting.getDatasort();
            }
        } else if ("multigaap".equals(sign)) {
            accountNum = entrySetting.getMultigaapNum();
            if (entrySetting.isLinkDim(entrySetting.getMultigaapType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getMultigaap()).getId() : entrySetting.getMultigaap();
            }
        } else if ("changetype".equals(sign)) {
            accountNum = entrySetting.getChangetypeNum();
            if (entrySetting.isLinkDim(entrySetting.getChangetypeType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getChangetype()).getId() : entrySetting.getChangetype();
            }
        }

        // An unresolved member (null, 0 or -1) throws with the setting number, entry seq and
        // dimension number, which ends the template.
        if ((id == null || id == 0L || id == -1L) && dimNumbers.containsKey(sign)) {
            throw new KDBizException(String.format(ResManager.loadKDString("分录设置[%1$s]第%2$s行[%3$s]维度未找到符合条件的具体成员。", "AdjustRecordService_5", "fi-bcm-business", new Object[0]), reportData.getTmplSetting().getNumber(), entrySetting.getSeq(), dimNumber));
        } else {
            if (id == null) {
                id = 0L;
            }
            return id;
        }
    }

    /**
     * 本方，对方，购买组织
     */
    private Long getOrgIdByDimType(String dimType, AdjustReportData reportData, AdjustReportData.Entry entryData) {
        // Entity type "1" picks the buyer; any other value picks the seller.
        if (PresetConstant.ENTITY_DIM.equals(dimType)) {
            String entityType = entryData.getTmplSettingEntry().getEntity();
            return "1".equals(entityType) ? reportData.getBuyerOrgId() : reportData.getSalerOrgId();
        } else if (PresetConstant.MYCOMPANY_DIM.equals(dimType)) {
            // Without a my-company dimension in the model, this field stays 0.
            if (this.ac.isExistsMyCompanyDim()) {
                String myCompanyType = entryData.getTmplSettingEntry().getMycompany();
                // 本方
                String myCompanyNum = "3".equals(myCompanyType) ? "MCNone" : ("1".equals(myCompanyType) ? reportData.getBuyerOrgNumber() : reportData.getSalerOrgNumber());
                IDNumberTreeNode mycompany = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.ac.getModelId()), DimTypesEnum.MYCOMPANY.getNumber(), myCompanyNum);
                if (mycompany.getId() == -1L) {
                    throw new KDBizException(String.format(ResManager.loadKDString("我方组织维度未找到成员：%s", "AdjustRecordHelper_07", "fi-bcm-business", new Object[0]), myCompanyNum));
                }
                return mycompany.getId();
            }
            return 0L;
        } else if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimType)) {
            String icCompanyType = entryData.getTmplSettingEntry().getOpcompany();
            // 根据来往组织类型获取 往来组织
            String myCompanyNum = "1".equals(icCompanyType) ? reportData.getBuyerOrgNumber() : ("2".equals(icCompanyType) ? reportData.getSalerOrgNumber() : "ICNone");
            IDNumberTreeNode icMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.ac.getModelId()), DimTypesEnum.INTERCOMPANY.getNumber(), myCompanyNum);
            if (icMember.getId() == -1L) {
                throw new KDBizException(String.format(ResManager.loadKDString("往来组织维度未找到成员：%s", "AdjustRecordHelper_08", "fi-bcm-business", new Object[0]), myCompanyNum));
            }
            return icMember.getId();
        }
        // Any other dimension type gives 0.
        return 0L;
    }

    /**
     * 公共维度成员
     *
     * @param objType
     * @param dimid
     * @param membid
     * @param seq
     * @return
     */
    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        // Builds a common-dimension row on the given type with dimension id, member id and
        // sequence.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", Integer.valueOf(seq));
        return dynaObj;
    }


    /**
     * Same shape for spread dimensions: dimension id, member id and sequence on the given type.
     */
    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", Integer.valueOf(seq));
        return dynaObj;
    }

    /**
     * 检查组织期间是否开启，是否已经提交
     */
    private void checkOrgPeriodOpen(String orgNum) {
        // Period-state checks apply only when model parameter CM012 is on; the submission check
        // below runs in every case.
        boolean periodManage = ConfigServiceHelper.getBoolParam(this.ac.getModelId(), "CM012");
        if (periodManage) {
            Pair<Boolean, Boolean> periodStatusPair = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(this.ac.getModelId(), orgNum, this.ac.getScenarioId(), this.ac.getYearId(), this.ac.getPeriodId());
            // Both the data period and the adjustment period must be open, and each closed one has
            // its own error.
            if (!periodStatusPair.p1) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。", "AdjustRecordService_2", "fi-bcm-business", new Object[0]), orgNum));
            }

            if (!periodStatusPair.p2) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织“%s”没有开启调整分录期间，操作失败。", "AdjustRecordService_3", "fi-bcm-business", new Object[0]), orgNum));
            }
        }

        // An organization whose default-currency flow has been submitted cannot get new
        // adjustments.
        if (AllInOneUtils.isSubmitted(this.ac.getModelId(), orgNum, this.ac.getScenarioId(), this.ac.getYearId(), this.ac.getPeriodId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并组织“%s”对应的智能合并默认币流程已提交，操作失败。", "AdjustRecordService_4", "fi-bcm-business", new Object[0]), orgNum));
        }
    }
}
