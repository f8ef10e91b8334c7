/*
 * Rejects adjustments whose data falls under staged locks, and rejects every checked adjustment
 * once the period's staged scheme is archived. beforeValidate runs once: it checks archiving, then
 * gathers lock information either by adjustment id or from all entry rows. It groups that
 * information into a table per adjustment id in lockedMemKeySet. validateSingle only reads this
 * shared state, so setCheck and setCheckByLinkId must be called before validation starts. Checking
 * happens only when isCheck is set, on audit or auto-audit, or when an audited adjustment is sent
 * back.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 分阶段锁定校验
 *
 */
public class AdjustCheckOlapLockValidator extends AbstractValidator {
	/**
	 * When true, locks are looked up by adjustment id instead of from the entry rows.
	 */
	private boolean isCheckByLinkId = false;
	private boolean isCheck = false;
	/**
	 * Set in beforeValidate, and read by validateSingle before lockedMemKeySet.
	 */
	private boolean isExistArchiving;
	/** 
	 * 按分录ID归集的分阶段锁定信息
	 */
	private Map<Long, HashBasedTable<Long,Long, List<String>>> lockedMemKeySet  = null;

	/**
	 * Fluent setter that returns this, so it can be chained with setCheckByLinkId before
	 * validation.
	 */
	public AdjustCheckOlapLockValidator setCheck(boolean check) {
		this.isCheck = check;
		return this;
	}
	
	public AdjustCheckOlapLockValidator setCheckByLinkId(boolean isCheckByLinkId) {
		this.isCheckByLinkId = isCheckByLinkId;
		return this;
	}

	@Override
	protected void beforeValidate() {
		super.beforeValidate();
		isExistArchiving = LockScopeServiceHelper.isExistArchiving(this.getCtx().getModelId(), this.getCtx().getScenariodNum(),
				this.getCtx().getFyNum(), this.getCtx().getPeriodNum());
		// Returning here leaves lockedMemKeySet null, and validateSingle reports archiving before
		// it would look at the map.
		if(isExistArchiving) {
			// 已归档，直接返回
			return;
		}
		if(isCheckByLinkId) {
			// The label joins the class name with the operation name, or with "from api" when
			// there is no operation type.
			lockedMemKeySet = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(
					"AdjustCheckOlapLockValidator." + (this.getOperationType() == null ? "from api" : this.getOperationType().getName()),
					this.getCtx(), this.getAdjustDys().parallelStream().map(
							dy -> dy.getLong("id")).collect(
									Collectors.toSet()),
					null);	
		}else {
			lockedMemKeySet = new HashMap<>(this.getAdjustDys().size());
			List<DynamicObject> entryList = new ArrayList<>(16);
			// The rows of all adjustments are put in one list so that the lock check runs as a
			// single batch.
			this.getAdjustDatas().values().forEach(entryList::addAll);
			AdjustOperationHelper
					.batchCheckOlapDataLock(
							"AdjustCheckOlapLockValidator."
									+ (this.getOperationType() == null ? "from api" : this.getOperationType().getName()),
							this.getCtx(), entryList, null).cellSet().forEach(cell -> {
										// Each cell's row key is used as both the outer map key
										// and the table row key, so the table stored for id X
										// holds rows for X only.
										lockedMemKeySet.computeIfAbsent(cell.getRowKey(), key -> HashBasedTable.create())
													.put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
									});
		}
		
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// Example: with isCheck false, a send-back of an adjustment whose status is not audited
		// returns here without checking. The same send-back of an audited adjustment continues.
		if (!isCheck && (this.getOperationType() != AdjustOperTypeEnum.AUDITOPERATION && this.getOperationType() != AdjustOperTypeEnum.AUTOAUDITOPERATION
				&& (this.getOperationType() != AdjustOperTypeEnum.BACKOPERATION || !RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))))) {
			// 仅在指定校验、审核、自动审核或打回已审核分录时才进行后续校验
			return;
		}
		// 如果当前期间分阶段方案对应的期间已归档，则返回错误提示
		if(isExistArchiving){
			this.addErrorMessage(adjust, 
					ResManager.loadKDString("当前操作失败，因为当期期间分阶段方案已归档。", "AdjustCheckDataSysToMDDValidator_10"
							, "fi-bcm-business", new Object[0]));
			return;
		}
		// 组织锁定
		long pkId = adjust.getLong("id");
		// An adjustment with no collected locks passes.
		if (lockedMemKeySet == null || !lockedMemKeySet.containsKey(pkId))
			return ;
		long belongOrg = DynUtils.getBaseId(this.getValidatorKey(), adjust, "belongorg");
		HashBasedTable<Long, Long, List<String>> lockedMemTable = lockedMemKeySet.get(pkId);
		// A row under the adjustment's own id means its organization is locked, and the message
		// shows the belongorg number with the locked items. Otherwise the locks are reported as
		// belonging to a shared entry.
		if(lockedMemTable.containsRow(pkId)) {
			addErrorMessage(adjust,
					String.format(
							ResManager.loadKDString("组织%1$s存在分阶段锁定%2$s，无法进行操作。", "AdjustCheckOlapLockValidator_5",
									"fi-bcm-business", new Object[0]),
							BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", belongOrg).getNumber(),
							lockedMemTable.row(pkId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));		
		}else {
			addErrorMessage(adjust, String.format(ResManager.loadKDString("共享分录存在分阶段锁定%1$s，无法进行操作。", "AdjustCheckOlapLockValidator_6", "fi-bcm-business", new Object[0]),
					lockedMemTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
		}

	}
}
