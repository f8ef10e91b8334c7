/*
 * Pushes dimension members of a model into OLAP by setting member storage types and parent
 * aggregation factors, and turns on the CM006 parameter. The lock methods save CM006 under a
 * distributed lock, and lockUpgradeModel then runs updateModel. updateModel and updateModelNoScene
 * run repairModelByDim for each dimension through BatchProcessHelper with a configurable timeout.
 * repairModelByDim loads members and passes them to repairModelByScope, which batches storage
 * types and aggregation factors and then does entity, process, intercompany and year specific
 * repairs. repairModelByParents feeds repairModelByScope with only a subtree, or with given
 * parents and their direct children.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimProcessEntity;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 动态计算 更新同步服务
 */
public class DynamicComputingServiceHelper {

	/**
	 * 日志
	 */
	private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DynamicComputingServiceHelper.class);

	/**
	 * 启用动态计算参数，并对模型进行修复
	 */
	public static void lockUpgradeModel(long modelId) {
		// tryLock does not wait: if another holder has this model's lock, the method returns
		// without saving the parameter or repairing anything.
		DLock lock = DLock.create("lockUpgradeModel_" + modelId);
		if (lock.tryLock()) {
			try {
                // CM006 is saved before the repair, so repairModelByScope already sees it as true
                // when deciding on the entity parent-factor repair.
                ParamSettingServiceHelper.save(modelId, ConfigEnum.CM006.getNumber(), value -> true);
				updateModel(modelId, MemberReader.findModelNumberById(modelId));
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * 进入动态计算
	 */
	public static void lockUpgradeModelForChangeCM006(long modelId) {
		// The lock key differs from lockUpgradeModel's, so the two methods do not exclude each
		// other for the same model.
		DLock lock = DLock.create("lockUpgradeModelForChangeCM006" + modelId);
		if (lock.tryLock()) {
			try {
                ParamSettingServiceHelper.save(modelId, ConfigEnum.CM006.getNumber(), value -> true);
			} finally {
				lock.unlock();
			}
		}
	}

	public static void enableModelCM006(long modelId) {
		// The lock name has no model id, so a call for one model makes concurrent calls for any
		// other model skip silently.
		DLock lock = DLock.create("DynamicComputingServiceHelper_Enable");
		if (lock.tryLock()) {
			try {
                ParamSettingServiceHelper.save(modelId, "CM006", value -> true);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * 增量启用（部分OLAP）
	 */
	public static void syncModel(long modelId) {
		// The full model is loaded only to read its number.
		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
		String modelNum = model.getString("number");
		// Non-scenario dimensions get full storage and aggregation repair, while scenario members
		// only get their storage types set by the next call.
		updateModelNoScene(modelId, modelNum);
		syncStorageTypeOfScene(modelNum);

	}

	/**
	 * 同步存储类型
	 */
	private static void syncStorageTypeOfScene(String modelNum) {

		String dimNum = SysDimensionEnum.Scenario.getNumber();
		// Reads scenario members of the model whose status is not "A".
		DynamicObjectCollection memCollection = QueryServiceHelper.query("bcm_scenemembertree", "id, number,storagetype",
				new QFilter("model.number", "=", modelNum).and(new QFilter("dimension.number", "=", dimNum))
						.and(new QFilter("status", "!=", "A")).toArray());

		Map<String, MemberStorageTypes> storageMap = new HashMap<>(memCollection.size());
		for (DynamicObject dyn : memCollection) {
			String storageType = dyn.getString("storagetype");
			String number = dyn.getString("number");
			// 共享节点跳过
			if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
				continue;
			}

			// 如果是存储节点
			if (storageType.equalsIgnoreCase("2") || storageType.equalsIgnoreCase("4")) {
				storageMap.put(number, MemberStorageTypes.Stored);

				// 如果是动态计算
			} else if (storageType.equalsIgnoreCase("5")) {
				storageMap.put(number, MemberStorageTypes.DynamicCalc);
			}
		}

		OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
	}

	/**
	 * 升级所有已有的模型
	 */
	@Deprecated
	public static void upgradeAllModel() {
		// Covers models whose report type is CM or RPT.
		QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex())
				.or("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());

		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[] { appfilter });
		for (DynamicObject model : doc) {
			long modelId = model.getLong("id");
			String modelNum = model.getString("number");
			updateModel(modelId, modelNum);
		}
	}

	/**
	 * 对模型进行维度维度成员进行升级
	 */
	public static void updateModel(long modelId, String modelNum) {
		// 获取模型下所有维度
		DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension", "id, number, memberform",
				new QFilter("model", "=", modelId).toArray());

		// Each dimension is repaired in full mode (isAll true). The timeout comes from
		// configuration, or 3600 seconds when it is not a number, and the null return is just the
		// callback's unused result.
		BatchProcessHelper.handle(dimCollection, (DynamicObject dimObj) -> {
			String dimNum = dimObj.getString("number");
			LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] begin", modelNum, dimNum));
			long tick = System.currentTimeMillis();
			DynamicComputingServiceHelper.repairModelByDim(modelNum, dimNum, true);
			LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s", modelNum, dimNum,
					System.currentTimeMillis() - tick));
			return null;
		}, DynamicComputingServiceHelper.getTimeoutSeconds(3600));
	}

	/**
	 * 对模型进行维度维度成员进行升级 不含情景维度
	 */
	public static void updateModelNoScene(long modelId, String modelNum) {
		// 获取模型下所有维度
		QFilter qFilter = new QFilter("model", "=", modelId);
		// Same as updateModel except that the scenario dimension is filtered out.
		qFilter.and("number", "!=", SysDimensionEnum.Scenario.getNumber());
		DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension", "id, number, memberform",
				qFilter.toArray());

		BatchProcessHelper.handle(dimCollection, (DynamicObject dimObj) -> {
			String dimNum = dimObj.getString("number");
			LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] begin", modelNum, dimNum));
			long tick = System.currentTimeMillis();
			DynamicComputingServiceHelper.repairModelByDim(modelNum, dimNum, true);
			LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s", modelNum, dimNum,
					System.currentTimeMillis() - tick));
			return null;
		}, DynamicComputingServiceHelper.getTimeoutSeconds(3600));
	}

	/**
	 * 支持根据维度成员的parent.id，修复对应DimensionMember
	 */
	public static void repairModelByScope(String modelNum, String dimNum, boolean isAll, DynamicObjectCollection members) {

		long modelId = MemberReader.findModelIdByNum(modelNum);
		// 如果修复的是IC，需要用IC专门的同步
		if (ICVersionServiceHelper.isICVersion(modelId, dimNum)) {
			// Intercompany-version dimensions are handed to the slowly-evolving sync on another
			// thread, and none of the storage or aggregation work below runs for them.
			BatchProcessHelper.handleAsync(() -> ICVersionServiceHelper.batchSynchroMemberSlowEvolving(modelId));
			return;
		}
		Map<String, MemberStorageTypes> storageMap = new HashMap<>(members.size());
		// 父级->子级-聚合方式
		Map<Long, PairList<String, Integer>> parentChildrenMap = new HashMap<>(members.size());
		// id->number
		Map<Long, String> idNumberMap = new HashMap<>(members.size());
		for (DynamicObject dyn : members) {
			// A parent id of 0 means a root, which is never recorded as anyone's child.
			long pid = dyn.getLong("parent.id");
			String number = dyn.getString("number");
			if (pid != 0) {
				// 记录父级下的子级及聚合方式
				parentChildrenMap.computeIfAbsent(pid, k -> new PairList<>()).addPair(number, dyn.getInt("aggoprt"));
			}
			boolean isLeaf = dyn.getBoolean("isleaf");

			// 内部单位维度的叶子节点跳过
			if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimNum)
					&& isLeaf) {
				continue;
			}

			String storageType = dyn.getString("storagetype");
			// 共享节点跳过
			if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
				continue;
			}
			long id = dyn.getLong("id");
			// 全量 leaf节点也要初始化一下，存在存储的leaf也不会激活
			if (isAll) {
				// In full mode every member that is not skipped gets an entry, so a leaf with no
				// children is sent an empty factor list.
				parentChildrenMap.computeIfAbsent(id, k -> new PairList<>());
			}
			// In incremental mode only non-leaves get their storage type set. repairModelByParents
			// relies on this by marking only the given parents as non-leaf.
			if (isAll || !isLeaf) {
				// 存储节点
				if (storageType.equalsIgnoreCase("2") || storageType.equalsIgnoreCase("4")) {
					storageMap.put(number, MemberStorageTypes.Stored);

					// 如果是动态计算
				} else if (storageType.equalsIgnoreCase("5")) {
					storageMap.put(number, MemberStorageTypes.DynamicCalc);
				}
			}

			// Only members that passed the skips get a number. A parent that was skipped, or is
			// absent from the collection, gets no aggregation entry below.
			idNumberMap.put(id, number);
		}

		// 设置存储类型
		if (!storageMap.isEmpty()) {
			OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
		}

		// 拼装调用接口数据
		Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(16);
		// Example: parent id 10 with number "P" and child rows A(1), B(2), A(1) gives aggMap {"P":
		// [A, B]}.
		for (Map.Entry<Long, PairList<String, Integer>> entry : parentChildrenMap.entrySet()) {
			String number = idNumberMap.get(entry.getKey());
			if (StringUtils.isNotEmpty(number)) {
				PairList<String, Integer> children = entry.getValue();
				List<AggFactorMetadataItem> factorList = new ArrayList<>(children.size());
				// 子级去重
				Set<String> checkRepeat = new HashSet<>(children.size());
				for (Pair<String, Integer> pair : children) {
					// For a duplicate child, the aggregation operator of its first occurrence
					// wins.
					if (checkRepeat.add(pair.p1)) {
						factorList.add(OlapUtils.createAggFactorMetadataItem(pair.p1, pair.p2));
					}
				}
				aggMap.put(number, factorList);
			}
		}
		// 设置聚合方式
		if (!aggMap.isEmpty()) {
			OlapServiceHelper.batchRepairAggFactor(modelNum, dimNum, aggMap);
		}

		// Only for the entity dimension with CM006 on, and it passes every member number, shared
		// ones included.
		if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) && ConfigServiceHelper.getBoolParam(modelNum, "CM006")) {
			OlapServiceHelper.repairEntityWithParentFactor(modelNum, members.stream().map(x -> x.getString("number")).collect(Collectors.toSet()));
		}

		// 修复会计主体&流程维度的钻取屏蔽规则
		if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) || DimEntityNumEnum.PROCESS.getNumber().equals(dimNum)) {
			// Drill-through shield rules are rebuilt for the whole model whenever entity or
			// process members change.
			OlapServiceHelper.setProcessShieldRule(modelNum);
		}

		if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
			ShareNodeStructSyncHelper.syncICNodeStorageType(modelId,
					MemberReader.getDimensionIdByNum(modelId, dimNum));
		}

		// 过程维度 EI替换报表EI时修改对应的OLAP
		DimProcessEntity.aggEIRptAndEAdj(modelNum);
	}

	/**
	 * 支持根据维度成员的ids，修复对应DimensionMember
	 *
	 */
	public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, Collection<Long> parents) {
		// Null or empty parents mean nothing to repair.
		if (CollectionUtils.isEmpty(parents)) {
			return;
		}
		String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
		DynamicObjectCollection docs;
		if (isAll) {
			// Full mode loads each parent's whole subtree by long-number prefix. For example,
			// parents with long numbers "X" and "Y" give longnumber like "X%" OR like "Y%".
			List<String> longNumbers = parents.stream().map(m -> MemberReader.findMemberById(modelNum, entityName, m).getLongNumber()).collect(Collectors.toList());
			QFilter filter = new QFilter("model.number", "=", modelNum)
					.and(new QFilter("status", "!=", "A"));
			QFilter nFilter = new QFilter("longnumber", "like", longNumbers.get(0) + "%");
			if (longNumbers.size() > 1) {
				for (int i = 1; i < longNumbers.size(); i++) {
					nFilter.or(new QFilter("longnumber", "like", longNumbers.get(i) + "%"));
				}
			}
			docs = QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter[]{filter, nFilter});
		} else {
			// Incremental mode loads only the parents themselves and their direct children.
			docs = QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter[]{new QFilter("id", "in", parents).or(new QFilter("parent", "in", parents))
					, new QFilter("status", "!=", "A")});
			docs.forEach(e -> {
				// Given parents are marked non-leaf (0) and their children leaf (1). Combined with
				// the isAll check in repairModelByScope, only the parents get storage updates,
				// while the children still supply aggregation factors.
				e.set("isleaf", parents.contains(e.getLong("id")) ? 0 : 1);
			});
		}

		// An empty result skips the repair.
		if (docs != null && docs.size() > 0) {
			repairModelByScope(modelNum, dimNum, isAll, docs);
		}
	}

	/**
	 * 按维度同步成员到OLAP数据集维度
	 */
	public static void repairModelByDim(String modelNum, String dimNum, boolean isAll) {
		String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
		// Members of the extend-structure entity are never synced here.
		if ("bcm_structofextend".equals(entityName)) {
			return;
		}
		long modelId = MemberReader.findModelIdByNum(modelNum);
		if (ICVersionServiceHelper.isICVersion(modelId, dimNum)) {
			// Unlike repairModelByScope, the intercompany-version sync runs synchronously here.
			ICVersionServiceHelper.batchSynchroMemberSlowEvolving(modelId);
			return;
		}
		QFilter filter = new QFilter("model.number", "=", modelNum);
		filter.and(new QFilter("dimension.number", "=", dimNum));
		filter.and(new QFilter("status", "!=", "A"));

		if ("bcm_entitymembertree".equals(entityName)) {
			// Entity members flagged as exchange-rate members are left out of the sync.
			filter.and(new QFilter("isexchangerate", "=", "0"));
		}

		DynamicObjectCollection memCollection = QueryServiceHelper.query(entityName,
				"id, number, parent.id, aggoprt, isleaf, storagetype", filter.toArray());
		DynamicComputingServiceHelper.repairModelByScope(modelNum, dimNum, isAll, memCollection);
		// For the year dimension, shield rules are also synced, reusing the members already
		// loaded.
		if (DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dimNum)) {
			DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id, model.id",
					new QFilter[]{new QFilter("model.number", "=", modelNum),
							new QFilter("number", "=", DimEntityNumEnum.YEAR.getNumber())});
			long dimensionId = dimensionDy.getLong("id");
			syncMemberShieldRule(modelId, dimensionId, memCollection);
		}
	}

	private static void syncMemberShieldRule(long modelId, long dimensionId, DynamicObjectCollection members) {
		if (CollectionUtils.isEmpty(members)) {
			return;
		}
		// Builds a ShieldRuleBulider for each member that has a non-empty rule string, gets the
		// rule id for that string, and saves the link between the member and the rule.
		members.stream()
				// 只处理存储类型的成员
				.filter(x -> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype"))
						|| StorageTypeEnum.UNSHARE.index.equals(x.getString("storagetype")))
				.forEach(x -> {
					String shieldDim = ShieldRuleBulider.getRuleStrByMem(dimensionId, x.get("id"));
					if (StringUtils.isNotEmpty(shieldDim)) {
						ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
						long srid = srb.getShieldRule(dimensionId, shieldDim);
						srb.save(dimensionId, x.getLong("id"), srid);
					}
				});
	}

	public static int getTimeoutSeconds(int defaultTimeout) {
		try {
			// Any value Integer.parseInt rejects, including null, falls back to the default. For
			// example, "abc" with a default of 3600 gives 3600.
			return Integer.parseInt(ConfigServiceHelper.getStringParamNoModel("timeoutSeconds"));
		} catch (NumberFormatException ex) {
			return defaultTimeout;
		}
	}
}
