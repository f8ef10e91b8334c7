/*
 * Locks a cell when the model's lock scope covers its entity, year, period, currency and its
 * member of the model's lock dimension. doPrePareData reads the lock dimension number once. When
 * there is none, doCheckSingle leaves every cell unlocked without querying.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.dimension.datalock.LockScope;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 
 * 类功能：数据阶段控制：单元的维度成员落在锁定范围内即视为被锁
 */
public class DataStageStatusAccess extends AbstractBizStatusAccess {

	private boolean isHasLockDim = false;
	private String dimNum = "";

	public DataStageStatusAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	protected void doPrePareData() {
		super.doPrePareData();
		dimNum = LockScopeServiceHelper.getLockDimNumber_HasEmpty(getModelId());
		// An empty number or the not-found member's number both mean there is no lock dimension.
		isHasLockDim = !dimNum.isEmpty() && !IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(dimNum);
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		if (!isHasLockDim) {
			return false;
		}
		try {
			String sceneNum = comb.get(DimTypesEnum.SCENARIO.getNumber());
			String yearNum = comb.get(DimTypesEnum.YEAR.getNumber());
			String periodNum = comb.get(DimTypesEnum.PERIOD.getNumber());
			String orgNum = comb.get(DimTypesEnum.ENTITY.getNumber());
			// The entity is passed by its resolved node number; any exception from this lookup or
			// the lock query is logged and leaves the cell unlocked.
			IDNumberTreeNode orgTreeNode = getMember(DimTypesEnum.ENTITY.getNumber(), orgNum);
			String cyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
			String lockDimMemb = comb.get(dimNum);
			return hasLock(orgTreeNode.getNumber(), sceneNum, yearNum, periodNum, cyNum, lockDimMemb);
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}


	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode();
	}
	/**
	 * Queries the lock scope for just this cell's year, period and currency, each as a one-element
	 * set. It reports a lock only when isLock says locked and also returns a non-empty list of
	 * pairs.
	 */
	public boolean hasLock(String entityNum, String sceneNum, String yearNum, String periodNum, String cyNum, String lockDimMemb){
		Set<String> years = Sets.newHashSet(yearNum);
		Set<String> periods = Sets.newHashSet(periodNum);
		Set<String> cys = Sets.newHashSet(cyNum);
		LockScope lockScope = LockScopeServiceHelper.queryLockScope(getModelId(), sceneNum, years, periods, cys);
		Pair<Boolean,List<Pair<String,String>> > lock = lockScope.isLock(yearNum, periodNum, cyNum, entityNum, lockDimMemb);
		return lock.p1 && lock.p2 != null && !lock.p2.isEmpty();
	}
}
