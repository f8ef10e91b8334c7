/*
 * Queries extended-model data for a set of dimension filters and turns the result into EDRow
 * arrays. populate stores the column metadata, and queryDataset builds a QFilter. For the entity,
 * process and audit-trail dimensions it expands each combination through the merge tree into org,
 * process and audit-trail sets. It then selects the mapped columns from one of two entities and
 * either orders and trims the rows, or groups them and sums the numeric columns before ordering.
 * After that it records any requested column totals and drops rows that are entirely zero, and
 * fillRows maps each row onto the metadata's column list. The instance keeps the metadata and two
 * org sets, which grow across calls and feed the member-order filter, and many checks are cached
 * per thread or globally.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 扩展数据查询服务，按维度过滤条件查询扩展模型数据
 */
public class ExtDataQueryService implements IExtQueryService {
	/**
	 * Column metadata that getEdRow walks to build each row; populate sets it, and callers using
	 * fillRows directly must call setMetaData first.
	 */
	protected EDResultSetMetaData metaData;
	/**
	 * Dimensions that getQueryFilter resolves through the org/process/audit-trail mapping;
	 * setDimfilter uses membership here to split the dimension filter into two passes.
	 */
	public static final Set<String> changeDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
	/**
	 * The seven context dimensions: checkQueryInfo requires all of them, isCanEdit keys its cache
	 * on their first members, and addOtherFilter's second loop skips them.
	 */
	public static final Set<String> ctxDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
	/**
	 * Dimensions that addOtherFilter filters directly on their mapped column, with currency
	 * possibly translated first.
	 */
	public static final Set<String> INDEX_DIM = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber());
	/**
	 * Metadata column name whose value, for external queries, is read from the database entity
	 * column instead of its mapped field.
	 */
	public static final String SOURCEENTITY = "SourceEntity";
	private static final String ENTITYSIGNFORDB = "entity";
	/**
	 * Process numbers that getSwitchProcess rewrites to their non-prefixed counterparts.
	 */
	public static final Set<String> processByRpt = Sets.newHashSet("ERpt","EIRpt","ERAdj");
	/**
	 * Ids of orgs whose member-order rows are loaded when sorting by entity; the main org id is
	 * added on each query and child ids by getAllOrgNums; created lazily and never cleared except
	 * through the setter.
	 */
	private Set<Long> orgSetForOrder;
	/**
	 * Org numbers already seen by getAllOrgNums, so that each org's id is recorded in
	 * orgSetForOrder only the first time its number appears in this instance.
	 */
	private Set<String> orgNumSetForOrder;
	protected static final List<String> COMBINE_KEYS = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());
	protected static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ExtDataQueryService.class);


	@Override
	public EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo) {
		// Stored before querying because fillRows, through getEdRow, reads the metadata to decide
		// the column order of every row.
		this.metaData = metaData;
		DataSet ds = queryDataset(edQueryComInfo);
		return transferDSToRows(ds, edQueryComInfo);
	}

	protected EDRow[] transferDSToRows(DataSet ds, EdQueryComInfo edQueryComInfo) {
		// The dataset is cached so all rows can be read as a list; the cache is closed only after
		// fillRows has consumed them.
		String cache = DataSetUtil.cacheDataSet(ds);
		EDRow[] result = fillRows(DataSetUtil.getAllData(cache), edQueryComInfo);
		DataSetUtil.close(cache);
		return result;
	}

	public void setMetaData(EDResultSetMetaData metaData) {
		this.metaData = metaData;
	}

	/**
	 * Raw-data queries skip the check; otherwise all seven context dimensions must be keys of the
	 * filter or a KDBizException is thrown. Only key presence is checked, while later steps read
	 * element 0 of several of these arrays, so callers must give each at least one member.
	 */
	protected void checkQueryInfo(EdQueryComInfo cI) {
		if (cI.isQueryOriData()) {
			return;
		} else if (cI.getDimFilter().containsKey(DimTypesEnum.SCENARIO.getNumber())
				&& cI.getDimFilter().containsKey(DimTypesEnum.YEAR.getNumber())
				&& cI.getDimFilter().containsKey(DimTypesEnum.PERIOD.getNumber())
				&& cI.getDimFilter().containsKey(DimTypesEnum.ENTITY.getNumber())
				&& cI.getDimFilter().containsKey(DimTypesEnum.CURRENCY.getNumber())
				&& cI.getDimFilter().containsKey(DimTypesEnum.PROCESS.getNumber())
				&& cI.getDimFilter().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
			return;
		} else {
			throw new KDBizException("EdCommandInfo dimfilter is Incomplete.");
		}
	}

	/**
	 * DataSet ：1.ID 2.扩展字段值（列项值,长否）3.相关维度成员值
	 */
	public DataSet queryDataset(EdQueryComInfo edQueryComInfo) {
		// Lazily creates the id set and adds the main org id whatever its value, so a later
		// member-order filter for entity sorting includes it.
		if (orgSetForOrder == null) {
			orgSetForOrder = new HashSet<>(16);
		}
		orgSetForOrder.add(edQueryComInfo.getMainOrgId());
		checkQueryInfo(edQueryComInfo);
		QFilter qFilter = getQueryFilter(edQueryComInfo);

		DataSet ds;
		// needSum decides both whether id and sid are selected and whether rows are grouped; its
		// result is cached per thread on the first member of each filter dimension and the data
		// model.
		boolean needSum = needSum(edQueryComInfo);
		String selectCols = getSelectCols(edQueryComInfo, needSum);
		// The entity queried depends on the group type, as chosen by getExtendEntity.
		ds = QueryServiceHelper.queryDataSet("bcm_ext", getExtendEntity(edQueryComInfo), selectCols, new QFilter[] {qFilter}, null);
		// Without summing, orderDs joins any sequence columns, topDs keeps the top rows, and the
		// final orderBy applies the collected order; when orderDs returns null there is no sort
		// info, so topDs would also leave the data unchanged.
		if (!needSum) {
			OrderResult ods = orderDs(edQueryComInfo, ds, selectCols);
			if (ods != null) {
				ds = ods.getDs();
				ds = topDs(edQueryComInfo, ds);
				ds = ds.orderBy(ods.getOrder());
			}
		} else {
			Set<String> groupby = new HashSet<>();
			List<String> sumFields = new ArrayList<>();
			// Fills groupby with dimension columns and non-summed extended columns, and sumFields
			// with the numeric columns to total.
			fixGroupAndSumFileld(edQueryComInfo, groupby, sumFields);
			// 排序对gruopby有影响，先做排序
			OrderResult ods = orderDs(edQueryComInfo, ds, getSelectCols(edQueryComInfo, true));
			if (ods != null) {
				ds = ods.getDs();
			}
			if (ods != null) {
				// Sequence columns added by the joins must be grouped on, otherwise the orderBy
				// that follows grouping could not reference them.
				groupby.addAll(Arrays.asList(ods.getGroupby()));
			}
			// Grouping happens after the joins and before trimming, so topDs ranks summed values
			// and the final order uses the grouped sequence columns.
			ds = groupAndSum(ds, groupby, sumFields);
			ds = topDs(edQueryComInfo, ds);
			if (ods != null) {
				ds = ds.orderBy(ods.getOrder());
			}
		}

		// Totals are taken from the trimmed dataset through a copy, so ds stays usable, and before
		// whole-zero rows are removed.
		getSumValue(edQueryComInfo, ds);
		return filterWholeRowZero(ds, edQueryComInfo);
	}

	@Override
	public DataSet queryNewDataSet(EdQueryComInfo edQueryComInfo) {
		return queryDataset(edQueryComInfo);
	}

	private DataSet filterWholeRowZero(DataSet ds, EdQueryComInfo edQueryComInfo) {
		// 主要是数值型，如果全是空value=0，每条记录判断
		if (!edQueryComInfo.isShowWholeRowZero()) {
			String[] extselects = edQueryComInfo.getExtselects();
			if (extselects != null) {
				FilterFunction function = new FilterFunction() {
					@Override
					public boolean test(Row row) {
						return false;
					}
				};

				// 未指定过滤字段时，按扩展成员的数据类型映射取过滤字段
				if (edQueryComInfo.getFilterZeroFields() == null || edQueryComInfo.getFilterZeroFields().isEmpty()) {
					// When no filter fields are given, the keys of the data-type map for the
					// selected extended members become the filter fields, and they are written
					// back into edQueryComInfo for later calls.
					Map<String, String> dataTypeMap = ExtDimensionHelper.getExtMemberDataType(edQueryComInfo.getModelId(), edQueryComInfo.getExtGroup(), Arrays.asList(extselects));
					List<String> numberList = Lists.newArrayList(dataTypeMap.keySet());
					edQueryComInfo.setFilterZeroFields(numberList);
				}

				// The filter applies only when there are fields and the data is used in a query or
				// the context is not editable, with isCanEdit called in its non-need-sum form.
				if (!edQueryComInfo.getFilterZeroFields().isEmpty() && (edQueryComInfo.isDataUseInQuery() || !isCanEdit(edQueryComInfo, false))) {
					// Field numbers are translated to their database columns, and a row is kept
					// when any of those columns is non-zero; for example 0 and 5 keeps the row, 0
					// and 0 drops it.
					Map<String, String> zeroFields = edQueryComInfo.getFieldMappedForCols(edQueryComInfo.getFilterZeroFields().toArray(new String[0]));
					Collection<String> numberList = zeroFields.values();
					function = new FilterFunction() {

						@Override
						public boolean test(Row row) {
							// 只保留过滤字段中至少有一个非0的行
							return numberList.stream().anyMatch(e -> row.getBigDecimal(e).compareTo(BigDecimal.ZERO) != 0);
						}
					};
					ds = ds.filter(function);
				}

			}
		}
		return ds;
	}

	public static String getExtendEntity(EdQueryComInfo edQueryComInfo) {
		// Common groups read "bcm_extenddata"; every other group type reads "bcm_extenddata_bus".
		return ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
	}

	private static void getSumValue(EdQueryComInfo edQueryComInfo, DataSet ds) {
		// For each requested sum column mapped to a column containing "numext", the whole dataset
		// is summed through a group-by with no keys, giving at most one row. With no row, every
		// requested column gets null. With a row, non-numeric requested columns are left out of
		// the map. Any failure becomes a KDBizException with a localized message.
		try {
			if (edQueryComInfo.getSumcols() != null && !edQueryComInfo.getSumcols().isEmpty()) {
				String[] extselects = edQueryComInfo.getExtselects();
				if (extselects != null) {
					Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
					GroupbyDataSet gds = ds.copy().groupBy();
					for (String sc : edQueryComInfo.getSumcols()) {
						if (fieldMappedForCols.containsKey(sc)) {
							String fm = fieldMappedForCols.get(sc);
							if (fm.contains("numext")) {
								gds.sum(fm);
							}
						}
					}
					DataSet sds = gds.finish();
					Map<String, BigDecimal> sumValues = new HashMap<>();
					if (sds.hasNext()) {
						Row r = sds.next();
						for (String sc : edQueryComInfo.getSumcols()) {
							if (fieldMappedForCols.containsKey(sc)) {
								String fm = fieldMappedForCols.get(sc);
								if (fm.contains("numext")) {
									sumValues.put(sc, r.getBigDecimal(fieldMappedForCols.get(sc)));
								}
							}
						}
					} else {
						for (String sc : edQueryComInfo.getSumcols()) {
							sumValues.put(sc, null);
						}
					}
					edQueryComInfo.setSumValue(sumValues);
				}
			}
		} catch (Exception e) {
			//聚合错误
			throw new KDBizException(ResManager.loadKDString("聚合公式计算错误。", "ExtDataQueryService_1", "fi-bcm-business", new Object[0]));
		}
	}

	private static Map<String, String> getKeytosqlcol(EdQueryComInfo edQueryComInfo) {
		// Dimension mappings go in first and extended-column mappings second, so an extended
		// column wins when both map the same key.
		Map<String, String> keytosqlcol = new HashMap<>();
		String[] dimselects = edQueryComInfo.getDimselects();
		if (dimselects != null) {
			keytosqlcol.putAll(edQueryComInfo.getFieldMappedForDims(dimselects));
		}
		String[] extselects = edQueryComInfo.getExtselects();
		if (extselects != null) {
			keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
		}
		return keytosqlcol;
	}

	private OrderResult orderDs(EdQueryComInfo edQueryComInfo, DataSet ds, String select) {
		// Returns null for org-save queries and when there is no sort info; callers treat null as
		// no ordering.
		if (edQueryComInfo.isUseForOrgSave()) {
			return null;
		}
		if (edQueryComInfo.getSortInfo() == null) {
			return null;
		}
		// Sort fields may be dimensions or extended columns, so both mappings are merged for
		// looking up the column to sort or join on.
		Map<String, String> keytosqlcol = getKeytosqlcol(edQueryComInfo);
		List<String> order = new ArrayList<>();
		int seqindex = 1;
		// orderby的字段必须要在Groupby里面
		List<String> selects = new ArrayList<>(Arrays.asList(select.split(",")));
		List<String> groupbyAdd = new ArrayList<>();
		List<SortInfo> sis = edQueryComInfo.getSortInfo().getSortInfos();
		// Sort entries are processed in ascending priority, so the first entry becomes the leading
		// key of the final order.
		sis.sort(Comparator.comparingInt(SortInfo::getSortpriority));
		for (SortInfo sortInfo : sis) {
			// 按组织排序时，收集参与排序的下级组织
			boolean sortorg = DimTypesEnum.ENTITY.getNumber().equals(sortInfo.getSortField());
			// For entity sorting under a non-leaf main org, the direct children that take part in
			// merging are recorded in orgSetForOrder through getAllOrgNums before the member-order
			// filter is built. The returned map and the scratch number set are discarded.
			if (sortorg && edQueryComInfo.getMainOrgId() != 0L) {
				IDNumberTreeNode entity = MemberReader.findMemberById(edQueryComInfo.getModelId(), DimEntityNumEnum.ENTITY.getEntityNum(), edQueryComInfo.getMainOrgId());
				if (!entity.isLeaf()) {
					Set<Long> notMergeSet = getNotMergeSet(edQueryComInfo, entity);
					getAllOrgNums(entity.getChildren(), new HashSet<>(), notMergeSet);
				}
			}
			// Example: sorting by Entity in member order, then by a numeric column descending,
			// gives the order "seq1 asc" followed by that column with "desc", and groupby extra
			// "seq1".
			if (sortInfo.getSortType() == SortInfo.SortType.MEMB) {
				if (DimTypesEnum.INTERCOMPANY.getNumber().equals(sortInfo.getSortField())) {
					String seqfield = "seq" + seqindex++;
					// Intercompany members are ordered by their long number, read from the member
					// entity and joined on member number.
					DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "longnumber");
					ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, groupbyAdd, seqfield, false);
				} else {
					String seqfield = "seq" + seqindex++;
					QFilter qf = getMemberOrderFilter(edQueryComInfo, sortInfo, sortorg);
					// Other dimensions read the stored member sequence "dseq" from
					// "bcm_memberorder", limited by getMemberOrderFilter.
					DataSet sort = QueryServiceHelper.queryDataSet("", "bcm_memberorder", "dseq as " + seqfield + ",number", new QFilter[] {qf}, null);
					ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, groupbyAdd, seqfield, false);
				}
			} else if (PositionInfo.FloatMemDisplayPattern.NAME == edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField())) {
				String seqfield = "seq" + seqindex++;
				DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
				// Name display sorts by the member name joined in, with Chinese collation and the
				// sort entry's direction.
				ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, groupbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
			} else if (PositionInfo.FloatMemDisplayPattern.SIMPLENAME == edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField())) {
				String seqfield = "seq" + seqindex++;
				DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "simplename");
				// Short-name display sorts by short name first and then by full name as a second
				// key, each with its own sequence column.
				ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, groupbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);

				seqfield = "seq" + seqindex++;
				sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
				ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, groupbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
			} else {
				// Columns sorted by value are ordered directly; ASC gives "asc" and any other sort
				// type gives "desc".
				order.add(keytosqlcol.get(sortInfo.getSortField()) + ' ' + (sortInfo.getSortType() == SortInfo.SortType.ASC ? "asc" : "desc"));
			}
		}
		return new OrderResult(ds, order.toArray(new String[0]), groupbyAdd.toArray(new String[0]));
	}

	private QFilter getMemberOrderFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, boolean sortorg) {
		// Member order may be rebuilt before it is read: entity sorting passes the consolidation
		// scheme id, while other dimensions pass 0.
		long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(), sortInfo.getSortField());
		// 判断是否重新排序
		DimMemberSortUtil.compareTimeOfChangeAndRefresh(edQueryComInfo.getModelId(), sortorg ? edQueryComInfo.getSortInfo().getCslschemeId() : 0L,
				dimid);

		QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
		qf.and("dimid", "=", dimid);
		// Entity order rows are limited to the scheme and, when org ids were collected, to those
		// ids plus the main org; adding the main org again has no effect on a set.
		if (sortorg) {
			qf.and("cslschemeid", "=", edQueryComInfo.getSortInfo().getCslschemeId());
			if (orgSetForOrder != null && !orgSetForOrder.isEmpty()) {
				orgSetForOrder.add(edQueryComInfo.getMainOrgId());
				qf.and("memberid", "in", orgSetForOrder);
			}
		}
		return qf;
	}

	private static DataSet getOrderRightData(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, String seqfield, String select) {
		// Reads the chosen member attribute aliased as the sequence column together with the
		// member number, excluding members whose storage type is share.
		QFilter qf = getDimFilter(edQueryComInfo, sortInfo);
		return QueryServiceHelper.queryDataSet("", DimEntityNumEnum.getEntieyNumByNumber(sortInfo.getSortField()),
				select + " as " + seqfield + ",number", new QFilter[] {qf}, null);
	}

	private static QFilter getDimFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo) {
		long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(), sortInfo.getSortField());
		QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
		qf.and("dimension", "=", dimid);
		qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
		return qf;
	}

	private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright, List<String> order, List<String> selects, List<String> groupbyAdd, String seqfield, boolean isDesc) {
		// Same as the full join below, without Chinese collation.
		return joinDataSet(ds, sort, onleft, onright, order, selects, groupbyAdd, seqfield, isDesc, false);
	}

	private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright, List<String> order, List<String> selects, List<String> groupbyAdd, String seqfield, boolean isDesc,
										boolean sortByPy) {
		// A left join keeps every data row even when no member matches, in which case the sequence
		// column is null; the caller must use the returned dataset.
		ds = ds.leftJoin(sort).on(onleft, onright).select(selects.toArray(new String[0]), new String[] {seqfield}).finish();
		selects.add(seqfield);
		// The order entry, selects list and groupby extras all gain the sequence column, so the
		// three lists stay in step for the later orderBy and grouping.
		String orderstring = seqfield + (isDesc ? " desc" : " asc");
		if (sortByPy) {
			orderstring += " collate zh_cn";
		}
		order.add(orderstring);
		groupbyAdd.add(seqfield);
		return ds;
	}

	private DataSet topDs(EdQueryComInfo edQueryComInfo, DataSet ds) {
		// Org-save queries and queries without sort info are returned unchanged.
		if (edQueryComInfo.isUseForOrgSave()) {
			return ds;
		}
		if (edQueryComInfo.getSortInfo() == null) {
			return ds;
		}
		// Keeps the configured count of rows with the largest values in the top field, looked up
		// only among extended-column mappings.
		if (edQueryComInfo.getSortInfo().getTopField() != null) {
			Map<String, String> keytosqlcol = new HashMap<>();
			String[] extselects = edQueryComInfo.getExtselects();
			if (extselects != null) {
				keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
			}
			ds = ds.topBy(edQueryComInfo.getSortInfo().getTopCount(),
					new String[] {keytosqlcol.get(edQueryComInfo.getSortInfo().getTopField()) + " desc"});
		}
		return ds;
	}


	protected static void fixGroupAndSumFileld(EdQueryComInfo edQueryComInfo, Set<String> groupby, List<String> sumFields) {
		// Dimension columns always group. Extended columns mapped to "numext" names are summed
		// unless the field is an enum type or has a uniqueness check, in which case they group
		// like every other extended column. The set of enum field numbers is loaded once per
		// thread.
		String[] extselects = edQueryComInfo.getExtselects();
		String[] dimselects = edQueryComInfo.getDimselects();
		if (dimselects != null && dimselects.length > 0) {
			Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
			groupby.addAll(fieldMappedForDims.values());
		}
		if (extselects != null && extselects.length > 0) {
			Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
			Set<String> enumNums = ThreadCache.get("edqsfgasf.dt", () -> {
				Set<String> pns = new HashSet<>();
				QueryServiceHelper.query(DimEntityNumEnum.EXTENDS.getEntityNum(), "number"
						, new QFilter[] {QFilter.of("model =? and datatype = ?", new Object[] {edQueryComInfo.getModelId(), DataTypeEnum.ENUMTP.index})})
						.forEach(d -> pns.add(d.getString("number")));
				return pns;
			});
			// Uniqueness-check fields come from a global cache keyed on model and data model.
			List<String> uniqueList = getExtModelUniqueFields(edQueryComInfo);
			for (Entry<String, String> entry : fieldMappedForCols.entrySet()) {
				// 数值型且非枚举、非唯一性校验字段才合计
				if (entry.getValue().startsWith("numext")) {
					if (!enumNums.contains(entry.getKey())  && !uniqueList.contains(entry.getKey())) {
						sumFields.add(entry.getValue());
					} else {
						// 枚举类、唯一性校验字段
						groupby.add(entry.getValue());
					}
				} else {
					// 非数值字段参与分组
					groupby.add(entry.getValue());
				}
			}
		}
	}

	private static boolean needSum(EdQueryComInfo edQueryComInfo) {
		// QueryCommand instances decide by their own flag; every other query uses the cached rule
		// below.
		if (edQueryComInfo instanceof QueryCommand) {
			return edQueryComInfo.isNeedSum();
		}
		StringBuilder sb = new StringBuilder();
		// The cache key joins the first member of each filter dimension, in map iteration order,
		// with the data model.
		for (Entry<String, String[]> dim2mem : edQueryComInfo.getDimFilter().entrySet()) {
			String[] mems = dim2mem.getValue();
			if (mems != null && mems.length != 0) {
				sb.append(mems[0]);
			}
		}
		return ThreadCache.get("ext.needsum" + sb + edQueryComInfo.getDatamodel(), () -> {
			// Summing is forced for need-sum or org-save queries, skipped for raw data or editable
			// contexts, and otherwise needed when the entity is a non-leaf participating in merge,
			// or the process or audit trail is non-leaf.
			if (edQueryComInfo.isNeedSum() || edQueryComInfo.isUseForOrgSave()) {
				return true;
			}
			// 取原始数值，不需要浅加
			if (edQueryComInfo.isQueryOriData()) return  false;

			// 可编辑时不需要汇总
			boolean canedit = isCanEdit(edQueryComInfo, true);
			if (canedit) {
				return false;
			}

			Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
			String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
			String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
			String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];
			String orgNumber;
			// Entity members are looked up by "parent_child" number; for example parent P and
			// entity E give "P_E", with the parent taken from the query or from the tree helper.
			if (edQueryComInfo.getParentOrg() != null) {
				orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue;
			} else {
				String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(),
						orgValue);
				orgNumber = parentOrgBaseNumber + "_" + orgValue;
			}
			IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
			IDNumberTreeNode process = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), processValue);
			IDNumberTreeNode adt = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), atValue);
			// The group object's merge flag is compared as the text "true".
			boolean entityneedsum = Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge")) && !entity.isLeaf();
			return entityneedsum || !process.isLeaf() || !adt.isLeaf();
		});
	}

	private static boolean isCanEdit(EdQueryComInfo edQueryComInfo, boolean isFromNeedSum) {
		// The thread cache key holds the data model, the first member of each context dimension,
		// the parent org and isFromNeedSum.
		StringJoiner cacheKey = new StringJoiner("|");
		for (String dim : ctxDim) {
			String[] mems = edQueryComInfo.getDimFilter().get(dim);
			cacheKey.add(dim + "=" + (mems == null || mems.length == 0 ? "" : mems[0]));
		}
		cacheKey.add(String.valueOf(edQueryComInfo.getParentOrg())).add(String.valueOf(isFromNeedSum));
		return ThreadCache.get("ext.isCanEdit" + edQueryComInfo.getModelNum() + "|" + edQueryComInfo.getDatamodel() + "|" + cacheKey, () -> {
			Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
			String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
			String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
			String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];
			String scValue = dimFilter.get(DimTypesEnum.SCENARIO.getNumber())[0];
			String yearValue = dimFilter.get(DimTypesEnum.YEAR.getNumber())[0];
			String periodValue = dimFilter.get(DimTypesEnum.PERIOD.getNumber())[0];
			String curValue = dimFilter.get(DimTypesEnum.CURRENCY.getNumber())[0];
			String orgNumber;
			if (edQueryComInfo.getParentOrg() != null) {
				orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue;
			} else {
				String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(),
						orgValue);
				orgNumber = parentOrgBaseNumber + "_" + orgValue;
			}
			// Entity and currency are fixed, while process, audit trail, scenario, year and period
			// are crossed with their first members, asking only for the extended-data
			// business-control status.
			QueryStatusCommandInfo comm = new QueryStatusCommandInfo(edQueryComInfo.getModelNum());
			comm.addFixDimension(DimTypesEnum.ENTITY.getNumber(), orgNumber);
			comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), curValue);
			comm.setCrossDimensions(Arrays.asList(DimTypesEnum.PROCESS.getNumber(),
					DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.SCENARIO.getNumber(),
					DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()));
			comm.addCrossMembers(Arrays.asList(processValue, atValue, scValue, yearValue, periodValue));
			comm.setBizStatusQueryTypes(
					Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode()));
			comm.setBizGroupInMerge(edQueryComInfo.getGroupObject().getBoolean("isparticipmerge"));
			comm.setFromNeedSum(isFromNeedSum);
			BizStatusContext extCT = new BizStatusContext(comm);
			Map<String, StatusResult> statuses = BizStatusServer.queryStatus(extCT);
			// Editing is allowed only when no status is returned.
			return statuses.isEmpty();
		});
	}

	protected boolean isProcessOnEIRpt(String process) {
		// True when the process number is one of the names in either "!"-separated list; the lists
		// share their first five names.
		return Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!ERpt!EIRpt".split("!"))
				.contains(process) || Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!Rpt!IRpt".split("!")).contains(process);
	}

	protected boolean isAuditTrailOnEntityInput(String process) {
		// True for the audit-trail names in the "!"-separated list.
		return Arrays.asList("AuditTrail!ATTotal!RptDS!EntityInput".split("!")).contains(process);
	}

	protected static void setDimfilter(EdQueryComInfo edQueryComInfo, QFilter qFilter, Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, boolean setChangeDim) {
		// Called twice, once with setChangeDim true and once false, so each dimension in the
		// filter is added in exactly one pass; nothing is added when no dimension maps to a
		// column.
		if (fieldMappedForDims.size() != 0) {
			dimFilter.forEach((dimNumber, filterValue) -> {
				boolean canset = setChangeDim == changeDim.contains(dimNumber);
				if (canset) {
					String mapped = fieldMappedForDims.get(dimNumber);
					// 往来维度过滤成员超过半数时改用 not in 缩短条件
					if (!DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) && !DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)) {
						qFilter.and(mapped, "in", filterValue);
					} else {
						// Intercompany and my-company dimensions switch to "not in" on the
						// remaining members when more than half are selected. For example, with 10
						// members and 7 selected, 10-7=3 is less than 7, giving "not in" over 3
						// numbers; with 4 selected, 6 is not less than 4, so "in" is used.
						Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());
						int memberSize = allNodeFromCache.size();
						if (memberSize - filterValue.length < filterValue.length) {
							Set<String> in_Filter = Sets.newHashSet(filterValue);
							Set<String> numbers = allNodeFromCache.values().stream().map(v -> v.getNumber()).collect(Collectors.toSet());
							numbers.removeAll(in_Filter);
							qFilter.and(mapped, "not in", numbers);

						} else {
							qFilter.and(mapped, "in", filterValue);
						}
					}
				}
			});
		}
	}

	protected Set<String> getAllChildMergeOrg(EdQueryComInfo edQueryComInfo, String orgNum, IDNumberTreeNode entity) {
		// The result starts with orgNum; org-save queries add only direct children, others add all
		// descendants, each not excluded from merge and in both "child" and "parent_child" form.
		// For example, P with child A gives {P, A, P_A}.
		Set<Long> notMergeSet = getNotMergeSet(edQueryComInfo, entity);
		Set<String> allOrgNums = Sets.newHashSet(orgNum);
		if (edQueryComInfo.isUseForOrgSave()) {
			getAllOrgNums(entity.getChildren(), allOrgNums, notMergeSet);
		} else {
			getAllOrgNums(entity.getAllChildren(), allOrgNums, notMergeSet);
		}
		return allOrgNums;
	}

	private Set<Long> getNotMergeSet(EdQueryComInfo edQueryComInfo, IDNumberTreeNode entity) {
		// Reads the first scenario, year and period members, so the filter must contain them; the
		// no-merge ids, including children, are then widened by filterNoMergeSet.
		IDNumberTreeNode scenario = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.SCENARIO.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.SCENARIO.getNumber())[0]);
		IDNumberTreeNode year = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.YEAR.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.YEAR.getNumber())[0]);
		IDNumberTreeNode period = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PERIOD.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.PERIOD.getNumber())[0]);
		Set<Long> notMergeSet = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(edQueryComInfo.getModelId(), scenario.getId(), year.getId(), period.getId(), entity.getLongNumber());
		filterNoMergeSet(edQueryComInfo, entity, scenario, year, period, notMergeSet);
		return notMergeSet;
	}

	protected void filterNoMergeSet(EdQueryComInfo edQueryComInfo, IDNumberTreeNode entity, IDNumberTreeNode scenario, IDNumberTreeNode year, IDNumberTreeNode period, Set<Long> notMergeSet) {
		// Only non-leaf entities in merge-participating groups are checked; the merge data source
		// map is rekeyed from member id to member number before walking the tree.
		if (!entity.isLeaf() && edQueryComInfo.getGroupObject().getBoolean("isparticipmerge")) {
			Map<Long, String> mdsSourceMap = MergeControlHelper.geAllMergeDs(edQueryComInfo.getModelId(), scenario.getId(), year.getId(), period.getId());
			Map<String, String> mdNumberSourceMap = new HashMap<>(mdsSourceMap.size());
			for (Entry<Long, String> entry : mdsSourceMap.entrySet()) {
				mdNumberSourceMap.put(MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), entry.getKey()).getNumber(), entry.getValue());
			}
			getNoMergeOrg(mdNumberSourceMap, notMergeSet, entity);
		}
	}

	public void getNoMergeOrg(Map<String, String> mdsSourceMap, Set<Long> notMergeSet, IDNumberTreeNode entity) {
		// If the entity's source is CSTE, all its descendants are excluded but not the entity
		// itself. Otherwise each CSTE child has its descendants excluded while the child stays,
		// and other children are searched recursively.
		if (MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(entity.getNumber()))) {
			for (IDNumberTreeNode allChild : entity.getAllChildren()) {
				notMergeSet.add(allChild.getId());
			}
		} else {
			for (IDNumberTreeNode child : entity.getChildren()) {
				if (mdsSourceMap.get(child.getNumber()) != null && MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(child.getNumber()))) {
					for (IDNumberTreeNode allChild : child.getAllChildren()) {
						notMergeSet.add(allChild.getId());
					}
				} else {
					getNoMergeOrg(mdsSourceMap, notMergeSet, child);
				}
			}
		}
	}

	protected Map<String, Long> getAllOrgNums(List<IDNumberTreeNode> allChildrens, Set<String> allOrgNums, Set<Long> notMergeSet) {
		// Each node needs a parent, since its "parent_child" number is built from the parent's
		// number.
		Map<String, Long> numbertoid = new HashMap<>();
		if (orgNumSetForOrder == null) {
			orgNumSetForOrder = new HashSet<>(16);
		}
		for (IDNumberTreeNode idNumberTreeNode : allChildrens) {
			if (!notMergeSet.contains(idNumberTreeNode.getId())) {
				String parentNumber = idNumberTreeNode.getParent().getNumber();
				String number = idNumberTreeNode.getNumber();
				allOrgNums.add(number);
				allOrgNums.add(parentNumber + "_" + number);
				// Only numbers seen for the first time in this instance enter the returned map and
				// orgSetForOrder, so a repeat call returns fewer entries.
				if (orgNumSetForOrder.add(number)) {
					numbertoid.putIfAbsent(number, idNumberTreeNode.getId());
				}
			}
		}
		if (orgSetForOrder == null) {
			orgSetForOrder = new HashSet<>(16);
		}
		orgSetForOrder.addAll(numbertoid.values());
		return numbertoid;
	}


	protected String getSelectCols(EdQueryComInfo edQueryComInfo, boolean needSum) {
		// id and sid are left out when summing, since unique ids would stop rows from grouping
		// together.
		StringJoiner stringJoiner = new StringJoiner(",");
		if (!needSum) {
			stringJoiner.add("id").add("sid");
		}
		// Dimension columns follow in the caller's select order, then extended columns, matching
		// the order used when grouping and joining.
		String[] dimSelects = edQueryComInfo.getDimselects();
		if (dimSelects != null) {
			Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
			Arrays.stream(dimSelects).forEach(dimSelect -> stringJoiner.add(fieldMappedForDims.get(dimSelect)));
		}
		String[] extSelects = edQueryComInfo.getExtselects();
		if (extSelects != null) {
			Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
			Arrays.stream(extSelects).forEach(extSelect -> stringJoiner.add(fieldMappedForCols.get(extSelect)));
		}
		return stringJoiner.toString();
	}

	public EDRow[] fillRows(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
		// An empty list gives an empty array without touching the metadata.
		if (dynamicObjects.size() == 0) {
			return new EDRow[0];
		}
		EDRow[] rows = new EDRow[dynamicObjects.size()];
		// field mapping
		Map<String, String> fieldMappedForCols = getFieldMappedForCols(edCommandInfo);
		Map<String, String> fieldMappedForDims = getFieldMappedForDims(edCommandInfo);
		// needSum is evaluated again, normally a per-thread cache hit, so id and sid are read only
		// when getSelectCols included them.
		boolean needSum = needSum(edCommandInfo);
		for (int i = 0; i < dynamicObjects.size(); i++) {
			Row dynamicObject = dynamicObjects.get(i);
			EDRow row = getEdRow(edCommandInfo, fieldMappedForCols, fieldMappedForDims, dynamicObject);
			if (!needSum) {
				row.setPkId(dynamicObject.getLong("id"));
				row.setSpkId(dynamicObject.getString("sid"));
			}
			rows[i] = row;
		}
		return rows;
	}

	public Map<String, String> getFieldMappedForDims(EdQueryComInfo edCommandInfo) {
		// Returns null when no dimensions are selected; getEdRow treats a null map as no mapping.
		String[] dimSelects = edCommandInfo.getDimselects();
		Map<String, String> fieldMappedForDims = null;
		if (dimSelects != null) {
			fieldMappedForDims = edCommandInfo.getFieldMappedForDims(dimSelects);
		}
		return fieldMappedForDims;
	}

	public Map<String, String> getFieldMappedForCols(EdQueryComInfo edCommandInfo) {
		// Returns null when no extended columns are selected.
		String[] extSelects = edCommandInfo.getExtselects();
		Map<String, String> fieldMappedForCols = null;
		if (extSelects != null) {
			fieldMappedForCols = edCommandInfo.getFieldMappedForCols(extSelects);
		}
		return fieldMappedForCols;
	}

	protected EDRow getEdRow(EdQueryComInfo comInfo, Map<String, String> fieldMappedForCols, Map<String, String> fieldMappedForDims, Row dbrow) {
		// Same as the full form with no default-value predicate, so every mapped column is read.
		return getEdRow(comInfo, fieldMappedForCols, fieldMappedForDims, dbrow, null);
	}

	protected EDRow getEdRow(EdQueryComInfo comInfo, Map<String, String> fieldMappedForCols, Map<String, String> fieldMappedForDims, Row dbrow,
			BiPredicate<EDRow, String> defaultValue) {
		// QueryCommand queries get ExtendRow instances; all others get plain EDRow, both built on
		// the shared metadata.
		EDRow row;
		if (comInfo instanceof QueryCommand) {
			row = new ExtendRow(metaData);
		} else {
			row = new EDRow(metaData);
		}
		List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
		for (EDColumn edColumn : colMetaDatas) {
			String dimNumber = edColumn.getMdName();
			String mapped = null;
			// The extended-column mapping is tried first, and the dimension mapping only when that
			// gives nothing or an empty name.
			if (fieldMappedForCols != null) {
				mapped = fieldMappedForCols.get(dimNumber);
			}
			if (StringUtils.isEmpty(mapped) && fieldMappedForDims != null) {
				mapped = fieldMappedForDims.get(dimNumber);
			}
			// Values are appended in metadata order. A column with no mapping, or one for which
			// the predicate returns true, appends nothing.
			if (mapped != null && (defaultValue == null || !defaultValue.test(row, dimNumber))) {
				Object v;
				// 外部报表的源组织列取库中的 entity 字段
				if (fieldMappedForDims != null && comInfo.isExternal() && dimNumber.equals(ExtDataQueryService.SOURCEENTITY)) {
					v = dbrow.get(ExtDataQueryService.ENTITYSIGNFORDB);
				} else {
					v = dbrow.get(mapped);
				}
				// When date translation is on, Date values are turned into OLE Automation date
				// numbers.
				if (comInfo.isTransDate() && v instanceof Date) {
					row.addValue(DateTimeUtils.convertToOADate(dbrow.getDate(mapped)));
				} else {
					row.addValue(v);
				}
			}
		}
		return row;
	}

	/**
	 * 只获取相加的节点
	 */
	protected Set<String> getAllAddChildrenNumbers(String modelNumber, String dimNumber, String memberNumber) {
		// Collects descendants whose aggregation operator is ADD, plus the member itself if it is
		// ADD; the set can be empty, and getSimpleMap then falls back to the member's own number.
		IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
		List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren();
		Set<String> numbers = Sets.newHashSet();
		for (IDNumberTreeNode idNumberTreeNode : allChildren) {
			if (AggOprtEnum.ADD.name.equals(idNumberTreeNode.getAggOprt())) {
				numbers.add(idNumberTreeNode.getNumber());
			}
		}
		if (AggOprtEnum.ADD.name.equals(memberByNumber.getAggOprt())) {
			numbers.add(memberByNumber.getNumber());
		}
		return numbers;
	}


	// 将 ERpt、EIRpt、ERAdj 转换为对应的 Rpt、IRpt、RAdj
	public static String getSwitchProcess(String process) {
		// For example, "EIRpt" becomes "IRpt" and "ERAdj" becomes "RAdj", while a number outside
		// the set, such as "CT", is returned unchanged.
		if(processByRpt.contains(process)){
			switch (process){
				case "ERpt":
					return "Rpt";
				case "EIRpt":
					return "IRpt";
				case "ERAdj":
					return "RAdj";
				default:
					return "Rpt";
			}
		}
		return process;
	}



	public static List<String> getExtModelUniqueFields(EdQueryComInfo edQueryComInfo) {
		// Cached globally under the model id and data model; the loader finds the extended model
		// by number and model and keeps the numbers of fields marked for uniqueness checks.
		return (List<String>) GlobalCacheServiceHelper.getOrLoadNode("edqs" + edQueryComInfo.getModelId() + edQueryComInfo.getDatamodel(), () -> {
			QFilter extModelFileter = new QFilter("number", "=", edQueryComInfo.getDatamodel());
			extModelFileter.and(new QFilter("model", "=", edQueryComInfo.getModelId()));
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[] {extModelFileter});
			ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
			List<FieldEntry> fieldList = extModel.getFieldEntry();
			return fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());

		});
	}

	private QFilter getQueryFilter(EdQueryComInfo edQueryComInfo) {
		// The model-number condition is built first, and the mapped org/process/audit-trail filter
		// and other filters are ANDed onto it later.
		QFilter lastFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber());

		// Raw-data queries skip the merge mapping and filter every dimension on its mapped column
		// directly, in two passes, plus any custom filter.
		if (edQueryComInfo.isQueryOriData()) {
			QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber())
					.and("datamodel", "=", edQueryComInfo.getDatamodel());
			Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
			Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
			// 主体和跨实体分开处理
			setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, true);
			setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, false);

			if (edQueryComInfo.getCustomFilter() != null) {
				qFilter.and(edQueryComInfo.getCustomFilter());
			}
			return qFilter;
		}

		Map<String, List<Pair<String, String>>> pairs = new HashMap<>();
		Map<String, List<String>> ctxDimMap = new HashMap<>();
		// Only entity, process and audit trail are collected; checkQueryInfo has ensured all three
		// are present for this path.
		for (Entry<String, String[]> filter : edQueryComInfo.getDimFilter().entrySet()) {

			if (changeDim.contains(filter.getKey())) {
				List<String> values = Arrays.asList(filter.getValue());
				ctxDimMap.put(filter.getKey(), values);
			}
		}
		// Each entity is paired with every process and audit-trail combination; for example 1
		// entity, 2 processes and 3 audit trails give 6 pairs.
		ctxDimMap.get(DimTypesEnum.ENTITY.getNumber()).forEach(entity -> {
			List<Pair<String, String>> list = new ArrayList<>();
			ctxDimMap.get(DimTypesEnum.PROCESS.getNumber()).forEach(process ->
					ctxDimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).forEach(auditTrail -> list.add(Pair.onePair(process,
							auditTrail))));
			pairs.put(entity, list);
		});
		QFilter tempFilter = null;

		Map<String, Map<String, Set<String>>> mapping = new HashMap<>(16);
		for (Entry<String, List<Pair<String, String>>> pairMap : pairs.entrySet()) {
			String entity = pairMap.getKey();
			// 按组织、流程、审计线索计算需要查询的组织及其流程、审计线索
			IDNumberTreeNode entityNode = getSourceEntityMember(entity, edQueryComInfo);
			for (Pair<String, String> pair : pairMap.getValue()) {
				// Prefixed report processes are rewritten first, so the mapping works on the plain
				// process numbers.
				String process = getSwitchProcess(pair.p1);
				String auditTrail = pair.p2;
				Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityNode, process, auditTrail, edQueryComInfo);
				//合并到一起
				for (Entry<String, Map<String, Set<String>>> mapEntry: mappingFilter.entrySet()) {
					if(mapping.containsKey(mapEntry.getKey())){

						Map<String, Set<String>> map = mapping.get(mapEntry.getKey());
						for (Entry<String, Set<String>> entry: mapEntry.getValue().entrySet()) {
							Set<String> strings = map.get(entry.getKey());
							if(strings != null){
								strings.addAll(entry.getValue());
							}else{
								map.put(entry.getKey(), new HashSet<>(entry.getValue()));
							}
						}
					}else{
						// Sets are copied before being stored because getSimpleMap shares one set
						// across all processes, and some sets are immutable singletons; merging
						// into them directly would leak into other entries or fail.
						Map<String, Set<String>> copy = new HashMap<>();
						mapEntry.getValue().forEach((k, v) -> copy.put(k, new HashSet<>(v)));
						mapping.put(mapEntry.getKey(), copy);
					}
				}
			}
		}
		if (mapping.isEmpty()) {
			// When nothing is mapped, "1 != 1" makes the query return no rows.
			return new QFilter("1", "!=", 1);
		}
		// Orgs and processes with identical sets are grouped, so each group becomes one
		// conjunctive filter and the groups are ORed together.
		List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> list = reorganizeMapping(mapping);
		for (Pair<Set<String>, Pair<Set<String>, Set<String>>> pairPair : list) {
			if (tempFilter == null) {
				tempFilter = mappingToFilter(pairPair.p1, pairPair.p2.p1, pairPair.p2.p2, edQueryComInfo);
			} else {
				tempFilter.or(mappingToFilter(pairPair.p1, pairPair.p2.p1, pairPair.p2.p2, edQueryComInfo));
			}
		}
		addOtherFilter(edQueryComInfo, lastFilter.and(tempFilter));
		return lastFilter;

	}

	private QFilter mappingToFilter(Set<String> org, Set<String> process, Set<String> auditTrail, EdQueryComInfo edQueryComInfo) {
		// An empty org set gives "1 = 1", which matches everything within the surrounding
		// conditions.
		if (org.isEmpty()) {
			return new QFilter("1", "=", 1);
		}
		QFilter filter = new QFilter("org", "in", org);
		filter.and("process", "in", process).and("audittrail", "in", auditTrail);
		return filter;
	}

	protected void addOtherFilter(EdQueryComInfo edQueryComInfo, QFilter filter) {
		Map<String, String> fieldMappedForDims =
				edQueryComInfo.getFieldMappedForDims(edQueryComInfo.getDimFilter().keySet().toArray(new String[0]));

		// Every query is limited to the data model.
		filter.and("datamodel", "=", edQueryComInfo.getDatamodel());

		if (edQueryComInfo instanceof QueryCommand) {
			if (fieldMappedForDims.size() != 0) {
				// 维度成员
				Set<Entry<String, String[]>> entries = edQueryComInfo.getDimFilter().entrySet();
				for (Entry<String, String[]> entry : entries) {
					String dimNumber = entry.getKey();
					String[] filterValue = entry.getValue();
					if (INDEX_DIM.contains(dimNumber)) {
						String mapped = fieldMappedForDims.get(dimNumber);

						String qcp = ((QueryCommand) edQueryComInfo).getDimQcpMap().get(dimNumber);
						if (filterValue != null) {
							// QueryCommand queries filter index dimensions with their own
							// comparison operator, and a first value containing commas is split;
							// for example "A,B" becomes ["A","B"]. Other dimensions are not
							// filtered here for them.
							if (filterValue[0].contains(",")) {
								filter.and(mapped, qcp, filterValue[0].split(","));
							} else {
								filter.and(mapped, qcp, filterValue);
							}
						}
					}
				}
			}
		} else {
			Set<Entry<String, String[]>> entries = edQueryComInfo.getDimFilter().entrySet();
			for (Entry<String, String[]> entry : entries) {
				String dimNumber = entry.getKey();
				String[] filterValue = entry.getValue();
				if (INDEX_DIM.contains(dimNumber)) {
					String mapped = fieldMappedForDims.get(dimNumber);
					// Currency filters may be replaced by the actual currencies of the orgs, as
					// computed by transferCurrency.
					if (DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)) {
						filterValue = transferCurrency(edQueryComInfo);
					}
					filter.and(mapped, "in", filterValue);
				}
			}
			for (Entry<String, String[]> entry : entries) {
				String dimNumber = entry.getKey();
				String[] filterValue = entry.getValue();
				// Non-context dimensions are filtered like setDimfilter does, switching to "not
				// in" on the complement when more than half the members are selected.
				if (!ctxDim.contains(dimNumber)) {
					String mapped = fieldMappedForDims.get(dimNumber);
					if (!DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) && !DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)) {
						filter.and(mapped, "in", filterValue);
					} else {
						Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());
						int memberSize = allNodeFromCache.size();
						// 如果当前成员数的1/2<当前过滤成员数
						if (memberSize - filterValue.length < filterValue.length) {
							Set<String> in_Filter = Sets.newHashSet(filterValue);
							Set<String> numbers = allNodeFromCache.values().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
							numbers.removeAll(in_Filter);
							filter.and(mapped, "not in", numbers);

						} else {
							filter.and(mapped, "in", filterValue);
						}
					}
				}
			}
		}

		// Extended-column filters map field numbers to columns and use "in" on the given values.
		Map<String, String> fieldMappedForCols =
				edQueryComInfo.getFieldMappedForCols(edQueryComInfo.getFilter().keySet().toArray(new String[0]));
		if (fieldMappedForCols.size() != 0) {
			edQueryComInfo.getFilter().forEach((colNumber, filterValue) -> {
				String mapped = fieldMappedForCols.get(colNumber);

				filter.and(mapped, "in", filterValue);

			});
		}
		if (edQueryComInfo.getCustomFilter() != null) {
			filter.and(edQueryComInfo.getCustomFilter());
		}
	}

	private String[] transferCurrency(EdQueryComInfo edQueryComInfo) {
		// Without DC, EC or PC in the currency filter, the values are used as given; otherwise the
		// currencies of every entity in the filter are gathered into one set.
		String[] curs = edQueryComInfo.getDimFilter().get(DimTypesEnum.CURRENCY.getNumber());
		// DC/EC/PC 需按组织换算成实际币种
		if (considerCurrency(edQueryComInfo)) {
			Set<String> newCurs = new HashSet<>(16);
			String[] entities = edQueryComInfo.getDimFilter().get(DimTypesEnum.ENTITY.getNumber());
			for (String entity : entities) {
				newCurs.addAll(getCurrencyByEntity(edQueryComInfo, entity));
			}
			return newCurs.toArray(new String[0]);
		} else {
			return curs;
		}
	}

	public Set<String> getCurrencyByEntity(EdQueryComInfo edQueryComInfo, String entity){
		// The org nodes come from the multi-org mapping when it has the entity, else from the main
		// org id, else from "parentOrg_entity", else from the entity number alone.
		long mainOrgId = edQueryComInfo.getMainOrgId();
		String parentOrg = edQueryComInfo.getParentOrg();
		Map<String, List<Long>> mulOrgNumMap = edQueryComInfo.getMulOrgNumMap();
		List<IDNumberTreeNode> entityNodes = new ArrayList<>(10);
		String[] process = edQueryComInfo.getDimFilter().get(DimTypesEnum.PROCESS.getNumber());
		Set<String> newCurs = new HashSet<>(16);
		String[] curs = edQueryComInfo.getDimFilter().get(DimTypesEnum.CURRENCY.getNumber());
		if (edQueryComInfo.isMultiOrg() && mulOrgNumMap.containsKey(entity)) {
			mulOrgNumMap.get(entity).forEach(id -> entityNodes.add(MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), id)));
		} else if (mainOrgId != 0L) {
			entityNodes.add(MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), mainOrgId));
		} else if (StringUtils.isNotEmpty(parentOrg)) {
			entityNodes.add(MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), parentOrg + "_" + entity));
		} else {
			entityNodes.add(MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), entity));
		}
		// Every node, process and currency combination is translated, and the currency part of
		// each result is kept; the set removes duplicates.
		for (IDNumberTreeNode entityNode : entityNodes) {
			for (String pro : process) {
				for (String cur : curs) {
					newCurs.add(TransMemberUtil.getTransOrgAndCurbyOrgId(entityNode, edQueryComInfo.getModelId(), pro, cur).p2);
				}
			}
		}
		return newCurs;
	}

	/**
	 * 币种过滤中是否包含 DC、EC 或 PC
	 */
	protected boolean considerCurrency(EdQueryComInfo edQueryComInfo) {
		// The currency filter is read as a set, so the order and any repeats in the request do not
		// matter.
		HashSet<String> curSet = Sets.newHashSet(edQueryComInfo.getDimFilter().get(DimTypesEnum.CURRENCY.getNumber()));
		return curSet.contains(CurrencyEnum.DC.getNumber()) || curSet.contains(CurrencyEnum.EC.getNumber()) || curSet.contains(CurrencyEnum.PC.getNumber());
	}

	private List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> reorganizeMapping(Map<String, Map<String, Set<String>>> map) {
		// The first step, per org, groups processes whose audit-trail sets are equal, with equal
		// size plus containsAll acting as set equality.
		Map<String, List<Pair<Set<String>, Set<String>>>> first = new HashMap<>(8);
		for (Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
			List<Pair<Set<String>, Set<String>>> list = new LinkedList<>();
			for (Entry<String, Set<String>> pair : entry.getValue().entrySet()) {
				boolean flag = false;
				Set<String> src = null;
				for (Pair<Set<String>, Set<String>> tarPair : list) {

					if (tarPair.p2.size() == pair.getValue().size() && tarPair.p2.containsAll(pair.getValue())) {
						flag = true;
						src = tarPair.p1;
						tarPair.p1.add(pair.getKey());
						break;
					}
				}
				if (!flag) {
					list.add(Pair.onePair(new HashSet<>(Collections.singletonList(pair.getKey())), new HashSet<>(pair.getValue())));
				}
			}
			first.put(entry.getKey(), list);
		}

		// The second step groups orgs whose (process set, audit-trail set) pairs are equal. For
		// example, A and B both mapping Rpt and IRpt to {X, Y} give one triple ({A,B}, {Rpt,IRpt},
		// {X,Y}). Only equal sets are merged, so the cross product of each triple matches the
		// original combinations.
		List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> second = new ArrayList<>();
		for (Entry<String, List<Pair<Set<String>, Set<String>>>> entry : first.entrySet()) {
			List<Pair<Set<String>, Set<String>>> val = entry.getValue();
			for (Pair<Set<String>, Set<String>> setSetPair : val) {
				boolean flag = false;
				Set<String> src = null;
				for (Pair<Set<String>, Pair<Set<String>, Set<String>>> temp : second) {
					if (temp.p2.p1.size() == setSetPair.p1.size() && temp.p2.p1.containsAll(setSetPair.p1)
							&& temp.p2.p2.size() == setSetPair.p2.size() && temp.p2.p2.containsAll(setSetPair.p2)) {
						flag = true;
						src = temp.p1;
						temp.p1.add(entry.getKey());
						break;
					}
				}
				if (!flag) {
					second.add(Pair.onePair(new HashSet<>(Collections.singletonList(entry.getKey())), setSetPair));
				}
			}
		}
		return second;
	}

	/**
	 * @param entityNode 原始组织
	 * @param process    原始流程
	 * @param auditTrail 原始审计轨迹
	 * @return entityNumber, Process Number AudiTrail Number
	 */
	public Map<String, Map<String, Set<String>>> getMappingFilter(IDNumberTreeNode entityNode, String process,
			String auditTrail, EdQueryComInfo edQueryComInfo) {

		// Leaf entities use the simple map. Non-merge groups that are not org-save send CT-family
		// processes, except CSTE, to getCTDirectMap. Merge groups and org saves send
		// CCTotal-family processes to getCCTotalMap and other CT-family processes, except CSTE, to
		// getCTMap. Everything else uses the simple map on the entity.
		Map<String, Map<String, Set<String>>> map = new HashMap<>();
		if (entityNode.isLeaf()) {
			map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
		} else if (!edQueryComInfo.getGroupObject().getBoolean("isparticipmerge") && !edQueryComInfo.isUseForOrgSave()) {
			List<IDNumberTreeNode> bpProcessAndSelf = getBPProcessAndSelf(
					MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CT"));
			if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber()))
					&& !"CSTE".equals(process)) {
				map = getCTDirectMap(entityNode, process, auditTrail, edQueryComInfo);
			} else {
				map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
			}
		} else {
			// 合并组织过滤
			List<IDNumberTreeNode> bpProcessAndSelf = getBPProcessAndSelf(
					MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CCTotal"));
			if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber()))) {
				map = getCCTotalMap(entityNode, process, auditTrail, edQueryComInfo);
			} else {
				bpProcessAndSelf = getBPProcessAndSelf(
						MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CT"));
				if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber()))
						&& !"CSTE".equals(process)) {
					map = getCTMap(entityNode, process, auditTrail, edQueryComInfo);
				} else {
					map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
				}
			}
		}
		if (OrgRelaProcessMembPool.isRelaProcess(process)) {
			// 关联交易流程按 父组织编码_子组织编码 过滤
			if (edQueryComInfo.getMulOrgNumMap().containsKey(entityNode.getNumber())) {
				List<Long> mems = edQueryComInfo.getMulOrgNumMap().get(entityNode.getNumber());
				for (Long mem : mems) {
					String entity = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), mem)
							.getParent_SonNumber();
					map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
				}
			} else {
				map.put(entityNode.getParent_SonNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
			}
		}
		return map;
	}

	private Map<String, Map<String, Set<String>>> getCCTotalMap(IDNumberTreeNode entityNode, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
		// Only report-type processes on entity-input-type audit trails expand through
		// getMergeOrgIrptEntityInput; every other case maps the entity itself.
		Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(16);
		// 内部需要特殊处理
		if (isProcessOnEIRpt(process)) {
			if (isAuditTrailOnEntityInput(auditTrail)) {
				map = getMergeOrgIrptEntityInput(entityNode, process, auditTrail, edQueryComInfo);
			} else {
				map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
			}
		} else {
			map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
		}
		return map;
	}

	private Map<String, Map<String, Set<String>>> getCTDirectMap(IDNumberTreeNode entityMem, String process,
			String auditTrail, EdQueryComInfo edQueryComInfo) {
		// Children are limited to direct children that take part in merging. For CT and SRPT,
		// RptDS and the input audit trails map each child to IRpt, while other audit trails are
		// spread over the base processes from getCommonBps.
		Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(16);
		// 只保留参与合并的下级组织
		Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entityMem.getNumber(), entityMem);
		List<IDNumberTreeNode> children = new ArrayList<>(entityMem.getChildren());
		children.removeIf(child -> !allOrgNums.contains(child.getNumber()));
		List<String> bps = getCommonBps(process);
		switch (process) {
			case "CT":
				if ("ATTotal".equals(auditTrail)) {
					for (String bp : bps) {
						getCommonNoMergeModel(entityMem.getNumber(), auditTrail, edQueryComInfo, map, children, bp);
					}
				} else if ("RptDS".equals(auditTrail)) {
					for (IDNumberTreeNode child : children) {
						// 处理成IRpt流程
						map.putIfAbsent(child.getNumber(), new HashMap<>(16));
						map.get(child.getNumber()).putAll(getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
					}
				} else if ("EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(
						auditTrail)) {
					for (IDNumberTreeNode child : children) {
						map.putIfAbsent(child.getNumber(), new HashMap<>(16));
						// 处理成IRpt流程
						map.get(child.getNumber()).putAll(getSimpleMap("IRpt", auditTrail, edQueryComInfo));
					}
				} else {
					for (String bp : bps) {
						// 跳过IRpt
						if (!"IRpt".equals(bp)) {
							// ADJE is queried as ATTotal for the base processes, and IRpt is
							// skipped.
							String tempAT = "ADJE".equals(auditTrail) ? "ATTotal" : auditTrail;
							getCommonNoMergeModel(entityMem.getNumber(), tempAT, edQueryComInfo, map, children, bp);
						}
					}
				}
				break;
			case "SRPT":
				if ("ATTotal".equals(auditTrail)) {
					for (String bp : bps) {
						getCommonNoMergeModel(entityMem.getNumber(), auditTrail, edQueryComInfo, map, children, bp);
					}
				} else if ("RptDS".equals(auditTrail)) {
					for (IDNumberTreeNode child : children) {
						map.putIfAbsent(child.getNumber(), new HashMap<>(16));
						// 处理成IRpt流程
						map.get(child.getNumber()).putAll(getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
					}
				} else if ("EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(
						auditTrail)) {
					for (IDNumberTreeNode child : children) {
						map.putIfAbsent(child.getNumber(), new HashMap<>(16));
						// 处理成IRpt流程
						map.get(child.getNumber()).putAll(getSimpleMap("IRpt", auditTrail, edQueryComInfo));
					}
				} else {
					// SRPT with any other audit trail uses only RAdj across the merging children.
					getCommonNoMergeModel(entityMem.getNumber(), auditTrail, edQueryComInfo, map, children, "RAdj");
				}
				break;
			case "ADJT":
			case "SADJ":
			case "SCADJ":
			case "SCCADJ":
			case "EJET":
			case "SEJE":
				// 这些审计线索下不返回数据
				if ("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail)
						|| "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
					return map;
				} else {
					for (String bp : bps) {
						// Adjustment-family processes query ATTotal as ADJE, and return nothing
						// for input audit trails.
						String tempAT = "ATTotal".equals(auditTrail) ? "ADJE" : auditTrail;
						getCommonNoMergeModel(entityMem.getNumber(), tempAT, edQueryComInfo, map, children, bp);
					}
				}
				break;
			case "DEJE":
			case "DADJ":
				Map<String, Set<String>> simpleMap = getSimpleMap(process, auditTrail, edQueryComInfo);
				// Every process in the simple map shares one audit-trail set, so removing RptDS
				// and its direct children once affects them all; the later passes do nothing more.
				for (Set<String> value : simpleMap.values()) {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
							SysDimensionEnum.AuditTrail.getNumber(), "RptDS");
					// 剔除 RptDS 及其直接下级审计线索
					value.remove(node.getNumber());
					if (!node.isLeaf()){
						for (IDNumberTreeNode child : node.getChildren()){
							value.remove(child.getNumber());
						}
					}
				}
				map.put(entityMem.getNumber(), simpleMap);
				break;
			default:
				map.put(entityMem.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
		}
		return map;
	}

	private void getCommonNoMergeModel(String entity, String auditTrail, EdQueryComInfo edQueryComInfo,
			Map<String, Map<String, Set<String>>> map, List<IDNumberTreeNode> children, String bp) {
		// putAll overwrites any earlier audit-trail set already stored for the same process under
		// the same key.
		if ("DADJ".equals(bp) || "DEJE".equals(bp)) {
			// DADJ、DEJE 只取当前组织
			map.putIfAbsent(entity, new HashMap<>(16));
			map.get(entity).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
		} else {
			for (IDNumberTreeNode child : children) {
				String key = child.getNumber();
				if (OrgRelaProcessMembPool.isRelaProcess(bp)) {
					// 关联交易流程的组织维度为 父组织编码_子组织编码
					key = entity + "_" + child.getNumber();
				}
				map.putIfAbsent(key, new HashMap<>(16));
				map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
			}
		}
	}

	private Map<String, Map<String, Set<String>>> getCTMap(IDNumberTreeNode entityMem, String process,
			String auditTrail, EdQueryComInfo edQueryComInfo) {
		Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(8);
		// 只保留参与合并的下级组织
		Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entityMem.getNumber(), entityMem);
		// The entity itself and its own "entity_child" keys are removed, while deeper
		// "child_grandchild" keys stay. For example, E over A over B gives {A, B, A_B}, and
		// partOrgNums {A, B}.
		allOrgNums.remove(entityMem.getNumber());
		allOrgNums.removeIf(org -> org.contains("_") && entityMem.getNumber().equals(org.split("_")[0]));
		Set<String> partOrgNums = new HashSet<>(allOrgNums);
		partOrgNums.removeIf(num -> num.contains("_"));
		List<String> bps = getCommonBps(process);
		switch (process) {
			case "CT":
				if ("ATTotal".equals(auditTrail)) {
					// The entity keeps DADJ and DEJE at ATTotal, then every merging org is
					// expanded under CCTotal; merging direct children also get the base processes,
					// with leaves limited to related-transaction ones.
					map.put(entityMem.getNumber(), getSimpleMap("DADJ", "ATTotal", edQueryComInfo));
					map.get(entityMem.getNumber()).putAll(getSimpleMap("DEJE", "ATTotal", edQueryComInfo));
					getAllChildEirpt(edQueryComInfo, map, partOrgNums, "CCTotal");
					for (IDNumberTreeNode child : entityMem.getChildren()) {
						// 组织参于合并
						if (allOrgNums.contains(child.getNumber())) {
							for (String bp : bps) {
								// 末级组织只取关联交易流程
								if (!child.isLeaf() || OrgRelaProcessMembPool.isRelaProcess(bp)) {
									String key = child.getNumber();
									if (OrgRelaProcessMembPool.isRelaProcess(bp)) {
										// 关联交易流程的组织维度为 父组织编码_子组织编码
										key = entityMem.getNumber() + "_" + child.getNumber();
									}
									map.putIfAbsent(key, new HashMap<>(16));
									map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
								}
							}
						}
					}
				} else if ("RptDS".equals(auditTrail)) {
					// RptDS reads IRpt at ATTotal for every merging plain org, expanding non-leaf
					// orgs.
					getAllChildEirpt(edQueryComInfo, map, partOrgNums, "IRpt");
				} else if ("EntityInput".equals(auditTrail)) {
					// Non-leaf merging orgs expand as Rpt input through
					// getMergeOrgIrptEntityInput; leaf orgs read IRpt at ATTotal.
					for (String allOrgNum : partOrgNums) {
						IDNumberTreeNode allOrgNode = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(),
								allOrgNum);
						if (!allOrgNode.isLeaf()) {
							map.putAll(getMergeOrgIrptEntityInput(allOrgNode, "Rpt", "ATTotal", edQueryComInfo));
						} else {
							map.put(allOrgNum, getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
						}
					}
				} else if ("DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
					for (IDNumberTreeNode child : entityMem.getChildren()) {
						// 只处理参与合并的下级组织
						if (allOrgNums.contains(child.getNumber())) {
							// 处理成IRpt流程
							map.put(child.getNumber(), getSimpleMap("IRpt", auditTrail, edQueryComInfo));
						}
					}
				} else {
					// 取 CCTotal 下相加的流程，剔除 IRpt、EIRpt 并加入 DEJE、DADJ
					Set<String> allProcessNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(),
							DimTypesEnum.PROCESS.getNumber(), "CCTotal");
					allProcessNumbers.remove("IRpt");
					allProcessNumbers.remove("EIRpt");
					allProcessNumbers.add("DEJE");
					allProcessNumbers.add("DADJ");
					Set<String> totalAuditTails;
					if ("ADJE".equals(auditTrail)) {
						totalAuditTails = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), "ADJE");
					} else {
						totalAuditTails = Collections.singleton(auditTrail);
					}
					// The merge org set is fetched again here, so it still includes the entity and
					// its "parent_child" keys; "_" keys get only related-transaction processes and
					// plain keys get the rest.
					Set<String> mergeOrgs = getAllChildMergeOrg(edQueryComInfo, entityMem.getNumber(), entityMem);
					for (String tempProcess : allProcessNumbers) {
						for (String allOrgNum : mergeOrgs) {
							map.putIfAbsent(allOrgNum, new HashMap<>(16));
							if (allOrgNum.contains("_") && OrgRelaProcessMembPool.isRelaProcess(tempProcess)) {
								map.get(allOrgNum).put(tempProcess, totalAuditTails);
							} else if (!allOrgNum.contains("_") && !OrgRelaProcessMembPool.isRelaProcess(
									tempProcess)) {
								map.get(allOrgNum).put(tempProcess, totalAuditTails);
							}
						}
					}
				}
				break;
			case "SRPT":
				if ("ATTotal".equals(auditTrail)) {
					// With ATTotal, all merging orgs, "_" keys included, are expanded with ERpt,
					// which getAllChildEirpt turns into Rpt.
					getAllChildEirpt(edQueryComInfo, map, allOrgNums, "ERpt");
				} else if ("RptDS".equals(auditTrail)) {
					getAllChildEirpt(edQueryComInfo, map, allOrgNums, "IRpt");
				} else if ("EntityInput".equals(auditTrail)) {
					for (String allOrgNum : partOrgNums) {
						IDNumberTreeNode allOrgNumNode = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum);
						if (!allOrgNumNode.isLeaf()) {
							map.putAll(getMergeOrgIrptEntityInput(allOrgNumNode, "Rpt", "ATTotal", edQueryComInfo));
						} else {
							map.put(allOrgNum, getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
						}
					}
				} else if ("DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
					for (IDNumberTreeNode child : entityMem.getChildren()) {
						if (allOrgNums.contains(child.getNumber())) {
							// 处理成IRpt流程
							map.put(child.getNumber(), getSimpleMap("IRpt", auditTrail, edQueryComInfo));
						}
					}
				} else if ("ADJE".equals(auditTrail)) {
					// ADJE reads RAdj at ADJE for merging direct children; other audit trails read
					// RAdj with the given audit trail.
					for (IDNumberTreeNode child : entityMem.getChildren()) {
						if (allOrgNums.contains(child.getNumber())) {
							map.put(child.getNumber(), getSimpleMap("RAdj", "ADJE", edQueryComInfo));
						}
					}
				} else {
					for (IDNumberTreeNode child : entityMem.getChildren()) {
						if (allOrgNums.contains(child.getNumber())) {
							map.put(child.getNumber(), getSimpleMap("RAdj", auditTrail, edQueryComInfo));
						}
					}
				}
				break;
			case "ADJT":
			case "SADJ":
			case "SCADJ":
			case "SCCADJ":
			case "EJET":
			case "SEJE":
				// Adjustment-family processes return an empty map for input audit trails, so such
				// pairs add nothing to the filter.
				if ("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail)
						|| "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
					return Collections.emptyMap();
				} else {
					for (IDNumberTreeNode child : entityMem.getChildren()) {
						// 只处理参与合并的下级组织
						if (allOrgNums.contains(child.getNumber())) {
							for (String bp : bps) {
								// 末级组织只取关联交易流程
								if (child.isLeaf() && !OrgRelaProcessMembPool.isRelaProcess(bp)) {
									continue;
								}
								String key = child.getNumber();
								if (OrgRelaProcessMembPool.isRelaProcess(bp)) {
									// 关联交易流程的组织维度为 父组织编码_子组织编码
									key = entityMem.getNumber() + "_" + child.getNumber();
								}
								map.putIfAbsent(key, new HashMap<>(16));
								map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
							}
						}
					}
					// ADJT、EJET 还需包含当前组织自身
					if ("ADJT".equals(process) || "EJET".equals(process)) {
						map.put(entityMem.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
					}
				}
				break;
			case "DADJ":
			case "DEJE":
				// For other audit trails, DADJ and DEJE fall through to the default entity
				// mapping.
				if ("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail)
						|| "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
					return Collections.emptyMap();
				}
				// 其余审计线索按默认处理
			default:
				map.put(entityMem.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
		}
		return map;
	}

	/**
	 * 非末级组织按合并组织取数，末级组织按简单映射取数
	 */
	private void getAllChildEirpt(EdQueryComInfo edQueryComInfo, Map<String, Map<String, Set<String>>> map, Set<String> allOrgNums, String process) {
		// The process is switched from its prefixed form first; non-leaf orgs expand through
		// getMergeOrgIrptEntityInput and leaf orgs use the simple map, both at ATTotal.
		for (String allOrgNum : allOrgNums) {
			IDNumberTreeNode allOrgNumNode = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum);
			if (!allOrgNumNode.isLeaf()) {
				map.putAll(getMergeOrgIrptEntityInput(allOrgNumNode, getSwitchProcess(process), "ATTotal", edQueryComInfo));
			} else {
				map.put(allOrgNum, getSimpleMap(getSwitchProcess(process), "ATTotal", edQueryComInfo));
			}
		}
	}

	/**
	 * IRpt 输入
	 */
	private Map<String, Map<String, Set<String>>> getMergeOrgIrptEntityInput(IDNumberTreeNode entityMem, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
		// The merge org maps the given process and audit trail plus DADJ and DEJE at ATTotal. Each
		// other merging org gets every ADD process under CCTotal that matches its key form, mapped
		// to the ADD audit trails under ATTotal. Plain non-leaf orgs also get DADJ and DEJE.
		Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(8);
		Set<String> totalProcess = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(),
				DimTypesEnum.PROCESS.getNumber(), "CCTotal");
		Set<String> totalAuditTails = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(),
				"ATTotal");
		Map<String, Set<String>> all = new LinkedHashMap<>(16);
		all.putAll(getSimpleMap(process, auditTrail, edQueryComInfo));
		// 合并组织自身同时包含 DADJ、DEJE
		all.putAll(getSimpleMap("DADJ", "ATTotal", edQueryComInfo));
		all.putAll(getSimpleMap("DEJE", "ATTotal", edQueryComInfo));
		map.put(entityMem.getNumber(), all);
		Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entityMem.getNumber(), entityMem);
		allOrgNums.remove(entityMem.getNumber());
		for (String mergeOrg : allOrgNums) {
			Map<String, Set<String>> processAuditTrails = new LinkedHashMap<>();
			for (String processNumber : totalProcess) {
				if (mergeOrg.contains("_") && OrgRelaProcessMembPool.isRelaProcess(processNumber)
						|| !mergeOrg.contains("_") && !OrgRelaProcessMembPool.isRelaProcess(
						processNumber)) {
					processAuditTrails.put(processNumber, totalAuditTails);
				}
				if (!mergeOrg.contains("_")) {
					IDNumberTreeNode mergeOrgNode = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), mergeOrg);
					if (!mergeOrgNode.isLeaf()) {
						processAuditTrails.put("DADJ", totalAuditTails);
						processAuditTrails.put("DEJE", totalAuditTails);
					}
				}
			}
			map.put(mergeOrg, processAuditTrails);
		}
		return map;
	}

	public static IDNumberTreeNode getSourceEntityMember(String entity, EdQueryComInfo edQueryComInfo) {
		// "_" numbers are returned as found. Otherwise the main org node replaces the lookup when
		// its number matches, and a multi-org mapping, using its first id, overrides both.
		IDNumberTreeNode entityMem =
				MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), entity);
		if (entity.contains("_")) {
			return entityMem;
		}
		if (edQueryComInfo.getMainOrgId() != 0L) {
			IDNumberTreeNode tempEntity =
					MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), edQueryComInfo.getMainOrgId());
			if (entity.equals(tempEntity.getNumber())) {
				entityMem = tempEntity;
			}
		}
		if (edQueryComInfo.getMulOrgNumMap().containsKey(entity)) {
			entityMem =
					MemberReader.findEntityMemberById(edQueryComInfo.getModelId(),
							edQueryComInfo.getMulOrgNumMap().get(entity).get(0));
		}
		return entityMem;
	}

	private List<String> getCommonBps(String bp) {
		List<String> bps;
		// Aggregate processes map to the base processes read under them; any other process stands
		// for itself.
		switch (bp) {
			case "CT":
				bps = Arrays.asList(new String[] {"IRpt", "RAdj", "ADJ", "CADJ", "CCADJ", "DADJ", "EJE",
						"DEJE"});
				break;
			case "SRPT":
				bps = Arrays.asList(new String[] {"IRpt", "RAdj"});
				break;
			case "ADJT":
				bps = Arrays.asList(new String[] {"ADJ", "CADJ", "CCADJ", "DADJ"});
				break;
			case "SADJ":
				bps = Collections.singletonList("ADJ");
				break;
			case "SCADJ":
				bps = Collections.singletonList("CADJ");
				break;
			case "SCCADJ":
				bps = Collections.singletonList("CCADJ");
				break;
			case "DADJ":
				bps = Collections.singletonList("DADJ");
				break;
			case "EJET":
				bps = Arrays.asList(new String[] {"EJE", "DEJE"});
				break;
			case "SEJE":
				bps = Collections.singletonList("EJE");
				break;
			case "DEJE":
				bps = Collections.singletonList("DEJE");
				break;
			default:
				bps = Collections.singletonList(bp);
		}
		return bps;
	}

	protected Map<String, Set<String>> getSimpleMap(String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
		// Processes and audit trails expand to their ADD members, falling back to the given number
		// when none are ADD. For example, an ADD process P with ADD children P1 and P2 gives {P,
		// P1, P2}, each mapped to the same shared audit-trail set.
		Map<String, Set<String>> map = new HashMap<>(8);
		Set<String> allProcessNumbers =
				getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(),
						process);
		if (allProcessNumbers.isEmpty()) {
			allProcessNumbers.add(process);
		}
		Set<String> allAuditTrailNumbers =
				getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(),
						auditTrail);
		if (allAuditTrailNumbers.isEmpty()) {
			allAuditTrailNumbers.add(auditTrail);
		}
		for (String processNumber : allProcessNumbers) {
			map.put(processNumber, allAuditTrailNumbers);
		}
		return map;
	}

	protected List<IDNumberTreeNode> getBPProcessAndSelf(IDNumberTreeNode processMem) {
		// The list is a new copy, so adding the member itself leaves the node's descendant list
		// unchanged.
		List<IDNumberTreeNode> allChildren = new ArrayList<>(processMem.getAllChildren());
		allChildren.add(processMem);
		return allChildren;
	}

	protected static DataSet groupAndSum(DataSet ds, Set<String> groupby, List<String> sumFields) {
		// An empty group-by collapses the whole dataset into one row; each summed column keeps its
		// own name, so later lookups and ordering use the same column names.
		GroupbyDataSet gds = ds.groupBy(groupby.isEmpty() ? null : groupby.toArray(new String[0]));
		if (!sumFields.isEmpty()) {
			for (String sumField : sumFields) {
				gds = gds.sum(sumField, sumField);
			}
		}
		return gds.finish();
	}

	public Set<Long> getOrgSetForOrder() {
		// Created on demand, so callers always receive a set they can add to.
		if (orgSetForOrder == null) {
			orgSetForOrder = new HashSet<>(16);
		}
		return orgSetForOrder;
	}

	public void setOrgSetForOrder(Set<Long> orgSetForOrder) {
		// Replaces the shared set; a null value is recreated lazily by the next query or
		// getAllOrgNums call.
		this.orgSetForOrder = orgSetForOrder;
	}


	public Set<String> getOrgNumSetForOrder() {
		// Created on demand, like the id set.
		if(orgNumSetForOrder == null){
			orgNumSetForOrder = new HashSet<>(16);
		}
		return orgNumSetForOrder;
	}

	public void setOrgNumSetForOrder(Set<String> orgNumSetForOrder) {
		// Replacing this set changes which org numbers getAllOrgNums treats as already seen.
		this.orgNumSetForOrder = orgNumSetForOrder;
	}
}
