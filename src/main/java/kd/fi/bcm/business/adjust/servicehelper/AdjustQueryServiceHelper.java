/*
 * Reads report adjustments: headers in bcm_rptadjust and entries in bcm_rptadjustdata, filtered by
 * model, scenario, year, period and the organisations the entries belong to. Most lookups start in
 * buildBelongOrgQFilterForQuery, which builds the dimension and belong-org filter.
 * queryAdjustEntryByBelongOrg then runs it against entries, and queryAdjustElimDataSet runs it
 * against headers. queryDataForExport runs one task per year/period pair and fills a shared
 * QueryAdjustResult keyed by "year_period". The "Fast" variants branch on isUseNewRefreshType,
 * which returns false as shown, so they take the entry-based path. loadDataFromDB and
 * batchHandlerAdjustDataList load rows into model wrappers and split id lists into size-bounded
 * groups.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadFromCacheDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.QueryDynamicModel;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class AdjustQueryServiceHelper {
	
	/**
	 * Default cap on adjustments per group in batchHandlerAdjustDataList; the system property
	 * bcm.AdjustQueryServiceHelper.groupDynamicList.defaultAdjustLimit overrides it.
	 */
	private static final Integer DEFAULTADJUSTLIMIT= 500;
	/**
	 * Default cap on the summed entry count per group in batchHandlerAdjustDataList; the property
	 * ending in defaultEntryLimit overrides it.
	 */
	private static final Integer DEFAULTENTRYLIMIT= 10000;
	
	// 为了解决归属组织为组织动态组会出现合计行和同级都需要指定的问题，query中在进行判断，对归属取到当前组织还是组织关联交易。
	public static final String queryBelongOrgNumberFieldStr = new StringJoiner(" ").add("case when process.number in (" + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(processNum-> "'" + processNum + "'").collect(Collectors.toSet())) + ")").add("then CONVERT(VARCHAR(50),adjust.entity.number) else CONVERT(VARCHAR(50),entity.number) end as queryBelongOrg").toString();
	/**
	 * Same CASE expression as the number variant, but it yields raw ids, so
	 * queryAdjustIdsGroupByBelongOrg can read it with getLong. Both strings are built once, when
	 * the class is initialised, so later changes to the related-process pool are not picked up.
	 */
	public static final String queryBelongOrgIdFieldStr = new StringJoiner(" ").add("case when process.number in (" + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(processNum-> "'" + processNum + "'").collect(Collectors.toSet())) + ")").add("then adjust.entity else entity end as queryBelongOrg").toString();

	/**
	 * 获取缓存中的对象，或者创建对应的对象塞到缓存中
	 * 
	 * @param modelNum
	 * @param entityName
	 * @param memberId
	 * @return
	 */
	public static DynamicObject loadSingle(String modelNum, String entityName, Long memberId){
		// The supplier builds a bare object holding only id and number (plus longnumber for
		// entities) from the member tree cache, not a full database load; callers must not read
		// other fields from it.
		return (DynamicObject) BcmThreadCache.get("loadSingle",entityName,memberId, () -> {
    		DynamicObject dy =BusinessDataServiceHelper.newDynamicObject(entityName);
    		dy.set("id", memberId);
			// For an entity name not listed in these branches, the object carries only its id.
			if ("bcm_entitymembertree".equals(entityName)) {
				IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", memberId);
				dy.set("number", orgNode.getNumber());
				dy.set("longnumber", orgNode.getLongNumber());
			} else if ("bcm_scenemembertree".equals(entityName)) {
				dy.set("number", BcmThreadCache.findNodeById(modelNum, "Scenario", memberId.longValue()).getNumber());
			} else if ("bcm_fymembertree".equals(entityName)) {
				dy.set("number", BcmThreadCache.findNodeById(modelNum, "Year", memberId.longValue()).getNumber());
			} else if ("bcm_periodmembertree".equals(entityName)) {
				dy.set("number", BcmThreadCache.findNodeById(modelNum, "Period", memberId.longValue()).getNumber());
			} else if ("bcm_audittrialmembertree".equals(entityName)) {
				dy.set("number", BcmThreadCache.findNodeById(modelNum, "AuditTrail", memberId.longValue()).getNumber());
			}
    		return dy;
    	});
	}

	/**
	 * Builds export data for every year/period pair in param. Each pair resolves permitted belong
	 * orgs, collects adjustment ids with their belong-org numbers, loads the filtered headers, and
	 * then caches the matching entry DataSet in the result.
	 */
	public static QueryAdjustResult queryDataForExport(QueryAdjustParam param) {
		String modelIdStr = param.getModelId() + "";
		String modelNum = MemberReader.findModelNumberById(param.getModelId());


		//是否管理员
		boolean isAdmin= PermissionServiceImpl.getInstance(param.getModelId()).isAdmin();
		//组织维度参数
		Long orgDimId = MemberReader.getDimensionIdByNum(param.getModelId(), "Entity");
		SchemeContext ctx = new SchemeContext(param.getModelId());
		Dimension entityDim = ctx.getDimensionByNumber("Entity");

		QueryAdjustResult result = new QueryAdjustResult();
		QueryOrgRange orgRange = param.getOrgRange();
		// Each pair becomes its own IRunner, and all of them write into the same result, keyed by
		// fy2PeriodKey so their data stays apart.
		ThreadPoolService.runInWaiting4AdjustChildTaskThread(param.getFyPeriodPairs().stream().map(fyPeriodPair -> (IRunner) () -> {
			IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum,fyPeriodPair.p1);
			IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum,fyPeriodPair.p2);
			// For example, year number "FY1" and period "P01" give the key "FY1_P01".
			String fy2PeriodKey = year.getNumber() + "_" + period.getNumber();

			// Catching Throwable here means a failure in one period is recorded through
			// populateErrorLog and does not stop the other periods.
			try {

				//构建归属组织范围
				Set<Long> orgScope=new HashSet<>(16);
				FilterOrgStructParam filterParam = new FilterOrgStructParam(param.getModelId(), param.getSceneId(), year.getNumber(), period.getId());
				//按范围收集归属组织
				for (Pair<Long,Integer> pair:orgRange.getRangeItems()){
					// A custom range expands through the defined-range lookup and skips the
					// merge-structure filter used below.
					if(orgRange.isCustom()){
						orgScope.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entityDim.getEntity(),pair.p1,pair.p2, modelIdStr, null));
					} else {
						// The VALUE_10 range adds only the member itself, with no expansion.
						if(pair.p2==RangeEnum.VALUE_10.getValue()){
							orgScope.add(pair.p1);
						} else {
							Set<Long> childRange = QueryMemberDetailsHelper.queryMemberIdsByRange(entityDim.getEntity(),pair.p1,pair.p2, modelIdStr, DetailTypeEnum.MEMBERPERM);
							// The range's root member is taken out before versioning, so it is
							// kept even if the merge-structure filter would drop it. The remaining
							// members survive only if they are effective in the merge structure
							// for this year and period.
							if (childRange.remove(pair.p1)){
								orgScope.add(pair.p1);
							}
							orgScope.addAll(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterParam, childRange).keySet());
						}
					}
				}

				//获取过滤后的组织范围
				if (!isAdmin) {
					// Non-admins keep only the orgs they can read or write.
					orgScope = PermissionServiceImpl.getInstance(param.getModelId())
							.matchReadOrWritePermMembers(orgDimId, "bcm_entitymembertree", orgScope);
				}

				// An adjustment can have entries under several belong orgs, so each id maps to a
				// set of org numbers; a repeated pair is stored once.
				HashMultimap<Long, String> pk2BelongOrg = HashMultimap.create();
				if (param.getAdjustIds()!=null && !param.getAdjustIds().isEmpty()){
					Set<Long> finalOrgScope = orgScope;
					// Explicit ids are queried in chunks of 5000 to keep each IN list bounded.
					// Each chunk is still limited to the permitted org scope, so ids outside it
					// drop out.
					BatchProcessHelper.batchConsume(new ArrayList<>(param.getAdjustIds()),5000,(sublist)-> {
						try (DataSet ds = queryAdjustEntryByBelongOrg(param.getModelId(), param.getSceneId(), year.getId(),
								period.getId(), finalOrgScope,
								Collections.singleton(queryBelongOrgNumberFieldStr),
								Collections.singletonList(new QFilter("adjust","in",sublist)), null, false)) {
							ds.forEachRemaining(row -> pk2BelongOrg.put(row.getLong("adjust"), row.getString("queryBelongOrg")));
						}
					});
				} else {
					//构建抵销分录批次查询
					try(DataSet ds = queryAdjustEntryByBelongOrg(param.getModelId(), param.getSceneId(), year.getId(), period.getId(), orgScope, Collections.singleton(queryBelongOrgNumberFieldStr), null, null, false)){
						ds.forEachRemaining(row -> pk2BelongOrg.put(row.getLong("adjust"),row.getString("queryBelongOrg")));
					}
				}

				//抵销单远程过滤
				QFBuilder adjustBuilder = new QFBuilder();
				// 权限过滤
				if (!isAdmin){
					//去掉无权限的调整单
					List noPermList = PermClassEntityHelper
							.getPermissionMapBatch("bcm_rptadjust", param.getModelId() + "", RequestContext.getOrCreate().getUserId(), pk2BelongOrg.keySet().stream().collect(Collectors.toList()))
							.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
					noPermList.forEach(adjustId -> pk2BelongOrg.removeAll(adjustId));
					// 按模板目录过滤
					noPermList = PermClassEntityHelper
							.getPermissionMapBatch("bcm_templatecatalog", modelIdStr, RequestContext.getOrCreate().getUserId(), null)
							.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
					// Adjustments whose template catalog the user has no permission for are
					// excluded on the header query.
					adjustBuilder.add("templatecatalog", "not in", noPermList);
				}
				adjustBuilder.add("id", "in", pk2BelongOrg.keySet());
				if (!CollectionUtil.isEmpty(param.getAdjStatus())) {
					adjustBuilder.and("status", "in", param.getAdjStatus());
				}
				if (!param.isIncludeLink()) {
					adjustBuilder.and("sourcetype", "!=", ElimRptAdjSourceTypeEnum.LINK.getValue()+"");
				}

				Set<String> headFieldList = new HashSet<>(param.getHeadFields());
				headFieldList.add("id");

				// DataSetRow copies each row into a DataSetDynamicModel, so the DataSet can be
				// closed before populate runs. Rows follow param.getOrderBy.
				loadDataFromDB(AdjustLoadTypeEnum.DataSetRow,"bcm_rptadjust",String.join(",",headFieldList),adjustBuilder.toArray(),param.getOrderBy()).forEach(adjust -> {
					result.populate(fy2PeriodKey, pk2BelongOrg.get(adjust.getLong("id")), adjust);
				});
				//抵销分录远程过滤
				QFBuilder entryBuilder = new QFBuilder("adjust", "in",result.getAdjustPkSet(fy2PeriodKey));
				if (!param.isIncludeLink()){
					entryBuilder.add("entrysource", "not in", EntrySourceEnum.getLinkListToString());
				}
				Set<String> entryFieldList = new HashSet<>(param.getEntryFields());
				// The id, number and name of every dimension's mapped field are added, whatever
				// entry fields the caller asked for.
				for (Dimension dim: ctx.getDimensions()) {
					entryFieldList.add(dim.getFieldmapped()+".id");
					entryFieldList.add(dim.getFieldmapped()+".number");
					entryFieldList.add(dim.getFieldmapped()+".name");
				}
				// The DataSet is not closed here; it is handed to the result, so whoever consumes
				// the cached entry data must close it.
				result.cacheEntryDataSet(fy2PeriodKey,queryAdjustEntryDataSet(entryFieldList,entryBuilder,"showseq asc,groupnum asc,dseq asc",-1));
			} catch (Throwable t) {
				result.populateErrorLog(fy2PeriodKey, AdjustmentServiceHelper.toString_Adj(t));
			}

		}).toArray(IRunner[]::new));

		return result;
	}

	/**
	 * 分别查询调整单头和分录，分录按所属调整单分组
	 * @return
	 */
	public static Pair<List<IDynamicObjectModel>,Map<Long,List<IDynamicObjectModel>>> loadAdjustDataFromDB(List pkids,AdjustOperQueryParam param) {
		// Both queries use the same pkids: headers by id, entries by their adjust reference.
		List<IDynamicObjectModel> adjustDys = loadDataFromDB(param.getAdjustLoadType(),"bcm_rptadjust",param.getAdjustFieldStr(),new QFilter("id", "in",pkids).toArray(),null);
		List<IDynamicObjectModel> adjustEntryDys = loadDataFromDB(param.getEntryLoadType(),"bcm_rptadjustdata",param.getEntryFieldStr(),new QFilter("adjust","in",pkids).toArray(),null);
		// An adjustment with no entries gets no key in this map, so callers must allow for a null
		// lookup.
		Map<Long,List<IDynamicObjectModel>> adjustEntryMap=adjustEntryDys.parallelStream().collect(Collectors.groupingBy(dy->dy.getBaseDataId("adjust")));
		return Pair.onePair(adjustDys,adjustEntryMap);
	}

    /**
     * Runs one query in the way loadType selects and wraps every result in an IDynamicObjectModel.
     * algoKey is a fresh id shared by all models this call creates. A null loadType throws
     * NullPointerException at the switch.
     */
    public static List<IDynamicObjectModel> loadDataFromDB(AdjustLoadTypeEnum loadType,String entityName,String selectProperties,QFilter[] filters,String orderBy){
		String algoKey= GlobalIdUtil.genStringId();
		switch (loadType){
			case DataSetRow:
				List<IDynamicObjectModel> resultList =  new ArrayList<>(16);
				// The DataSet is closed when the block exits, after its rows have been copied into
				// models.
				try( DataSet ds = QueryServiceHelper.queryDataSet("loadDataFromDB",entityName,selectProperties,filters,orderBy)){
					ds.forEachRemaining(row -> resultList.add(new DataSetDynamicModel(row)));
				}
				return resultList;
			case LoadNoFields:
				// LoadNoFields first queries the matching primary keys in orderBy order. It then
				// loads full objects with the entity's complete type and ignores selectProperties.
				Object[] pkIds = QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBy,-1).toArray(new Object[0]);
				return Arrays.stream(BusinessDataServiceHelper.load(pkIds, BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType()))
						.map(dy->new LoadDynamicModel(algoKey,dy)).collect(Collectors.toList());
			case LoadWithFields:
				// LoadWithFields loads only the properties named in selectProperties.
				return Arrays.stream(BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy))
						.map(dy->new LoadDynamicModel(algoKey,dy)).collect(Collectors.toList());
			case LoadFromCache:
				// Only the values of the returned map are kept.
				return BusinessDataServiceHelper.loadFromCache(entityName,selectProperties,filters, orderBy).values().stream().map(dy->new LoadFromCacheDynamicModel(algoKey,dy)).collect(Collectors.toList());
			case Query:
				return QueryServiceHelper.query(entityName,selectProperties,filters, orderBy).stream().map(dy->new QueryDynamicModel(algoKey,dy)).collect(Collectors.toList());
			default:
				// Any enum value without a case above gives an empty list.
				return Collections.emptyList();
		}
	}

	/**
	 * Splits ids into groups holding at most the adjustment limit and, where possible, at most the
	 * entry limit of summed entry counts. The counts come from one GROUP BY query on the entry
	 * table.
	 */
	public static List<List<Long>> batchHandlerAdjustDataList(List<Long> pkids,boolean forceBatch) {
		List<List<Long>> result = new ArrayList<>();
		if (forceBatch && !pkids.isEmpty()){
			Integer defaultAdjustLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultAdjustLimit", DEFAULTADJUSTLIMIT);
			Integer defaultEntryLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultEntryLimit", DEFAULTENTRYLIMIT);

			// Ids are turned to strings, deduplicated and inlined into the IN list of the SQL
			// below.
			String[] succids = pkids.stream().map(Object::toString).distinct().toArray(String[]::new);
			// Only adjustments that have at least one entry come back from this query, so ids with
			// no entries appear in no group.
			String sql = String.format("SELECT %s,count(%s) as count from t_bcm_rptadjustdata where %s in (%s) group by %s",
					"fadjustid",
					"fadjustid",
					"fadjustid",
					String.join(",", succids),
					"fadjustid");
			List<Long> tempGroupList= new ArrayList<>();
			// An AtomicInteger is used because the lambda below needs a mutable counter that it
			// can capture.
			AtomicInteger tempGroupEntrySize = new AtomicInteger();
			try(DataSet ds = DB.queryDataSet("groupDynamicList", BCMConstant.DBROUTE, sql)){
				int adjustIndex = ds.getRowMeta().getFieldIndex("fadjustid");
				int countIndex = ds.getRowMeta().getFieldIndex("count");
				ds.forEachRemaining(row -> {
					int entrySize= row.getInteger(countIndex);
					// With limits 500 and 10000 and counts 6000, 3000, 2000: 6000 + 3000 = 9000
					// fits, and 9000 + 2000 = 11000 exceeds the limit, so the groups are [a, b]
					// and [c]. The isEmpty check lets one adjustment with more than the limit
					// still form a group on its own.
					if (tempGroupList.size()==defaultAdjustLimit ||(!tempGroupList.isEmpty()&&tempGroupEntrySize.get()+entrySize> defaultEntryLimit)){
						// A copy is taken because tempGroupList is cleared and reused for the next
						// group.
						result.add(new ArrayList<>(tempGroupList));
						tempGroupList.clear();
						tempGroupEntrySize.set(0);
					}
					tempGroupList.add(row.getLong(adjustIndex));
					tempGroupEntrySize.addAndGet(entrySize);
				});
				if(!tempGroupList.isEmpty()){
					// The last group is added without a copy because the list is no longer reused.
					result.add(tempGroupList);
				}
			}
		}else {
			// 不分批时整体作为一组
			result.add(pkids);
		}

		// Without forceBatch, or with an empty pkids, the result is a single group holding pkids
		// as given, duplicates included.
		return result;
	}

	@Deprecated
	public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList){
		// Delegates with no ordering and without the quote-scene split.
		return queryAdjustIds(model,scene,year,period,belongOrgSet,otherList,null,false);
	}

	@Deprecated
	public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList, String order, boolean hasQuoteScene) {
		// selectFields is null, so only the entry id and adjust fields are read. The LinkedHashSet
		// keeps the DataSet order and collapses an adjustment that has several entries.
		try(DataSet ds = queryAdjustEntryByBelongOrg( model, scene, year, period, belongOrgSet, null, otherList, order, hasQuoteScene)){
			int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
			Set<Long> resultSet = new LinkedHashSet<>(16);
			ds.forEachRemaining(row -> resultSet.add(row.getLong(adjustIndex)));
			return resultSet;
		}
	}
	
	@Deprecated
	public static Set<String> queryAdjustExistOrgSet(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList){
		// This method alone passes hasQuoteScene true, so in a quote scene the non-versioned orgs
		// are looked up in the source scene.
		try(DataSet ds = queryAdjustEntryByBelongOrg( model, scene, year, period, belongOrgSet, Collections.singleton(queryBelongOrgNumberFieldStr), otherList, null, true)){
			Set<String> existOrgSet = new HashSet<>(16);
			ds.forEachRemaining(row -> existOrgSet.add(row.getString("queryBelongOrg")));
			return existOrgSet;
		}
	}

	@Deprecated
	@SDKMark
	public static Map<Long, Set<Object>> queryAdjustIdsGroupByBelongOrg(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList) {
		// Groups adjustment ids by belong-org id; one adjustment is listed under every org it has
		// entries for.
		try(DataSet ds = queryAdjustEntryByBelongOrg( model, scene, year, period, belongOrgSet, Collections.singleton(queryBelongOrgIdFieldStr), otherList, null, false)){
			Map<Long, Set<Object>> resultMap = new HashMap<>(16);
			ds.forEachRemaining(row -> resultMap.computeIfAbsent(row.getLong("queryBelongOrg"), key-> Sets.newHashSet()).add(row.getLong("adjust")));
			return resultMap;
		}
	}
	/**
	 * 此处兼容了有无引用场景
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param belongOrgSet
	 * @param selectFields
	 * @param otherList
	 * @param orderBy
	 * @param hasQuoteScene
	 * @return
	 */
	public static DataSet queryAdjustEntryByBelongOrg(long modelId, long scenarioId, long yearId, long periodId, Set<Long> belongOrgSet, Set<String> selectFields, List<QFilter> otherList, String orderBy, boolean hasQuoteScene) {
		// The quote-scene split applies only when hasQuoteScene is true; the last argument false
		// selects the olaporg filter.
		QFBuilder qf = buildBelongOrgQFilterForQuery(modelId, scenarioId, yearId, periodId, belongOrgSet, hasQuoteScene, false);
		// 报表调整只查询本位币
		qf.add("isdefaultcurrency", "=", "1");
		// Extra filters are appended after the dimension, org and currency conditions.
		if (otherList != null && !otherList.isEmpty()) {
			qf.add(otherList);
		}
		return queryAdjustEntryDataSet(selectFields, qf, orderBy, -1);
	}
	
	/**
	 * On the new-refresh path it queries header ids via the belongorglist field. Otherwise it goes
	 * through the entry query.
	 */
	public static Set<Long> queryAdjustIdsFast(long modelId, long sceneId, long yearId, long periodId, Set<Long> belongOrgSet, List<QFilter> otherList, String order) {
		if (isUseNewRefreshType(modelId, yearId)) {
			QFBuilder qfBuilder = AdjustQueryServiceHelper.buildBelongOrgQFilterForQuery(modelId, sceneId, yearId, periodId, belongOrgSet, false, true);
			if (otherList != null) {
				qfBuilder.add(otherList);
			}
			try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(Collections.singleton("id"), qfBuilder, null, -1)) {
				Set<Long> resultSet = new LinkedHashSet<>(16);
				ds.forEachRemaining(row -> resultSet.add(row.getLong("id")));
				return resultSet;
			}
		}
		if (otherList != null) {
			// Filters written against header fields are rewritten to adjust.<property> so they
			// apply to the entries' adjust reference. This changes the caller's QFilter objects in
			// place, so the caller will see the prefixed property if it reuses them.
			otherList.forEach(qf -> qf.__setProperty("adjust" + "." + qf.getProperty()));
		}
		return queryAdjustIds(modelId, sceneId, yearId, periodId, belongOrgSet, otherList, order, false);
	}
	
	public static Map<Long, Set<Object>> queryAdjustIdsGroupByBelongOrgFast(long modelId, long sceneId, long yearId, long periodId, Set<Long> belongOrgSet, List<QFilter> otherList) {
		if (isUseNewRefreshType(modelId, yearId)) {
			Map<Long, Set<Object>> resultMap = new HashMap<>(16);
			QFBuilder qfBuilder = AdjustQueryServiceHelper.buildBelongOrgQFilterForQuery(modelId, sceneId, yearId, periodId, belongOrgSet, false, true);
			if (otherList != null) {
				qfBuilder.add(otherList);
			}
			Set<String> selectFields = new HashSet<>(2);
			selectFields.add("id");
			selectFields.add("belongorglist.belongorgmem" + " as belongorg");
			try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(selectFields, qfBuilder, null, -1)) {
				ds.forEachRemaining(row -> resultMap.computeIfAbsent(row.getLong("belongorg"), key -> Sets.newHashSet())
						.add(row.getLong("id")));
			}
			return resultMap;
		} 
		if (otherList != null) {
			otherList.forEach(qf -> qf.__setProperty("adjust" + "." + qf.getProperty()));
		}
		// The otherList passed here already carries the adjust prefix added above.
		return queryAdjustIdsGroupByBelongOrg( modelId, sceneId, yearId, periodId, belongOrgSet, otherList);
	}
	
	/**
	 * 构建归属组织过滤条件通用方法
	 * 
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param belongOrgSet
	 * @param hasQuoteScene
	 * @param isUseNewRefreshType
	 * @return
	 */
	public static QFBuilder buildBelongOrgQFilterForQuery(long modelId, long scenarioId, long yearId, long periodId, Set<Long> belongOrgSet, boolean hasQuoteScene, boolean isUseNewRefreshType) {
		// A null belongOrgSet adds only the scenario, year and period conditions, with no org
		// restriction. An empty set still goes through the org branches.
		String modelNum = MemberReader.findModelNumberById(modelId);
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		if (belongOrgSet == null) {
			qf.add("scenario", "=", scenarioId);
			qf.add("year", "=", yearId);
			qf.add("period", "=", periodId);
		} else {
			// Org ids are turned into tree nodes because the filters match on numbers and on child
			// nodes.
			Set<IDNumberTreeNode> belongOrgNumSet = belongOrgSet.stream().map(orgId -> BcmThreadCache.findNodeById(modelNum, "Entity", orgId)).collect(Collectors.toSet());
			// In a quote scene, versioned orgs are searched in the quoting scenario itself and
			// non-versioned orgs in the source scenario.
			if (hasQuoteScene && MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
				long srcScene = MergeControlHelper.getSrcScene(modelId, scenarioId);
				// 查出所有的版本化组织
				Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
				Map<Boolean,List<IDNumberTreeNode>> ver2OrgNums = belongOrgNumSet.stream().collect(Collectors.groupingBy(node -> allVersionedOrgs.contains(node.getNumber())));
				// groupingBy creates no key for an absent side, so noVersionedOrgs may be null,
				// while versionedOrgs defaults to an empty list. CollectionUtil.isEmpty covers that case.
				List<IDNumberTreeNode> noVersionedOrgs = ver2OrgNums.get(false);
				List<IDNumberTreeNode> versionedOrgs = ver2OrgNums.getOrDefault(true, Collections.emptyList());
				// 只有版本化组织
				if (CollectionUtil.isEmpty(noVersionedOrgs)) {
					qf.add("scenario", "=", scenarioId);
					qf.add("year", "=", yearId);
					qf.add("period", "=", periodId);
					qf.add(buildBelongOrgQFilter(versionedOrgs, isUseNewRefreshType));
				} else if (CollectionUtil.isEmpty(versionedOrgs)) {
					// 只有非版本化组织
					qf.add("scenario", "=", srcScene);
					qf.add("year", "=", yearId);
					qf.add("period", "=", periodId);
					qf.add(buildBelongOrgQFilter(noVersionedOrgs, isUseNewRefreshType));
				} else {
					// 既有版本化也有非版本化组织
					qf.add("year", "=", yearId);
					qf.add("period", "=", periodId);
					QFilter noVersionedQf = new QFilter("scenario", "=", srcScene)
							.and(buildBelongOrgQFilter(noVersionedOrgs, isUseNewRefreshType));
					QFilter versionedQf = new QFilter("scenario", "=", scenarioId)
							.and(buildBelongOrgQFilter(versionedOrgs, isUseNewRefreshType));
					// For example, with org A versioned and org B not, the filter becomes
					// (scenario = source and B) or (scenario = scenarioId and A).
					qf.add(noVersionedQf.or(versionedQf));
				}
			} else {
				qf.add("scenario", "=", scenarioId);
				qf.add("year", "=", yearId);
				qf.add("period", "=", periodId);
				qf.add(buildBelongOrgQFilter(belongOrgNumSet, isUseNewRefreshType));
			}
		}

		return qf;
	}
	
	public static boolean isUseNewRefreshType(long modelId, long yearId) {
		return false;
	}
	
	/**
	 * 新老刷新方式，使用不同的过滤字段
	 * @param belongOrgNumSet
	 * @param isUseNewRefreshType
	 * @return
	 */
	private static QFilter buildBelongOrgQFilter(Collection<IDNumberTreeNode> belongOrgNumSet, boolean isUseNewRefreshType) {
		// A null collection gives the always-true filter 1 = 1, which matches every row.
		if (belongOrgNumSet == null) {
			return new QFilter("1", "=", 1);
		}
		if (isUseNewRefreshType) {
			return new QFilter("belongorglist.belongorgmem" + ".number", "in", 
					belongOrgNumSet.stream().map(IDNumberTreeNode :: getNumber).collect(Collectors.toSet()));
		}
		// The old path matches olaporg against each org's own number and also against each direct
		// child's getParent_SonNumber value.
		Set<String> olapOrgSet = new HashSet<>(belongOrgNumSet.size());
		for (IDNumberTreeNode orgNode : belongOrgNumSet) {
			olapOrgSet.add(orgNode.getNumber());
			orgNode.getChildren().forEach(childNode -> olapOrgSet.add(childNode.getParent_SonNumber()));
		}

		return new QFilter("olaporg", "in", olapOrgSet);
	}
	
	/**
	 * 查询调整单头数据，总是包含id字段
	 * @param selectFields
	 * @param qf
	 * @param orderBys
	 * @param top
	 * @return
	 */
	public static DataSet queryAdjustElimDataSet(Collection<String> selectFields, QFBuilder qf, String orderBys, int top) {
		// id is always selected; the set drops duplicates, so the order of fields in the select
		// string is not fixed.
		Set<String> fields = new HashSet<>(3);
		fields.add("id");
		if (selectFields != null) {
			fields.addAll(selectFields);
		}
		return QueryServiceHelper.queryDataSet("queryAdjustElimDataSet", "bcm_rptadjust", String.join(",", fields), qf.toArray(), orderBys, top);
	}
	
	public static DataSet queryAdjustEntryDataSet(Set<String> selectFields, QFBuilder qf, String orderBys, int top) {
		Set<String> fields = new HashSet<>(3);
		fields.add("id");
		fields.add("adjust");
		if (selectFields != null) {
			fields.addAll(selectFields);
		}
		return QueryServiceHelper.queryDataSet("queryAdjustEntryFastDataSet", "bcm_rptadjustdata", String.join(",", fields), qf.toArray(), orderBys, top);
	}
	
}
