/*
 * Filters a list of adjustment templates in place for the current model, scenario, year and
 * period, dropping templates and template entries that cannot be used and writing each reason to
 * the debug log. setCtx and setCheckData must be called before validate. validate loads
 * per-organization lookups first, then checks each template's organizations and merge status, then
 * each entry's dimension members. A template is removed when it fails its own checks or when none
 * of its entries pass. The lookups are cleared afterwards, and nothing is reported through
 * OperationResult.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.DebugLogCollector;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;

public class CommonAdjustTemplateModelValidator implements IValidator<List<CommonAdjustTemplateModel>> {
	/**
	 * Supplies the model id and number, scenario, year, period and dimension list used by every
	 * lookup; must be set before validate.
	 */
	private AdjustOperationContext ctx;

	/**
	 * Held by reference: validate removes rejected templates and entries from this caller-owned
	 * list.
	 */
	private List<CommonAdjustTemplateModel> checkDataList;

	/**
	 * Organization id to member number, filled by beforeValidate and cleared by afterValidate; it
	 * is the key set for the status lookups.
	 */
	private final Map<Long, String> orgIdMap = new HashMap<>(100);
	/**
	 * Merge status per organization id, read by checkFlowAndPeriodControlStatus; null outside
	 * validate.
	 */
	private Map<Long, McStatus> mcStatusMap = null;
	/**
	 * Numbers of organizations whose entry period status is open; stays null when parameter CM012
	 * is off, which makes checkPeriodStatus pass every organization.
	 */
	private Set<String> periodStatusOpenOrgNum;
	/**
	 * Loaded with the same arguments as mcStatusMap and read only by checkPhaseSubmitGrpStatus.
	 */
	private Map<Long, McStatus> org2MC;
	/**
	 * May be null, in which case addLog discards messages.
	 */
	private final DebugLogCollector debugLogCollector;

	public CommonAdjustTemplateModelValidator(DebugLogCollector debugLogCollector) {
		this.debugLogCollector = debugLogCollector;
	}

	private void addLog(String tmpNum, String logInfo) {
		if (debugLogCollector != null) {
			debugLogCollector.addDebugLog(tmpNum, logInfo);
		}
	}

	/**
	 * For rela-process templates only the merge node is recorded, because only that node is
	 * status-checked; other templates record every organization in their scope.
	 */
	private void beforeValidate() {
		checkDataList.forEach(tmp -> {
			if (OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess())) {
				orgIdMap.put(tmp.getMergeNode().getId(), tmp.getMergeNode().getNumber());
			} else {
				tmp.getOrgScope().forEach(org -> {
					orgIdMap.put(org, MemberReader.findEntityMemberById(ctx.getModelNum(), org).getNumber());
				});
			}
		});

		mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(), orgIdMap.keySet(),
				ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(ctx.getModelId()), "CM012")) {
			periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(),
					new HashSet<>(orgIdMap.values()),
					ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "entrystatus");
		}
		org2MC = McStatus.batchGetMcStatus(ctx.getModelId(), orgIdMap.keySet(),
				ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
	}

	@Override
	public void validate() {
		if (CollectionUtils.isEmpty(checkDataList)) {
			return;
		}


		beforeValidate();
		// The template check runs first, so entries of a rejected template are never checked.
		checkDataList.removeIf(tmp -> {
			if (!checkTemplateModel(tmp)) {
				return true;
			}
			// A template survives only if at least one entry passes; otherwise it is logged and
			// removed.
			tmp.getEntries().removeIf(entry -> !checkTemplateEntry(tmp, entry));
			if (tmp.getEntries().isEmpty()) {
				addLog(tmp.getNumber(), ResManager.loadKDString("暂无可用的调整抵消分录。", "CommonAdjustTemplateModelValidator_0", "fi-bcm-business", new Object[0]));
				return true;
			}
			return false;
		});
		// Resets the cached lookups so a later call reloads them for the current data.
		afterValidate();
	}

	/**
	 * Returns true to keep the template. A rela-process template is rejected outright when its
	 * merge node is blocked; otherwise its scope is pruned of organizations that cannot be found
	 * and, for other processes, of organizations that are blocked. A template whose scope ends up
	 * empty is rejected even when it has a merge node.
	 */
	private boolean checkTemplateModel(CommonAdjustTemplateModel tmp) {
		boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess());
		if (hasMerge && checkFlowAndPeriodControlStatus(tmp, tmp.getMergeNode())) {
			return false;
		}
		tmp.getOrgScope().removeIf(org -> {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelNum(), org);
			if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
				addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织“%s”不存在。", "CommonAdjustTemplateModelValidator_1", "fi-bcm-business", new Object[0]), org));

				return true;
			}

			if(!hasMerge)
				return checkFlowAndPeriodControlStatus(tmp, orgNode);
			else
				return false;

		});
		if (tmp.getOrgScope().isEmpty()) {
			addLog(tmp.getNumber(), ResManager.loadKDString("可用组织范围为空。", "CommonAdjustTemplateModelValidator_7", "fi-bcm-business", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Returns true when the organization is blocked, the opposite sense of the other checks. An
	 * organization without a status record always passes. The checks run in this order: archived,
	 * submitted flow, closed period, submitted phase group. Only the first failure is logged.
	 */
	private boolean checkFlowAndPeriodControlStatus(CommonAdjustTemplateModel tmp, IDNumberTreeNode org) {

		McStatus mc = mcStatusMap.get(org.getId());
		if (mc != null) {
			if (mc.getArchive().isArchive()) {
				addLog(tmp.getNumber(), ResManager.loadKDString("所选组织的智能合并状态不是处理中，不能执行操作。", "CommonAdjustTemplateModelValidator_3", "fi-bcm-business", new Object[0]));
				return true;
			}
			if (!checkFlowStatus(mc, tmp, org.getId())) {
				addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织“%s”已提交。", "CommonAdjustTemplateModelValidator_4", "fi-bcm-business", new Object[0]), org.getNumber()));
				return true;
			}
			if (!checkPeriodStatus(org.getId())) {
				addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织“%s”期间管理未开启。", "CommonAdjustTemplateModelValidator_5", "fi-bcm-business", new Object[0]), org.getNumber()));
				return true;
			}
			if (!checkPhaseSubmitGrpStatus(tmp, org.getId())) {
				addLog(tmp.getNumber(), String.format(ResManager.loadKDString("所选组织的智能合并状态不是“处理中”，不能执行操作。", "CommonAdjustTemplateModelValidator_6", "fi-bcm-business", new Object[0]),
						org.getNumber()));
				return true;
			}
		}
		return false;
	}

	private boolean checkPeriodStatus(long org) {
		// Example: with CM012 on and the set holding only numbers of open organizations, an
		// organization whose number is missing returns false and is blocked.
		return periodStatusOpenOrgNum == null || periodStatusOpenOrgNum.contains(orgIdMap.get(org));
	}

	/**
	 * Returns true when not submitted. A rela process listed in submitProcessList checks the main
	 * flow, and "RAdj" checks the pc flow. Any other process passes.
	 */
	private boolean checkFlowStatus(McStatus mc, CommonAdjustTemplateModel tmp, long org) {
		if (OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess()) && AdjustCheckDataSysToMDDValidator.submitProcessList.contains(tmp.getProcess())){
			return !mc.getFlow().isSubmit();
		}else if ("RAdj".equals(tmp.getProcess()))
			return !mc.getPcFlow().isSubmit();

		return true;
	}

	/**
	 * check whether the corresponding team has submitted, if submitted, the operation is forbidded.
	 */
	private boolean checkPhaseSubmitGrpStatus(CommonAdjustTemplateModel tmp, long orgId) {
		// "RAdj" is exempt here because its submission is already covered by the pc flow in
		// checkFlowStatus.
		String process = tmp.getProcess();
		if ("RAdj".equals(process)) {
			return true;
		}
		McStatus mcstatus = org2MC.get(orgId);
		if (mcstatus != null && mcstatus.getFlow().isSubmit()) {
			return false;
		}
		return true;
	}


	/**
	 * Checks every model dimension except Entity, Scenario, Year and Period, and returns false at
	 * the first failure. A member must exist, be a leaf and not be a label. An Account member must
	 * also be numeric, carry a debit or credit direction and not be a calculated account.
	 */
	private boolean checkTemplateEntry(CommonAdjustTemplateModel tmp, CommonTemplateEntry entry) {
		// Maps each common dimension number to its member id; entries without a member are
		// skipped, and a repeated dimension keeps its first member.
		Map<String, Long> comDimMap = tmp.getCommDimensionEntries().stream().filter(com -> com.getMember() != null).collect(Collectors.toMap(com -> com.getDimension().getNumber(), p -> p.getMember().getId(), (v1, v2) -> v1));
		IDNumberTreeNode dimTree = null;
		for (Dimension dim : ctx.getSctx().getDimensions()) {
			if ("Entity".equals(dim.getNumber()) || "Scenario".equals(dim.getNumber()) || "Year".equals(dim.getNumber())
					|| "Period".equals(dim.getNumber())) {
				continue;
			}
			// The row's value wins over the common dimension, and 0 is the fallback. Example: if a
			// row lacks Account and the common entries map Account to 123, memId becomes 123.
			long memId = LongUtil.toLong(entry.getRowData().getOrDefault(dim.getNumber(), comDimMap.getOrDefault(dim.getNumber(), 0L)));
			dimTree = MemberReader.findMemberById(ctx.getModelNum(), dim.getEntity(), memId);
			// When MyCompany holds the related-entity variable, each organization in scope must
			// have a MyCompany member with the same number. The first one missing or stored as a
			// label replaces dimTree, so the checks below reject the entry.
			if ("MyCompany".equals(dim.getNumber()) && SystemVarsEnum.isDimVarsByNumber(dimTree.getNumber())
					&& SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimTree.getNumber())) {
				for (Long orgId : tmp.getOrgScope()) {
					IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
					IDNumberTreeNode realMcNode = MemberReader.findMemberByNumber(ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());
					if (realMcNode == IDNumberTreeNode.NotFoundTreeNode || StorageTypeEnum.LABEL == realMcNode.getStorageType()) {
						dimTree = realMcNode;
						break;
					}
				}
			}

			if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
				addLog(tmp.getNumber(), String.format(ResManager.loadKDString("成员“%s”不存在。", "CommonAdjustTemplateModelValidator_8", "fi-bcm-business", new Object[0]), dim.getName()));
				return false;
			}
			if (!dimTree.isLeaf()) {
				addLog(tmp.getNumber(), String.format(ResManager.loadKDString("维度“%1$s”下的“%2$s”成员不能是非明细成员。", "CommonAdjustTemplateModelValidator_9", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getNumber(), dimTree.getName()));
				return false;
			}
			if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
				addLog(tmp.getNumber(), String.format(ResManager.loadKDString("维度%1$s下%2$s成员存储类型为标签成员", "CommonAdjustTemplateModelValidator_12", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getName()));
				return false;
			}
			if ("Account".equals(dim.getNumber())) {
				// The datatype property is read as a String index into DataTypeEnum.
				DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
				if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
					addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员数据类型为文本，日期，枚举成员", "CommonAdjustTemplateModelValidator_13", "fi-bcm-business", new Object[0]), dimTree.getName()));
					return false;
				}
				if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
					addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员不存在借贷方向", "CommonAdjustTemplateModelValidator_14", "fi-bcm-business", new Object[0]), dimTree.getName()));
					return false;
				}
				if ((Boolean) dimTree.getProperty("iscaltype")) {
					addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员为计算类科目", "CommonAdjustTemplateModelValidator_15", "fi-bcm-business", new Object[0]), dimTree.getName()));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Drops all per-run state so lookups from one run never serve the next.
	 */
	private void afterValidate() {
		mcStatusMap = null;
		periodStatusOpenOrgNum = null;
		org2MC = null;
		orgIdMap.clear();
	}


	/**
	 * The list is kept, not copied, and validate mutates it.
	 */
	@Override
	public void setCheckData(List<CommonAdjustTemplateModel> checkDataList) {
		this.checkDataList = checkDataList;

	}


	@Override
	public void setCtx(AdjustOperationContext ctx) {
		this.ctx = ctx;

	}

	/**
	 * 不处理验证结果
	 */
	@Override
	public void setValidateResult(OperationResult op) {
	}

	@Override
	public void setAdjLog(AdjRecordLog log) {
	}

	/**
	 * 不处理错误级别
	 */
	@Override
	public void setOnlyWarning(Boolean isOnlyWarning) {

	}

	/**
	 * 操作只会返回错误信息
	 */
	@Override
	public Boolean isOnlyWarning() {
		return Boolean.FALSE;
	}

	/**
	 * Returns false for a null or empty list.
	 */
	@Override
	public Boolean isContinueValidate(List<CommonAdjustTemplateModel> checkData) {
		if (checkData == null || checkData.size() < 1) {
			return false;
		}
		return true;
	}

}
