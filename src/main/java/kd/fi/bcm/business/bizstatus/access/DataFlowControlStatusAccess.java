/*
 * Decides which query cells are locked by the flow submission and archive status of their
 * organisation, scenario, year and period. doPrePareData runs first: it resolves the model,
 * preloads McStatus records into mcStatusMap, and makes a page-level decision when scenario, year,
 * period, entity and currency are all fixed on the page. A submitted or archived page locks and
 * colours every cell. A page that is decided but not locked lets every cell pass. Otherwise
 * doCheckSingle checks each cell's own members and currency. Status records come through
 * getMcStatus, which adds any that are missing to mcStatusMap.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 
 * 类功能：数据流程控制：按组织的流程提交状态和归档状态控制单元
 */
public class DataFlowControlStatusAccess extends AbstractBizStatusAccess {
	
	private static final String NUMBER = "number";
	private static final String MODEL = "model";
	/**
	 * Set in doPrePareData when the page is submitted or archived; doCheckSingle then locks every
	 * cell with color without reading its members.
	 */
	private boolean lockAll = false;
	/**
	 * True when the page-level check has settled the answer, so cells are not checked one by one;
	 * read only while lockAll is false.
	 */
	private boolean isstop = false;
	private String modelNum;
	private Long modelId;
	/**
	 * Grey for archived, light blue for submitted, chosen once for the whole page.
	 */
	private String color;
	/**
	 * Keyed by scenario_year_period_orgNumber as built in getMcStatus; initMcStatus replaces it
	 * with the batch result and later misses add to it.
	 */
	private Map<String, McStatus> mcStatusMap = new HashMap<>(16);

	public DataFlowControlStatusAccess(BizStatusContext ctx) {
		super(ctx);
	}

	/**
	 * Prepares the page-level decision once. Flags come back as {submitted, decided at page level,
	 * archived}. A submitted or archived page locks every cell.
	 */
	@Override
	protected void doPrePareData() {
		modelNum = _ctx.getQueryCommandInfo().getModelNumber();
		modelId = MemberReader.findModelIdByNum(modelNum);
		// initMcStatus must run before checkPageViewCurrencyStatus, which reads mcStatusMap
		// through getMcStatus.
		initMcStatus();
		boolean[] flags = checkPageViewCurrencyStatus();
		boolean issubmit = flags[0];
		isstop = flags[1];
		boolean isArchive = flags[2];
		if (issubmit || isArchive) {
			// Archive wins over submit for the colour.
			color = isArchive ? "#808080" : "#C5D9F1";
			lockAll = true;
			if (lockAll) {
				stopPreData();
			}
		}
	}
	
	/**
	 * Collects the scenario, year, period and entity ids the query can touch and loads their
	 * statuses in one batch. When all four are fixed, each set gets the single page id. Otherwise
	 * every cross-dimension combination is walked and each member found is added, so repeated
	 * members collapse in the sets.
	 */
	private void initMcStatus(){
		Set<Long> scenarioIds = new HashSet<>(16);
		Set<Long> yearIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		
		QueryStatusCommandInfo queryCommandInfo= _ctx.getQueryCommandInfo();
		List<String> dims = Lists.newArrayList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
				DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber());
		// After retainAll the list keeps only those of the four dimensions that are fixed on the
		// page, so a size of 4 means all are fixed.
		dims.retainAll(queryCommandInfo.getFixDimension().keySet());
		if (dims.size() == 4) {
			scenarioIds.add(getMemberId(DimTypesEnum.SCENARIO.getNumber()));
			yearIds.add(getMemberId(DimTypesEnum.YEAR.getNumber()));
			periodIds.add(getMemberId(DimTypesEnum.PERIOD.getNumber()));
			orgIds.add(getMemberId(DimTypesEnum.ENTITY.getNumber()));
		} else {
			queryCommandInfo.iterateCrossDims(comb -> {
				comb.forEach((k, v) -> {
					if (DimTypesEnum.SCENARIO.getNumber().equals(k)) {
						addDimMems(scenarioIds, k, v);
					}
					if (DimTypesEnum.YEAR.getNumber().equals(k)) {
						addDimMems(yearIds, k, v);
					}
					if (DimTypesEnum.PERIOD.getNumber().equals(k)) {
						addDimMems(periodIds, k, v);
					}
					if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
						addDimMems(orgIds, k, v);
					}
				});
			});
		}
		// 批量预取状态，缺失的在getMcStatus中按需补充
		mcStatusMap = MergeStatusHelper.batchGetMcStatus4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
	}
	
	/**
	 * Adds the member's id only when the member resolves; numbers that are null or not found are
	 * skipped.
	 */
	private void addDimMems(Set<Long> ids, String dimNum, String memNum) {
		IDNumberTreeNode treeNode = getMember(dimNum, memNum);
		if (treeNode != null && treeNode != IDNumberTreeNode.NotFoundTreeNode) {
			ids.add(treeNode.getId());
		}
	}

	/**
	 * Returns true when the cell is locked. The page outcome comes first: lockAll locks and
	 * colours the cell. isstop without lockAll means the page was checked and found unlocked, so
	 * the result is false. Only otherwise is the cell checked on its own members.
	 */
	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		if(lockAll) {
			setColor(comb, color);
			return true;
		}
		if(!isstop) {
			return checkRowColCurrencyStatus(comb);
		}
		return false;
	}
	
	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode();
	}
	
	/**
	 * Returns {issubmit, isstop, isArchive}, all false unless the five dimensions are fixed and
	 * the currency number is non-empty. A currency other than DC, EC and the entity's own currency
	 * takes the parent-currency flow when the entity's parent has a currency, else false. For
	 * example, USD on a CNY entity takes getPcFlow().isSubmit(). DC, EC or the own currency take
	 * the normal flow only when all ids are non-zero.
	 */
	private  boolean[] checkPageViewCurrencyStatus() {
		// 页面维度固定了情景、年、期间、组织、币种时，按页面维度整体判断
		String modelNum = _ctx.getQueryCommandInfo().getModelNumber();
		Long modelId = MemberReader.findModelIdByNum(modelNum);
		
		boolean issubmit = false;
		boolean isstop = false;
		boolean isArchive = false;
		
		if (getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			
			IDNumberTreeNode  orgTreeNode = getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber());
			// An entity that does not resolve gives orgId 0 and a null orgCurrencyNum, so DC and
			// EC then reach the last branch, which leaves both flags false.
			long orgId = (orgTreeNode == null || orgTreeNode == IDNumberTreeNode.NotFoundTreeNode)? 0 : orgTreeNode.getId();
			long scenarioId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
			long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
			long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
			String currencyNum = getMemberNumber(DimTypesEnum.CURRENCY.getNumber());
			if(StringUtils.isEmpty(currencyNum)) {
				return new boolean[] { issubmit, isstop, isArchive };
			}
			String orgCurrencyNum = null;
			if(orgId != 0) {
				orgCurrencyNum = orgTreeNode.getCurrency();
			}
			McStatus mcStatus =  getMcStatus(orgId, scenarioId, yearId, periodId);
			// isArchive is taken from the status whichever currency branch follows.
			isArchive = mcStatus.getArchive().isArchive();
			
			if (!"DC".equals(currencyNum) && !"EC".equals(currencyNum) && !currencyNum.equals(orgCurrencyNum)) {
				//父节点币种存在，则需要按父节点币种控制查询状态
				if(getParentCurrencyNum(orgId) != null){
					isstop = true;
					issubmit = getMcStatus(orgId, scenarioId, yearId, periodId).getPcFlow().isSubmit();
				}else {
					isstop = true;
					issubmit = false;
				}
			} else if(modelId != 0 && orgId != 0 && scenarioId != 0 && yearId !=0 && periodId != 0){
				isstop = true;
				issubmit = mcStatus.getFlow().isSubmit();
			} else{
				isstop = false;
				issubmit = false;
			}
			
		}
		return new boolean[] { issubmit, isstop, isArchive };
	}
	
	/**
	 * Checks one cell. EC or the entity's own currency uses the normal flow. PC or the parent's
	 * currency uses the parent-currency flow. The branches are tested in that order. Any other
	 * currency, such as DC or an empty one, leaves issubmit false, so only archiving can lock the
	 * cell. A locked cell is coloured grey when archived, else light blue.
	 */
	private boolean checkRowColCurrencyStatus(Map<String, String> cell) {
		boolean issubmit = false;
		boolean isArchive = false;
		// 按单元的维度成员判断：已提交或已归档时锁定并着色
		IDNumberTreeNode orgTreeNode = getMember(PresetConstant.ENTITY_DIM, cell.get(PresetConstant.ENTITY_DIM));
		long orgId = (orgTreeNode == null || orgTreeNode == IDNumberTreeNode.NotFoundTreeNode)? 0 : orgTreeNode.getId();
		long scenarioId = getMemberId(PresetConstant.SCENE_DIM, cell.get(PresetConstant.SCENE_DIM));
		long yearId = getMemberId(PresetConstant.FY_DIM, cell.get(PresetConstant.FY_DIM));
		long periodId = getMemberId(PresetConstant.PERIOD_DIM, cell.get(PresetConstant.PERIOD_DIM));
		String currencyNum = cell.get(PresetConstant.CURRENCY_DIM);
		String orgCurrencyNum = null;
		String orgParentCurrencyNum = getParentCurrencyNum(orgId);
		if(orgId != 0) {
			orgCurrencyNum = orgTreeNode.getCurrency();
		}
		McStatus mcStatus =  getMcStatus(orgId, scenarioId, yearId, periodId);
		isArchive = mcStatus.getArchive().isArchive();
		if (StringUtils.isNotEmpty(currencyNum) && ("EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum))) {
			issubmit = mcStatus.getFlow().isSubmit();
		} else if (StringUtils.isNotEmpty(currencyNum) && ("PC".equals(currencyNum) || currencyNum.equals(orgParentCurrencyNum))) {
			issubmit = mcStatus.getPcFlow().isSubmit();
		}
		if(!isArchive && !issubmit) {
			return false;
		}
		String color = isArchive ? "#808080" : "#C5D9F1";
		setColor(cell, color);
		return true;
	}
	
	/**
	 * Builds a scenario_year_period_orgNumber key, e.g. 1_2_3_ORG01 for ids 1, 2 and 3. On a miss
	 * it loads the record through McStatus.getMcStatus and stores it, so later cells with the same
	 * members reuse it. The entity is found by id, so orgId must resolve to a node.
	 */
	private  McStatus getMcStatus(long orgId, Object scenarioId, Object yearId, Object periodId) {
		IDNumberTreeNode treeNode = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
		String key = String.join("_", String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId),
				treeNode.getNumber());
		McStatus mcStatus = mcStatusMap.get(key);
		if (mcStatus == null) {
			mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
			mcStatusMap.put(key, mcStatus);
		}
		return mcStatus;
	}

	/**
	 * Caches the status in ThreadCache under "getMc" plus the model id and the four member ids
	 * joined with '|', so repeated calls in one thread with equal arguments reuse the first
	 * result.
	 */
	public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
		return (McStatus) ThreadCache.get(Joiner.on('|').join("getMc" + modelId, orgId, scenarioId, yearId, periodId),
				() -> McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId));
	}

	/**
	 * Returns the currency of the entity's parent, or null when the node is missing, has id -1 or
	 * has no parent.
	 */
	private String getParentCurrencyNum(Long orgId) {
		IDNumberTreeNode numberTreeNode = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
		if (numberTreeNode == null || numberTreeNode.getId() == -1L || numberTreeNode.getParent() == null) {
			return null;
		}
		return numberTreeNode.getParent().getCurrency();
	}
}
