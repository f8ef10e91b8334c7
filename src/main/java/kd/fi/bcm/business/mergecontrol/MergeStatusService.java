/*
 * Reads and writes bcm_mergecontrolstatus rows, one per org number and currency for a model,
 * scenario, year and period, and collects them into MergeData objects. Each row's
 * bcm_stagecontrolstatus rows come along, grouped by the id of the status row they point to. The
 * load methods fetch editable objects through BusinessDataServiceHelper.load, and the get and
 * query methods fetch read-only rows through QueryServiceHelper.query. Both kinds pass through
 * buildMergeData, which splits an org's rows by currency. The init methods create missing rows
 * through buildMcObject and newDynamicObject, and the update methods set status fields to "B" on
 * the org and then on its parents found by OrgServiceHelper.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 *  合并状态接口
 */
public class MergeStatusService {

	/**
	 * Used only by the two init methods, which log save failures here instead of passing them to
	 * the caller.
	 */
	private static final Log logger = LogFactory.getLog(MergeStatusService.class);

	/**
	 * Private, so instances come only from getInstance.
	 */
	private MergeStatusService() {
	}

	/**
	 * Returns a new instance on every call; the class keeps no instance state, so any instance
	 * behaves the same.
	 */
	public static MergeStatusService getInstance() {
		return new MergeStatusService();
	}

	/**
	 * Resolves the org id to its tree node, since status rows are keyed by org number, and loads
	 * that org's rows in every currency as editable objects. Its stage rows are loaded editable
	 * too. The parent-currency row is chosen from the parent node's currency.
	 */
	public MergeData loadMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {		
		IDNumberTreeNode orgNode  = MemberReader.findEntityMemberById(modelId,orgId);
		String orgNumber = orgNode.getNumber();
		QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "=", orgNumber);
		// When no rows match, the id list is empty and loadStageMergeControl returns an empty map
		// without querying.
		DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
		List<Long> mergeControlIds = Arrays.stream(mcs).map(r -> r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds,false);

		// The array is copied into an ArrayList because buildMergeData takes a List.
		return buildMergeData(orgNode, new ArrayList<>(Arrays.asList(mcs)),false,null,stageMergeControlMap);
	}

	/**
	 * Same as loadMergeData, except the parent-currency row is the one in currencyNumber; a null
	 * currencyNumber makes buildMergeData throw KDBizException.
	 */
	public MergeData loadMergeDataByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		String orgNumber = orgNode.getNumber();
		QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "=", orgNumber);
		DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
		List<Long> mergeControlIds = Arrays.stream(mcs).map(r -> r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds,false);
		return buildMergeData(orgNode, new ArrayList<>(Arrays.asList(mcs)),true,currencyNumber,stageMergeControlMap);
	}

	/**
	 * Read-only form of loadMergeData: both the status rows and their stage rows come from
	 * QueryServiceHelper, so changes to them cannot be saved back through this result.
	 */
	public MergeData getMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		String orgNumber = orgNode.getNumber();
		QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "=", orgNumber);
		DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
		List<Long> mergeControlIds = mcs.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds,true);

		return buildMergeData(orgNode, mcs, false,null,stageMergeControlMap);
	}

	/**
	 * Read-only form of loadMergeDataByCurrencyNumber; a null currencyNumber throws in
	 * buildMergeData.
	 */
	public MergeData getMergeDataByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		String orgNumber = orgNode.getNumber();
		QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "=", orgNumber);
		DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
		List<Long> mergeControlIds = mcs.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds,true);
		return buildMergeData(orgNode, mcs, true,currencyNumber,stageMergeControlMap);
	}

	/**
	 * Picks the entity-currency row (the org's own currency) and the parent-currency row from one
	 * org's rows. Every other row goes to the convert list. For example, with org currency CNY,
	 * parent currency USD and rows CNY, USD and HKD, ecData is the CNY row, pcData is the USD row
	 * and the convert list holds USD and HKD.
	 */
	private MergeData buildMergeData(IDNumberTreeNode orgNode, List<DynamicObject> dynList,boolean isManual,String currencyNumber,Map<Long, List<DynamicObject>> stageMergeControlMap) {
		String ecCurrency = orgNode.getCurrency();
		String pcCurrency;
		// With isManual the caller's currency wins over the tree; without it, a top node with no
		// parent uses its own currency as the parent currency.
		if(isManual){
			if (currencyNumber == null) {
				throw new KDBizException("Currency is null");
			}
			pcCurrency = currencyNumber;
		}else{
			if (orgNode.getParent() != null) {
				pcCurrency = orgNode.getParent().getCurrency();
			} else {
				pcCurrency = ecCurrency;
			}
		}

		DynamicObject ecData = null;
		DynamicObject pcData = null;
		List<DynamicObject> allConvertList = new ArrayList(10);
		// dynList is null when a batch method found no rows for this org number, giving a
		// MergeData with both rows null and an empty convert list.
		if (dynList != null) {
			for (DynamicObject dyn : dynList) {
				// When org and parent share a currency, the same row is matched here and below, so
				// ecData and pcData are one object. If two rows have the same currency, the later
				// one wins.
				if (Objects.equals(ecCurrency, dyn.getString("currencynumber"))) {
					ecData = dyn;
				}else {
					allConvertList.add(dyn);
				}
				if (Objects.equals(pcCurrency, dyn.getString("currencynumber"))) {
					pcData = dyn;
				}
			}
		}
		return new MergeData(ecData,pcData,allConvertList,orgNode,stageMergeControlMap);
	}

	/**
	 * Groups stage rows by the id of their status row. isQuery chooses plain query rows, whose
	 * "mergecontrol" column holds the id directly, or editable loaded objects, where mergecontrol
	 * is a reference and the id is read through "mergecontrol.id".
	 */
	private Map<Long, List<DynamicObject>> loadStageMergeControl(List<Long> mergeControlIds,boolean isQuery) {
		Map<Long, List<DynamicObject>> dataMap = new HashMap<>(16);
		// An empty id list skips the database and returns an empty mutable map.
		if (!mergeControlIds.isEmpty()) {
			QFilter qFilter = new QFilter("mergecontrol", "in", mergeControlIds);
			if(isQuery){
				DynamicObjectCollection stageStatusList = QueryServiceHelper.query("bcm_stagecontrolstatus", "id,model,mergecontrol,mergecontrol.orgnumber,mergecontrol.currencynumber,lockstage,lockstage.id,lockstage.number,chkstatus,flowtask,flowtask.id,flowtask.action,flowstatus,modifier,modifytime", qFilter.toArray());
				dataMap = stageStatusList.stream().collect(Collectors.groupingBy(m -> m.getLong("mergecontrol")));
			}else{
				DynamicObject[] stageStatusArray = BusinessDataServiceHelper.load("bcm_stagecontrolstatus", "id,model,mergecontrol,mergecontrol.orgnumber,mergecontrol.currencynumber,lockstage,lockstage.id,lockstage.number,chkstatus,flowtask,flowtask.id,flowtask.action,flowstatus,modifier,modifytime", qFilter.toArray());
				dataMap = Arrays.stream(stageStatusArray).collect(Collectors.groupingBy(m -> m.getLong("mergecontrol.id")));
			}
		}
		return dataMap;
	}

	public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		// Defaults to parent-currency selection, with no forced currency.
		return batchGetMcData(modelId,scenarioId,yearId,periodId,orgIds,false,null);
	}

	/**
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @return
	 * @see {@link #getOrInitMcData(Long, Long, Long, Long, Long, String)}
	 */
	public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId){
		// A null currency makes the six-argument form take the parent's currency as the parent
		// currency.
		return getOrInitMcData(modelId,scenarioId,yearId,periodId,orgId,null);
	}

	/**
	 * 检查单元状态如果没有则创建
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @param pcCurrencyNumber 汇总数据的币种，手工改变时的时候传，默认为父币种
	 * @return
	 */
	public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId,String pcCurrencyNumber) {
		MergeData mergeData;
		// Without a forced currency, the existing rows are read by parent currency; otherwise by
		// the given one. The same choice is repeated on the reload below.
		if(pcCurrencyNumber == null){
			mergeData = loadMergeData(modelId, scenarioId, yearId, periodId, orgId);
		}else{
			mergeData = loadMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId,pcCurrencyNumber);
		}

		// buildMcObject returns only the rows that are missing; an empty list means everything
		// exists, so no transaction is opened.
		List<DynamicObject> dataList = buildMcObject(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber, mergeData);
		if(dataList.isEmpty()){return mergeData;}

		// The save runs in its own new transaction, so it commits or fails apart from any
		// transaction the caller holds. Save errors are logged and swallowed rather than thrown.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
			} catch (Exception ex) {
				logger.error("Init MergeStatus Error: ", ex);
			}finally {
				// The reload runs in finally, so the returned MergeData holds the rows as stored,
				// with their ids and stage rows, whether the save succeeded or not.
				mergeData = pcCurrencyNumber == null ? loadMergeData(modelId, scenarioId, yearId, periodId, orgId) : loadMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber);
			}
		}
		return mergeData;
	}

	/**
	 * 初始化主体状态数据
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds
	 */
	public void batchInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds){
		// Keys are org number joined to currency number, e.g. "A01" plus "CNY" gives "A01CNY". Two
		// ids that resolve to the same org number would otherwise each add a new row for the same
		// org and currency.
		Set<String> orgAndCurrency = new HashSet<>(16);
		List<DynamicObject> dataList = new ArrayList<>(orgIds.size());
		
		// Existing rows for all orgs are read in one query; buildMcObject then adds only what is
		// missing.
		Map<Long, MergeData> mcMap  = batchQueryMcData(modelId, scenarioId, yearId, periodId, orgIds);
		
		for (Long orgId:orgIds) {
			MergeData mergeData = mcMap.get(orgId);
			// A null currency makes buildMcObject use each org's parent currency.
			List<DynamicObject> newDyns = buildMcObject(modelId, scenarioId, yearId, periodId, orgId, null, mergeData);
			newDyns.forEach(dyn -> {
				if (orgAndCurrency.add(dyn.getString("orgnumber")+dyn.getString("currencynumber"))) {
					dataList.add(dyn);
				}
			});
		}
		if(dataList.isEmpty()){return;}
		
		try (TXHandle tx = TX.requiresNew()) {
			try {
				OperateOption op = OperateOption.create();
				// Passes the updateModifyDate option as "false" for this save, as the other batch
				// writes in this class do.
				op.setVariableValue("updateModifyDate", "false");
				SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]), op);
			} catch (Exception ex) {
				// A failed save is only logged; the method returns normally and none of the rows
				// in this batch are reported back.
				logger.error("Batch Init MergeStatus Error: ", ex);
			}
		}
	}

	/**
	 * Batch read-only read for many orgs, with per-org MergeData keyed by the caller's org ids.
	 * isManual and currencyNumber apply the same forced parent currency to every org.
	 */
	public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds,boolean isManual,String currencyNumber) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber,scenarioId);
		// A scene whose isversioned property is true reads some orgs from a quoted scene instead
		// of its own.
		boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
		List<DynamicObject> mcs;
		if(isVersioned){
			//当前场景是版本时，未做版本调整的主体从引用场景获取
			long quoteSceneId = (long)sceneNode.getProperty("scenequote.id");
			Set<String> versionedOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId,scenarioId,yearId,periodId,orgIds);
			Set<String> unVersionedOrgs = new HashSet<>(orgNumbers);
			// Splits the org numbers. For example, for orgs {A, B, C} with versioned {B}, B's rows
			// come from this scenario and A's and C's from the quoted scenario.
			unVersionedOrgs.removeAll(versionedOrgs);
			mcs = batchQueryMergeData(modelId,scenarioId,yearId,periodId,versionedOrgs);
			// batchQueryMergeData returns a mutable list in both branches, so the quoted rows can
			// be appended to the first result.
			mcs.addAll(batchQueryMergeData(modelId,quoteSceneId,yearId,periodId,unVersionedOrgs));
		}else{
			mcs = batchQueryMergeData(modelId,scenarioId,yearId,periodId,orgNumbers);
		}
		// Rows from the quoted scenario keep their org number, so they group under the same keys
		// as rows from this scenario.
		Map<String, List<DynamicObject>>  orgMap = mcs.stream().collect(Collectors.groupingBy(m->m.getString("orgnumber")));
		List<Long> mergeControlIds = mcs.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds,true);
		
		Map<Long, MergeData> map = new HashMap<>(orgIds.size());
		for (Long orgId:orgIds) {
			// Each id is resolved again here; an org with no rows gets a null list from orgMap and
			// so an empty MergeData.
			IDNumberTreeNode orgNode  = MemberReader.findEntityMemberById(modelId,orgId);
			String orgNumber = orgNode.getNumber();
			List<DynamicObject> dynList = orgMap.get(orgNumber);
			map.put(orgId, buildMergeData(orgNode, dynList, isManual,currencyNumber,stageMergeControlMap));
		}
		
		return map;
	}

	/**
	 * 查询合并状态及阶段状态
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds 主体id
	 * @return
	 */
	public Map<Long, MergeData> batchQueryMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		// Like batchGetMcData without a forced currency, but it always reads the given scenario
		// and ignores scene versioning.
		Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
		List<DynamicObject> mcs = batchQueryMergeData(modelId,scenarioId,yearId,periodId,orgNumbers);
		Map<String, List<DynamicObject>>  orgMap = mcs.stream().collect(Collectors.groupingBy(m->m.getString("orgnumber")));
		List<Long> mergeControlIds = mcs.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds,true);

		Map<Long, MergeData> map = new HashMap<>(orgIds.size());
		for (Long orgId:orgIds) {
			IDNumberTreeNode orgNode  = MemberReader.findEntityMemberById(modelId,orgId);
			String orgNumber = orgNode.getNumber();
			List<DynamicObject> dynList = orgMap.get(orgNumber);
			map.put(orgId, buildMergeData(orgNode, dynList, false,null,stageMergeControlMap));
		}

		return map;
	}

	private List<DynamicObject> batchQueryMergeData(Long modelId,Long scenarioId,Long yearId,Long periodId,Collection<String> orgNumbers){
		// Skips the query for an empty set, so no "in" filter is built on an empty collection, and
		// returns a mutable list so callers can append to it.
		if(orgNumbers.isEmpty()){return new ArrayList<>();}
		QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "in", orgNumbers);
		return QueryServiceHelper.query("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
	}

	/**
	 * 加载合并状态数据（可修改后保存）
	 * @see {@link #batchGetMcData(Long, Long, Long, Long, Collection)}
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds 主体id
	 * @return
	 */
	public Map<Long, MergeData> batchLoadMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		// Editable form of batchQueryMcData: rows and stage rows are loaded through
		// BusinessDataServiceHelper so the caller can change and save them.
		Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
		QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "in", orgNumbers);
		
		DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
		// Status rows are grouped by org number so each requested id can find its rows after
		// resolving its number.
		Map<String, List<DynamicObject>>  orgMap = Stream.of(mcs).collect(Collectors.groupingBy(m->m.getString("orgnumber")));
		List<Long> mergeControlIds = Stream.of(mcs).map(r -> r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds,false);
		
		Map<Long, MergeData> map = new HashMap<>(orgIds.size());
		for (Long orgId:orgIds) {
			IDNumberTreeNode orgNode  = MemberReader.findEntityMemberById(modelId,orgId);
			String orgNumber = orgNode.getNumber();
			List<DynamicObject> dynList = orgMap.get(orgNumber);
			map.put(orgId, buildMergeData(orgNode, dynList, false,null,stageMergeControlMap));
		}
		
		return map;
	}

	/**
	 * 批量获取多版本状态
	 * @param modelId
	 * @param scenarioIds
	 * @param yearIds
	 * @param periodIds
	 * @param orgIds
	 * @return Key: 场景Id_年Id_期间Id_主体编码
	 */
	public Map<String, MergeData> batchGetMcData4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, Collection<Long> orgIds){
		// Reads every combination of scenario, year, period and org in one query. Results are
		// keyed as scenario id, year id, period id and org number joined by "_", e.g.
		// "10_20_30_A01".
		List<DynamicObject> mcs = batchQueryMergeData4Periods(modelId,scenarioIds,yearIds,periodIds,orgIds);
		// The grouping key is built from the row's field strings, and the lookup key below is
		// built from String.valueOf of the ids; the two must produce the same text to match.
		Map<String, List<DynamicObject>>  orgMap = mcs.stream().collect(Collectors.groupingBy(m->String.join("_",m.getString("scenario"),m.getString("year"),m.getString("period"),m.getString("orgnumber"))));

		String modelNumber = MemberReader.findModelNumberById(modelId);
		// Collects the quoted scenario of each versioned scenario; when there are none, the second
		// query returns an empty list without touching the database.
		Collection<Long> quoteScenarioIds = new HashSet<>(16);
		for (Long scenarioId : scenarioIds){
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber,scenarioId);
			boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
			if(isSceneQuote){
				quoteScenarioIds.add(sceneNode.getProperty("scenequote.id"));
			}
		}
		List<DynamicObject> quoteMcs = batchQueryMergeData4Periods(modelId,quoteScenarioIds,yearIds,periodIds,orgIds);
		Map<String, List<DynamicObject>>  quoteOrgMap = quoteMcs.stream().collect(Collectors.groupingBy(m->String.join("_",m.getString("scenario"),m.getString("year"),m.getString("period"),m.getString("orgnumber"))));
		// Stage rows for both result sets are loaded in one query and shared by every MergeData
		// built below.
		List<Long> mergeControlIds = Stream.concat(mcs.stream(), quoteMcs.stream()).map(r -> r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds,true);

		Map<String, MergeData> map = new HashMap<>(orgIds.size());
		for (Long scenarioId : scenarioIds){
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber,scenarioId);
			boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
			long quoteScenarioId = (long)sceneNode.getProperty("scenequote.id");
			for (Long yearId : yearIds){
				for (Long periodId : periodIds){
					// The versioned-org set is fetched per scenario, year and period, and only for
					// versioned scenes; otherwise it stays empty and every org reads its own
					// scenario's rows.
					Set<String> versionedOrgs = new HashSet<>(16);
					if(isSceneQuote){
						versionedOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId,scenarioId,yearId,periodId,orgIds);
					}
					for (Long orgId:orgIds) {
						IDNumberTreeNode orgNode  = MemberReader.findEntityMemberById(modelId,orgId);
						String orgNumber = orgNode.getNumber();
						String key = String.join("_", String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId), orgNumber);
						List<DynamicObject> dynList;
						// For an org with no version of its own, rows come from the quoted
						// scenario but are stored under the requested scenario's key. For example,
						// with scenario 10 quoting 5, "5_20_30_A01" is read and put under
						// "10_20_30_A01".
						if(isSceneQuote && !versionedOrgs.contains(orgNumber)){
							String queryKey = String.join("_", String.valueOf(quoteScenarioId), String.valueOf(yearId), String.valueOf(periodId), orgNumber);
							dynList = quoteOrgMap.get(queryKey);
						}else{
							dynList = orgMap.get(key);
						}
						map.put(key, buildMergeData(orgNode, dynList, false,null,stageMergeControlMap));
					}
				}
			}
		}
		return map;
	}

	private List<DynamicObject> batchQueryMergeData4Periods(Long modelId,Collection<Long> scenarioIds,Collection<Long> yearIds,Collection<Long> periodIds,Collection<Long> orgIds){
		// Only an empty scenario list is short-circuited here.
		if(scenarioIds.isEmpty()){return new ArrayList<>(16);}
		Collection<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
		QFBuilder qcf = new QFBuilder("model", "=", modelId)
				.and("scenario", "in", scenarioIds)
				.and("year", "in", yearIds)
				.and("period", "in", periodIds)
				.and("orgnumber", "in", orgNumbers);
		return QueryServiceHelper.query("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name,model,scenario,year,period", qcf.toArray());
	}

	/**
	 * 生成需要新增的数据，但未保存
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @param pcCurrency 如果手工改变币种时，传汇总币种编码
	 * @param mergeData 已存在状态
	 * @return
	 */
	private List<DynamicObject> buildMcObject(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId,String pcCurrency,MergeData mergeData){
		// Builds unsaved status rows for whatever the org lacks, using the existing rows in
		// mergeData to decide.
		IDNumberTreeNode orgNode  = MemberReader.findEntityMemberById(modelId,orgId);
		// A null mergeData is treated as "no rows exist", so both rows may be created.
		if(mergeData== null){
			mergeData = new MergeData(null,null,new ArrayList<>(),orgNode,new HashMap<>());
		}
		DynamicObject ecData = mergeData.getEcData();
		DynamicObject pcData = mergeData.getPcData();
		
		String orgNumber = orgNode.getNumber();
		String ecCurrency = orgNode.getCurrency();
		// Without a forced currency the parent's currency is used; for a node with no parent it
		// stays null.
		if(pcCurrency == null){
			if(orgNode.getParent() != null){
				pcCurrency = orgNode.getParent().getCurrency();
			}
		}
		
		List<DynamicObject> dataList = new ArrayList<>();
		
		// The entity-currency row is created whenever it is missing.
		if(ecData == null){
			ecData = newDynamicObject(modelId,scenarioId,yearId,periodId,orgNumber,ecCurrency);
			dataList.add(ecData);
		}
		
		// A parent-currency row is created only when the org has a parent, the parent's number is
		// not "Entity", no such row exists and the currencies differ. For example, org CNY under a
		// USD parent with no rows yields a CNY row and a USD row; under a CNY parent only the CNY
		// row, which buildMergeData then also uses as the parent row.
		if(orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber()) && pcData == null && !Objects.equals(ecCurrency,pcCurrency)){
			pcData = newDynamicObject(modelId,scenarioId,yearId,periodId,orgNumber,pcCurrency);
			dataList.add(pcData);
		}
		return dataList;
	}

	/**
	 * 生成合并处理状态对象，未保存
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumber
	 * @param currencyNumber
	 * @return
	 */
	private DynamicObject newDynamicObject(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber,String currencyNumber) {
		// Fills the key fields of a new status row, sets calculatestatus, mergestatus and
		// chkstatus to "B", and stamps the current user and time as creator and create time. The
		// row is not saved here; callers save it in their own transaction.
		DynamicObject mergeData = BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
		mergeData.set("model", modelId);
		mergeData.set("scenario", scenarioId);
		mergeData.set("year", yearId);
		mergeData.set("period", periodId);
		mergeData.set("orgNumber", orgNumber);
		mergeData.set("currencynumber", currencyNumber);
		mergeData.set("calculatestatus", "B");
		mergeData.set("mergestatus", "B");
		mergeData.set("chkstatus", "B");
		mergeData.set("creator", UserUtils.getUserId());
		mergeData.set("createtime", TimeServiceHelper.now());
		return mergeData;
	}

	public void updateCalcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber) {
		// Selects the org's rows in every currency whose calculatestatus is "C" and whose
		// flowstatus is not "C". A row must also have no flow task, or a flow task whose action
		// differs from the APPR code.
		QFBuilder qf = new QFBuilder("model", "=", modelId)
		.and("scenario", "=", scenarioId)
		.and("year", "=", yearId)
		.and("period", "=", periodId)
		.and("orgnumber", "=", orgNumber)
		.and("calculatestatus", "=", "C")
		// 若状态为提报处理状态(流程待提交)
		.and("flowstatus", "!=", "C")
		// 若状态为流程待审批/是在待审批节点已经审批通过的数据
		.and(new QFilter("flowtask.id", "is null", null).or("flowtask.action", "!=", StageOpTypeEnum.APPR.getCode()));
		DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,calculatestatus,flowstatus", qf.toArray());
		// When no row matches, the method returns before touching the parent orgs.
		if(ArrayUtils.isEmpty(mergeObjs)) {return;}
		for (DynamicObject dyn : mergeObjs) {
			dyn.set("calculatestatus", "B");
		}
		// Written without the updateModifyDate option that the batch methods pass.
		SaveServiceHelper.update(mergeObjs);
		
		// 更新父单元合并状态
		updateParentMergeStatusByCurrencyNum(modelId, scenarioId, yearId, periodId, orgNumber,null);
	}
	
	/**
	 * 根据所选币种局部更新主体计算状态，并更新父单元合并状态
	 * @see MergeStatusService#updateParentMergeStatusByCurrencyNum
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumber
	 * @param currencyNumber 如果手工改变币种时，传汇总币种编码
	 */
	public void updateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber,String currencyNumber) {
		// Resets calculation status for one org in one currency, then marks the parents.
		boolean isEc = true;
		IDNumberTreeNode orgNode  = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNumber);
		// With no currency given, the org's own currency is used; nodes with a non-positive id or
		// the number "Entity" are left untouched.
		if(null == currencyNumber){
			if (orgNode.getId() <= 0L || "Entity".equals(orgNumber)) {return;}
			currencyNumber = orgNode.getCurrency();
		}else{
			// A given currency equal to the org's own currency still takes the entity path below.
			isEc = currencyNumber.equals(orgNode.getCurrency());
		}
		if(isEc){
			// The entity-currency path resets the org's rows in every currency, not only the
			// entity-currency row.
			updateCalcStatus(modelId,scenarioId,yearId,periodId,orgNumber);
		}else{
			// Other currencies reset only the row in that currency, using the same status and flow
			// conditions as updateCalcStatus.
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
					.and("scenario", "=", scenarioId)
					.and("year", "=",yearId)
					.and("period", "=", periodId)
					.and("currencynumber", "=", currencyNumber)
					.and("orgnumber", "=", orgNumber).and("calculatestatus", "=", "C")
					.and("flowstatus", "!=", "C")
					.and(new QFilter("flowtask.id", "is null", null).or("flowtask.action", "!=", StageOpTypeEnum.APPR.getCode()));
			
			DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus","id,calculatestatus,flowstatus",qfBuilder.toArray());
			
			// No matching row means no update and no change to the parents.
			if(ArrayUtils.isEmpty(mergeObjs)) {return;}
			for(DynamicObject dyn:mergeObjs){
				dyn.set("calculatestatus", "B");
			}
			SaveServiceHelper.update(mergeObjs);
			// 更新父单元合并状态
			updateParentMergeStatusByCurrencyNum(modelId, scenarioId, yearId, periodId, orgNumber,currencyNumber);
		}
	}

	/**
	 * 修改主体合并状态，脱离父单元至子单元方向的汇总关系的合并状态未修改
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds 主体lite id
	 */
	public void batchUpdateMergeStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		// Sets mergestatus to "B" on every row of the given orgs that passes the flow conditions,
		// whatever its current merge status. Parent orgs are not changed.
		Set<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);
		QFBuilder qf = new QFBuilder("model", "=", modelId)
				.and("scenario", "=", scenarioId)
				.and("year", "=", yearId)
				.and("period", "=", periodId)
				.and("orgnumber", "in", orgNumbers)
				// 若状态为提报处理状态(流程待提交)
				.and("flowstatus", "!=", "C")
				// 若状态为流程待审批/是在待审批节点已经审批通过的数据
				.and(new QFilter("flowtask.id", "is null", null).or("flowtask.action", "!=", StageOpTypeEnum.APPR.getCode()));

		DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,calculatestatus,flowstatus,orgnumber,mergestatus", qf.toArray());
		if(ArrayUtils.isEmpty(mergeObjs)) {return;}
		for (DynamicObject dyn : mergeObjs) {
			dyn.set("mergestatus", "B");
		}
		OperateOption op = OperateOption.create();
		op.setVariableValue("updateModifyDate", "false");
		SaveServiceHelper.update(mergeObjs, op);
	}

	/**
	 * 修改主体合并、计算状态，脱离父单元至子单元方向的汇总关系的合并状态未修改
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param currencyNumber 币种编码
	 * @param orgNumbers 主体number，只能是能穿透到编码为currencyNumber的币种上的主体
	 */
	public void batchUpdateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String currencyNumber,Collection<String> orgNumbers) {
		// Selects rows where mergestatus or calculatestatus is "C" and the flow conditions hold,
		// for all currencies at first; the currency is filtered per org below.
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
				.and("scenario", "=", scenarioId)
				.and("year", "=",yearId)
				.and("period", "=", periodId)
				.and("orgnumber", "in", orgNumbers)
				.and(new QFilter("mergestatus", "=", "C").or("calculatestatus", "=", "C"))
				.and("flowstatus", "!=", "C")
				.and(new QFilter("flowtask.id", "is null", null).or("flowtask.action", "!=", StageOpTypeEnum.APPR.getCode()));
		
		DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus","id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber",qfBuilder.toArray());
		Map<String, List<DynamicObject>>  orgMap = Stream.of(mergeObjs).collect(Collectors.groupingBy(m->m.getString("orgnumber")));
		String modelNumber = MemberReader.findModelNumberById(modelId);
		List<DynamicObject> updateList = new ArrayList<>(10);
		for (String orgNumber : orgNumbers) {
			IDNumberTreeNode orgNode  = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
			// If currencyNumber is the org's own currency, every row of the org is reset.
			// Otherwise only rows in currencyNumber are reset. For example, for org currency CNY
			// and currencyNumber USD, only the USD row has mergestatus, calculatestatus and
			// chkstatus set to "B".
			boolean isEc = currencyNumber.equals(orgNode.getCurrency());

			List<DynamicObject> list = orgMap.get(orgNumber);
			if(null != list){
				if(isEc){
					for(DynamicObject statusDyn:list){
						statusDyn.set("mergestatus", "B");
						statusDyn.set("calculatestatus", "B");
						statusDyn.set("chkstatus", "B");
						updateList.add(statusDyn);
					}
				}else{
					for(DynamicObject statusDyn:list) {
						if (currencyNumber.equals(statusDyn.getString("currencynumber"))) {
							statusDyn.set("mergestatus", "B");
							statusDyn.set("calculatestatus", "B");
							statusDyn.set("chkstatus", "B");
							updateList.add(statusDyn);
						}
					}
				}
			}
		}

		// Second pass collects the node ids whose parents need their merge status reset.
		Set<Long> orgIdSet = new HashSet<>(16);
		for (String orgNumber : orgNumbers) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
			List<IDNumberTreeNode> shareNodes = orgNode.getShareNodes();
			// Appends the node itself so the loop covers it along with its share nodes.
			shareNodes.add(orgNode);
			boolean isEc = currencyNumber.equals(orgNode.getCurrency());
			// For the org's own currency every copy of the node counts. Otherwise a copy counts
			// only when its parent has a positive id, is not "Entity" and uses currencyNumber.
			if (isEc) {
				orgIdSet.addAll(shareNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
			} else {
				for (IDNumberTreeNode shareNode : shareNodes) {
					IDNumberTreeNode parentNode = shareNode.getParent();
					if (parentNode != null && parentNode.getId() > 0 && !"Entity".equals(parentNode.getNumber()) && currencyNumber.equals(parentNode.getCurrency())) {
						orgIdSet.add(shareNode.getId());
					}
				}
			}
		}
		// Parents are resolved by OrgServiceHelper for the given period; only their rows with
		// mergestatus "C" that pass the flow conditions are reset, in every currency.
		Set<Long> allParentOrgIds = OrgServiceHelper.findParentOrgIdsForIsMergeAndCSTE(modelId,scenarioId,yearId,periodId,orgIdSet);
		if (allParentOrgIds.size() > 0) {
			Set<String> resetParentOrgNumbers = getOrgNumber4Id(modelId,allParentOrgIds);
			QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "in", resetParentOrgNumbers)
					.and("mergestatus", "=", "C")
					.and("flowstatus", "!=", "C")
					.and(new QFilter("flowtask.id", "is null", null).or("flowtask.action", "!=", StageOpTypeEnum.APPR.getCode()));
			DynamicObject[] parentMergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber", qcf.toArray());
			for(DynamicObject mcDyn:parentMergeObjs){
				mcDyn.set("mergestatus", "B");
				updateList.add(mcDyn);
			}
		}

		// Child and parent rows go out in one update, skipped when nothing changed.
		if(!updateList.isEmpty()){
			OperateOption op = OperateOption.create();
			op.setVariableValue("updateModifyDate", "false");
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]), op);
		}
	}
	
	
	/**
	 * 主体合并状态变更时，更新上层父单元的合并状态
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumber
	 * @param currencyNumber
	 */
	public void updateParentMergeStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber,String currencyNumber) {
		// Resets merge status of the parents above one org; used after a calculation status reset.
		boolean isEc = true;
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId),orgNumber);
		// A null currency means the org's own currency and the entity path; a given currency takes
		// that path only when it equals the org's currency.
		if (null == currencyNumber) {
			currencyNumber = orgNode.getCurrency();
		}else{
			isEc = orgNode.getCurrency().equals(currencyNumber);
		}
		List<IDNumberTreeNode> shareNodes = orgNode.getShareNodes();
		shareNodes.add(orgNode);
		Set<Long> changeShareOrgIds = new HashSet<>(16);
		// Entity path: every copy of the node counts. Otherwise only copies whose parent has a
		// positive id, is not "Entity" and uses currencyNumber.
		if(isEc){
			changeShareOrgIds = shareNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
		}else{
			for(IDNumberTreeNode shareNode:shareNodes){
				IDNumberTreeNode parentNode = shareNode.getParent();
				if (parentNode.getId() > 0 && !"Entity".equals(parentNode.getNumber()) && currencyNumber.equals(parentNode.getCurrency())) {
					changeShareOrgIds.add(shareNode.getId());
				}
			}
		}
		// With no parents found, nothing is loaded or written.
		Set<Long> allChangeParentOrgIds = OrgServiceHelper.findParentOrgIdsForIsMergeAndCSTE(modelId,scenarioId,yearId,periodId,changeShareOrgIds);
		if(allChangeParentOrgIds.size() > 0){
			Set<String> resetParentOrgNumbers = getOrgNumber4Id(modelId,allChangeParentOrgIds);
			QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "in", resetParentOrgNumbers)
					.and("mergestatus", "=", "C")
					.and("flowstatus", "!=", "C")
					.and(new QFilter("flowtask.id", "is null", null).or("flowtask.action", "!=", StageOpTypeEnum.APPR.getCode()));
			// Parent rows in every currency with mergestatus "C" that pass the flow conditions are
			// set to "B".
			DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
			for (DynamicObject mcDyn:mcs) {
				mcDyn.set("mergestatus", "B");
			}
			OperateOption op = OperateOption.create();
			op.setVariableValue("updateModifyDate", "false");
			SaveServiceHelper.update(mcs, op);
		}
	}

	/**
	 * Resolves each id through the member tree; the result is a set, so ids with the same number
	 * give one entry, and an empty input gives an empty set.
	 */
	private Set<String> getOrgNumber4Id(Long modelId,Collection<Long> orgIds) {
		Set<String> orgNumbers = new HashSet<>(orgIds.size());
		for (Long orgId:orgIds) {
			IDNumberTreeNode orgNode  = MemberReader.findEntityMemberById(modelId,orgId);
			String orgNumber = orgNode.getNumber();
			orgNumbers.add(orgNumber);
		}
		return orgNumbers;
	}
	
	

	/**
	 * Writes straight to the table with SQL rather than through the entity layer, setting
	 * fcheckstatus to "C" on every row of the model whose fflowstatus is 'C', across all
	 * scenarios, years and periods.
	 */
	public void updateCheckStatus(Long modelId) {
		DBRoute dbRoute = DBRoute.of("bcm");
		
		 String updateSql = "update t_bcm_mergecontrol set fcheckstatus = ?  where fmodelid = ? and fflowstatus ='C'\u3000";//校验	
		 DB.update(dbRoute, updateSql, new Object[] { "C", modelId });
	}
	
	/**
	 * 批量更新勾稽状态
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumber
	 * @param currencyNumber
	 * @param status
	 */
	public void updateChkStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber,String currencyNumber, String status) {
		// Sets chkstatus to the given status on the org's rows in one currency, whatever the
		// current value, provided the flow conditions hold; with no matching row nothing is
		// written.
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
				.and("scenario", "=", scenarioId)
				.and("year", "=",yearId)
				.and("period", "=", periodId)
				.and("orgnumber", "=", orgNumber)
				.and("currencynumber", "=", currencyNumber)
				.and("flowstatus", "!=", "C")
				.and(new QFilter("flowtask.id", "is null", null).or("flowtask.action", "!=", StageOpTypeEnum.APPR.getCode()));
		DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus","id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber",qfBuilder.toArray());
		if(mcs.length>0){
			for(DynamicObject mcDyn:mcs){
				mcDyn.set("chkstatus", status);
			}
			OperateOption op = OperateOption.create();
			op.setVariableValue("updateModifyDate", "false");
			SaveServiceHelper.update(mcs,op);
		}
	}	

}
