/*
 * Indexes extended-dimension records by extend member (row) and relation info (column) to their
 * record id, and keeps each id's value in a separate map. populate reads and closes an
 * InvEDResultSet, building a key per row, and getPkId, getValuePair and contains then look records
 * up by ExtendExtUniqueKey.
 */
package kd.fi.bcm.business.invest.extdim.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.invest.sheet.InvShareRelationInfo;
import kd.fi.bcm.common.Pair;

/**
 * 扩展维记录的行列组织对象
 */
public class InvEDResultCellTable {
	private final Table<String, InvShareRelationInfo, Long> model2PackKey2Table;
	private final Map<Long, Object> id2ValueMap;

	public InvEDResultCellTable() {
		super();
		this.model2PackKey2Table = HashBasedTable.create();
		this.id2ValueMap = new HashMap<>();
	}

	public void populate(InvEDResultSet resultSet) {
		try (InvEDResultSet re = resultSet) {
			while (re.next()) {
				String extendsNumber = re.getExtendMember();
				String holdCompanyNum = re.getHoldCompany();
				String belongOrg = re.getBelongOrg();
				String mergeOrg = re.getMergeNum();
				String invCompanyNum = re.getInvCompany();
				String relationType = re.getRelationType();
				String categorized = re.getCategorized();
				Object value = re.getValue();
				long pkId = re.getId();
				this.putValue(
						new ExtendExtUniqueKey(extendsNumber, belongOrg, mergeOrg, holdCompanyNum, invCompanyNum, relationType, categorized),
						pkId, value);
			}
		}
	}

	/**
	 * A later key with the same member and relation replaces the stored id, and the earlier id's
	 * value stays in the value map; null values are not stored. Guava's HashBasedTable throws
	 * NullPointerException for a null member, relation or id.
	 */
	public void putValue(ExtendExtUniqueKey uniqueKey, Long pkId,
			Object value) {
		model2PackKey2Table.put(uniqueKey.getExtendsNumber(), uniqueKey.getEdColumn(), pkId);
		if (value != null) {
			id2ValueMap.put(pkId, value);
		}
	}

	/**
	 * Returns null when the key is absent, but a pair with a null value when the id was stored
	 * with a null value.
	 */
	public Pair<Long, Object> getValuePair(ExtendExtUniqueKey uniqueKey) {
		Long pkId = getPkId(uniqueKey);
		return pkId == null ? null : Pair.onePair(pkId, id2ValueMap.get(pkId));
	}
	
	public Long getPkId(ExtendExtUniqueKey uniqueKey) {
		return model2PackKey2Table.get(uniqueKey.getExtendsNumber(), uniqueKey.getEdColumn());
	}

	public boolean contains(ExtendExtUniqueKey uniqueKey) {
		return model2PackKey2Table.contains(uniqueKey.getExtendsNumber(), uniqueKey.getEdColumn());
	}

	public boolean isEmpty() {
		return model2PackKey2Table.isEmpty();
	}
}
