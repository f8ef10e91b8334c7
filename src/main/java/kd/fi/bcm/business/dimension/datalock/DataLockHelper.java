/*
 * Looks up data lock plans and per-member edit and submit stage settings for a model, and keeps
 * those settings in step with the lock dimension's member tree. getDataLockPlanId and
 * getStageSetting load the model's plans in ascending dseq order and hand them to getPlanId, which
 * returns the first plan with an effective-period entry covering the given year and period.
 * getEditSetting caches a member-number to edit-stage map under a key per model and plan.
 * synchroStageSetting runs asynchronously under a per-model distributed lock and fills in missing
 * child stages from their parents through searchNullStage. It then writes the rows and invalidates
 * that same cache key, so getEditSetting reloads.
 */
package kd.fi.bcm.business.dimension.datalock;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.util.BatchProcessHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 数据锁定帮助类。
 *
 */

public class DataLockHelper {

	/**
	 * 根据模型获取锁定维度id。
	 * 
	 * @param modelId 模型id。
	 * @return
	 */
	public static long getLockDim(long modelId) {
		// The lock dimension is the model's dimension flagged isstage; 0 means the model has none,
		// and deleteStageSetting and synchroStageSetting then do nothing.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("isstage", "=", true);
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", qFilter.toArray());
		return dim == null ? 0 : dim.getLong("id");
	}

	/**
	 * 获取数据锁定方案最后一个序号。
	 *
	 * @param modelId 模型id。
	 * @param sceneId 场景id。
	 * @return
	 */
	public static int getPlanMaxSeq(long modelId, long sceneId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("scenario", "=", sceneId);
		// Sorting dseq descending and taking one row gives the current maximum; with no plans the
		// result is 0, so a caller adding 1 gets 1 for the first plan.
		DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalockplanentity", "dseq", filter.toArray(),
				"dseq desc", 1);
		return docs.size() == 0 ? 0 : docs.get(0).getInt("dseq");
	}

	/**
	 * 获取当前时间内的提交阶段设置。
	 *
	 * @param modelId  模型id。
	 * @param sceneId  场景id。
	 * @param yearId   年份id。
	 * @param periodId 期间id。
	 * @param stageId  阶段id。
	 * @return
	 */
	public static Pair<Long, Set<String>> getStageSetting(long modelId, long sceneId, long yearId, long periodId,
			long stageId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("scenario", "=", sceneId);
		DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_datalockplanentity",
				"id,number,dseq,entryentity,entryentity.year,entryentity.yearscope,entryentity.periods",
				filter.toArray(), "dseq asc");
		if (docs == null || docs.length == 0) {
			return null;
		}
		IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
		IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
		Long planId;
		// The && chain stops early, so planId is assigned only after both year and period members
		// are found; null covers no plans, an unknown member, or no covering plan.
		if (IDNumberTreeNode.NotFoundTreeNode == yearNode || IDNumberTreeNode.NotFoundTreeNode == periodNode
				|| (planId = getPlanId(modelId, yearId, periodId, docs)) == 0) {
			return null;
		}

		// The returned numbers are the members in the matched plan whose submit stage equals
		// stageId.
		QFilter filters = new QFilter("plan", "=", planId);
		filters.and("submitstage", "=", stageId);
		Set<String> numbers = QueryServiceHelper.query("bcm_datalocksettingentity", "number", filters.toArray())
				.stream().map(m -> m.getString("number")).collect(Collectors.toSet());
		return Pair.onePair(planId, numbers);
	}

	/**
	 * 获取当前时间内的数据锁定方案id。
	 *
	 * @param modelId  模型id。
	 * @param sceneId  场景id。
	 * @param yearId   年份id。
	 * @param periodId 期间id。
	 * @return
	 */
	public static Long getDataLockPlanId(long modelId, long sceneId, long yearId, long periodId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("scenario", "=", sceneId);
		DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_datalockplanentity",
				"id,number,dseq,entryentity,entryentity.year,entryentity.yearscope,entryentity.periods",
				filter.toArray(), "dseq asc");

		// Unlike getStageSetting, this returns 0L rather than null and does not check that the
		// year and period members exist.
		if (docs == null || docs.length == 0) {
			return 0L;
		}

		return getPlanId(modelId, yearId, periodId, docs);
	}

	/**
	 * 获取数据锁定方案。
	 *
	 * @param modelId  模型id。
	 * @param yearId   年份id。
	 * @param periodId 期间id。
	 * @param docs     方案数据。
	 * @return
	 */
	private static Long getPlanId(long modelId, long yearId, long periodId, DynamicObject[] docs) {
		// Callers pass plans in ascending dseq order, so the lowest-sequence plan with any entry
		// covering both year and period wins, and the search returns on the first match.
		for (DynamicObject plan : docs) {
			DynamicObjectCollection effectivePeriod = plan.getDynamicObjectCollection("entryentity");
			for (DynamicObject ep : effectivePeriod) {
				Set<Long> years = new HashSet<>(16), periodIds = new HashSet<>(16);
				String scope = ep.getString("yearscope");
				long effectiveYear = ep.getLong("year.id");
				// An entry without a year covers every leaf fiscal year, and an entry with no
				// periods covers every leaf period; otherwise the year is widened by its year
				// scope.
				if (effectiveYear == 0) {
					years.addAll(MemberReader.getAllNodeFromCache("bcm_fymembertree", modelId).values().stream()
							.filter(f -> f.isLeaf()).map(y -> y.getId()).collect(Collectors.toSet()));
				} else {
					years.addAll(getEffectiveYears(modelId, effectiveYear, YearScopeEnum.getEnumByType(scope)));
				}
				DynamicObjectCollection periods = ep.getDynamicObjectCollection("periods");
				if (periods.size() == 0) {
					periodIds.addAll(MemberReader.getAllNodeFromCache("bcm_periodmembertree", modelId).values().stream()
							.filter(f -> f.isLeaf()).map(y -> y.getId()).collect(Collectors.toSet()));
				} else {
					periodIds.addAll(periods.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toSet()));
				}
				// For example, an entry with year Y2, scope AFTERYEAR and periods {P3} matches
				// (Y3, P3) when Y3's dSeq is at least Y2's, but never matches (Y3, P4).
				if (years.contains(yearId) && periodIds.contains(periodId)) {
					return plan.getLong("id");
				}
			}
		}
		return 0L;
	}

	/**
	 * 获取生效年。
	 *
	 * @param modelId          模型id。
	 * @param effectiveYearId  配置年id。
	 * @param scope            生效年范围。
	 * @return
	 */
	public static Set<Long> getEffectiveYears(long modelId, long effectiveYearId, YearScopeEnum scope) {
		Map<Long, IDNumberTreeNode> allNode = MemberReader.getAllNodeFromCache("bcm_fymembertree", modelId);
		List<IDNumberTreeNode> allYear = allNode.values().stream().filter(f -> f.isLeaf()).collect(Collectors.toList());
		// Leaf years are sorted by dSeq, and both bounds are inclusive: with dSeq 1, 2, 3 and a
		// configured year at 2, BEFOREYEAR keeps 1 and 2 and AFTERYEAR keeps 2 and 3; any other
		// scope keeps only the configured year.
		Collections.sort(allYear, Comparator.comparing(o -> o.getdSeq()));
		Set<IDNumberTreeNode> result = new HashSet<>(16);
		IDNumberTreeNode effectiveNode = MemberReader.findFyMemberById(modelId, effectiveYearId);
		switch (scope) {
		case ALLYEAR:
			result.addAll(allYear);
			break;
		case BEFOREYEAR:
			result.addAll(allYear.stream().filter(a -> a.getdSeq() <= (effectiveNode.getdSeq())).collect(Collectors.toSet()));
			break;
		case AFTERYEAR:
			result.addAll(allYear.stream().filter(a -> a.getdSeq() >= (effectiveNode.getdSeq())).collect(Collectors.toSet()));
			break;
		default:
			result.add(effectiveNode);
			break;
		}

		return result.stream().map(m -> m.getId()).collect(Collectors.toSet());
	}

	/**
	 * 删除数据锁定阶段设置。
	 *
	 * @param modelId 模型id。
	 * @param numbers 成员编码。
	 */
	public static void deleteStageSetting(long modelId, Set<String> numbers) {
		// Matching rows are deleted across every plan of the model, because the filter has no plan
		// condition.
		if (getLockDim(modelId) == 0 || CollectionUtils.isEmpty(numbers)) {
			return;
		}
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("number", "in", numbers);
		DeleteServiceHelper.delete("bcm_datalocksettingentity", filter.toArray());
	}

	/**
	 * 获取数据锁定阶段设置，返回编辑阶段的Map。
	 *
	 * @param modelId 模型id。
	 * @param planId  数据锁定方案id。
	 * @return
	 */
	public static Map<String, Long> getEditSetting(long modelId, long planId) {
		// Zero ids return an empty map without touching the cache.
		if (modelId == 0 || planId == 0) {
			return new HashMap<>(0);
		}
		// This key must match the one invalidated in synchroStageSetting; a non-empty loaded map
		// is unmodifiable, so callers that add entries must copy it first.
		String cacheKey = "getStageSetting#" + modelId + "#" + planId;
		return GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and("plan", "=", planId);
			DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalocksettingentity",
					"id,number,plan.id,editstage.id,submitstage.id", filter.toArray());
			if (docs == null || docs.size() == 0) {
				return new HashMap<>(0);
			}
			Map<String, Long> result = new HashMap<>(docs.size());
			docs.forEach(d -> result.put(d.getString("number"), d.getLong("editstage.id")));

			return Collections.unmodifiableMap(result);
		});
	}

	/**
	 * 获取数据锁定场景启用的阶段信息。
	 *
	 * @param modelId 模型id。
	 * @return
	 */
	public static Map<Long, DynamicObject> getSceneEnableStages(long modelId) {
		String cacheKey = "getDataLockScene#" + modelId;
		return GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
			QFilter filter = new QFilter("model", "=", modelId);
			DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalockscene",
					"id,number,name,scenario.id", filter.toArray());
			if (docs == null || docs.size() == 0) {
				return new HashMap<>(0);
			}
			Map<Long, DynamicObject> result = new HashMap<>(docs.size());
			docs.forEach(d -> result.put(d.getLong("id"), d));
			return result;
		});
	}

	/**
	 * 获取模型、场景对应的数据锁定阶段。
	 * @param modelId 模型id。
	 * @param sceneId 场景id。
	 * @param number 阶段编码。
	 * @return
	 */
	public static DynamicObject getSceneEnableStage(long modelId, long sceneId, String number) {
		// Scans the cached stages of the model linearly and returns the first one matching both
		// scene and number, or null; number must not be null because equals is called on it.
		return getSceneEnableStages(modelId).values().stream()
				.filter(s -> sceneId == s.getLong("scenario.id") && number.equals(s.getString("number"))).findFirst()
				.orElse(null);
	}

	/**
	 * 获取模型id下某个数据锁定方案。
	 * @param modelId 模型id。
	 * @param number 数据锁定方案编码。
	 * @return
	 */
	public static DynamicObject getDataLockPlan(long modelId, String number) {
		// Results are kept in ThreadCache under the model and number; queryOne may give null when
		// no plan has that number.
		return ThreadCache.get("getDataLockPlan#" + modelId + "#" + number, () -> {
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and("number", "=", number);
			return QueryServiceHelper.queryOne("bcm_datalockplanentity", "id,number,scenario.id,dimension.number",
					filter.toArray());
		});
	}

	/**
	 * 根据维度阶段设置同步跟进数据锁定阶段设置表。数据可以为空。
	 * @param modelId 模型id。
	 */
	public static void synchroStageSetting(long modelId) {
		// The caller returns before any settings are written; the work runs through handleAsync.
		BatchProcessHelper.handleAsync(() -> {
			long dimId = getLockDim(modelId);
			if (dimId == 0) {
				return;
			}
			// If another run already holds the per-model lock, this call returns without syncing,
			// so overlapping triggers collapse into one run.
			try(DLock lock = DLock.create("DataLockHelper_synchroStageSetting_" + modelId).fastMode()) {
				if (!lock.tryLock()) {
					return;
				}
				try {
					String modelNum = MemberReader.findModelNumberById(modelId);
					String dimNum = MemberReader.getDimensionNumById(dimId);
					// 等待20秒后再读取维度成员树
					try {
						TimeUnit.SECONDS.sleep(20);
					} catch (InterruptedException e) {
						// An interrupt ends the task with a RuntimeException; the finally block
						// still releases the lock.
						throw new RuntimeException(e);
					}
					// The root member is looked up using the dimension number as the member
					// number.
					IDNumberTreeNode rootNode = MemberReader.findMemberByNumber(modelNum, dimNum, dimNum);
					QFilter filter = new QFilter("model", "=", modelId);
					DynamicObjectCollection plans = QueryServiceHelper.query("bcm_datalockplanentity", "id,number",
							filter.toArray(), "dseq");
					if (plans == null || plans.size() == 0) {
						return;
					}
					QFilter mFilter = new QFilter("model", "=", modelId);
					plans.forEach(plan -> {
						Map<String, Long> result = new HashMap<>(16);
						long planId = plan.getLong("id");
						// The map is copied because the cached one may be unmodifiable and
						// searchNullStage writes inherited stages into it.
						Map<String, Long> stageSetting = Maps.newHashMap(getEditSetting(modelId, planId));
						searchNullStage(rootNode, stageSetting, result);
						QFilter pFilter = new QFilter("plan", "=", planId);
						QFilter nFilter1 = new QFilter("number", "in", result.keySet());
						// 筛选出已经存在的编辑阶段设置
						Set<String> existSetting = QueryServiceHelper.query("bcm_datalocksettingentity", "id,number",
								new QFilter[] { mFilter, pFilter, nFilter1 }).stream()
										.map(m -> m.getString("number")).collect(Collectors.toSet());
						// 更新已存在的编辑阶段设置
						if (!existSetting.isEmpty()) {
							QFilter nFilter2 = new QFilter("number", "in", existSetting);
							DynamicObject[] stages = BusinessDataServiceHelper.load("bcm_datalocksettingentity",
									"id,number,editstage,modifier,modifytime",
									new QFilter[] { mFilter, pFilter, nFilter2 });
							// Existing rows for the affected members get the inherited edit stage
							// and fresh modifier fields.
							Arrays.stream(stages).forEach(u -> {
								u.set("editstage", result.get(u.getString("number")));
								u.set("modifier", RequestContext.get().getCurrUserId());
								u.set("modifytime", TimeServiceHelper.now());
							});
							SaveServiceHelper.update(stages);
						}
						// 新增数据入库
						List<DynamicObject> newStages = new ArrayList<>(16);
						// Members in result that have no stored row are created with model, plan,
						// number, edit stage and creator and modifier fields.
						result.forEach((k, v) -> {
							if (!existSetting.contains(k)) {
								DynamicObject obj = new DynamicObject(
										EntityMetadataCache.getDataEntityType("bcm_datalocksettingentity"));
								obj.set("model", modelId);
								obj.set("plan", planId);
								obj.set("number", k);
								obj.set("editstage", v);
								obj.set("creator", RequestContext.get().getCurrUserId());
								obj.set("createtime", TimeServiceHelper.now());
								obj.set("modifier", RequestContext.get().getCurrUserId());
								obj.set("modifytime", TimeServiceHelper.now());
								newStages.add(obj);
							}
						});
						// After saving, the plan's cache key is invalidated so the next
						// getEditSetting call reads the new rows.
						SaveServiceHelper.save(newStages.toArray(new DynamicObject[] {}));
						// 清除缓存
						GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getStageSetting#" + modelId + "#" + planId);
					});
				} finally {
					lock.unlock();
				}
			}

		});
	}

	/**
	 * 查询缺少编辑阶段的维度成员。
	 *
	 * @param parentNode   父节点。
	 * @param stageSetting 已设置编辑阶段的数据。
	 * @param result       未设置编辑阶段的数据
	 */
	private static void searchNullStage(IDNumberTreeNode parentNode, Map<String, Long> stageSetting,
			Map<String, Long> result) {
		// The walk is depth-first, and each inherited stage is written back into stageSetting, so
		// it flows down several levels. For example, if A has stage 5 and its child B and
		// grandchild C have none, B gets 5 and then C gets 5. A child with its own non-zero stage
		// keeps it and passes it on. The root itself is never added to result.
		long parentStage = stageSetting.getOrDefault(parentNode.getNumber(), 0L);
		parentNode.getChildren().forEach(child -> {
			String number = child.getNumber();
			//父的编辑阶段不为空，且子的编辑阶段为空
			if (parentStage != 0 && (stageSetting.get(number) == null || stageSetting.get(number) == 0)) {
				result.put(number, parentStage);
				stageSetting.put(number, parentStage);
			}
			searchNullStage(child, stageSetting, result);
		});
	}

}
