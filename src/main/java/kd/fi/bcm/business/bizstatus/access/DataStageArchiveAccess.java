/*
 * Locks cells whose scenario, year and period fall in a data stage that
 * LockScopeServiceHelper.isExistArchiving reports as archiving. When all three are fixed on the
 * page, the answer is computed once in doPrePareData and applies to every cell. Otherwise each
 * cell is checked with its own members.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 数据阶段归档访问类
 *
 */
public class DataStageArchiveAccess extends AbstractBizStatusAccess {

	private boolean isStageArchive = false;

	private boolean isSYPInPV = false;


	public DataStageArchiveAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	protected void doPrePareData() {
		super.doPrePareData();
		isStageArchive = isStageArchive_PV();
		isSYPInPV = checkSYPInPV();
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		// An archiving page locks every cell.
		if (isStageArchive) {
			return true;
		}
		// Cells are checked one by one only when the three dimensions are not all fixed; a failed
		// lookup is logged and leaves the cell unlocked. When they are fixed and the page is not
		// archiving, no cell is locked.
		if (!isSYPInPV) {
			try {
				String sceneNum = comb.get(DimTypesEnum.SCENARIO.getNumber());
				String yearNum = comb.get(DimTypesEnum.YEAR.getNumber());
				String periodNum = comb.get(DimTypesEnum.PERIOD.getNumber());
				return isStageArchive(sceneNum, yearNum, periodNum);
			} catch (Exception e) {
				log.error(e);
				return false;
			}
		}
		return false;
	}


	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode();
	}


	private boolean isStageArchive_PV() {
		if (!checkSYPInPV()) {
			//非固定SYP,由单元逐个判断
			return false;
		}
		//固定SYP,按页面维度整体判断
		long scenarioId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
		long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
		long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
		// The page ids are turned back into member numbers because the archive lookup takes
		// numbers.
		String sceneNum = MemberReader.findScenaMemberById(getModelId(), scenarioId).getNumber();
		String yearNum = MemberReader.findFyMemberById(getModelId(), yearId).getNumber();
		String periodNum = MemberReader.findPeriodMemberById(getModelId(), periodId).getNumber();
		return isStageArchive(sceneNum, yearNum, periodNum);
	}
	private boolean isStageArchive(String sceneNum, String yearNum, String periodNum) {
		return LockScopeServiceHelper.isExistArchiving(getModelId(), sceneNum, yearNum, periodNum);
	}

	/**
	 * true -> s y p in page view
	 * false -> s y p not in page view
	 */
	private boolean checkSYPInPV() {
		if (getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())) {
			return true;
		}
		return false;
	}

}
