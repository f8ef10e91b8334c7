/*
 * Generates investment elimination adjustment records for one model, scenario, year, period and
 * consolidation org, then replaces the old generated records with them. generate() runs a fixed
 * sequence in which each step fills shared fields that the next step reads. Relation models and
 * templates are loaded first, then crossed into calculation lines in calcPool, whose formulas are
 * parsed, evaluated and rounded. The lines are then turned into header and entry objects, balanced
 * per relation group, and saved in a single transaction after old records are deleted. Headers
 * that are balanced and not lock-blocked are then audited, and messages collect in errMsg.
 */
package kd.fi.bcm.business.invest.elimination;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustCheckBalanceContext;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.model.PChildFormulaLogInfo;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestCalContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * @Description: 投资抵销处理服务
 *
 */
public class InvElimGenerateService {

	/**
	 * Written to only for debug output in deleteOldRecord and for formula evaluation failures in
	 * doCalculate.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimGenerateService.class);

	/**
	 * Holds the ids of the run and also carries the currency, detail entity and
	 * holder-number-to-org-id map that are set before and during generate().
	 */
	private GenerateContext ctx;
	private List<InvElimTemplateModel> templates;
	private List<RelaModel> relaModels;

	/**
	 * Keys are the relation category code plus "_" plus the relation type, as built in
	 * buildRelaModels; buildCrossCalcModel looks up templates with the same key pattern from
	 * template.getRelaType().
	 */
	private HashMultimap<String, RelaModel> relaTypeAndModelMap;

	/**
	 * Lines are grouped by template id: buildCrossCalcModel adds them, parseCalcExpression and
	 * doCalculate set their status and value, and buildElimRecord reads them back per template.
	 */
	private CalcLinePool<InvCalcLine> calcPool = new CalcLinePool<>();
	/**
	 * Created in initCalService; parseCalcExpression registers expressions on it, so it must exist
	 * before step (5) of generate().
	 */
	private CalculateService calcService;
	/**
	 * 记录实际生成的分录头数量
	 */
	private int generatCount = 0;
	/**
	 * 模板ID
	 */
	private Collection<Long> templateIds;
	/**
	 * 错误信息
	 */
	private Set<String> errMsg = new HashSet<>();
	/**
	 * 投资抵销分录生成类型
	 */
	private int elimTemplateType = 1;
	/**
	 * 记录投资公司集合，用于过滤调整数据
	 */
	private Set<String> invCompanyNumSet = new HashSet<>(16);
	/**
	 * 指定要生成的工序
	 */
	private List<String> specifiedProcess = null;

	/**
	 * Stays null when model parameter CM012 is off, in which case checkAdjustPeriodStatus lets
	 * every org pass.
	 */
	private Set<String> adjustPerStaSet;

	/**
	 * Extendfrom keys of the template/relation pairs used in this run, filled only when
	 * elimTemplateType is 2; while empty, deleteOldRecord does not narrow old records by
	 * extendfrom.
	 */
	private Set<String> templateNum2RelaSet = new HashSet<>(2);

	/**
	 * Only builds the context and empty template and relation lists; nothing is queried until
	 * generate() is called.
	 */
	public InvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, long cslId, boolean isNeedMonitorDataStatus) {
		this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, cslId);
		this.templates = new ArrayList<>();
		this.relaModels = new ArrayList<>();
	}

	/**
	 * A null or empty templateIds means no template restriction, both when loading templates and
	 * when choosing old records to delete.
	 */
	public InvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, long cslId,
			boolean isNeedMonitorDataStatus, Collection<Long> templateIds) {
		this(modelId, scenarioId, fyId, periodId, unitId, cslId, isNeedMonitorDataStatus);
		this.templateIds = templateIds;
	}

	/**
	 * Returns this so it can be chained; the unit currency is the formula currency unless
	 * elimTemplateType is 2, and it also selects the rounding scale in getCurrencyPrecision, so it
	 * must be set before generate().
	 */
	public InvElimGenerateService addUnitCurrency(String number, long id) {
		this.ctx.setCurrencyInfo(number, id);
		return this;
	}

	private void addtemplateNum2Rela(InvElimTemplateModel templateModel, RelaModel relaModel) {
		// Keys are only tracked for detail-entity generation; a pair is not tracked when the
		// relation has no assigned templates and the template is link-only.
		if (this.elimTemplateType == 2) {
			if (relaModel.dispenseTmplIds.isEmpty() && templateModel.isOnlyLinked()) {
				return;
			}
			templateNum2RelaSet.add(packExtendFromKey(templateModel, relaModel));
		}
	}

	/**
	 * 设置类型
	 * 
	 * @param type 投资抵销分录生成类型
	 */
	public void setElimTemplateType(int type) {
		// Changes which org and process filters the queries use, so it must be called before
		// generate(); 1, 2 and 3 are the types tested in this class.
		this.elimTemplateType = type;
	}
	public void setSpecifiedProcess(List<String> process) {
		// When set, getProcesses returns a copy of this list instead of the type-based list, so
		// callers narrowing their copy cannot change it.
		this.specifiedProcess = process;
	}
	/**
	 * 设置明细单体
	 */
	public void setDetailEntity(Pair<Long, String> detailEntity) {
		// p1 is used as the execute org id of calculation lines and the formula context; p2 is the
		// entity number used in relation and old-record queries when elimTemplateType is 2.
		this.ctx.setDetailEntity(detailEntity);
	}

	/**
	 * 设置明细单体的货币
	 */
	public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
		// Its p2 is used as the formula currency in initCalService when elimTemplateType is 2.
		this.ctx.setDetailEntityCurrency(detailEntityCurrency);
	}

	/**
	 * @return Pair 第一个参数表示生成的凭证数，第二个表示错误消息（拼接后）。
	 */
	public Pair<Integer, String> generate() {
		// Every step depends on fields filled by the steps before it, so the order cannot change:
		// relations and templates feed buildCrossCalcModel, the calculate service must exist
		// before parsing, and the holding company map must be set before buildElimRecord reads it
		// for adjustment headers.
		initAdjustPeriodStatus();
		// (1)初始化所有投资关系，包括直接间接投资
		buildRelaModel();

		// (2)读取所有的投资模板配置
		buildElimTemplateModel();

		// (3)初始化投资币种
		initInvRelaCurrency();

		// (4)初始化公式计算服务
		initCalService();

		ctx.setInvestCompanyMap(queryHoldingCompany());
		// (5)构建，解析，计算公式。
		buildCalcExpression();

		// (6)根据计算出的数据创建抵销模板，并生成抵销记录
		buildElimRecord();

		dealErrorMsg();
		// generatCount is the number of headers kept before headers blocked by locked history are
		// removed, and the message is null when no error was collected.
		return Pair.onePair(generatCount, errMsg != null && !errMsg.isEmpty() ? Joiner.on("\n").join(errMsg) : null);
	}

	private void dealErrorMsg() {
		// Adds one message listing every org collected by checkAdjustPeriodStatus whose period was
		// not open; the set removes duplicates.
		if (errMsg == null) {
			errMsg = new HashSet<>();
		}
		if (!periodStatusOrgSet.isEmpty()) {
			errMsg.add(String.format(ResManager.loadKDString("（组织%s期间未开启，相关分录无法生成。）",
					"InvElimGenerateService_1", "fi-bcm-business", new Object[0]), String.join(",", periodStatusOrgSet.toArray(new String[0]))));
		}
	}

	private void initCalService() {
		// The currency passed to the context is the detail entity currency when elimTemplateType
		// is 2 and the unit currency otherwise; the properties and the default parameter handler
		// give formula evaluation access to the ids and to calcPool.
		CalContext calContext = new InvestCalContext(ctx.getModelNum(), ctx.getOrgUnitNumber(), ctx.getFyNum(),
				ctx.getPeriodNum(), ctx.getScenariodNum(),
				this.elimTemplateType == 2 ? this.ctx.getDetailEntityCurrency().p2 : getUnitCurrency());
		calContext.setProperty("cslscheme",
				getInvestFormulaContext().getCslschemeId());
		calContext.setProperty("model", this.ctx.getModelId());
		calContext.setProperty("modelId", this.ctx.getModelId());
		calContext.setProperty("yearId", this.ctx.getFyId());
		calContext.setProperty("periodId", this.ctx.getPeriodId());
		calContext.setProperty("scenarioId", this.ctx.getScenarioId());
		calContext.setProperty("orgId", this.ctx.getOrgUnitId());
		calContext.setProperty("orgUnitNumber", this.ctx.getOrgUnitNumber());
		calContext.setProperty("calcPool", calcPool);
		calContext.setDefaultParamHandle(new InvestDefaultFormulaValueHandler(calContext, calcPool));
		this.calcService = new CalculateService(calContext);
	}

	/**
	 * Maps elimination process numbers to base process numbers, for example ERpt to Rpt; CS also
	 * maps to Rpt.
	 */
	protected static final Map<String, String> processMap = new HashMap<String, String>(16);
	static {
		processMap.put("EIRpt", "IRpt");
		processMap.put("ERAdj", "RAdj");
		processMap.put("ERpt", "Rpt");

		processMap.put("CS", "Rpt");

	}

	private String getUnitCurrency() {
		return this.ctx.getUnitCurrency();
	}

	private void buildCalcExpression() {
		// Lines must exist before parsing, and every expression must be registered before
		// doCalculate runs the batch calculation.
		buildCrossCalcModel();
		parseCalcExpression();
		doCalculate();
	}
	private void initAdjustPeriodStatus() {
		// When CM012 is on, org numbers from the entity tree range of the current org are checked,
		// and only those whose entrystatus period is open are kept.
		boolean needAdjustPeriodStatus = ConfigServiceHelper.getBoolParam(ctx.getModelId(),
				"CM012");
		if (needAdjustPeriodStatus) {
			Set<String> orgNums = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
					ctx.getOrgUnitId(), ctx.getOrgUnitNumber(), 50, Long.toString(ctx.getModelId()),
					DetailTypeEnum.MEMBERPERM);
			adjustPerStaSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(), orgNums,
					ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "entrystatus");
		}
	}

	private boolean checkAdjustPeriodStatus(String orgNum) {
		// A failing org is recorded in periodStatusOrgSet for the final message; because it is a
		// set, repeated failures report the org once.
		if (adjustPerStaSet == null || adjustPerStaSet.contains(orgNum)) {
			return true;
		}
		periodStatusOrgSet.add(orgNum);
		return false;
	}

	private Map<Boolean, Set<String>> collectNotCreateTemplateData() {
		// 查询手工维护过的投资抵销分录，其对应的模板关系不再重新生成
		QFilter auditQf = new QFilter("adjust.sourcetype",
				QCP.equals, ElimRptAdjSourceTypeEnum.MANUAL.getValue()+"");
		auditQf.and("entrysource",QCP.equals, "5");
		// Type 3 filters on the holder numbers gathered in invCompanyNumSet plus the current org,
		// type 2 filters on the detail entity, and type 1 filters on the current org; any other
		// type adds no process filter.
		if (elimTemplateType == 3) {
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet,
					Sets.newHashSet(ctx.getOrgUnitNumber())));
		} else if (elimTemplateType == 2) {
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(),
					Collections.singleton(ctx.getDetailEntity().p2), null));
		} else if (elimTemplateType == 1) {
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), null,
					Sets.newHashSet(ctx.getOrgUnitNumber())));
		}
		Set<Long> adjustIdSet = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(), ctx.getScenarioId(),
				ctx.getFyId(), ctx.getPeriodId(), null, Collections.singletonList(auditQf));

		Map<Boolean, Set<String>> templateNum2RelaMap = new HashMap<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryNoCreateInvAdj", "bcm_rptadjust",
				"id,extendfrom,process", new QFilter("id", QCP.in, adjustIdSet).toArray(), null)){
			// Rows without extendfrom are ignored; the true key holds keys of
			// consolidation-process records, which have the form number(process), and the false
			// key holds number(holder->investee) keys.
			ds.forEachRemaining(row -> {
				String extendfrom = row.getString("extendfrom");
				if (StringUtils.isEmpty(extendfrom)) {
					return;
				}
				// 按是否投资合并工序分组
				templateNum2RelaMap.computeIfAbsent(	OrgRelaProcessMembPool.isRelaProcess(row.getString("process")), k -> new HashSet<>(16)).add(extendfrom);
			});
		}
		return templateNum2RelaMap;
	}

	/**
	 * 根据模板生成抵销记录。
	 */
	private void buildElimRecord() {

		// 收集投资关系涉及的公司编码
		Set<String> companyNums = new HashSet<>();
		// Both holder and investee numbers of every relation are passed to the context before any
		// entry is built from it.
		relaModels.forEach(r -> {
			companyNums.add(r.holdCompanyNum);
			companyNums.add(r.invCompanyNum);
		});
		ctx.initMyOrICCompany(companyNums);

		List<DynamicObject> elims = new ArrayList<>();
		List<DynamicObject> elimEntries = new ArrayList<>();
		List<Long> notBalanceElimIds = new ArrayList<>(16);

		// Collects ids of headers created for templates whose balance type is UNBALANCE.
		List<Long> templateUnbalanceElimIds = new LinkedList<>();
		Set<String> relaMap = new HashSet<>();
		Set<Long> noCreate = new HashSet<>();
		// In debug mode, lines with zero values still produce entries, and templates whose values
		// are all zero still get headers.
		boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
		// 手工维护过的分录对应的模板关系，不再生成
		Map<Boolean, Set<String>> filterTempateMap = collectNotCreateTemplateData();
		for (InvElimTemplateModel template : templates) {
			// 投资合并工序的模板，已存在手工维护的分录时跳过
			boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
			// A consolidation-process template with a manually maintained record is skipped as a
			// whole, since its key does not depend on the relation.
			if (isMerge && filterTempateMap.getOrDefault(true, Collections.emptySet()).contains(packExtendFromKey(template, null))) {
				continue;
			}
			List<DynamicObject> groupElimEntries = new ArrayList<>();
			// An empty result means no relation of the template's type passed checkBindTemplate in
			// buildCrossCalcModel.
			Collection<InvCalcLine> entries = calcPool.searchByTmpId(template.getTemplateId());
			if (CollectionUtil.isEmpty(entries)) {
				continue;
			}
			// 记录当前模板的计算日志
			InvestFormulaLog.createLogPoint(InvFormulaLogTypeEnum.InvTemplateFormulaLog.getLogType(), ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
					ctx.getPeriodId(), ctx.getOrgUnitId(), template.getTemplateId());
			// Lines with errors are always logged; zero or null lines are logged as tips only when
			// DebugServiceHelper.isDebugModel() is true.
			entries.forEach(l -> {
				if (l.hasError) {
					InvestFormulaLog.addErrorLog(l.relaModel.getCategorized(), l.relaModel.getRelationType(),
							l.relaModel.holdCompanyNum, l.relaModel.invCompanyNum, "", "#" + l.seq,
							l.ruleExpr, l.debugFormula);
				} else if (DebugServiceHelper.isDebugModel() && (l.value == null || BCMConstant.Zero.compareTo(l.value) == 0)) {
					InvestFormulaLog.addTipLog(l.relaModel.getCategorized(), l.relaModel.getRelationType(),
							l.relaModel.holdCompanyNum, l.relaModel.invCompanyNum, "", "#" + l.seq,
							l.ruleExpr, l.debugFormula);
				}
			});
			// Closes the log point opened for this template, so the logs of the next template are
			// kept apart.
			InvestFormulaLog.removeLogPoint();
			// A template with no non-zero value yields nothing outside debug mode, but its
			// collected group entries are still flushed below.
			if (isDebugModel
					|| entries.stream().anyMatch(l -> l.value != null && l.value.compareTo(BCMConstant.Zero) != 0)) {

				// Balance state is reset for each template; balanceLine is the line that will
				// absorb the debit/credit difference of the current relation group.
				InvCalcLine balanceLine = null;
				InvCalcLine debitBalanceLine = null;
				InvCalcLine creditBalanceLine = null;
				BigDecimal debitSum = BCMConstant.Zero;
				BigDecimal creditSum = BCMConstant.Zero;
				DynamicObject elim = null;
				BalanceTypeEnum balanceType = template.getBalanceType();
				// 未启用投资调整抵销模板时，整个模板共用一个分录头
				if (!template.isUsedInvAdjElimTmpl()) {
					elim = createElimDyAndCollect(elims, templateUnbalanceElimIds, template, balanceType);
				}

				// groupNum numbers the relation groups inside one header, and seq numbers the
				// entries inside a group, starting from 1.
				int groupNum = 1;
				int seq = 1;
				boolean isValidated = false;
				relaMap.clear();
				for (InvCalcLine line : entries) {
					// 只针对非投资合并分录
					if (!isMerge && filterTempateMap.getOrDefault(false, Collections.emptySet())
								.contains(packExtendFromKey(template, line.relaModel))) {
						continue;
					}
					// A new holder|investee pair marks a relation switch; this relies on
					// buildCrossCalcModel adding all lines of one relation together. On the very
					// first line balanceLine is null and both sums are zero, so handleBalanceLine
					// adds nothing.
					if (relaMap.add(line.relaModel.holdCompanyNum + "|" + line.relaModel.invCompanyNum)) {
						seq = handleBalanceLine(balanceLine, debitSum, creditSum, notBalanceElimIds, elim,
								groupElimEntries, template, seq, groupNum, template.isUsedInvAdjElimTmpl());
						// 切换投资关系时新建分录头或新增分组
						if (template.isUsedInvAdjElimTmpl()) {
							// The previous relation's header has already been balanced above, so a
							// fresh header is started for this relation and its group counter
							// restarts at 1.
							elim = createElimDyAndCollect(elims, templateUnbalanceElimIds, template, balanceType);
							// 调整工序时，分录头组织取投资公司
							if (InvProcessEnum.getAllADJNumber().contains(template.getProcess())) {
								// For adjustment processes the header's entity and belong org are
								// the holder's org id from the map built by queryHoldingCompany.
								elim.set("entity", ctx.getInvestCompanyMap().get(line.relaModel.holdCompanyNum));
								elim.set("belongorg", ctx.getInvestCompanyMap().get(line.relaModel.holdCompanyNum));
							}
							groupNum = 1;
						} else if (isValidated) {
							// Only a group that produced a value moves the group number on; its
							// entries are renumbered and moved into the output list.
							groupNum++;
							if (!CollectionUtils.isEmpty(groupElimEntries)) {
								dealGroupElimEntriesOrder(groupElimEntries);
								elimEntries.addAll(groupElimEntries);
								groupElimEntries.clear();
							}
						}
						seq = 1;
						isValidated = false;
						debitSum = BCMConstant.Zero;
						creditSum = BCMConstant.Zero;
					}
					if (elim != null) {
						// With a shared header the key is rewritten on every line, so the last
						// relation's key remains unless the process is a consolidation process,
						// whose key does not depend on the relation.
						elim.set("extendfrom", packExtendFromKey(template, line.relaModel));
						boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(elim.getString("process"));
						// Balance lines have a null value here, because doCalculate skips them, so
						// they never enter this branch.
						if (line.value != null && (line.value.compareTo(BCMConstant.Zero) != 0 || isDebugModel)) {
							isValidated = true;
							// 非投资合并时，期间未开启的组织不生成分录
							if (!hasMerge && !checkAdjustPeriodStatus(
									line.getEntry().isFillInvestCompany() ? line.getRelaModel().getHoldCompanyNum()
											: line.getRelaModel().getInvCompanyNum())) {
								noCreate.add(elim.getLong("id"));
								continue;
							}

							DynamicObject entry = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, line, template,
									elim, seq++, String.valueOf(groupNum));
							// Entries without a valid entity are dropped and do not count toward
							// the debit or credit sums.
							if (entry != null && LongUtil.isvalidLong(entry.get("entity"))) {
								entry.set("merge", elim.get("entity"));
								groupElimEntries.add(entry);
								// A dc of 0 adds to the debit sum and any other dc adds to the
								// credit sum; handleBalanceLine uses the same convention.
								if (line.entry.getDc() == 0) {
									debitSum = debitSum.add(line.value);
								} else {
									creditSum = creditSum.add(line.value);
								}
							}
						}
					}
					// 记录平衡行
					if (line.entry.isBalanceLine()) {
						balanceLine = line;
						if (line.entry.getDc() == 0) {
							debitBalanceLine = line;
						} else {
							creditBalanceLine = line;
						}
					}
					// 借贷方都有平衡行时，由金额较小的一方调平
					if (debitBalanceLine != null && creditBalanceLine != null) {
						// The side with the smaller sum absorbs the difference: debit 30 and
						// credit 50 give diff 20 > 0, so the debit balance line is used and later
						// gets 50 - 30 = 20.
						BigDecimal diff = creditSum.subtract(debitSum);
						if (diff.compareTo(BCMConstant.Zero) > 0) {
							balanceLine = debitBalanceLine;
						} else {
							balanceLine = creditBalanceLine;
						}
					}
				}
				// 每个模板需要对最后一个投资关系行进行平衡
				seq = handleBalanceLine(balanceLine, debitSum, creditSum, notBalanceElimIds, elim, groupElimEntries,
						template, seq, groupNum, true);
				// Removes the last appended header when the final relation group produced no
				// value.
				deleteInvalidateElimRecord(template, elims, isValidated);
			}
			if (!CollectionUtils.isEmpty(groupElimEntries)) {
				dealGroupElimEntriesOrder(groupElimEntries);
				elimEntries.addAll(groupElimEntries);
			}
		}
		// 非调试模式下，0分录需要删除
		if (!isDebugModel) {
			// Outside debug mode, entries whose debit and credit are both zero are dropped.
			elimEntries.removeIf(
					item -> BCMConstant.Zero.compareTo(item.getBigDecimal("debit")) == 0 && BCMConstant.Zero.compareTo(item.getBigDecimal("credit")) == 0);
		}
		// The width is the digit count of the entry total, so 120 entries give width 3 and dseq 7
		// becomes "007".
		int size = String.valueOf(elimEntries.size()).length();
		Set<Long> hasEntryHeaderIds = new HashSet<>(16);
		for (DynamicObject elimEntry : elimEntries) {
			hasEntryHeaderIds.add(elimEntry.getLong("adjust"));
			// 格式化序号
			elimEntry.set("dseq", formatSeq(size, elimEntry.getInt("dseq")));
		}
		// 因期间未开启而未生成分录的分录头也保留
		hasEntryHeaderIds.addAll(noCreate);
		elims.removeIf(item -> !hasEntryHeaderIds.contains(item.getLong("id")));
		elimEntries.removeIf(elimEntry -> noCreate.contains(elimEntry.getLong("adjust")));
		this.generatCount = elims.size();

		// Any exception marks the transaction for rollback and is rethrown, so deletion of old
		// records and the new saves succeed or fail together.
		try (TXHandle txHandle = TX.required()) {
			try {
				// 先删除旧分录
				Map<String, String> noNeedCreateSet = deleteOldRecord();

				// 不能重新生成的抵销
				Set<Long> noNeedCreatePkSet = new HashSet<>(16);

				// The context groups the entries by header id; both the repair and the balance
				// check below read from it.
				AdjustCheckBalanceContext adjustCheckBalanceContext = new AdjustCheckBalanceContext(ctx.getModelId(), elims, elimEntries);

				if (!elims.isEmpty() && !elimEntries.isEmpty()) {
					for (DynamicObject elim : elims) {
						if (noNeedCreateSet.containsKey(elim.getString("extendfrom"))) {
							// 历史分录已锁定，不能重新生成
							noNeedCreatePkSet.add(elim.getLong("id"));
							continue;
						}
						// Each kept header's belong orgs are repaired from its own entries, and
						// its entry sequence is reset before saving.
						AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(elim, adjustCheckBalanceContext.getAdjustDataDys().get(elim.getLong("id")), false);
						AdjustConvertUtil.resetSeq(adjustCheckBalanceContext.getAdjustDataDys().get(elim.getLong("id")));
					}
				}
				if (!elimEntries.isEmpty()) {
					// 去掉不生成的数据
					elimEntries.removeIf(entry -> noNeedCreatePkSet.contains(entry.getLong("adjust")));
					// Entries of headers blocked by locked history are removed before the save.
					SaveServiceHelper.save(elimEntries.toArray(new DynamicObject[0]));
				}
				elims.removeIf(item -> noNeedCreatePkSet.contains(item.getLong("id")));
				if (!elims.isEmpty()) {
					// Headers get their numbers before they are written.
					AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", elims);
					BusinessDataWriter.save(elims.get(0).getDataEntityType(), elims.toArray());
					// Starts with every saved header id; ids are removed below for headers that
					// must stay in saved status.
					List<Long> auditElimIds = elims.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
					// 需要自动生成联动调整的分录
					List<Long> autoCreateAdjust = elims.stream()
							.filter(dy -> InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST.getValue().equals(dy.getString("linkcreatetype")))
							.map(dy -> dy.getLong("id")).collect(Collectors.toList());
					Map<Long, Long> src2LinkIdMap = new HashMap<>(16);
					if (!autoCreateAdjust.isEmpty()) {
						LinkageDataCollector linkageDataCollector = new LinkageMappingService(ctx.getModelId(),
								ctx.getFyId(), ctx.getScenarioId(), ctx.getPeriodId(), autoCreateAdjust,
								EntrySourceEnum.INVLINKAGECREATE).buildAutoElimLinkage();
						src2LinkIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
						elimEntries.addAll(linkageDataCollector.getCreateLinkageDatas());
						if (linkageDataCollector.getRetainHistoryLinkDatas() != null) {
							elimEntries.addAll(Arrays.asList(linkageDataCollector.getRetainHistoryLinkDatas()));
						}
					}
					// Each row key of the result is the id of a header whose data falls in a
					// locked scope.
					HashBasedTable<Long, Long, List<String>> newLockScope = AdjustOperationHelper.batchCheckOlapDataLock(
							ResManager.loadKDString("权益模板（生成新分录）", "InvElimGenerateService_11", "fi-bcm-business", new Object[0]),
							ctx, elimEntries, null);
					Set<DynamicObject> toSaveStatusSet = new HashSet<>(16);
					Set<String> lockExtendfromSet = new HashSet<>(16);
					for (DynamicObject elim : elims) {
						// Headers of UNBALANCE type skip the check and stay in the audit list.
						if (BalanceTypeEnum.UNBALANCE.index != elim.getInt("balancetype")) {
							long cvtBeforeCurrency = elim.getLong("cvtbeforecurrency.id");
							boolean isMutifiCurr = "1".equals(elim.getString("multiplecurrency"));
							long elimId = elim.getLong("id");
							boolean isBalance = AdjustOperationHelper.checkAdjustDataBalance(ctx.getModelId(), elim.getString("balancetype"),
									adjustCheckBalanceContext.getAdjustDatas().get(elim.getLong("id")), cvtBeforeCurrency, isMutifiCurr);
							// 只有平衡的分录才审核
							if (isBalance) {
								long linkId = src2LinkIdMap.getOrDefault(elimId, 0L);
								// A header whose own data or whose linked record's data is locked
								// is set back to saved status and reported instead of audited.
								if (newLockScope.containsRow(elimId)) {
									elim.set("status", RptAdjustStatusEnum.SAVE.status());
									toSaveStatusSet.add(elim);
									auditElimIds.remove(elimId);
									lockExtendfromSet.add(String.format(ResManager.loadKDString("模板%1$s[%2$s]", "InvElimGenerateService_15", "fi-bcm-business", new Object[0]),
											elim.getString("extendfrom"),
											newLockScope.row(elimId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
								} else if (newLockScope.containsRow(linkId)) {
									elim.set("status", RptAdjustStatusEnum.SAVE.status());
									toSaveStatusSet.add(elim);
									auditElimIds.remove(elimId);
									lockExtendfromSet.add(String.format(ResManager.loadKDString("模板(联动)%1$s[%2$s]", "InvElimGenerateService_16", "fi-bcm-business", new Object[0]),
											elim.getString("extendfrom"),
											newLockScope.row(linkId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
								} else {
									// When neither is locked, a valid linked record id is removed
									// from the audit list.
									if (LongUtil.isvalidLong(linkId)) {
										auditElimIds.remove(linkId);
									}
								}
							} else {
								// Unbalanced headers are saved but not audited.
								auditElimIds.remove(elim.getLong("id"));
							}
						}
					}
					// 存在限制输出分录锁定提示
					if (!lockExtendfromSet.isEmpty()) {
						errMsg.add(String.format(
								ResManager.loadKDString("存在分录数据已经分阶段锁定，已自动转为保存，如下所示 : %s", "InvElimGenerateService_22",
										"fi-bcm-business", new Object[0]),
								String.join(",", lockExtendfromSet)));
					}
					if (!toSaveStatusSet.isEmpty()) {
						SaveServiceHelper.update(toSaveStatusSet.toArray(new DynamicObject[0]));
					}
					// Audits what is left of the list, after the status updates above have been
					// written.
					if (!auditElimIds.isEmpty()) {
						AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
								ctx.getPeriodId(),
								auditElimIds, true);
					}
				}

			} catch (Exception e) {
				txHandle.markRollback();
				throw e;
			}
		}
	}
	private DynamicObject createElimDyAndCollect(List<DynamicObject> elims, List<Long> templateUnbalanceElimIds,
			InvElimTemplateModel template, BalanceTypeEnum balanceType) {
		// Builds a header from the template, appends it to the output list and records its id when
		// the template's balance type is UNBALANCE.
		DynamicObject elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
		elims.add(elim);
		if (balanceType == BalanceTypeEnum.UNBALANCE) {
			templateUnbalanceElimIds.add(elim.getLong("id"));
		}
		return elim;
	}

	private String packExtendFromKey(InvElimTemplateModel template, RelaModel relaModel) {
		// For consolidation processes the key is number(process), so relaModel may be null;
		// otherwise template "T01" with holder "A" and investee "B" gives "T01(A->B)".
		if (OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
			return template.getNumber().concat("(").concat(template.getProcess()).concat(")");
		} else {
			return template.getNumber().concat("(").concat(relaModel.holdCompanyNum).concat("->").concat(relaModel.invCompanyNum).concat(")");
		}
	}

	private void dealGroupElimEntriesOrder(List<DynamicObject> tempElimEntries) {
		// Sorts by dseq and renumbers from 1, so gaps from skipped lines disappear: 1, 3, 4 become
		// 1, 2, 3.
		tempElimEntries.sort(Comparator.comparingInt(e -> e.getInt("dseq")));
		for (int i = 0; i < tempElimEntries.size(); i++) {
			DynamicObject elimEntry = tempElimEntries.get(i);
			elimEntry.set("dseq", i + 1);
		}
	}

	private static String formatSeq(int size, int seq) {
		// Zero-pads seq to width size, so size 3 and seq 7 give "007".
		return String.format("%0" + size + "d", seq);
	}

	/**
	 * 当启用新样式抵销调整模板，若生成不了分录，则需要删除对应抵销调整头
	 */
	private void deleteInvalidateElimRecord(InvElimTemplateModel template, List<DynamicObject> elims,
			boolean isValidated) {
		// Relies on the header created for the template's final relation being the last element of
		// elims.
		if (template.isUsedInvAdjElimTmpl() && elims.size() > 0 && !isValidated) {
			elims.remove(elims.size() - 1);
		}
	}

	private int handleBalanceLine(InvCalcLine balanceLine, BigDecimal debitSum, BigDecimal creditSum,
			List<Long> notBalanceElimIds, DynamicObject elim, List<DynamicObject> elimEntries,
			InvElimTemplateModel template, int seq, int groupNum, boolean isElimEnd) {
		// Returns the next sequence number. The sums are immutable BigDecimals, so the caller's
		// totals are not changed here.
		if (balanceLine == null && isElimEnd&& debitSum.compareTo(creditSum) != 0) {
			// 如果此时无调平公式且是最后的分录，暂存平衡性检查
			notBalanceElimIds.add(elim.getLong("id"));
		}
		if (balanceLine != null) {
			// A debit balance line takes credit minus debit and a credit line takes debit minus
			// credit; debit 100 and credit 60 give a credit line value of 40, which evens the
			// group.
			balanceLine.value = balanceLine.entry.getDc() == 0 ? creditSum.subtract(debitSum)
					: debitSum.subtract(creditSum);
			// No entry is added when the group is already balanced.
			if (balanceLine.value.compareTo(BCMConstant.Zero) != 0) {
				DynamicObject bl = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, balanceLine, template, elim,
						seq++, String.valueOf(groupNum));
				if (bl != null) {
					elimEntries.add(bl);
				}
			}
		}
		return seq;
	}

	/**
	 * 根据生成类型获取模板的适用工序范围
	 */
	private List<String> getProcesses() {
		// The copy is needed because buildElimTemplateModel narrows the returned list with
		// retainAll.
		if (specifiedProcess != null) {
			return new ArrayList<>(specifiedProcess);
		}
		List<String> process;
		// Type 1 takes every process number except the adjustment ones, type 2 only RAdj and
		// ERAdj, and every other type a fixed list.
		if (elimTemplateType == 1) {
			process = InvProcessEnum.getAllNumber();
			process.removeAll(InvProcessEnum.getAllADJNumber());
		} else if (elimTemplateType == 2) {
			process = Lists.newArrayList("RAdj", "ERAdj");
		} else {
			process = Lists.newArrayList("IRpt", "ADJ",
			"EJE", "EOE", "EOther");
		}
		return process;
	}

	/**
	 * 删除老分录。
	 */
	private Map<String, String> deleteOldRecord() {
		// Uses the same process and org filters as collectNotCreateTemplateData but without the
		// manual source condition; manual records are excluded row by row below.
		QFilter auditQf = new QFilter("entrysource",QCP.equals, "5");
		if (elimTemplateType == 3) {
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, Sets.newHashSet(ctx.getOrgUnitNumber())));
		} else if (elimTemplateType == 2) {
			auditQf.and(	AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(),
					Collections.singleton(ctx.getDetailEntity().p2), null));
		} else if (elimTemplateType == 1) {
			auditQf.and(	AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(),
					null, Sets.newHashSet(ctx.getOrgUnitNumber())));
		}
		Set<Long> adjustIdSet = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(), ctx.getScenarioId(),
				ctx.getFyId(), ctx.getPeriodId(), null, Collections.singletonList(auditQf));

		if (WatchLoggerUtil.isDebug()) {
			log.error("elimTemplateType :" + elimTemplateType + ";qf : " + auditQf + ";rela : " + relaModels
					+ ";templateNum2RelaSet : " + templateNum2RelaSet);
		}

		List<Long> allAdjustids = new ArrayList<>();
		QFilter qFilter = new QFilter("id", QCP.in, adjustIdSet);
		// 增加模板控制范围
		if (!CollectionUtil.isEmpty(templateIds)) {
			qFilter.and("checkrecord",QCP.in, templateIds);
		}
		Map<Long, String> extendfromMap = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryInvDeleteAdj", "bcm_rptadjust",
				"id,extendfrom,linkagelinksource,status,sourcetype", qFilter.toArray(), null)){
			ds.forEachRemaining(row -> {
				// 手工分录不删除，只删除匹配本次模板关系的分录
				if (ElimRptAdjSourceTypeEnum.MANUAL.getValue() != row.getInteger("sourcetype")
							&& (templateNum2RelaSet.isEmpty() || StringUtils.isEmpty(row.getString("extendfrom")) || templateNum2RelaSet.contains(row.getString("extendfrom")))) {
					allAdjustids.add(row.getLong("id"));
					if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status"))) {
						extendfromMap.put(row.getLong("id"), row.getString("extendfrom"));
					}
				}
			});
		}
		Map<String, String> noNeedCreateSet = new HashMap<>(16);
		if (!allAdjustids.isEmpty()) {
			// Only audited old records are checked for locks.
			Map<Long, HashBasedTable<Long, Long, List<String>>> delLockScope = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(ResManager.loadKDString("权益模板（删除历史分录）", "InvElimGenerateService_10", "fi-bcm-business", new Object[0]),
					ctx, extendfromMap.keySet(), null);
			for (Long adjustId : new ArrayList<>(allAdjustids)) {
				HashBasedTable<Long, Long, List<String>> detailTable = delLockScope.get(adjustId);
				String extendfrom = extendfromMap.get(adjustId);
				// A locked audited record is kept and its extendfrom is returned, so
				// buildElimRecord skips the new header with that key; the message shows the
				// record's own locked scope, or the linked/shared scope when its own row is not
				// locked.
				if (detailTable != null && extendfrom != null) {
					allAdjustids.remove(adjustId);
					if (detailTable.containsRow(adjustId)) {
						noNeedCreateSet.put(extendfrom,
								String.format(ResManager.loadKDString("模板%1$s[%2$s]", "InvElimGenerateService_15",
										"fi-bcm-business", new Object[0]),
										extendfrom,
										detailTable.row(adjustId).values().stream().flatMap(Collection::stream)
												.collect(Collectors.toSet())));
					} else {
						noNeedCreateSet.put(extendfrom,
								String.format(ResManager.loadKDString("模板(联动/共享)%1$s[%2$s]",
										"InvElimGenerateService_20", "fi-bcm-business", new Object[0]),
										extendfrom,
										detailTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
					}
				}
			}
			if (!noNeedCreateSet.isEmpty()) {
				errMsg.add(String.format(ResManager.loadKDString("以下模板%s对应的历史分录已经分阶段数据锁定，无法打回",
						"InvElimGenerateService_23", "fi-bcm-business", new Object[0]), noNeedCreateSet.values()));
			}
			// Deletes the remaining records in one call.
			AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimGenerateService.deleteOldRecord", ctx.getModelId(),
					ctx.getScenarioId(),
					ctx.getFyId(), ctx.getPeriodId(), allAdjustids);
		}
		return noNeedCreateSet;
	}

	private Map<String, Long> queryHoldingCompany() {
		// Maps holder and investee numbers to effective org ids; an id of 0 means none was found
		// and is left out, and a number seen in several relations just gets the same id again.
		Map<String, Long> map = new HashMap<>(this.relaModels.size() * 2);// 存在既是投资公司又是被投资公司的情况，这里不判断了
		for (RelaModel rela : this.relaModels) {
			Long orgId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
					ctx.getPeriodId(),
					ctx.getOrgUnitId(), rela.holdCompanyNum);
			if (orgId != 0L) {
				map.put(rela.holdCompanyNum, orgId);
			}
			orgId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
					ctx.getPeriodId(),
					ctx.getOrgUnitId(), rela.invCompanyNum);
			if (orgId != 0L) {
				map.put(rela.invCompanyNum, orgId);
			}
		}
		return map;
	}

	private void doCalculate() {
		Map<ExpressStatus, PChildFormulaLogInfo> pChildFormulaLogInfoMap = new HashMap<>();
		// Child formulas of segmented lines are registered first so that the batch run evaluates
		// them together with the line expressions; afterwards each child's formula, evaluated text
		// and value are copied into its log info.
		pFormulaLogInfoMap.values().forEach(p -> p.getChildExpressMap().values().forEach(childExpress -> pChildFormulaLogInfoMap.put(calcService.addCalculateExpress(childExpress.getFormula()), childExpress)));

		this.calcService.batchCalculate();

		pChildFormulaLogInfoMap.forEach((expressStatus, pFormulaLogInfo) -> {
			pFormulaLogInfo.setFormula(this.calcService.trans2FormulaEexprss(expressStatus));
			pFormulaLogInfo.setEvalExpress(this.calcService.trans2EvalExpress(expressStatus));
			pFormulaLogInfo.setVal(this.calcService.evalExpress(expressStatus));
		});
		pChildFormulaLogInfoMap.clear();
		long modelId = ctx.getModelId();
		Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(modelId);
		int precision = this.getCurrencyPrecision();
		// Balance lines and lines without an expression are left with a null value;
		// buildElimRecord fills balance values later.
		this.calcPool.forEach(line -> {
			try {
				// 平衡行不参与公式计算
				if (line.entry.isBalanceLine())
					return;
				int linePrecision = precision;
				String accountNumber = line.getEntry().getAcct();
				// An account-level scale overrides the currency precision for that line.
				if(accountScale.get(accountNumber) !=null) {
					linePrecision = accountScale.get(accountNumber);
				}

				// 没有计算表达式的行跳过
				if (ObjectUtils.isEmpty(line.status))
					return;
				// 公式计算
				Object value = this.calcService.evalExpress(line.status);
				// A parse failure stored by parseCalcExpression shows up here as an exception on
				// the status; the line is marked as an error with value 0.
				if (line.status.hasException()) {
					line.setHasError(true);
					line.value = BigDecimal.ZERO;
					line.debugFormula = this.calcService.trans2FormulaEexprss(line.status) + "="
							+ AdjustmentServiceHelper.toString_Adj(line.status.getException());
				} else if (value instanceof Exception) {
					line.setHasError(true);
					log.error(String.format(ResManager.loadKDString("计算数据[%1$s]失败！", "InvElimGenerateService_5",
							"fi-bcm-business", new Object[0]), line.ruleExpr), (Exception) value);
					// The cause text is cut to 400 characters in the debug formula.
					String temp = ThrowableHelper.toString((Exception) value);

					line.debugFormula = String.format(ResManager.loadKDString(
							"计算数据[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s",
							"InvElimGenerateService_3", "fi-bcm-business", new Object[0]), line.ruleExpr,
							line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2,
							temp.substring(0, Math.min(temp.length(), 400)));
					line.value = BigDecimal.ZERO;
				} else {
					// Non-BigDecimal results go through their string form, and a blank result
					// counts as 0; rounding is half-up, so 12.345 at scale 2 gives 12.35.
					line.value = value instanceof BigDecimal ? (BigDecimal)value
							: new BigDecimal(StringUtils.isBlank(String.valueOf(value))
									? "0" : String.valueOf(value));
					line.value = line.value.setScale(linePrecision, RoundingMode.HALF_UP);
					line.debugFormula = "\n=" + this.calcService.trans2FormulaEexprss(line.status) + "\n="
							+ this.calcService.trans2EvalExpress(line.status);
					// Each segmented line's log info is removed as it is used, so the full formula
					// breakdown is attached to the first line with this status.
					PFormulaLogInfo pFormulaLogInfo = pFormulaLogInfoMap.remove(line.status);
					if (pFormulaLogInfo != null) {
						line.debugFormula = "=" + pFormulaLogInfo.getSpecialShowStyle() + line.debugFormula
								+ "\n="
								+ InvestFormulaParseHelper
										.plantPFormulaLogInfoString(Collections.singleton(pFormulaLogInfo));
					} else {
						line.debugFormula = "=" + this.calcService.trans2FormulaEexprss(line.status) + "\n="
								+ this.calcService.trans2EvalExpress(line.status);
					}

				}
			} catch (KDBizException e) {
				// A business exception marks the line and adds a message to errMsg; this path does
				// not assign value.
				line.setHasError(true);
				String temp = ThrowableHelper.toString(e);
				temp = temp == null ? "" : temp;
				this.errMsg.add(String.format(ResManager.loadKDString(
						"计算数据[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s",
						"InvElimGenerateService_3", "fi-bcm-business", new Object[0]), line.ruleExpr,
						line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2,
						temp.substring(0, Math.min(temp.length(), 400))));
				log.error(String.format(ResManager.loadKDString("计算数据[%1$s]失败！", "InvElimGenerateService_5",
						"fi-bcm-business", new Object[0]), line.ruleExpr), e);
			}
		});
	}

	private int getCurrencyPrecision(){
		// Reads the scale set for the unit currency on the scenario; with no row or a null scale
		// the precision is 2.
		String selectFields = "scaleentry.scale as scale";
		QFilter modelFilter = new QFilter("model.id", QCP.equals,this.ctx.getModelId());
		QFilter scenarioFilter = new QFilter("id", QCP.equals, this.ctx.getScenarioId());
		QFilter currencyFilter = new QFilter("scaleentry.currency.number", QCP.equals,this.getUnitCurrency());
		QFilter[] filters = { modelFilter,scenarioFilter,currencyFilter};
		DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
		if(dimObj == null || dimObj.get("scale") == null){
			return 2;
		} else {
			return dimObj.getInt("scale");
		}
	}

	/**
	 * Maps the status of each segmented line to its formula log info; parseCalcExpression fills it
	 * and doCalculate reads and removes it.
	 */
	private final Map<ExpressStatus, PFormulaLogInfo> pFormulaLogInfoMap = new HashMap<>(16);

	private void parseCalcExpression() {
		InvestFormulaContext formulaContext = this.getInvestFormulaContext();
		// Balance lines and lines without a rule expression get no status, and doCalculate skips
		// them for that reason.
		this.calcPool.forEach(line -> {
			// 平衡行不参与公式计算
			if (line.entry.isBalanceLine())
				return;
			try {
				if (ObjectUtils.isEmpty(line.ruleExpr)) { // 没有公式则跳过
					return;
				}
				if (line.entry.isSection()) { // 分段式
					// Segmented lines build one combined formula plus log info; plain lines have
					// their parsed formula rewritten against the formula context and registered
					// under the line id.
					Pair<String, PFormulaLogInfo> resultPair = InvestFormulaParseHelper.buildWholePChildFormula(
							this.getInvestFormulaContext(), line,
							l -> InvestFormulaParseHelper.walkExpress(formulaContext,
									InvestFormulaParseHelper.parseFormula(line.ruleExpr), line));
					line.status = this.calcService.addCalculateExpress4Book(resultPair.p1, line.getLineId());
					this.pFormulaLogInfoMap.put(line.status, resultPair.p2);
				} else {
					Expression expr = InvestFormulaParseHelper.walkExpress(formulaContext,
							InvestFormulaParseHelper.parseFormula(line.ruleExpr), line);
					line.status = this.calcService.addCalculateExpress4Book(expr.toString(), line.getLineId());
				}
			} catch (Exception e) {
				// Any parse error becomes a status holding the exception, so calculation reports
				// it per line instead of stopping the run.
				line.status = new ExpressStatus(line.ruleExpr, e);
			}
		});
	}

	private InvestFormulaContext getInvestFormulaContext() {
		// Cached per thread under a key derived from ctx.hashCode(), so repeated calls in one run
		// share one context; the execute org is the detail entity when it is set.
		return (InvestFormulaContext) ThreadCache.get("InvestFormulaContext_" + this.ctx.hashCode(), () -> {
			InvestFormulaContext context = new InvestFormulaContext(this.ctx.getModelId(), this.ctx.getScenarioId(),
					this.ctx.getFyId(), this.ctx.getPeriodId());
			context.setCslschemeId(OrgServiceHelper.getCslSchemeId(this.ctx.getOrgUnitId()));
			context.setMergeOrgId(ctx.getOrgUnitId());
			context.setExecuteOrgId(
					ctx.getDetailEntity() != null ? ctx.getDetailEntity().p1 : ctx.getOrgUnitId());
			return context;
		});
	}

	/**
	 * Orgs that failed the period-open check, reported once by dealErrorMsg.
	 */
	private Set<String> periodStatusOrgSet = new HashSet<>();

	/**
	 * 把模板明细与投资关系交叉生成计算行。
	 */
	private void buildCrossCalcModel() {
		for (InvElimTemplateModel template : templates) {
			// 投资合并工序需当前组织期间已开启
			if (OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
				// A consolidation-process template is skipped entirely when the current org's
				// period is not open.
				if(!checkAdjustPeriodStatus(ctx.getOrgUnitNumber())) {
					continue;
				}
			}
			// Only relations whose category and type match the template's relation type are
			// crossed with it.
			for (RelaModel relaModel : relaTypeAndModelMap
					.get(template.getRelaType().p1 + "_" + template.getRelaType().p2)) {
				if (!checkBindTemplate(template, relaModel)) {
					continue;
				}
				addtemplateNum2Rela(template, relaModel);
				// One line is made per template entry for each relation, seq restarting at 1, and
				// the lines of one relation are added consecutively, which buildElimRecord relies
				// on.
				int seq = 1;
				for (InvElimTemplateEntry entry : template.getEntries()) {
					InvCalcLine line = new InvCalcLine();
					line.setUnitId(ctx.getOrgUnitId());
					line.setExcuteOrgId(
							ctx.getDetailEntity() == null ? LongUtil.toLong(ctx.getOrgUnitId()) : ctx.getDetailEntity().p1);
					line.setCatalog(template.getRelaType().p1);
					line.setRelationType(template.getRelaType().p2);

					line.setProcess(template.getProcess());

					line.setRuleExpr(entry.getRuleExpression());
					line.setHolderId(relaModel.holdCompanyId);
					line.setInvestId(relaModel.invCompanyId);
					line.setHolder(relaModel.holdCompanyNum);
					line.setInvest(relaModel.invCompanyNum);
					// The line id is the string of the line's hash code and is the id under which
					// its expression is registered.
					line.setLineId(Integer.toString(line.hashCode()));
					line.setUnitNum(ctx.getOrgUnitNumber());
					line.entryId = (entry.getEntryId());
					line.relaModel = relaModel;
					line.relaType = template.getRelaType();
					line.entry = entry;
					line.isCvtAlone = template.isCvtAlone();
					line.seq = seq++;
					calcPool.add(template.getTemplateId(), line);
				}
			}
		}
	}
	private boolean checkBindTemplate(InvElimTemplateModel template, RelaModel relaModel) {
		// Template id 0 is removed so that assignment rows without a template do not count as
		// assignments.
		Set<Long> dispenseTmplIds = relaModel.getDispenseTmpls().stream().map(p -> p.getLong("temp.id")).collect(Collectors.toSet());
		dispenseTmplIds.remove(0L);
		if (!dispenseTmplIds.isEmpty() && !dispenseTmplIds.contains(template.getTemplateId())) {
			// 关系配置了应用模板，但不包含当前模板
			return false;
		}
		// With no assigned templates, link-only templates never apply, and direct relations only
		// match templates whose investment-adjustment flag equals the relation's isUsedInvRule and
		// only while the relation is unconfirmed.
		if (dispenseTmplIds.isEmpty()) {
			// 关系没有配置应用模板时，仅联动的模板不适用
			boolean isOnlyLinked = template.isOnlyLinked();
			if (isOnlyLinked) { // 模板只能是联动
				return false;
			} else if (// 直接投资关系需与是否启用投资规则一致，且未确认
			InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(relaModel.getCategorized())
					&& InvRelaTypeEnum.DirectRelaType.getType().equals(relaModel.getRelationType())) {
				// These keys are put by buildRelaModels only for the relation category, which is
				// the only category that reaches this branch.
				boolean isUsedInvRule = (Boolean) relaModel.get("isUsedInvRule");
				boolean isConfirmedInv = (Boolean) relaModel.get("isConfirmedInv");
				return template.isUsedInvAdjElimTmpl() == isUsedInvRule && !isConfirmedInv;
			}
		}
		return true;
	}


	/**
	 * Holds parent!member keys from MergeControlHelper for the current period; buildRelationMaps
	 * uses them to skip indirect and multi relations.
	 */
	Set<String> noMerge;

	/**
	 * 构建投资关系模型
	 */
	private boolean buildRelaModel() {
		// Returns true when no relation was built; for detail-entity generation only direct
		// relations held by the detail entity are loaded.
		this.relaTypeAndModelMap = HashMultimap.create();
		this.noMerge = MergeControlHelper.getNoMergeByNumber(this.ctx.getModelId(), this.ctx.getScenarioId(),
				this.ctx.getFyId(), this.ctx.getPeriodId());
		QFBuilder qf = new QFBuilder();
		qf.add("model", QCP.equals, this.ctx.getModelId());
		qf.add("scenario", QCP.equals, this.ctx.getScenarioId());
		qf.add("year", QCP.equals, this.ctx.getFyId());
		qf.add("period", QCP.equals, this.ctx.getPeriodId());
		qf.add("orgunit.number", QCP.equals, this.ctx.getOrgUnitNumber());
		//按明细单体查询
		if (elimTemplateType == 2) {
			qf.add("shareholder.number", QCP.equals, ctx.getDetailEntity().p2);
			qf.add("invrelatype", QCP.equals, InvRelaTypeEnum.DirectRelaType.getType());
		}
		qf.add("isdelete", QCP.equals, "0");
		buildRelationMaps(qf);
		// Change-type relations are added after the relation records, into the same lists and map.
		buildChangeRelaMaps(ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
		return relaModels.isEmpty();
	}

	private void buildChangeRelaMaps(long scenarioId, long yearId, long periodId) {
		// Loads change-type relations for the base member of the current org; each becomes a
		// change_type model with the investment-adjustment flag off.
		Long selectedBaseOrgId = TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId());
		DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId,
				yearId, periodId, Lists.newArrayList("0"), selectedBaseOrgId,
				InvDynamicStockRatioConstant.getSelectFields());
		dynamicObjects.stream().forEach(dy -> {
			String relaType = dy.getString("invchangetype.number");
			DynamicObjectCollection tmplEntries = dy.getDynamicObjectCollection("effecttemp");
			buildRelaModels(relaType, InvRelationTypeConstant.CatalogEnum.change_type.getCode(), tmplEntries, dy,
					false);
		});
	}

	private void buildRelationMaps(QFBuilder qf) {
		Collection<DynamicObject> coll = BusinessDataServiceHelper
				.loadFromCache("bcm_invrelation", qf.toArray()).values();

		// Duplicates are merged first, so each relation key yields at most one model.
		Map<String, DynamicObject> temMap = checkRepeat(coll);

		for (DynamicObject dyna : temMap.values()) {
			boolean isUsedInvAdjElimTmpl = false;
			boolean isConfirmedInv = dyna.getBoolean("isconfirmed");

			String relaType = dyna.getString("invrelatype");
			boolean isUsedInvRule = dyna.getBoolean("isusedinvrule");

			DynamicObjectCollection tmplEntries = dyna.getDynamicObjectCollection("effecttemp");
			// Confirmed direct relations are skipped; for the others, isusedinvrule becomes the
			// investment-adjustment template flag.
			if (InvRelaTypeEnum.DirectRelaType.getType().equals(relaType)){
				// 已确认的直接投资关系不参与生成
				if (isConfirmedInv) {
					continue;
				}
				isUsedInvAdjElimTmpl = isUsedInvRule;
			} else if (InvRelaTypeEnum.INDirectRelaType.getType().equals(relaType) || InvRelaTypeEnum.MultiRelaType.getType().equals(relaType)) {
				// For indirect and multi relations the noMerge key is built as parent
				// number!investee number from the entity tree.
				IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), dyna.getLong("investeecompany_id"));
				String pNumber = node.getParent().getNumber();
				String key = pNumber + "!" + node.getNumber();
				// 未配置应用模板且被投资公司不参与合并时跳过
				if ((tmplEntries == null || tmplEntries.isEmpty()) && noMerge.contains(key)) {
					continue;
				}
			}
			buildRelaModels(relaType, InvRelationTypeConstant.CatalogEnum.relation.getCode(), tmplEntries, dyna,
					isUsedInvAdjElimTmpl);
		}
	}

	private void buildRelaModels(String relaType, String categoried, DynamicObjectCollection tmplEntries,
			DynamicObject dyna, boolean isUsedInvAdjElimTmpl) {
		// The isUsedInvRule, isConfirmedInv and minConfirmScale values are stored only for the
		// relation category and are read by checkBindTemplate.
		RelaModel model = new RelaModel();
		model.isUsedInvAdjElimTmpl = isUsedInvAdjElimTmpl;
		model.holdCompanyId = dyna.getLong("shareholder_id");
		model.holdCompanyNum = dyna.getString("shareholder.number");
		model.holdCompanyName = dyna.getString("shareholder.name");
		model.invCompanyId = dyna.getLong("investeecompany_id");
		model.invCompanyNum = dyna.getString("investeecompany.number");
		model.invCompanyName = dyna.getString("investeecompany.name");
		if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categoried)) {
			model.put("isUsedInvRule", dyna.getBoolean("isusedinvrule"));
			model.put("isConfirmedInv", dyna.getBoolean("isconfirmed"));
			model.put("minConfirmScale", dyna.getBigDecimal("minconfirmscale"));
		}
		model.setRelationType(relaType);
		model.setCategorized(categoried);
		// The holder number is what gets collected, and type 3 queries use this set as the holder
		// filter.
		invCompanyNumSet.add(model.holdCompanyNum);
		if (tmplEntries != null) {
			tmplEntries.forEach(e -> {
				// Only template rows not marked as not applicable and of base template type become
				// assigned templates.
				if (!PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode().equals(e.getString("isexcept"))&& "bcm_invelimtemplatebase".equals(e.getString("temtype"))) {
					model.dispenseTmpls.add(e);
				}
			});
		}
		relaModels.add(model);
		relaTypeAndModelMap.put(categoried + "_" + relaType, model);
	}



	/**
	 * Value object whose equality, hash code and string form all use the same five fields, so it
	 * can serve as a map or set key.
	 */
	private static class CvtSplitItem {
		private String entity;
		private String fy;
		private String period;
		private String cvtCurrency;
		private String scenario;


		@Override
		public String toString() {
			return new ToStringBuilder(this).append(entity).append(fy).append(period).append(cvtCurrency)
					.append(scenario).toString();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(entity).append(fy).append(period).append(cvtCurrency)
					.append(scenario).hashCode();
		}

		@Override
		public boolean equals(Object oth) {
			if (!(oth instanceof CvtSplitItem))
				return false;

			CvtSplitItem item = (CvtSplitItem) oth;
			return new EqualsBuilder().append(entity, item.entity).append(fy, item.fy).append(period, item.period)
					.append(cvtCurrency, item.cvtCurrency).append(scenario, item.scenario).isEquals();
		}
	}

	private void initInvRelaCurrency() {

	}

	/**
	 * Returns true when no template applies; templates must be assigned to the current org, valid
	 * for the scenario, within templateIds when it is given, and effective in the current year and
	 * period.
	 */
	private boolean buildElimTemplateModel() {
		// 查询分配给当前组织的模板
		Set<String> tplNumbers = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(), ctx.getOrgUnitId(), "bcm_invelimtplassign");

		if (CollectionUtils.isEmpty(tplNumbers))
			return true;

		QFBuilder qf = new QFBuilder();
		qf.add("model", QCP.equals, this.ctx.getModelId());
		qf.add("billstatus", QCP.equals, "C");
		Set<Long> applySceneTmpls = CheckUtil.getApplySceneTmpls(this.ctx.getModelId(), this.ctx.getScenarioId(),
				"bcm_invelimtemplate");
		if (!CollectionUtil.isEmpty(templateIds))
			applySceneTmpls.retainAll(templateIds);
		qf.add("id", QCP.in, applySceneTmpls);
		List<String> process = getProcesses();
		//处理过滤关系
		if (elimTemplateType == 1) {
			// For type 1, old-style templates match an unset process or the narrowed list, and
			// new-style templates match the full list from a second getProcesses call.
			process.retainAll(Lists.newArrayList("ADJ", "EJE", "EOE", "EOther", "CCADJ", "CADJ"));
			QFilter  oldQF = new QFilter("adjustment", QCP.equals, "0").and("process", QCP.equals, 0L).or("process.number", QCP.in, process);
			QFilter newQF = new QFilter("adjustment", QCP.equals, "1").and("process.number", QCP.in, getProcesses());
			qf.add(oldQF.or(newQF));
		} else if (elimTemplateType == 2) {
			// For type 2, the old-style list is narrowed to IRpt, while the new-style condition
			// again uses the full list.
			process.retainAll(Lists.newArrayList("IRpt"));
			QFilter oldQF = new QFilter("adjustment", QCP.equals, "1").and("process", QCP.equals, 0L).or("process.number", QCP.in, process);
			QFilter newQF = new QFilter("process.number", QCP.in, getProcesses());
			qf.add(oldQF.or(newQF));
		}
		qf.add("billno", QCP.in, tplNumbers);
		Collection<DynamicObject> coll = BusinessDataServiceHelper
				.loadFromCache("bcm_invelimtemplate", qf.toArray()).values();
		List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(ctx.getModelId());
		for (DynamicObject dyna : coll) {
			if (ConvertDifferenceHandle.isApply(ctx.getFyId(), ctx.getPeriodId(),
					dyna.getDynamicObjectCollection("effective"), yearIdsList)) {
				templates.add(InvElimTemplateModel.load2Model(dyna));
			}
		}
		return templates.isEmpty();
	}

	private Map<String, DynamicObject> checkRepeat(Collection<DynamicObject> coll) {
		// Duplicates by relation type, org, holder and investee are merged into the first record:
		// a modified duplicate supplies the confirm scales and modified flag, any other supplies
		// only equvscale.
		Map<String, DynamicObject> temMap = new HashMap<>(coll.size());
		for (DynamicObject dyna : coll) {
			// 按投资类型、组织、投资公司、被投资公司去重
			String invkey = dyna.getString("invrelatype") + "->" + dyna.getString("orgunit.number") + "->"
					+ dyna.getString("shareholder.number") + "->" + dyna.getString("investeecompany.number");
			DynamicObject v = temMap.get(invkey);
			if (v != null) {
				if (this.checkModify(dyna)) {
					v.set("confirmscale", dyna.getBigDecimal("confirmscale"));
					v.set("minconfirmscale", dyna.getBigDecimal("minconfirmscale"));
					v.set("ismodified", dyna.get("ismodified"));
				} else {
					v.set("equvscale", dyna.getBigDecimal("equvscale"));
				}
			} else {
				temMap.put(invkey, dyna);
			}
		}
		return temMap;
	}

	/**
	 * 数据是否要修改
	 */
	private boolean checkModify(DynamicObject v) {
		// A relation type above 3 compares against minconfirmscale instead of confirmscale; the
		// record counts as modified if flagged or if equvscale differs from that value.
		BigDecimal equvscale = v.getBigDecimal("equvscale");
		BigDecimal confirmScale = v.getInt("invrelatype") > 3 ? v.getBigDecimal("minconfirmscale") : v.getBigDecimal("confirmscale");
		return v.getBoolean("ismodified") || equvscale.compareTo(confirmScale) != 0;
	}


	private String getRealOrgNumber(String orgNumber, InvCalcLine line, String defaultNumber) {
		// HOLDER and INVESTORG resolve to the line's holder and investee numbers, and an empty
		// value resolves the default instead, so ("", line, "HOLDER") gives the holder number; any
		// other value is returned as is.
		if (Objects.equals("HOLDER", orgNumber))
			return line.relaModel.holdCompanyNum;
		else if (Objects.equals("INVESTORG", orgNumber))
			return line.relaModel.invCompanyNum;
		else if (StringUtils.isEmpty(orgNumber))
			return getRealOrgNumber(defaultNumber, line, "");
		return orgNumber;
	}

	private Date[] getStartAndEndDate(long modelId, long fyId, long periodId) {
		// Cached per thread under a key made from the three ids concatenated.
		return (Date[]) ThreadCache.get("StartAndEndDate" + modelId + fyId + periodId,
				() -> PeriodUtils.calcStartAndEndDate(modelId, fyId, periodId));
	}

	private DynamicObject getModel(long modelId) {
		// The model object is loaded once per thread and then served from the cache.
		return (DynamicObject) ThreadCache.get("model" + modelId,
				() -> BusinessDataServiceHelper.loadSingle(modelId, "bcm_model"));
	}
}
