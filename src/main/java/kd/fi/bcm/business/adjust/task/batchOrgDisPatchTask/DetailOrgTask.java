/*
 * Generates automatic elimination and adjustment entries for one organization in a batch run.
 * excute first runs checkCanContinue, which covers the open entry period, phase archiving, write
 * permission, the smart-merge state and the quote lock. It then takes a distributed lock keyed by
 * model, scenario, year, period and organization number. Under that lock it runs elimination
 * generation for non-leaf organizations and adjustment generation, and addPairResult merges each
 * generator's count and log text into tmpLog. Finally tmpLog is rendered into msgHandler, and the
 * outcome is written to the shared AdjRecordLog as a success (with a warning if messages exist) or
 * as an error.
 */
package kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 自动生成分录处理类
 *
 */
public class DetailOrgTask extends AbstractOrgTask {

	/**
	 * Collects every user-facing message from the checks, the summaries and any exception; the
	 * organization header is inserted at the front only at the end of excute.
	 */
	private final StringBuilder msgHandler = new StringBuilder();
	/**
	 * Keyed by a localized format string that holds one %s; the value carries the running total
	 * count and the comma-joined log text for that key.
	 */
	private final Map<String, Pair<Integer, String>> tmpLog = new HashMap<>();

	public DetailOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode orgNode, final AdjRecordLog log) {
		super(ctx, param, orgNode, log);

	}

	/**
	 * Stops at the first failing check and appends its reason to msgHandler. A missing member, or
	 * a root member with no parent, returns false without any message.
	 */
	private boolean checkCanContinue() {
		if (getOrgNode() == null || getOrgNode().getParent() == null) {
			return false;
		} else {
			// 组织路径
			String orgPath = getOrgNode().getParent().getNumber().concat("!").concat(getOrgNode().getNumber());
			//校验分录编制开关是否开启
			if (!PeriodSettingHelper.checkPeriodStatus(getCtx().getModelId(), getOrgNode().getNumber(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), "entrystatus")) {
				msgHandler.append(orgPath).append(ResManager.loadKDString("生成自动分录失败，因为组织期间未开启。", "DetailOrgTask_1", "fi-bcm-business", new Object[0]));
				return false;
			}

			// 检查期间分阶段方案是否已归档
			if (LockScopeServiceHelper.isExistArchiving((getCtx().getModelId()), (getCtx().getScenariodNum()), (getCtx().getFyNum()), (getCtx().getPeriodNum()))) {
				msgHandler.append(ResManager.loadKDString("生成自动分录失败，因为当期期间分阶段方案已归档。", "DetailOrgTask_2", "fi-bcm-business", new Object[0]));
				return false;
			}

			// 检查无权限的
			PermissionService permService = PermissionServiceImpl.getInstance(getCtx().getModelId());
			// Write permission is checked on the Entity dimension for this single organization id.
			boolean isAllWritePerm = permService.isAllWritePerm(MemberReader.getDimensionIdByNum(getCtx().getModelId(), "Entity"), DimensionServiceHelper.getDimMembEntityNumByDimNum("Entity"),
					Lists.newArrayList(getOrgNode().getId()));
			if (!isAllWritePerm) {
				msgHandler.append(ResManager.loadKDString("组织无权限或者只读不能参与生成自动分录", "DetailOrgTask_3", "fi-bcm-business", new Object[0]));
				return false;
			}

			//检查智能合并状态
			McStatus mc = McStatus.getMcStatus(getCtx().getModelId(), getOrgNode().getId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
			if (mc.getArchive().isArchive()) {
				msgHandler.append(ResManager.loadKDString("所选组织的智能合并状态已归档，不能执行操作。", "DetailOrgTask_4", "fi-bcm-business", new Object[0]));
				return false;
			}
			// A submitted smart-merge flow also blocks generation, not only an archived one.
			if (mc.getFlow().isSubmit()) {
				msgHandler.append(ResManager.loadKDString("智能合并中组织的状态不是“处理中”，不能执行操作。", "DetailOrgTask_5", "fi-bcm-business", new Object[0]));
				return false;
			}

			//检查引用锁定
			if(MergeControlHelper.isQuoteLocked(getCtx().getModelId(),getCtx().getScenarioId(),getCtx().getFyId(),getCtx().getPeriodId(),getOrgNode().getId())){
				msgHandler.append(AdjustSceneVersionValidator.packErrorMsg(getOrgNode().getNumber(), getCtx().getFyNum(), getCtx().getPeriodNum()));
				return false;
			}
		}
		return true;
	}

	@Override
	public void excute() {
		// Uses AtomicBoolean because the tmpLog.forEach lambda must change it and captured locals
		// have to be effectively final.
		AtomicBoolean isSuccess = new AtomicBoolean(true);
		try {
			// 前置检查
			isSuccess.set(checkCanContinue());
			if (isSuccess.get()) {
				// Because the organization number is part of the key, different organizations can
				// run in parallel, while the same organization and period are serialized.
				String orgNumLockKey = String.format("/DetailOrgTask/%s/%s/%s/%s/%s", getCtx().getModelNum(),
						getCtx().getScenariodNum(), getCtx().getFyNum(), getCtx().getPeriodNum(), getOrgNode().getNumber()
				);
				// If the lock is not obtained, nothing is generated, tmpLog stays empty, and the
				// task is counted as a success with no message.
				tryLock(orgNumLockKey, (e) -> {
					//执行生成抵销分录
					if (!getOrgNode().isLeaf()) {
						excuteElimEntryDispatcher();
					}
					//执行生成调整分录
					excuteAdjustDispatcher();
				});
				//汇总信息
				tmpLog.forEach((key, result) -> {
					if (result.p1 > 0) {
						msgHandler.append(String.format(key, result.p1));
					}
					if (StringUtils.isNotEmpty(result.p2)) {
						if (result.p1 < 1) {
							msgHandler.append(String.format(key, 0));
						}
						msgHandler.append(String.format(ResManager.loadKDString("执行日志为“%s”。", "DetailOrgTask_6", "fi-bcm-business", new Object[0]), result.p2));
						isSuccess.set(false);
					}
				});
			}
		} catch (Throwable t) {
			// Catches Throwable, so errors as well as exceptions end up as the task's error
			// message instead of propagating to the batch.
			msgHandler.append(AdjustmentServiceHelper.toString_Adj(t));
			isSuccess.set(false);
		}

		// On success, messages are logged as a warning only if something was written. On failure,
		// the error is always logged, with the org header when the org node is present.
		if (isSuccess.get()) {
			getLog().addSuccessCount();
			if (msgHandler.length() > 0) {
				// The header shows number|name, for example "A|Name" for number A.
				msgHandler.insert(0, String.format(ResManager.loadKDString("%s组织执行情况如下：", "DetailOrgTask_7", "fi-bcm-business", new Object[0]), getOrgNode().getNumber().concat("|").concat(getOrgNode().getName())));
				getLog().addWarningMsg(msgHandler.toString());
			}
		} else {
			// The organization node is null only when the member lookup failed, and in that case
			// the error is logged without a header.
			if (getOrgNode() != null) {
				msgHandler.insert(0, String.format(ResManager.loadKDString("%s组织执行情况如下：", "DetailOrgTask_7", "fi-bcm-business", new Object[0]), getOrgNode().getNumber().concat("|").concat(getOrgNode().getName())));
			}
			getLog().addErrorMsg(msgHandler.toString());
		}
	}

	private void excuteElimEntryDispatcher() {
		if (getParam().isCreateElim()) {
			// Each selected generator is called once for every unit elimination process. Each call
			// passes that process, and addPairResult adds up the counts across processes under the
			// same key.
			List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(getCtx().getModelId());
			for (List<String> process : elimProcess) {
				if (getParam().isCommonPaperSelected()) {
					Pair<Integer, String> result = this.createCommonPaperEntries(1, process);
					this.addPairResult(result, ResManager.loadKDString("共生成%s条来源于普通分录底稿的抵销类分录。", "DetailOrgTask_8", "fi-bcm-business", new Object[0]));
				}
				if (getParam().isInvestTempSelected()) {
					Pair<Integer, String> result = this.createInvEntries(1, process);
					this.addPairResult(result, ResManager.loadKDString("共生成%s条来源于权益抵销模板的抵销类分录。", "DetailOrgTask_9", "fi-bcm-business", new Object[0]));
				}
				if (getParam().isInvSheetPaperSelected()) {
					Pair<Integer, String> paperResult = this.createInvPaper(1, process);
					this.addPairResult(paperResult, ResManager.loadKDString("共生成%s个抵销类权益底稿。", "DetailOrgTask_10", "fi-bcm-business", new Object[0]));
					Pair<Integer, String> entryResult = this.createInvPaperEntries(1, process);
					this.addPairResult(entryResult, ResManager.loadKDString("共生成%s个来源于权益抵销底稿模板的抵销类分录。", "DetailOrgTask_11", "fi-bcm-business", new Object[0]));
				}
			}
		}
	}

	private void excuteAdjustDispatcher() {
		if (getParam().isCreateAdjust()) {
			// The thread-cache flag is present only while the adjustment generators below run; it
			// is removed after the last one.
			ThreadCache.put("all_in_one_thread_invest", true);
			if (getParam().isCommonPaperSelected()) {
				Pair<Integer, String> result = this.createCommonPaperEntries(2, null);
				this.addPairResult(result, ResManager.loadKDString("共生成%s条来源于普通分录底稿的调整类分录。", "DetailOrgTask_12", "fi-bcm-business", new Object[0]));
			}
			if (getParam().isInvestTempSelected()) {
				Pair<Integer, String> result = this.createInvEntries(2, null);
				this.addPairResult(result, ResManager.loadKDString("共生成%s条来源于权益抵销模板的调整类分录。", "DetailOrgTask_13", "fi-bcm-business", new Object[0]));
			}
			if (getParam().isInvSheetPaperSelected()) {
				Pair<Integer, String> paperResult = this.createInvPaper(2, null);
				this.addPairResult(paperResult, ResManager.loadKDString("共生成%s个调整类权益底稿。", "DetailOrgTask_14", "fi-bcm-business", new Object[0]));
				// Adjustment paper entries are limited to the "ERAdj" process, while the other
				// adjustment generators pass null.
				Pair<Integer, String> entryResult = this.createInvPaperEntries(2, Collections.singletonList("ERAdj"));
				this.addPairResult(entryResult, ResManager.loadKDString("共生成%s个来源于权益抵销底稿模板的调整类分录。", "DetailOrgTask_15", "fi-bcm-business", new Object[0]));
			}
			ThreadCache.remove("all_in_one_thread_invest");
		}
	}

	/**
	 * Negative counts are clamped to 0, and blank texts are dropped when merging. For example, an
	 * existing (2, "a") merged with (3, " b ") becomes (5, "a,b"), and a first entry stores its
	 * trimmed text, or "" for null.
	 */
	private void addPairResult(Pair<Integer, String> result, String key) {
		int count = Math.max(0, result.p1);
		Pair<Integer, String> tmp = tmpLog.get(key);
		if (tmp == null) {
			tmpLog.put(key, Pair.onePair(count, result.p2 == null ? "" : result.p2.trim()));
		} else {
			List<String> reStrList = new ArrayList<>();
			if (StringUtils.isNotBlank(tmp.p2)) {
				reStrList.add(tmp.p2);
			}
			if (StringUtils.isNotBlank(result.p2)) {
				reStrList.add(result.p2.trim());
			}
			tmpLog.put(key,Pair.onePair(tmp.p1 + count, String.join(",", reStrList)));
		}
	}

	/**
	 * Type 2 builds the service on the parent organization and uses the parent's currency as the
	 * unit currency, with this organization as the detail entity in its own currency. Type 1
	 * builds the service on this organization with its own currency and the given process.
	 */
	private Pair<Integer, String> createInvEntries(int elimTemplateType, List<String> process) {
		DynamicObject orgDy = OrgCurrencyServiceHelper.getOrgModelAndCurrency(getOrgNode().getId(), getCtx().getFyId(), getCtx().getPeriodId());
		Set<Long> investedTemplateIds = getParam().getInvestedTemplateIds();
		InvElimGenerateService service;
		if (elimTemplateType == 2) {//调整类按上级组织生成
			DynamicObject unit = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getOrgNode().getId(), getCtx().getFyId(),
					getCtx().getPeriodId());
			IDNumberTreeNode parent = getOrgNode().getParent();
			Long orgId = parent.getId();
			// When the parent is the dimension root "Entity", there is no real parent
			// organization, so this organization's own id is used instead.
			if ("Entity".equals(parent.getNumber())) {
				orgId = getOrgNode().getId();
			}
			service = new InvElimGenerateService(getCtx().getModelId(), getCtx().getScenarioId(),
					getCtx().getFyId(), getCtx().getPeriodId(), orgId, getCtx().getCslId(),
					true, investedTemplateIds);
			service.addUnitCurrency(unit.getString("currency.number"), unit.getLong("currency.id")).setElimTemplateType(2);
			service.setDetailEntity(Pair.onePair(getOrgNode().getId(), getOrgNode().getNumber()));
			service.setDetailEntityCurrency(Pair.onePair(orgDy.getLong("currency.id"), orgDy.getString("currency.number")));
		} else {
			IDNumberTreeNode org = getOrgNode();
			service = new InvElimGenerateService(getCtx().getModelId(), getCtx().getScenarioId(),
					getCtx().getFyId(), getCtx().getPeriodId(), org.getId(),
					getCtx().getCslId(), true, investedTemplateIds);
			service.addUnitCurrency(orgDy.getString("currency.number"), orgDy.getLong("currency.id")).setElimTemplateType(1);
			service.setSpecifiedProcess(process);
			service.setDetailEntity(Pair.onePair(getOrgNode().getId(), getOrgNode().getNumber()));
		}
		return service.generate();
	}

	/**
	 * Builds equity elimination papers for the organization with the given type and process; both
	 * types use the GENERATE_ADJUST log operation.
	 */
	private Pair<Integer, String> createInvPaper(int elimTemplateType, List<String> process) {
		// 合并主体
		IDNumberTreeNode org = getOrgNode();
		// 生成权益抵销底稿
		InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService(getCtx().getModelId(),
				getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(),
				org.getId(), InvLimSheetLogConstant.Operation.GENERATE_ADJUST);
		paperGenService.setSpecifiedProcess(process);
		paperGenService.setElimTemplateType(elimTemplateType);
		return paperGenService.generatePaper();
	}

	private Pair<Integer, String> createInvPaperEntries(int elimTemplateType, List<String> process) {
		// 合并主体
		IDNumberTreeNode org = getOrgNode();
		// elimTemplateType is not used here; only the process list tells adjustment from
		// elimination, and the id set in the middle of the result tuple is dropped.
		InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService(getCtx().getModelId(),
				getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), org.getId());
		elimGenService.setSpecifiedProcess(process);
		Tuple<Integer, Set<Long>, String> result = elimGenService.generate();
		return new Pair<>(result.p1, result.p3);
	}

	private Pair<Integer, String>  createCommonPaperEntries(int elimTemplateType, List<String> process) {
		Set<Long> commonPaperIds = getParam().getCommonPaperIds();
		AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(getCtx(),
				getOrgNode().getId(), commonPaperIds);
		commonEntryOperation.setElimTemplateType(elimTemplateType);
		// The process filter applies only to elimination (type 1); adjustment calls pass null
		// anyway.
		if (elimTemplateType == 1) {
			commonEntryOperation.setSpecifiedProcess(process);
		}
		return commonEntryOperation.generate();
	}
}
