/*
 * Caches member mappings between source and target dimensions for one integration context, loading
 * them lazily per dimension. buildSrc fills a table keyed by dimension number and source member
 * number that yields the target member id and number. buildTar fills the reverse table, from
 * target member number to source member, plus a second table that also keys on the source
 * dimension, so a target fed by several source dimensions can be read per source. The get methods
 * only read these tables, so they return null until the matching build call has run for that
 * dimension.
 */
package kd.fi.bcm.business.integrationnew.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

public class SingleMapModel {
	protected IIntegrateContext _ctx;

	/**
	 * Row key is a dimension number, column key a source member number, value the target member id
	 * and number.
	 */
	private Table<String, String, Pair<Long, String>> srcMapTargMemb;
	private Table<String, String, Pair<Long, String>> tarMapsrcMemb;// 以目标反向找到映射集中映射关系
	private Table<Pair<String, String>, String, Pair<Long, String>> tarMapMultiSrcMemb;// 以目标维度和源维度找到单个映射

	public SingleMapModel(IIntegrateContext _ctx) {
		this._ctx = _ctx;
		srcMapTargMemb = HashBasedTable.create();
		tarMapsrcMemb = HashBasedTable.create();
		tarMapMultiSrcMemb = HashBasedTable.create();
	}

	/**
	 * The containsRow guard makes a repeat call for the same dimension a no-op, but a dimension
	 * whose queries returned no rows never gets a row and is queried again on the next call.
	 */
	public void buildTar(long dimId) {
		MappedDimItem dimitem = _ctx.getMappedDimItemById(dimId);// 仅获取一次新的映射集
		if (tarMapsrcMemb.containsRow(dimitem.getNumber()))// 若已加载则跳过
			return;
		List<DimMappedRelation.SingleDimRelationPair> relationPairList = _ctx.getMappedRelation()
				.getTarDim2Pairs().get(dimitem.getNumber());
		relationPairList.forEach(pair -> {
			// A pair with mapping id 0 has no member map to load, so it is skipped instead of
			// queried.
			if (pair == null || pair.getDimMappedId() == 0)
				return;
			String selector = "targmembnumber,srcmembnumber,targmembid,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid, pubmappingid";
			List<DynamicObject> ds = IntegrationUtil.queryExMemberMapped(pair.getDimMappedId(), selector,
					(Map<Long, Map<String, Object>>) _ctx.getCustomParam("exAttrMap"),
					dimitem.getNumber());
			// The source dimension number is passed so the multi-source table can keep each
			// feeding source dimension apart.
			buildTarMapSrcMemb(dimitem, pair.getSourceDimItem().getDimItem().getNumber(), ds);
		});
	}

	public void buildSrc(long dimId) {
		MappedDimItem dimitem = _ctx.getMappedDimItemById(dimId);// 仅获取一次新的映射集
		// Rows are stored under the number of dimId's own dimension, while the query below is
		// given the target dimension number of the relation.
		if (srcMapTargMemb.containsRow(dimitem.getNumber()))// 若已加载则跳过
			return;
		QFBuilder qf = new QFBuilder();
		DimMappedRelation.SingleDimRelationPair sdp = _ctx.getMappedRelation().getSingeDimRelationByDimId(dimId);
		if (sdp == null || sdp.getDimMappedId() == 0)// 若不存在这个映射关系跳过
			return;

		qf.add("dimmapid", "=", sdp.getDimMappedId());
		String dimNumber = sdp.getTargetDimItem().getDimItem().getNumber();
		List<DynamicObject> ds = IntegrationUtil.queryExMemberMapped(sdp.getDimMappedId(), null, null, dimNumber);
		buildSrcMapTargMemb(dimitem, ds);

	}

	private void buildSrcMapTargMemb(MappedDimItem dimitem, List<DynamicObject> ds) {
		for (DynamicObject obj : ds)
			srcMapTargMemb.put(dimitem.getNumber(), obj.getString("issinglemapentry.srcmemnumber"),
					Pair.onePair(obj.getLong("targmembid"), obj.getString("targmembnumber")));
	}

	/**
	 * Unlike the id overload, this one has no already-loaded check, so repeated calls put the same
	 * cells again; rows go under the pair's source dimension number.
	 */
	public void buildSrc(DimMappedRelation.SingleDimRelationPair sdp) {
		QFBuilder qf = new QFBuilder();
		if (sdp == null || sdp.getDimMappedId() == 0)// 若不存在这个映射关系跳过
			return;

		qf.add("dimmapid", "=", sdp.getDimMappedId());
		// try-with-resources closes the DataSet once all rows are copied into the table.
		try (DataSet ds = IntegrationUtil.queryMemberMapped(qf, null)) {
			buildSrcMapTargMemb(sdp.getSourceDimItem().getDimItem(), ds);
		}
	}

	/**
	 * Returns null when the dimension was never built or the member has no mapping.
	 */
	public Pair<Long, String> getTar(String dim, String number) {
		return srcMapTargMemb.get(dim, number);
	}

	public Pair<Long, String> getSrc(String dim, String number) {
		return tarMapsrcMemb.get(dim, number);
	}

	/**
	 * Row view keyed by target member number; it is empty for a dimension that buildTar has not
	 * loaded.
	 */
	public Map<String, Pair<Long, String>> getAllSrc(String dim) {
		return tarMapsrcMemb.row(dim);
	}

	/**
	 * The key pair must be (target dimension number, source dimension number), in the same order
	 * buildTar used.
	 */
	public Pair<Long, String> getFromMultiSrc(String dim, String srcDim, String number) {
		return tarMapMultiSrcMemb.get(Pair.onePair(dim, srcDim), number);
	}

	private void buildSrcMapTargMemb(MappedDimItem dimitem, DataSet ds) {
		while (ds.hasNext()) {
			Row r = ds.next();
			// A later row with the same source member number replaces the earlier cell, so the
			// last row wins.
			srcMapTargMemb.put(dimitem.getNumber(), r.getString("issinglemapentry.srcmemnumber"),
					Pair.onePair(r.getLong("targmembid"), r.getString("targmembnumber")));
		}
	}

	/**
	 * Each row writes the same source pair into both tables. If target member T maps from A1 in
	 * dimension A and B1 in dimension B, getSrc returns whichever was put last, while
	 * getFromMultiSrc(dim, "A", "T") still returns A1.
	 */
	private void buildTarMapSrcMemb(MappedDimItem dimitem, String srcDimNum, List<DynamicObject> ds) {
		for (DynamicObject obj : ds) {
			tarMapsrcMemb.put(dimitem.getNumber(), obj.getString("targmembnumber"),
					Pair.onePair(obj.getLong("issinglemapentry.srcmembid"), obj.getString("issinglemapentry.srcmemnumber")));
			tarMapMultiSrcMemb.put(Pair.onePair(dimitem.getNumber(), srcDimNum), obj.getString("targmembnumber"),
					Pair.onePair(obj.getLong("issinglemapentry.srcmembid"), obj.getString("issinglemapentry.srcmemnumber")));
		}
	}

	public Map<String, Pair<Long, String>> getMapBySor(String dim) {
		return this.srcMapTargMemb.row(dim);
	}

	public Table<String, String, Pair<Long, String>> getTarMapsrcMemb() {
		// Returns the table held by this object, not a copy, so changes made through it reach
		// later lookups.
		return tarMapsrcMemb;
	}
}
