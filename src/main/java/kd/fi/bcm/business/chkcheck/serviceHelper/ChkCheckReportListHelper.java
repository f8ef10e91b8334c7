/*
 * Formats the cells of the check report list (bcm_chkreport), adds two template-text result
 * columns, applies batch notes to reports and checks or resolves the organization and template
 * used when jumping from a result. packageData turns a row's formula and result into a
 * TemplateTextItem, whose template expression is filled by keyed data entries, or reformats a few
 * plain columns by key. openBatchNoteView puts the selected ids into the page cache under
 * BATCH_NOTE_IDS, and batchNoteReports removes that entry only after a successful save.
 * batchNoteReports builds each note with appendNote. checkTemplateDistributionOrg and
 * convert2EffectiveOrg work from template distribution, report and entity member tree data.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListColumnContext;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.util.FormulaAnalyseUtil;
import kd.fi.bcm.business.chkcheck.util.NumberQuantileValueUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 勾稽报告列表帮助类
 */
public class ChkCheckReportListHelper {

    private static final Log LOG = LogFactory.getLog(ChkCheckReportListHelper.class);
    /**
     * Page cache key shared by openBatchNoteView, which stores the serialized ids, and
     * batchNoteReports, which removes them.
     */
    private static final String BATCH_NOTE_IDS = "batchNoteIds";
    /**
     * Full-width comma that appendNote places between the note text, the user name and the
     * timestamp.
     */
    private static final String COMMA = "，";

    /**
     * The template-text branch and the ColumnDesc branch are tested independently, so a source
     * matching both is handled by both, and the later setFormatValue wins.
     */
    public static void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListTemplateTextColumnDesc) {
            TemplateTextItem templateTextItem = new TemplateTextItem();
            List<Map<String, Object>> data = new ArrayList<>(10);
            String fieldKey = ((ListTemplateTextColumnDesc) e.getSource()).getFieldKey();
            String result = FormulaAnalyseUtil.getResult(e, fieldKey);
            String formula = FormulaAnalyseUtil.getFullFormula(e, fieldKey);

            // With no formula the cell gets an empty template and one placeholder entry with key
            // "r" and empty text, so it renders blank rather than failing.
            if (StringUtils.isEmpty(formula)) {
                templateTextItem.setTem("");
                Map<String, Object> map = new HashMap<>();
                map.put("key", "r");
                map.put("id", "rid");
                map.put("text", "");
                data.add(map);
            } else if (result.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")) {
                // 参数异常时，去掉异常类名前缀后直接显示异常信息
                templateTextItem.setTem(result.replace("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ", ""));
            } else if (ChkFormulaServiceHelper.isJudgeFormula(formula.toUpperCase(Locale.ENGLISH)) || ChkFormulaServiceHelper.hasXdmFormula(formula) || StringUtils.isEmpty(e.getRowData().getString("resultmap"))) {
                // 将公式与结果一一对应
                ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
                // The expression holds the keys that the data entries below fill in; each entry's
                // key comes from the model's formula-to-result mapping.
                templateTextItem.setTem(mapFormulaModel.getFormulaExpression());
                for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("key", entry.getKey());
                    map.put("id", e.getRowData().getLong("id"));
                    // An empty per-formula value falls back to the whole result string, so the raw
                    // result or message still shows in that slot.
                    if (StringUtils.isEmpty(entry.getValue())) {
                        map.put("text", result);
                    } else {
                        map.put("text", NumberQuantileValueUtil.change2QuantileValue(entry.getValue()));
                    }
                    data.add(map);
                }
            } else {
                // 结果值拆解
                String resultMap = e.getRowData().getString("resultmap");
                // UUIDs of the V formulas that do not reference @TMP. are passed on; if parsing
                // fails the set is empty and packaging still continues.
                Set<String> noTempFormulas = parseNoTempFormulas(formula);
                FormulaAnalyseUtil.packageFormulaResult(e, data, result, resultMap, fieldKey, templateTextItem, noTempFormulas);
            }
            // Set in every template branch, including the parameter-error branch where data stays
            // empty and only the message text is shown.
            templateTextItem.setData(data);
            e.setFormatValue(templateTextItem);
        }
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("chkformula.allowamount".equals(key)) {
                // The allowed amount is reformatted as a string by change2QuantileValueNoEndZero.
                String value = NumberQuantileValueUtil.change2QuantileValueNoEndZero(e.getRowData().get(key).toString());
                e.setFormatValue(value);
            }
            if ("calcresultexpr".equals(key)) {
                // calcresultexpr uses the variant that defaults to zero.
                String value = NumberQuantileValueUtil.change2QuantileValueDefault2Zero(e.getRowData().get(key).toString());
                e.setFormatValue(value);
            }
            if ("fulllformula".equals(key) || "fullrformula".equals(key)) {
                // Both full-formula columns are shown after transferXFromula converts the stored
                // text.
                String value = ChkCheckServiceHelper.transferXFromula(e.getRowData().get(key).toString());
                e.setFormatValue(value);
            }
            if ("note".equals(key) && StringUtils.isEmpty(e.getFormatValue().toString())) {
                // An empty note is shown as the localized text for "none" instead of a blank cell.
                e.setFormatValue(ResManager.loadKDString("无", "ChkCheckReportListHelper_1", "fi-bcm-business"));
            }
            // 存在转换后的中文公式时显示转换后的中文公式
            if ("chkformula.chineseformula".equals(key)) {
                // The value comes from the row field "chineseformula", not from the column key;
                // when it is empty the default format is kept.
                String chineseFormula = e.getRowData().getString("chineseformula");
                if (StringUtils.isNotEmpty(chineseFormula)) {
                    e.setFormatValue(chineseFormula);
                }
            }
        }
    }

    private static Set<String> parseNoTempFormulas(String formula) {
        try {
            VTFormula vtFormula = new VTFormula(formula);
            return vtFormula.getPair().p2.stream()
                .filter(f -> "V".equals(f.getName()) && !f.toString().contains("@TMP."))
                .map(IFormula::getUUID)
                .collect(Collectors.toSet());
        } catch (Exception e) {
            LOG.error("parseNoTempFormulas:", e);
            return Collections.emptySet();
        }
    }

    /**
     * 新增左、右等式结果两个模板文本列
     */
    public static void createListColumns(BeforeCreateListColumnsArgs e) {
        // One Tips instance is shared by both result columns.
        Tips tips = new Tips("text", "0");
        tips.setContent(new LocaleString(ResManager.loadKDString("非报表单元格设置的勾稽，不允许通过金额结果跳转。", "ChkCheckReportListHelper_10", "fi-bcm-business")));

        TemplateTextListColumn leftResultColumn = new TemplateTextListColumn();
        leftResultColumn.setListFieldKey("leftresultcol");
        leftResultColumn.setKey("leftresultcol");
        leftResultColumn.setCaption(new LocaleString(ResManager.loadKDString("左等式结果", "ChkCheckReportListHelper_2", "fi-bcm-business")));
        leftResultColumn.setContext(new ListColumnContext(null, false));
        leftResultColumn.setCtlTips(tips);

        TemplateTextListColumn rightResultColumn = new TemplateTextListColumn();
        rightResultColumn.setListFieldKey("rightresultcol");
        rightResultColumn.setKey("rightresultcol");
        rightResultColumn.setCaption(new LocaleString(ResManager.loadKDString("右等式结果", "ChkCheckReportListHelper_3", "fi-bcm-business")));
        rightResultColumn.setContext(new ListColumnContext(null, false));
        rightResultColumn.setCtlTips(tips);

        // The left column is inserted at index 4 and the right column at index 5, directly after
        // it; List.add with an index needs at least four columns already present.
        e.getListColumns().add(4, leftResultColumn);
        e.getListColumns().add(5, rightResultColumn);
    }

    /**
     * 打开批量批注视图
     */
    public static void openBatchNoteView(IFormPlugin plugin, IFormView view, Object[] ids) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_chkforcepassnote");
        showParameter.setCaption(ResManager.loadKDString("批量批注", "ChkCheckReportListHelper_4", "fi-bcm-business"));
        // The action id "btn_batchnote" is what the plugin's close callback receives when the
        // modal returns.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "btn_batchnote"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The selected ids are kept serialized in the page cache while the note dialog is open.
        view.getPageCache().put(BATCH_NOTE_IDS, ObjectSerialUtil.toByteSerialized(ids));
        view.showForm(showParameter);
    }

    /**
     * 批量批注
     */
    public static void batchNoteReports(IFormView view, Object[] ids, String note, long modelId, long cslschemeId) {
        // Null or empty ids make the call a no-op.
        if (!(ids == null || ids.length <= 0)) {
            DynamicObject[] reports = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("bcm_chkreport"));
            // No loaded reports is treated as a stale list, and the user is asked to refresh.
            if (reports == null || reports.length == 0) {
                throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。", "CheckUpChkReportPlugin_38", "fi-bcm-formplugin"));
            }
            boolean isNeedDealChkSts = false; //是否需要处理勾稽状态
            long senceId = 0L;
            long yearId = 0L;
            long periodId = 0L;
            List<DynamicObject> dyns = new ArrayList<>(10);
            for (DynamicObject r : reports) {
                // The note is always appended, never overwritten; appendNote can throw on the
                // 2000-character limit before anything is saved.
                r.set("note", appendNote(r.getString("note"), note, false));
                CHKCheckEffectEnum ce = CHKCheckEffectEnum.getCHKCheckEffectByIndex(r.getString("chkformula.chkeffecttype"));
                // Only reports whose formula effect type is NoteAndReport are switched to PASS and
                // collected for status handling; the rest only get the note.
                if (CHKCheckEffectEnum.NoteAndReport == ce) {
                    r.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
                    isNeedDealChkSts = true;
                    // These ids are overwritten on each match, so the scenario, year and period of
                    // the last matching report are used for the whole status update.
                    senceId = r.getLong("scenario.id");
                    yearId = r.getLong("year.id");
                    periodId = r.getLong("period.id");
                    dyns.add(r);
                }
            }

            // 日志服务
            ILogService logService = ServiceFactory.getService(ILogService.class);
            // Status handling and the save share one transaction, so a failure in either undoes
            // both.
            try (TXHandle txHandle = TX.required()) {
                try {
                    if (isNeedDealChkSts) {
                        ChkCheckStatusHelper.dealChkStsAfterChangeReport(modelId, senceId, yearId, periodId, cslschemeId, dyns.toArray(new DynamicObject[0]));
                    }
                    SaveServiceHelper.save(reports);
                    view.showSuccessNotification(ResManager.loadKDString("批量批注操作成功。", "ChkCheckReportListHelper_5", "fi-bcm-business"));
                } catch (Exception e1) {
                    // Rollback is marked before rethrowing a generic error; the page cache entry
                    // stays in place.
                    txHandle.markRollback();
                    LOG.error("-->批量批注操作失败:", e1);
                    throw new KDBizException(ResManager.loadKDString("批量批注操作失败。", "ChkCheckReportListHelper_6", "fi-bcm-business"));
                }
                // Reached only on success: the cached ids are dropped and one operation log entry
                // is written per report, using its formula number and name.
                view.getPageCache().remove(BATCH_NOTE_IDS);
                for (DynamicObject r : reports) {
                    AppLogInfo logInfo = OperationLogUtil.buildLogInfo(new OpNameMultiLangEnumBridge("批量批注", "ChkCheckReportListHelper_4", "fi-bcm-business", "Batch annotation"), new OPDescMultiLangEnumBridge("%1$s  %2$s，批量批注操作成功。", "ChkCheckReportListHelper_7", "fi-bcm-business", OPDescMultiLangEnumBridge.genBridgeArgs(r.getString("chkformula.number"), r.getString("chkformula.name"))), modelId, view.getModel().getDataEntityType().getName());
                    logService.addLog(logInfo);
                }
            }
        }
    }

    /**
     * Returns the note with an entry of the form newNote + "，" + user name + "，" + timestamp
     * (yyyy-MM-dd HH:mm:ss) + line separator. When overwriting, that entry replaces the old text;
     * otherwise it is appended to note. For example, note "A" and newNote "B" without overwrite
     * give "AB，<user>，<time>" plus a line break. An empty newNote yields "" when overwriting and
     * returns note unchanged otherwise.
     */
    public static String appendNote(String note, String newNote, boolean isOverwrite) {
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formatTime = LocalDateTime.now().format(dtFormat);
        String finalNote = null;

        if (isOverwrite) {
            finalNote = StringUtils.isEmpty(newNote) ? "" :
                    newNote + COMMA + RequestContext.get().getUserName() + COMMA + formatTime + System.lineSeparator();

        } else {
            finalNote = StringUtils.isEmpty(newNote) ? note :
                    note + newNote + COMMA + RequestContext.get().getUserName() + COMMA + formatTime + System.lineSeparator();
        }
        // The limit applies to the combined text, so appending even a short note to a long
        // existing one can fail.
        if (finalNote.length() > 2000) {
            throw new KDBizException(ResManager.loadKDString("批注长度超长，请检查。", "ChkCheckReportListHelper_8", "fi-bcm-business"));
        }
        return finalNote;
    }

    /**
     * 检查模板分配组织，模板未分配到组织且不存在对应报表时报错提示
     *
     * @param modelId      模型
     * @param sceneId      场景
     * @param fyId         年
     * @param periodId     期间
     * @param orgId        组织
     * @param ccyId        币种
     * @param tempId       模板
     */
    public static void checkTemplateDistributionOrg(long modelId, long sceneId, long fyId, long periodId, long orgId, long ccyId, long tempId) {

        // 检查模板是否分发到当前节点
        Set<Long> disTemplateByOrg = TemplateDistributionOrgUtil.getDisTemplateByOrg(modelId, orgId);

        // A template distributed to the organization needs no further check.
        if (disTemplateByOrg.contains(tempId)) {
            return;
        }

        //未分发到目标组织时，目标模板报表也不存在的情况需要提示
        DynamicObjectCollection reportCols = QueryServiceHelper.query("bcm_reportentity",
                "id,template.id",
                new QFilter[] {new QFilter("model", "=", modelId),
                        new QFilter("entity", "=", orgId),
                        new QFilter("scene", "=", sceneId),
                        new QFilter("fyear", "=", fyId),
                        new QFilter("period", "=", periodId),
                        new QFilter("currency", "=", ccyId),
                        new QFilter("template", "=", tempId)}, null);
        // The query already filters on the template, so this is true exactly when no matching
        // report exists for that model, organization, scenario, year, period and currency.
        boolean noDistribution = reportCols.stream().noneMatch((r) -> r.getLong("template.id") == (tempId));

        if (noDistribution) {
            throw new KDBizException(
                    ResManager.loadKDString("目标报表模板未分配到当前组织，无法跳转。", "ChkCheckReportListHelper_9",
                            "fi-bcm-business"));
        }

    }

    /**
     * 计算有效组织
     * @param orgId orgId
     * @param modelId modelId
     * @param scenarioId scenarioId
     * @param yearId yearId
     * @param periodId periodId
     * @param cslschemeId cslschemeId
     * @return 有效组织id
     */
    public static long convert2EffectiveOrg(long orgId, long modelId, long scenarioId, long yearId, long periodId, long cslschemeId) {
        // A cslschemeId of 0 means no scheme filter is applied.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        if (cslschemeId != 0L) {
            qFilter.and(new QFilter("cslscheme", QCP.equals, cslschemeId));
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
        QFilter qf;
        // For a shared member the copy-from id is the base; the query matches the base member and
        // every member copied from it.
        if (orgNode.isShare()) {
            qf = new QFilter("id", QCP.equals, orgNode.getCopyfromId()).or(new QFilter("copyfrom", QCP.equals, orgNode.getCopyfromId()));
        } else {
            qf = new QFilter("id", QCP.equals, orgNode.getId()).or(new QFilter("copyfrom", QCP.equals, orgNode.getId()));
        }
        Set<Long> orgIds = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{qFilter, qf})
                .stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        FilterOrgStructParam filterParam = new FilterOrgStructParam(modelId, scenarioId, yearId, periodId);
        // Keeps only the candidates that are effective in the merge structure for the given
        // scenario, year and period.
        Map<Long, String> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterParam, orgIds);
        if (!effectiveOrg.isEmpty()) {
            // Returns the first key in the map's iteration order when several organizations are
            // effective.
            return effectiveOrg.keySet().toArray(new Long[0])[0];
        }
        // With no effective organization, the base id (copy-from id for a shared member) is
        // returned.
        return orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();
    }
}
