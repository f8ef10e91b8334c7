/*
 * Decides whether an adjustment's origin and linkage allow the current operation. beforeValidate
 * picks out link-type adjustments and asks in one batch whether their source adjustments are
 * audited. validateSingle runs the share check, then the link check, then the auto check. The &&
 * short-circuits, so validation stops at the first failure and this validator adds at most one
 * error per adjustment.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 调整单流程校验
 *
 */
public class AdjustCheckRelativeDataValidator extends AbstractValidator {

	/**
	 * Maps a link adjustment id to whether its source passed the audited check. It stays null when
	 * no adjustment is of link type.
	 */
	private Map<Long, Boolean> checkSourceAdjustResult;

	@Override
	protected void beforeValidate() {
		super.beforeValidate();
		//过滤出关联分录
		List<DynamicObject> notSourceAdjustList = getAdjustDys().stream().filter(this::isNotSource).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(notSourceAdjustList)) {
			//源分录要求已审核
			checkSourceAdjustResult = AdjustmentServiceHelper.batchCheckSourceAdjust(notSourceAdjustList, RptAdjustStatusEnum.AUDIT, new OperationResult());
		}
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// The auto check runs only when the share and link checks both pass.
		if (checkShareAdjust(adjust) && checkLinkAdjust(adjust))
			checkAutoAdjust(adjust, adjustDataList);
	}

	/**
	 * 校验自动分录及规则生成的分录是否可操作
	 */
	private boolean checkAutoAdjust(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// 判断是不是自动分录，不同类型分录校验方式不同
		String sourceType = DynUtils.getProperty(adjust, "sourcetype");
		// An empty sourcetype is handled the same way as an automatic adjustment.
		if (StringUtils.isEmpty(sourceType)
				|| ElimRptAdjSourceTypeEnum.AUTO.getValue() == Integer.parseInt(sourceType)) {
			//校验明细分录是否有不允许操作的来源，如有则不允许操作
			Optional<Integer> first = adjustDataList.stream()
				.map(row -> Integer.parseInt(DynUtils.getProperty(row, "entrysource")))
				.filter(entrysource -> !getCtx().checkCanOperAutoElim(entrysource)).findFirst();
			// findFirst stops at the first row whose entrysource the context refuses, so that
			// row's source alone decides which message is shown.
			if(first.isPresent()) {
				// A rule-created row gets its own message; any other refused source gets the CM003
				// message.
				if(EntrySourceEnum.RULECREATE.getValue() == first.get()) {
					addErrorMessage(adjust, ResManager.loadKDString("不可操作规则生成的分录。", "AdjustFlowStatusValidator_1", "fi-bcm-business", new Object[0]));	
					return false;
				}
				addErrorMessage(adjust, ResManager.loadKDString("自动分录是不可修改的，请启用体系参数“CM003”后，再打回。", "AdjustSaveOperation_21", "fi-bcm-business", new Object[0]));
				return false;	
			}
		} else if (ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == Integer.parseInt(sourceType)
				&& !ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
			//未启用CM003对应子参数时不允许操作
			addErrorMessage(adjust, ResManager.loadKDString("自动分录是不可修改的，请启用体系参数“CM003”后，再打回。", "AdjustSaveOperation_21", "fi-bcm-business", new Object[0]));	
			// A stock-sheet adjustment is blocked only when the CM003 sub-parameter for automatic
			// creation is off; otherwise it passes.
			return false;
			
		}
		return true;
	}

	/**
	 * 校验共享分录
	 * 来源分类是共享的调整抵销分录，仅支持打回操作
	 */
	private boolean checkShareAdjust(DynamicObject adjust) {
		// An adjustment counts as shared if its header sourcetype is SHARE, or if its entrysource
		// is SHARE or SHARE_LINKAGE.
		boolean isShare = ElimRptAdjSourceTypeEnum.SHARE.getValue() == adjust.getInt("sourcetype")
				|| ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
				|| ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"));
		//非打回操作，不能操作共享分录
		if (!AdjustOperTypeEnum.BACKOPERATION.getOperation().equals(this.getOperationKey()) && isShare) {
			// The operation key is compared with the send-back key, so every other operation on a
			// shared adjustment fails here.
			addErrorMessage(adjust, ResManager.loadKDString("来源分类是共享的调整抵销分录仅支持“打回”。", "AdjustSaveOperation_20", "fi-bcm-business", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 校验关联分录
	 */
	private boolean checkLinkAdjust(DynamicObject adjust) {
		// The map is only read for link adjustments, and these are exactly the ones that made
		// beforeValidate fill it. An id missing from the map counts as passed through
		// getOrDefault.
		if (isNotSource(adjust) && !checkSourceAdjustResult.getOrDefault(adjust.getLong("id"), Boolean.TRUE)) {
			addErrorMessage(adjust, ResManager.loadKDString("当前联动分录所属源分录未审核，无法执行操作。", "AdjustFlowStatusValidator_2", "fi-bcm-business", new Object[0]));
			return false;
		}
		return true;
	}

	private boolean isNotSource(DynamicObject adjust) {
		// Link-type adjustments are the ones tied to a source adjustment.
		return ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype");
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckRelativeDataValidator";
	}

}
