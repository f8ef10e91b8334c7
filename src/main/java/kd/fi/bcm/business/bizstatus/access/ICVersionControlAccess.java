/*
 * Locks cells whose intercompany member is not valid in the intercompany version of the scenario,
 * year and period. When scenario, year, period and intercompany are all fixed on the page,
 * doPrePareData decides once for every cell. Otherwise a check runs only when year or period
 * varies and the point info has an intercompany line. Then doCheckSingle builds the valid numbers
 * from that line's member scopes for each year and period, caches them in lineInfo2PY2NumScopes,
 * and locks cells outside them. In every other layout no cell is locked.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

/**
 * 
 * 类功能：内部单位版本控制
 *
 */
public class ICVersionControlAccess extends AbstractBizStatusAccess {
	/**
	 * Set only when year or period is not fixed and an intercompany line was found.
	 */
	boolean isCheckICVer = false;
	/**
	 * True when the page fixes scenario, year, period and intercompany; the page-level result then
	 * applies to every cell.
	 */
	boolean isPYICINPV = false;
	/**
	 * Stays false when the page's intercompany member is not found, which locks every cell.
	 */
	boolean isEffectiveICVer = false;
	/**
	 * When several intercompany lines exist, the last one found is kept.
	 */
	BasePointInnerLineInfo icLineInfo = null;
	/**
	 * Maps the line and the joined year and period numbers, e.g. "FY2024" and "M01" giving
	 * "FY2024M01", to the valid intercompany numbers.
	 */
	Table<BasePointInnerLineInfo, String, Set<String>> lineInfo2PY2NumScopes = HashBasedTable.create();

	public ICVersionControlAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	protected void doPrePareData() {
		if (getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.INTERCOMPANY.getNumber())) {
			isPYICINPV = true;
			String sceneNum = getFixDimension().get(DimTypesEnum.SCENARIO.getNumber());
			String yearNum = getFixDimension().get(DimTypesEnum.YEAR.getNumber());
			String periodNum = getFixDimension().get(DimTypesEnum.PERIOD.getNumber());
			String icNum = getFixDimension().get(DimTypesEnum.INTERCOMPANY.getNumber());
			long sceneId = MemberReader.findScenaMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), sceneNum).getId();
			long yearId = MemberReader.findFyMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), yearNum).getId();
			long periodId = MemberReader.findPeriodMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), periodNum).getId();
			VersionParam verParam = new VersionParam(getModelId(), sceneId, yearId, periodId);
			IDNumberTreeNode icNode = MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), "InternalCompany", icNum);
			// The invalid ids are fetched before the not-found check; a member that is not found
			// returns early with isEffectiveICVer still false.
			Set<Long> inValidIC = ICVersionServiceHelper.getInvalidIdByParent(verParam);
			if (icNode == IDNumberTreeNode.NotFoundTreeNode) {
				return;
			}
			isEffectiveICVer =  !inValidIC.contains(icNode.getId());
			return;
		}
		boolean hasPY = false;
		// hasPY is true when year or period is missing from the page, so they vary per cell; with
		// both fixed and intercompany not fixed, no cell is checked.
		if (!getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber()) || !getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())) {
			hasPY = true;
		}
		if (_ctx.getPointInfo() != null) {
			for (BasePointInnerLineInfo lineInfo : _ctx.getPointInfo().getBasePointInnerLineInfo()) {
				if (DimTypesEnum.INTERCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber()) && hasPY) {
					isCheckICVer = true;
					icLineInfo = lineInfo;
				}
			}
		}
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		// Page-level result: a valid member unlocks every cell, otherwise every cell is locked.
		if (isPYICINPV) {
			if (isEffectiveICVer) {
				return false;
			}
			return true;
		}
		if (!isCheckICVer) {
			return false;
		}
		if (icLineInfo == null) {
			return false;
		}
		//存在当前单元的内部单位版本范围
		String sceneNum = comb.get(DimTypesEnum.SCENARIO.getNumber());
		String yearNum = comb.get(DimTypesEnum.YEAR.getNumber());
		String periodNum = comb.get(DimTypesEnum.PERIOD.getNumber());
		long sceneId = MemberReader.findScenaMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), sceneNum).getId();
		long yearId = MemberReader.findFyMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), yearNum).getId();
		long periodId = MemberReader.findPeriodMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), periodNum).getId();
		// verParam carries the cell's scenario, year and period ids, which are used when matching
		// the scopes.
		VersionParam verParam = new VersionParam(getModelId(), sceneId, yearId, periodId);
		Set<String> icVerNumbers = lineInfo2PY2NumScopes.get(icLineInfo, yearNum + periodNum);
		// Once year+period is cached, later cells with that year and period reuse the stored
		// numbers of all scopes instead of matching again.
		if (icVerNumbers == null) {
			icVerNumbers = new HashSet<>(16);
			for (DynaMembScopeInfo scope : icLineInfo.getDynaMembScopes()) {
				MembRangeItem item = new MembRangeItem(scope.getMember().getDimension().getUqCode(), scope.getMember().getId(),
						scope.getMember().getNumber(), RangeEnum.getRangeByVal(scope.getRangeId()), scope.isCustom(), getModelId());
				Set<String> numbers = new HashSet<>(16);
				// Each scope adds the numbers that matchItem4Ic reports for this version; the set
				// is the union over all scopes.
				item.matchItem4Ic(verParam, (c) -> numbers.add(c.getNumber()));
				icVerNumbers.addAll(numbers);
			}
			lineInfo2PY2NumScopes.put(icLineInfo, yearNum + periodNum, icVerNumbers);
		}
		String icNum = comb.get(DimTypesEnum.INTERCOMPANY.getNumber());
		// A cell is locked when its intercompany number is outside that union, including when the
		// union is empty.
		return !icVerNumbers.contains(icNum);
	}
	
	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.ICVersionControlAccess.getCode();
	}
}
