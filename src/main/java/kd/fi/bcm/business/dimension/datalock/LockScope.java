/*
 * Answers whether a year, period, currency, entity and lock-dimension member is locked, using
 * lookups filled by initData. Archived year_period keys lock every cell of that period whatever
 * the currency. Otherwise lockMemberMap maps year_period_currency to an organization, then to a
 * lock-dimension member, and finally to the list of (stage name, scheme name) pairs locking it.
 * Setting isDataLock to false makes isLock report no lock.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.CollectionUtil;

public class LockScope implements Serializable {

	private static final long serialVersionUID = 7436879202567011423L;
	private static final String KEY_SEPARATOR = "_";
	private boolean isDataLock = true;
	/**
	 * Keys here are year_period only, with no currency part.
	 */
	private Set<String> archLocks = new HashSet<>(16);
	/**
	 * LockScope 封装数据：Map<年_期间_币种, Map<组织, Map<锁定维, List<阶段名称，方案名称>>>>，
	 */
	private final Map<String, Map<String, Map<String, List<Pair<String, String>>>>> lockMemberMap = new HashMap<>();

	public Pair<Boolean, List<Pair<String, String>>> isLock(String yearNum, String periodNum, String currencyNum,
															String entity, String lockDimNum) {
		if (!isDataLock()) {
			return Pair.onePair(false, Collections.emptyList());
		}
		// 归档期间不关心币种
		if (archLocks.contains(getDataKey(yearNum, periodNum, null))) {
			return Pair.onePair(true, Collections.emptyList());
		}
		Map<String, Map<String, List<Pair<String, String>>>> entityMap = lockMemberMap
				.get(getDataKey(yearNum, periodNum, currencyNum));
		if (entityMap == null || entityMap.isEmpty()) {
			return Pair.onePair(false, Collections.emptyList());
		}
		// An entity containing "_" is cut at its first separator, so "E01_X" is looked up as
		// "E01".
		String entityNum = entity.contains(KEY_SEPARATOR) ? entity.split(KEY_SEPARATOR)[0] : entity;
		Map<String, List<Pair<String, String>>> lockDimMap = entityMap.get(entityNum);
		if (lockDimMap == null || lockDimMap.isEmpty()) {
			return Pair.onePair(false, Collections.emptyList());
		}
		List<Pair<String, String>> stageSchemeList = lockDimMap.get(lockDimNum);
		if (CollectionUtil.isEmpty(stageSchemeList)) {
			return Pair.onePair(false, Collections.emptyList());
		}
		// An archived period returns true with an empty list, so an empty list does not by itself
		// mean unlocked.
		return Pair.onePair(true, stageSchemeList);
	}

	private String getDataKey(String yearNum, String periodNum, String currencyNum) {
		// For example, ("FY1", "P1", "C1") gives "FY1_P1_C1", and a null currency gives "FY1_P1".
		String dataKey = yearNum + KEY_SEPARATOR + periodNum;
		if (currencyNum != null) {
			dataKey += KEY_SEPARATOR + currencyNum;
		}
		return dataKey;
	}

	/**
	 * Entries are added to the existing maps and nothing is cleared, so calling this again adds
	 * duplicate pairs.
	 */
	public void initData(List<DynamicObject> archDynList, List<DynamicObject> antiArchDynList, DynamicObjectCollection orgDoc) {
		if (!CollectionUtil.isEmpty(archDynList)) {
			// archLocks：年_期间
			archDynList.forEach(e -> archLocks.add(getDataKey(e.getString("year"), e.getString("period"), null)));
		}
		// 锁定范围id -> 锁定组织
		Map<Long, Set<String>> scopeOrgMap = new HashMap<>(16);
		if(orgDoc!=null && !orgDoc.isEmpty()) {
			for(DynamicObject item:orgDoc) {
				// Organization rows are grouped by their lockscope.id, which is matched against
				// each lock record's id below.
				scopeOrgMap.computeIfAbsent(item.getLong("lockscope.id"), v-> new HashSet<>(16)).add(item.getString("org"));
			}	
		}
		
		if (!CollectionUtil.isEmpty(antiArchDynList)) {
			// lockMemberMap
			for (DynamicObject dyn : antiArchDynList) {
				Map<String, Map<String, List<Pair<String, String>>>> ypcMap = lockMemberMap
						.computeIfAbsent(getDataKey(dyn.getString("year"), dyn.getString("period"), dyn.getString("currency")),
								v -> new HashMap<>(16));
				Set<String> lockDimMembers = SerializationUtils.fromJsonString(dyn.getString("lockdim"), Set.class);
				
				//使用当前数据锁定阶段得锁定组织
				Set<String> entityNums = scopeOrgMap.getOrDefault(dyn.getLong("id"), new HashSet<>(1));
				
				for (String entityNum : entityNums) {
					Map<String, List<Pair<String, String>>> entityMap = ypcMap.computeIfAbsent(entityNum,
							v -> new HashMap<>(16));
					for (String lockDimMember : lockDimMembers) {
						List<Pair<String, String>> stageSchemeList = entityMap.computeIfAbsent(lockDimMember,
								v -> new ArrayList<>(16));
						// Each record adds one pair per organization and lock member, so several
						// records on the same key accumulate in one list.
						stageSchemeList.add(Pair.onePair(dyn.getString("stage.name"), dyn.getString("scheme.name")));						
					}
				}
			}
		}
	}

	public boolean isDataLock() {
		return isDataLock;
	}

	public void setDataLock(boolean dataLock) {
		isDataLock = dataLock;
	}
}
