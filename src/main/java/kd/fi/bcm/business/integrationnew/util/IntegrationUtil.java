/*
 * Static helpers for the integration-scheme feature. They query group (combined) and single member
 * mappings, and merge shared public mappings into a scheme's own mappings. A combined-mapping
 * query runs only after the scheme's assignment is checked to cover the organization. Copying or
 * versioning a scheme clones the scheme and its child records into a Guava table keyed by entity
 * name and old id, rewires references through that table, then saves everything in a new
 * transaction. Other helpers filter schemes by scenario periods and dates, check data locks into
 * warning maps, and call a remote model's HTTP API with a login token.
 */
package kd.fi.bcm.business.integrationnew.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScope;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 集成util
 */
public class IntegrationUtil {
	/**
	 * Receives the date-parse error, custom-service failures and the request URLs of the remote
	 * OLAP calls.
	 */
	private final static Log log = LogFactory.getLog(IntegrationUtil.class);
	/**
	 * Target member number that marks a source member as deliberately skipped; filterSingleMapMems
	 * reports such rows separately and getSrcOrgProfitCenter rejects an organization mapped this
	 * way.
	 */
	private final static String IGNORE = "IGNORE";
	/**
	 * Wildcard member number; it is appended to target-number lists so wildcard mapping rows match
	 * as well.
	 */
	private final static String ALL = "*";
	/**
	 * Separator and placeholder used by getMappedKey, which joins four source numbers and writes
	 * "null" for a missing one.
	 */
	private final static String SPLIT = "@";
	private final static String NULL = "null";
	/**
	 * Keys of the map returned by getSrcOrgProfitCenter; the method fails unless both are filled.
	 */
	private static final String ORGID = "orgid";
	private static final String ORGNUMBER = "orgnumber";
	// 默认超时30秒
	private static final int HTTP_CONN_TIMEOUT = 30000;
	// 默认超时10分钟
	private static final int HTTP_READ_TIMEOUT = 600000;
	
	public static final String NEED_ALL_DIMS = "needAllDims";

	public static final String DIMENSION = "dimension";
	
	public static final String DATA = "data";

	public static final String DEFAULT_MODEL = "930UnitTest12";

	private static final String selectFields = "id,name,number,parent,isleaf,storagetype,orgcode,currency,model,longnumber,copyfrom.id";

	/**
	 * Selects group-map rows of the scheme with the non-formula field set (source member fields,
	 * no expression entries). doQueryCombine wraps the query, so it throws unless the organization
	 * is inside the scheme's assignment. The caller must close the returned DataSet.
	 */
	public static DataSet queryCombineDimension(Long schemeId, Long orgId) {
		boolean isFomular = false;
		return doQueryCombine(schemeId, orgId, v -> {
			QFilter schemeFilter = QFilter.of("schemeid = ?", v);
			String selectFields = getSelectField(isFomular);
			return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_isgroupmap", selectFields, schemeFilter.toArray(), null);
		});
	}

	public static DataSet queryCombineFomular(Long schemeId, Long orgId) {
		// The method reference resolves to the one-argument overload below, because doQueryCombine
		// passes only the scheme id to the function.
		return doQueryCombine(schemeId, orgId, IntegrationUtil::queryCombineFomular);
	}

	@SuppressWarnings("unused")
	public static DataSet queryCombineFomular(Long schemeId) {
		boolean isFomular = true;
		QFilter schemeFilter = QFilter.of("schemeid = ?", schemeId);
		String selectFields = getSelectField(isFomular);
		return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_isgroupmap", selectFields, schemeFilter.toArray(), null);
	}

	/**
	 * Loads full group-map objects (getSelectField(null)) sorted by source-entry priority
	 * descending. Rows without a template always apply to the period; rows with a template are
	 * kept only when that template's period range contains periodId.
	 */
	public static DynamicObjectCollection queryCombine(Long schemeId, Long orgId, Set<Long> templateIds,Long periodId) {
		String templateStr = "templateid";
		// Created outside the lambda so that the early empty return and the normal path both hand
		// back the same collection instance.
		DynamicObjectCollection collection  = new DynamicObjectCollection();
		return doQueryCombine(schemeId, orgId, v -> {
			QFilter schemeFilter = QFilter.of("schemeid = ?", v);
			Set<Long> newTemplateIds = new HashSet<>(templateIds);
			// An empty template set means no template filter, so every group map of the scheme is
			// loaded and then tested per row.
			if(templateIds.size()>0) {
				// Pre-check on a copy: if none of the requested templates covers the period, an
				// empty result is returned without loading any group map.
				newTemplateIds.removeIf(newTemplateId->!isInner(periodId,newTemplateId));
				if (newTemplateIds.size()==0){
					return collection;
				}
				// The IN filter is built from templateIds exactly as passed in.
				schemeFilter.and(new QFilter(templateStr,"in", templateIds));

			}
			String selectFields = getSelectField(null);
			DynamicObject[] loads = BusinessDataServiceHelper.load("bcm_isgroupmap", selectFields, schemeFilter.toArray(),"isgroupsrcmapentry.priority desc");
			// Caches the range test per template id so each template is loaded at most once per
			// call, even when many rows share it.
			Map<Long,Boolean> innerMap = new HashMap<>();
			for(DynamicObject load: loads){
				// A null template reference means the row is not tied to a template and is kept
				// for every period.
				if(load.get(templateStr)==null){
					collection.add(load);
				}else{
					long templateId =((DynamicObject)load.get(templateStr)).getLong("id");
					boolean isInner;
					if(innerMap.get(templateId)==null){
						isInner = isInner(periodId,templateId);
						innerMap.put(templateId,isInner);
					}else{
						isInner = innerMap.get(templateId);
					}
					if(isInner){
						collection.add(load);
					}
				}
			}
			return collection;
		});
	}

	/**
	 * Loads the template entity, converts it into a TemplateModel and asks TemplateRangeService
	 * whether periodId lies in its period-member range. Each call costs one load, which is why
	 * queryCombine caches the result.
	 */
	private static boolean isInner(Long periodId, long templateId) {
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId,"bcm_templateentity");
		TemplateModel tm = new TemplateModel();
		tm.loadDynaObj2Model(template);
		return TemplateRangeService.isInnerRange("bcm_periodmembertree", tm, periodId);
	}



	/**
	 * Returns one scheme id per group-map row under the model that references any of the
	 * templates. The same scheme can appear several times when it has several such rows.
	 */
	public static List<Long> querySchemeIdsByTemplateIds(Long model, Set<Long> templateIds){
		List<Long> result = new ArrayList<>();
		try (DataSet queryDataSet=QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName()
				+ ".querySchemeIdsByTemplateIds(Set<Long>)","bcm_isgroupmap", "schemeid", QFilter.of("schemeid.model = ?",model).and(new QFilter("templateid","in", templateIds)).toArray(), null)){
			queryDataSet.forEach(row->result.add(row.getLong("schemeid")));
		}
		return result;
	}

	/**
	 * Collects the ids of enabled (status "1") schemes in the model whose target system number is
	 * "NG".
	 */
	public static List<Long> querySchemeIdsByEAS2NG(Long model){
		List<Long> result = new ArrayList<>();
		QFBuilder qf = new QFBuilder();
		qf.add("model","=",model);
		qf.add("istarg.number","=","NG");
		qf.add("status","=","1");
		try (DataSet queryDataSet=QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName()
				+ ".querySchemeIdsByEAS2NG(Long)","bcm_isscheme", "id", qf.toArray(), null)){
			queryDataSet.forEach(row->result.add(row.getLong("id")));
		}
		return result;
	}

	/**
	 * Resolves the organization number from the cached entity tree, then walks the scheme's
	 * assignment rows. Each row is expanded into its member range (member, range kind, custom
	 * flag, model), and the callback sets the flag when any expanded member's number equals the
	 * organization number. The function runs only after a match; otherwise a localized
	 * RuntimeException is thrown. An assignment list with no rows therefore always throws.
	 */
	private static <T> T doQueryCombine(Long schemeId, Long orgId, Function<Long, T> function) {
		String orgNumber = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree", "number").getString("number");
		String selectProperties = "model,entity,property,propertyvalue,range";
		DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties,
				QFilter.of("scheme = ?", schemeId).toArray());
		// One-element array so the lambda passed to matchItems can set the flag, since a captured
		// local must be effectively final.
		boolean[] flag = { false };

		for (DynamicObject schemeAssign : schemeAssignEntitys) {
			DynamicObject entity = schemeAssign.getDynamicObject("entity");
			Long mId = 0L;
			String mnumber = null;
			boolean isCustom = false;
			// A row without an entity is a custom-property assignment, and its member comes from
			// propertyvalue, which such rows are read as always carrying.
			if (entity == null) {// 表示自定义维度：存在propertyvalue值
				isCustom = true;
				DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
				mId = propertyvalue.getLong("id");
				mnumber = propertyvalue.getString("number");
			} else {
				mId = entity.getLong("id");
				mnumber = entity.getString("number");
			}

			// The stored integer range is converted through RangeEnum.getRangeByVal, and the model
			// id comes from the row itself, so the range is evaluated in the assignment's own
			// model.
			MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber, RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, Long.valueOf(schemeAssign.getDynamicObject("model").getLong("id")));
			rangItem.matchItems(c -> {
				if (StringUtils.equals(orgNumber, c.number)) {
					flag[0] = true;
				}
			});
			// Stops scanning at the first assignment that covers the organization; later rows
			// cannot change the outcome.
			if (flag[0]) {
				break;
			}
		}
		if (flag[0]) { // 表示使用权限中包含该组织
			return function.apply(schemeId);
		} else {
			throw new RuntimeException(ResManager.loadKDString("当前组织没有该方案的使用权", "IntegrationUtil_0", "fi-bcm-business"));
		}
	}

	/**
	 * Builds the comma-separated field list for bcm_isgroupmap. Every mode shares 18 fields: 11
	 * header fields, 6 target-entry fields and the source priority. null adds the 9 source-member
	 * fields without srcmembname plus the 2 expression fields; true adds only the 2 expression
	 * fields; false adds 10 source-member fields including srcmembname and no expressions. For
	 * example, true yields 20 fields ending in "isgroupsrcexprentry.id".
	 */
	public static String getSelectField(Boolean isFomular) {
		List<String> fields = new ArrayList<>(30);
		fields.add("id");
		fields.add("dseq");
		fields.add("group");
		fields.add("computeoprt");
		fields.add("isdyna");
		fields.add("dimmapid");
		fields.add("templateid");
		fields.add("srctype");
		fields.add("order");
		fields.add("level");
		fields.add("weight");
		fields.add("isgrouptargmapentry.tarmember");
		fields.add("isgrouptargmapentry.id");
		fields.add("isgrouptargmapentry.tardimension");
		fields.add("isgrouptargmapentry.tarmembnumber");
		fields.add("isgrouptargmapentry.tarmembname");
		fields.add("isgrouptargmapentry.seq");
		fields.add("isgroupsrcmapentry.priority");
		// The null test must come first, because the following else-if unboxes the Boolean and
		// would throw on null.
		if (isFomular == null) {
			fields.add("isgroupsrcmapentry.srcmember");
			fields.add("isgroupsrcmapentry.id");
			fields.add("isgroupsrcmapentry.srcdimension");
			fields.add("isgroupsrcmapentry.srcmembnumber");
			fields.add("isgroupsrcmapentry.isdynadim");
			fields.add("isgroupsrcmapentry.scope");
			fields.add("isgroupsrcmapentry.seq");
			fields.add("isgroupsrcmapentry.istext");
			fields.add("isgroupsrcmapentry.srcpropertyid");
			fields.add("isgroupsrcexprentry.expressions");
			fields.add("isgroupsrcexprentry.id");
		} else if (isFomular) {
			fields.add("isgroupsrcexprentry.expressions");
			fields.add("isgroupsrcexprentry.id");
		} else {
			fields.add("isgroupsrcmapentry.srcmember");
			fields.add("isgroupsrcmapentry.id");
			fields.add("isgroupsrcmapentry.srcdimension");
			fields.add("isgroupsrcmapentry.srcmembnumber");
			fields.add("isgroupsrcmapentry.srcmembname");
			fields.add("isgroupsrcmapentry.isdynadim");
			fields.add("isgroupsrcmapentry.scope");
			fields.add("isgroupsrcmapentry.istext");
			fields.add("isgroupsrcmapentry.srcpropertyid");
			fields.add("isgroupsrcmapentry.seq");
		}

		return fields.stream().collect(Collectors.joining(","));
	}

	/**
	 * Returns the scheme's base-entity list rows (id, entity number, number); the caller closes
	 * the DataSet.
	 */
	public static DataSet queryISBaseDataList(long schemeId) {
		return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_isbaseentlist", "id,entitynumber,number", new QFilter[] { new QFilter("scheme", "=", schemeId) }, null);
	}

	/**
	 * Returns the model's dimensions with their member entity name; the caller closes the DataSet.
	 */
	public static DataSet queryDimensionList(long modelId) {
		return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_dimension", "id,membermodel,number", new QFilter[] { new QFilter("model", "=", modelId) }, null);
	}

	/**
	 * Loads the scheme's dimension-map objects with their source and target entry fields in one
	 * call.
	 */
	public static DynamicObject[] queryDefaultAndMemMapping(long schemeId) {
		return BusinessDataServiceHelper.load("bcm_isdimmap",
				"id,sequence, mappedtype, tagbyfrom, tagdimension, tagdimtype, tagmemb, tagmemname, targetmemnum, srcbyfrom, srcdimension, srcdimtype, srcmemb, srcmemname, soucememnum, inheritancescheme, filtervalue, datafiltercondition, reservedfield, number",
				QFilter.of("scheme = ?", schemeId).toArray());
	}

	public static void main(String[] args) {
		// Runs the query for one fixed scheme id and discards the result.
		queryDefaultAndMemMapping(726499519277318144L);
	}

	public static void debugSql(WatchLogger log, String accountBalance, QFBuilder builder, List<String> selectors) {
		// Forwards to the same-named helper in the kd.fi.bcm.business.integration.util package.
		kd.fi.bcm.business.integration.util.IntegrationUtil.debugSql(log, accountBalance, builder, selectors);
	}

	/**
	 * 查询组织、币种、年、期间的成员映射，按目标成员ID归集来源成员编码
	 *
	 * @param schemeId
	 * @param org
	 * @param currency
	 * @param fy
	 * @param period
	 * @return
	 */
	public static Map<Long, Set<String>> queryCommonMemMapping(Long schemeId, Pair<Long, String> org, Pair<Long, String> currency, Pair<Long, String> fy, Pair<Long, String> period) {
		// Single-map rows are matched by target member id against the four context ids. Their
		// source numbers are grouped per target id, so an organization id 10 mapped from "A01" and
		// "A02" yields {10:[A01, A02]}.
		Map<Long, Set<String>> idNumberMap = new HashMap();
		QFilter filter = QFilter.of("schemeid = ?", schemeId).and(new QFilter("targmembid", "in", Lists.newArrayList(org.p1, currency.p1, fy.p1, period.p1)));
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_issinglemap", "id,dimmapid,srcmembnumber, targmembid", filter.toArray(), null);) {
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
				Row next = iterator.next();
				Long targetId = next.getLong("targmembid");
				Set<String> numbers = idNumberMap.get(targetId);
				if (numbers == null) {
					numbers = new HashSet<>();
					idNumberMap.put(targetId, numbers);
				}
				numbers.add(next.getString("srcmembnumber"));
			}

		}
		// 设置特殊
		if (idNumberMap.size() < 4) {
			// Wildcard rows are stored with target member id 0; only those with source number "*"
			// are used below.
			filter = QFilter.of("schemeid = ?", schemeId).and(new QFilter("targmembid", "in", Lists.newArrayList(0l)));
			// Not in try-with-resources, so the finally block closes it.
			DataSet queryDataSet = QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_issinglemap", "id,dimmapid,srcmembnumber, targmembid", filter.toArray(), null);
			try {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					Row next = iterator.next();
					String srcmembnumber = next.getString("srcmembnumber");
					if ("*".equals(srcmembnumber)) {
						// Loads the whole dimension map of the wildcard row to read which target
						// dimension it belongs to, from its first target entry.
						DynamicObject dimMap = BusinessDataServiceHelper.loadSingle(next.getLong("dimmapid"), "bcm_isdimmap");
						DynamicObjectCollection isdimmaptargentry = dimMap.getDynamicObjectCollection("isdimmaptargentry");
						if (isdimmaptargentry.size() > 0) {
							DynamicObject bcm_dimension = (DynamicObject) isdimmaptargentry.get(0).getDynamicObject("tagdimension");
							// A wildcard on the entity dimension maps the context organization to
							// itself, using its own number as the source number, but only when no
							// explicit mapping already filled that id. The three checks below do
							// the same for currency, year and period.
							if (DimTypesEnum.ENTITY.getNumber().equals(bcm_dimension.getString("number")) && !idNumberMap.containsKey(org.p1)) {
								setNumbers(idNumberMap, org.p1, org.p2);
								// Each wildcard row fills at most one dimension.
								continue;
							}
							if (DimTypesEnum.CURRENCY.getNumber().equals(bcm_dimension.getString("number")) && !idNumberMap.containsKey(currency.p1)) {
								setNumbers(idNumberMap, currency.p1, currency.p2);
								continue;
							}
							if (DimTypesEnum.YEAR.getNumber().equals(bcm_dimension.getString("number")) && !idNumberMap.containsKey(fy.p1)) {
								setNumbers(idNumberMap, fy.p1, fy.p2);
								continue;
							}
							if (DimTypesEnum.PERIOD.getNumber().equals(bcm_dimension.getString("number")) && !idNumberMap.containsKey(period.p1)) {
								setNumbers(idNumberMap, period.p1, period.p2);
								continue;
							}
						}
					}
				}
			} finally {
				if (queryDataSet != null) {
					queryDataSet.close();
				}
			}
		}
		return idNumberMap;
	}

	/**
	 * Get-or-create of the number set for a target id, then adds the number; duplicates collapse
	 * in the set.
	 */
	private static void setNumbers(Map<Long, Set<String>> idNumberMap, Long targetId, String srcmembnumber) {
		Set<String> numbers = idNumberMap.get(targetId);
		if (numbers == null) {
			numbers = new HashSet<>();
			idNumberMap.put(targetId, numbers);
		}
		numbers.add(srcmembnumber);
	}

	public static DataSet queryMemberMapped(QFBuilder qf, String selector) {
		// A null selector falls back to target number/id plus entry source number. Rows come back
		// in dseq order, so callers reading the first row get the lowest sequence.
		return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_issinglemap", selector == null ? "targmembnumber,targmembid,issinglemapentry.srcmemnumber" : selector, qf.toArray(), "dseq");
	}

	public static DynamicObjectCollection queryMemberMappedObj(QFBuilder qf, String selector) {
		// The default selector also brings pubmappingid and srcmembnumber, which the
		// public-mapping merge in queryExMemberMapped needs.
		return QueryServiceHelper.query("bcm_issinglemap", selector == null ? "pubmappingid, targmembnumber,srcmembnumber,targmembid,issinglemapentry.srcmemnumber" : selector, qf.toArray(), "dseq");
	}

	/**
	 * Returns the member rows of one dimension map. When the model has an enabled public mapping
	 * setting and the dimension map points to a public mapping, the public rows are OR-ed into the
	 * query. They are then merged so that the map's own rows win. If nothing results and attrMap
	 * is given, the same-numbered dimension map of the inherited scheme is queried instead.
	 */
	public static List<DynamicObject> queryExMemberMapped(Long dimMappedId, String selector, Map<Long, Map<String, Object>> attrMap, String dimNum) {
		QFBuilder qf = new QFBuilder();
		qf.add("dimmapid", "=", dimMappedId);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_isdimmap", "pubmappingid, scheme.model.id", new QFilter[]{new QFilter("id", "=", dimMappedId)});
		// Passing the model id directly lets checkMappingSetEnable skip the scheme lookup; a
		// missing dimension map disables public rows.
		boolean isMappingSetEnable = dynamicObject != null && checkMappingSetEnable(0L, dynamicObject.getLong("scheme.model.id"));
		if (isMappingSetEnable && dynamicObject != null && dynamicObject.getLong("pubmappingid") != 0L) {
			qf.or("pubmappingid", "=", dynamicObject.getLong("pubmappingid"));
		}

		DynamicObjectCollection ds = queryMemberMappedObj(qf, selector);
		// For entity, year, period and currency, own and public rows collide on the target number;
		// for every other dimension on the source number. Example for Entity: an own row targeting
		// "E1" hides a public row targeting "E1", while a public row targeting "E2" is kept.
		boolean isUniqTar = checkIs4Dim(dimNum);
		Pair<List<DynamicObject>, Set<String>> numberPair = getNumberSet(ds, isUniqTar);
		addPubMapping(ds, numberPair, isUniqTar);
		// Non-empty here means own rows or surviving public rows exist, and those are returned.
		if (((List)numberPair.p1).size() > 0) {
			return (List)numberPair.p1;
		} else {
			// attrMap is keyed by dimension-map id, and its entry must hold "inheritancescheme"
			// and "number". The inherited scheme's rows are returned as loaded, without
			// public-mapping merging.
			if (attrMap != null && attrMap.size() != 0) {
				Map<String, Object> map = (Map)attrMap.get(dimMappedId);
				Long id = (Long)map.get("inheritancescheme");
				if (id != null && id != 0L) {
					qf.clear();
					qf.add("scheme", "=", id);
					qf.add("number", "=", map.get("number"));
					DynamicObjectCollection load = QueryServiceHelper.query("bcm_isdimmap", "id", qf.toArray());
					if (load != null && load.size() != 0) {
						DynamicObject dy = (DynamicObject)load.get(0);
						qf.clear();
						qf.add("dimmapid", "=", dy.getLong("id"));
						return queryMemberMappedObj(qf, selector);
					} else {
						return ds;
					}
				} else {
					return ds;
				}
			} else {
				return (List)numberPair.p1;
			}
		}
	}

	/**
	 * A zero modelId is first resolved through the scheme; if the scheme is not found, the model
	 * id stays 0. The result is true when the model has at least one bcm_bdmapping record with
	 * status "1".
	 */
	public static boolean checkMappingSetEnable(long schemeId, long modelId) {
		if (modelId == 0L) {
			DynamicObject obj = QueryServiceHelper.queryOne("bcm_isscheme", "model.id", (new QFilter("id", "=", schemeId)).toArray());
			if (obj != null) {
				modelId = obj.getLong("model.id");
			}
		}

		QFilter filters = new QFilter("model", "=", modelId);
		filters.and(new QFilter("status", "=", "1"));
		return QueryServiceHelper.exists("bcm_bdmapping", filters.toArray());
	}

	/**
	 * Appends public rows (pubmappingid above 0) whose target or source number is not among the
	 * numbers taken from own rows. The number set is not extended here, so public rows never hide
	 * each other.
	 */
	private static void addPubMapping(DynamicObjectCollection cos, Pair<List<DynamicObject>, Set<String>> numberPair, boolean isUniqTar) {
		for (DynamicObject obj : cos) {
			if (obj.getLong("pubmappingid") <= 0L) {
				continue;
			}
			if (isUniqTar) {
				if (!numberPair.p2.contains(obj.getString("targmembnumber"))) {
					numberPair.p1.add(obj);
				}
			} else if (!numberPair.p2.contains(obj.getString("srcmembnumber"))) {
				numberPair.p1.add(obj);
			}
		}
	}

	/**
	 * Splits out own rows (pubmappingid 0) and collects their target numbers (isUniqTar) or source
	 * numbers into the set used by addPubMapping.
	 */
	private static Pair<List<DynamicObject>, Set<String>> getNumberSet(DynamicObjectCollection cos, boolean isUniqTar) {
		List<DynamicObject> resObj = new ArrayList<>(16);
		Set<String> uniqSet = new HashSet<>(16);
		for (DynamicObject obj : cos) {
			if (obj.getLong("pubmappingid") == 0L) {
				resObj.add(obj);
				if (isUniqTar) {
					uniqSet.add(obj.getString("targmembnumber"));
				} else {
					uniqSet.add(obj.getString("srcmembnumber"));
				}
			}
		}
		return Pair.onePair(resObj, uniqSet);
	}

	// 复制方案信息
	public static Long copy(Object primaryKeyValue, Object number, Object name) {
		// Row key is the entity name and column key the source record's old id. Later steps use
		// this to find the clone of a referenced record, and the save loop saves each row of the
		// table as one batch.
		Table<String, Long, DynamicObject> result = HashBasedTable.create();
		DynamicObject schemDyn = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bcm_isscheme");
		CloneUtils cloneUtils = new CloneUtils(true, true);

		// The new scheme id is generated up front so every child handler can stamp it on its
		// clones.
		long schemeId = GlobalIdUtil.genGlobalLongId();
		long oldId = schemDyn.getLong("id");
		schemDyn = (DynamicObject) cloneUtils.clone(schemDyn);
		schemDyn.set("id", schemeId);
		schemDyn.set("number", number);
		schemDyn.set("name", name);
		schemDyn.set("modifier", RequestContext.get().getUserId());
		schemDyn.set("creator", RequestContext.get().getUserId());
		schemDyn.set("modifytime", TimeServiceHelper.now());
		schemDyn.set("createtime", TimeServiceHelper.now());
		schemDyn.set("effectivedate", schemDyn.getDate("effectivedate"));
		schemDyn.set("expiringdate", schemDyn.getDate("expiringdate"));
		// A copy always starts as version 1 with status "0", whatever the source's status was.
		schemDyn.set("versionnumber", new BigDecimal(1));
		schemDyn.set("status", "0");
		result.put("bcm_isscheme", oldId, schemDyn);
		// 复制基础资料
		handleBasedata(result, schemeId, oldId);
		// 对照维 并返回对照维的ID
		List<Object> dimIds = handleDim(result, schemDyn, schemeId, oldId);
		// handleSingle, handleComb and handleSheet resolve dimmapid through the bcm_isdimmap
		// clones, so they must run after handleDim.
		handleSingle(result, schemeId, oldId);
		handleComb(result, schemeId, oldId);
		handleSheet(result, dimIds);
		// 操作字段映射
		Map<Long, Long> idMap = handleSheetMapping(result, schemeId, oldId);
		// 页选维度
		handlePageSelect(result, schemeId, oldId);
		// 单元格映射
		handleCellMapping(result, schemeId, oldId, idMap);
		// 分配实体
		handleAssignEntity(oldId, schemeId);
		// 维度初始化规则
		handleIni(oldId, schemeId);
		// 复制导入模式并保存
		TXHandle txHandle = TX.requiresNew();
		// The import-mode copy and the save of every cloned record share one new transaction; any
		// exception marks it for rollback and is rethrown as a KDBizException carrying only the
		// message.
		try {
			handleImportMode(oldId, schemDyn);
			result.rowMap().forEach((k, v) -> {
				Collection<DynamicObject> values = v.values();
				if (values.size() > 0) {
					SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
				}
			});
		} catch (Exception ex) {
			txHandle.markRollback();
			throw new KDBizException(ex.getMessage());
		} finally {
			if (null != txHandle)
				txHandle.close();
		}
		return schemeId;
	}

	/**
	 * Copies the scheme's initialization rules as new objects (type, value, ordernum) under the
	 * new scheme, stamped with the current user and time, and saves them at once. No rules means
	 * an empty save.
	 */
	private static void handleIni(long oldSchemeId, long newSchemeId) {
		QFilter filter = new QFilter("scheme", "=", oldSchemeId);
		QFilter[] filters = new QFilter[]{filter};
		String selectFields = "type,scheme,value,ordernum";
		DynamicObjectCollection inis = QueryServiceHelper.query("bcm_iniruledata", selectFields, filters);
		List<DynamicObject> Copys = new ArrayList<>(inis.size());
		long userId = LongUtil.toLong(RequestContext.get().getUserId());
		Date date = new Date();
		for (DynamicObject ini : inis) {
			DynamicObject copyItem = BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
			copyItem.set("scheme", newSchemeId);
			copyItem.set("type", ini.getString("type"));
			copyItem.set("value", ini.getString("value"));
			copyItem.set("ordernum", ini.getInt("ordernum"));
			copyItem.set("creater", userId);
			copyItem.set("createdate", date);
			copyItem.set("modifier", userId);
			copyItem.set("modifydate", date);
			Copys.add(copyItem);
		}
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_iniruledata"), Copys.toArray());
	}


	/**
	 * Builds fresh assignment objects for the new scheme, copying the eight listed fields one by
	 * one; ids are left for the save to assign.
	 */
	private static void handleAssignEntity(long oldSchemeId, long newSchemeId) {
		QFilter filter = new QFilter("scheme", "=", oldSchemeId);
		QFilter[] filters = new QFilter[]{filter};
		String selectFields = "entity,scheme,textname,property,range,propertyvalue,model,applytype";
		DynamicObjectCollection assignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity", selectFields, filters);
		List<DynamicObject> Copys = new ArrayList<>(assignEntitys.size());
		for (DynamicObject item :
				assignEntitys) {
			DynamicObject copyItem = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeassignentity");
			copyItem.set("model", item.get("model"));
			copyItem.set("entity", item.get("entity"));
			copyItem.set("scheme", newSchemeId);
			copyItem.set("textname", item.get("textname"));
			copyItem.set("property", item.get("property"));
			copyItem.set("range", item.get("range"));
			copyItem.set("propertyvalue", item.get("propertyvalue"));
			copyItem.set("applytype", item.get("applytype"));
			Copys.add(copyItem);
		}
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_isschemeassignentity"), Copys.toArray());
	}

	/**
	 * 复制页选维度
	 *
	 * @param result
	 * @param schemeId
	 * @param oldId
	 */
	private static void handlePageSelect(Table<String, Long, DynamicObject> result, long schemeId, long oldId) {
		QFilter filters = QFilter.of("scheme = ?", oldId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isspagedimselect", filters.toArray(), null, -1);
		DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_isspagedimselect"));

		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
		CloneUtils cloneUtils = new CloneUtils(true, true);
		for (int i = 0; i < dimmapDyns.length; i++) {
			DynamicObject temp = dimmapDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("scheme_id", schemeId);
			temp.set("scheme", schemeId);
			temp.set("id", genGlobalLongIds[i]);
			result.put("bcm_isspagedimselect", oldId, temp);
		}
	}


	/**
	 * 复制单元格映射
	 *
	 * @param result
	 * @param schemeId
	 * @param oldId
	 * @param idMap
	 */
	private static void handleCellMapping(Table<String, Long, DynamicObject> result, long schemeId, long oldId, Map<Long, Long> idMap) {
		QFilter filters = QFilter.of("scheme = ?", oldId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_iscellmappingdata", filters.toArray(), null, -1);
		DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_iscellmappingdata"));

		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
		CloneUtils cloneUtils = new CloneUtils(true, true);

		for (int i = 0; i < dimmapDyns.length; i++) {
			DynamicObject temp = dimmapDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("scheme_id", schemeId);
			temp.set("scheme", schemeId);
			temp.set("id", genGlobalLongIds[i]);
			// Requires handleSheetMapping to have run first, because idMap holds its old-to-new id
			// pairs.
			temp.set("sheetmappingid", idMap.get(temp.getLong("sheetmappingid")));
			result.put("bcm_iscellmappingdata", oldId, temp);
		}
	}

	/**
	 * 复制操作字段映射
	 *
	 * @param result
	 * @param schemeId
	 * @param oldId
	 */
	private static Map<Long, Long> handleSheetMapping(Table<String, Long, DynamicObject> result, long schemeId, long oldId) {
		QFilter filters = QFilter.of("scheme = ?", oldId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_issheetmapping", filters.toArray(), null, -1);
		DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_issheetmapping"));

		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
		CloneUtils cloneUtils = new CloneUtils(true, true);
		Map<Long, Long> idMap = new HashMap<>(dimmapDyns.length);
		for (int i = 0; i < dimmapDyns.length; i++) {
			DynamicObject temp = dimmapDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("scheme_id", schemeId);
			temp.set("scheme", schemeId);
			temp.set("id", genGlobalLongIds[i]);
			result.put("bcm_issheetmapping", oldId, temp);
			idMap.put(oldId, genGlobalLongIds[i]);
		}
		return idMap;
	}


	private static void handleImportMode(Long oldId, DynamicObject schemDyn) {
		// Runs inside the saving transaction in both copy and newVersion.
		ISImportModeUtil.copyImportModeToNewScheme(oldId, schemDyn);
	}


	/**
	 * Clones the base-entity list rows keyed by their old id, which is how the dimension, single
	 * and combined handlers later find the new base entity for an old reference.
	 */
	private static void handleBasedata(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
		QFilter filters = QFilter.of("scheme = ?", oldSchemeId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isbaseentlist", filters.toArray(), null, -1);
		DynamicObject[] basedataDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist"));

		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(basedataDyns.length);

		long oldId;
		String meta = "bcm_isbaseentlist";
		CloneUtils cloneUtils = new CloneUtils(true, true);
		for (int i = 0; i < basedataDyns.length; i++) {
			DynamicObject temp = basedataDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("id", genGlobalLongIds[i]);
			temp.set("scheme_id", schemeId);
			result.put(meta, oldId, temp);
		}
	}

	/**
	 * Clones each dimension map with a new id and nulls the ids of its source/target entries and
	 * their default values, so they are inserted as new rows. The returned list holds the old
	 * dimension-map ids, which handleSheet uses to find the source scheme's JSON rows.
	 */
	private static List<Object> handleDim(Table<String, Long, DynamicObject> result, DynamicObject schemDyn, long schemeId, long oldSchemeId) {
		QFilter filters = QFilter.of("scheme = ?", oldSchemeId);
		CloneUtils cloneUtils = new CloneUtils(true, true);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap", filters.toArray(), null, -1);
		List<Object> dimIds = new ArrayList<>(queryPrimaryKeys);
		DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_isdimmap"));

		MappingContext context = new MappingContext(schemDyn);
		// Decides which side of a dimension map points into the scheme's base-entity list and must
		// be rewired: the source side when the source is not NG, the target side when it is.
		boolean isSrcNg = context.isSrcNg();

		long oldId;
		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
		String meta = "bcm_isdimmap";
		for (int i = 0; i < dimmapDyns.length; i++) {
			DynamicObject temp = dimmapDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("scheme_id", schemeId);
			temp.set("id", genGlobalLongIds[i]);
			result.put(meta, oldId, temp);

			// 设置来源维
			DynamicObjectCollection srcDims = temp.getDynamicObjectCollection("isdimmapsrcentry");
			if (srcDims != null && srcDims.size() > 0) {
				for (DynamicObject srcDim : srcDims) {
					// Without clearing the entry id, saving the clone would address the source
					// scheme's entry rows instead of creating new ones.
					srcDim.set("id", null);
					DynamicObjectCollection srcdefval = srcDim.getDynamicObjectCollection("isdimmapsrcdefval");
					if (srcdefval != null && srcdefval.size() > 0) {
						for (DynamicObject defval : srcdefval) {
							defval.set("id", null);
						}
					}
					if (!isSrcNg) {
						// The old srcdimension id looks up its cloned base entity in the table, so
						// the reference must belong to this scheme's base-entity list.
						srcDim.set("srcdimension",
								result.get("bcm_isbaseentlist", srcDim.getDynamicObject("srcdimension").getLong("id")));
					}
				}
			}
			// 设置目标维
			DynamicObjectCollection tarDims = temp.getDynamicObjectCollection("isdimmaptargentry");
			if (tarDims != null && tarDims.size() > 0) {
				for (DynamicObject tarDim : tarDims) {
					tarDim.set("id", null);
					DynamicObjectCollection tardefval = tarDim.getDynamicObjectCollection("isdimmaptargdefval");
					if (tardefval != null && tardefval.size() > 0) {
						for (DynamicObject defval : tardefval) {
							defval.set("id", null);
						}
					}
					if (isSrcNg) {
						tarDim.set("tagdimension",
								result.get("bcm_isbaseentlist", tarDim.getDynamicObject("tagdimension").getLong("id")));
					}
				}
			}
		}
		return dimIds;
	}

	/**
	 * Clones every single map of the scheme with a null id under the old-id key. Its dimmapid is
	 * pointed at the cloned dimension map, and each entry's srcdim at the cloned base entity.
	 * Every referenced dimension map and srcdim must have been cloned from the same scheme, since
	 * the lookups are dereferenced directly.
	 */
	private static void handleSingle(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
		QFilter filters = QFilter.of("schemeid = ?", oldSchemeId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_issinglemap", filters.toArray(), null, -1);
		long oldId;
		DynamicObject[] singlemapDyns = null;
		if (queryPrimaryKeys != null && queryPrimaryKeys.size() > 0)
			singlemapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_issinglemap"));

		CloneUtils cloneUtils = new CloneUtils(true, true);
		if (singlemapDyns != null && singlemapDyns.length > 0) {
			String meta = "bcm_issinglemap";
			for (int i = 0; i < singlemapDyns.length; i++) {
				DynamicObject temp = singlemapDyns[i];
				oldId = temp.getLong("id");
				temp = (DynamicObject) cloneUtils.clone(temp);
				// The scheme reference on this entity is the field "schemeid", so its id is
				// written through "schemeid_id".
				temp.set("schemeid_id", schemeId);
				temp.set("id", null);
				DynamicObject dimmap = (DynamicObject) result.get("bcm_isdimmap", temp.getLong("dimmapid"));
				temp.set("dimmapid", dimmap.getLong("id"));
				result.put(meta, oldId, temp);
				DynamicObjectCollection singleEntitys = temp.getDynamicObjectCollection("issinglemapentry");

				if (singleEntitys != null && singleEntitys.size() > 0) {
					for (DynamicObject singleentry : singleEntitys) {
						singleentry.set("id", null);
						singleentry.set("srcdim", ((DynamicObject) result.get("bcm_isbaseentlist", singleentry.getLong("srcdim"))).getLong("id"));
					}
				}
			}
		}
	}

	/**
	 * Clones the scheme's group maps like handleSingle. Target and source dimension ids in the
	 * entries are replaced only when the old id has a cloned base entity, otherwise kept as is.
	 * Expression entries only get their ids cleared.
	 */
	private static void handleComb(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
		QFilter filters = QFilter.of("schemeid = ?", oldSchemeId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isgroupmap", filters.toArray(), null, -1);
		DynamicObject[] groupmapDyns = null;
		if (queryPrimaryKeys.size() > 0)
			groupmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_isgroupmap"));
		CloneUtils cloneUtils = new CloneUtils(true, true);
		if (groupmapDyns != null && groupmapDyns.length > 0) {
			String meta = "bcm_isgroupmap";
			for (int i = 0; i < groupmapDyns.length; i++) {
				DynamicObject temp = groupmapDyns[i];
				long oldId = temp.getLong("id");
				temp = (DynamicObject) cloneUtils.clone(temp);
				temp.set("schemeid_id", schemeId);
				temp.set("id", null);
				DynamicObject dimmap = (DynamicObject) result.get("bcm_isdimmap", temp.getLong("dimmapid"));
				temp.set("dimmapid", dimmap.getLong("id"));
				result.put(meta, oldId, temp);
				DynamicObjectCollection isgrouptargmapentry = temp.getDynamicObjectCollection("isgrouptargmapentry");

				if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
					for (DynamicObject entry : isgrouptargmapentry) {
						entry.set("id", null);
						DynamicObject dimId = (DynamicObject) result.get("bcm_isbaseentlist", entry.getLong("tardimension"));
						if (dimId != null) {
							entry.set("tardimension", dimId.getLong("id"));
						}
					}
				}

				isgrouptargmapentry = temp.getDynamicObjectCollection("isgroupsrcmapentry");
				if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
					for (DynamicObject entry : isgrouptargmapentry) {
						entry.set("id", null);
						DynamicObject dimId = (DynamicObject) result.get("bcm_isbaseentlist", entry.getLong("srcdimension"));
						if (dimId != null) {
							entry.set("srcdimension", dimId.getLong("id"));
						}
					}
				}

				isgrouptargmapentry = temp.getDynamicObjectCollection("isgroupsrcexprentry");
				if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
					for (DynamicObject entry : isgrouptargmapentry) {
						entry.set("id", null);
					}
				}
			}
		}
	}

	/**
	 * Clones the JSON layout rows attached to the old dimension maps and points them at the cloned
	 * maps.
	 */
	private static void handleSheet(Table<String, Long, DynamicObject> result, List<Object> dimIds) {
		long oldId;
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_ismapjson", (new QFilter("dimmapid", "in", dimIds)).toArray(), null, -1);
		DynamicObject[] mapJSONDyns = null;
		if (queryPrimaryKeys != null && queryPrimaryKeys.size() > 0)
			mapJSONDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_ismapjson"));
		CloneUtils cloneUtils = new CloneUtils(true, true);
		if (mapJSONDyns != null) {
			String meta = "bcm_ismapjson";
			for (int i = 0; i < mapJSONDyns.length; i++) {
				DynamicObject temp = mapJSONDyns[i];
				oldId = temp.getLong("id");
				temp = (DynamicObject) cloneUtils.clone(temp);
				DynamicObject dimmap = (DynamicObject) result.get("bcm_isdimmap", temp.getLong("dimmapid"));
				temp.set("dimmapid", dimmap.getLong("id"));
				temp.set("id", null);
				result.put(meta, oldId, temp);
				// Clearing after the put still affects the saved record, because the table holds
				// this same object; the copy is therefore saved without its layout JSON and data.
				temp.set("spreadjson", null);
				temp.set("data", null);
			}
		}
	}

	/**
	 * Translates one member across the single mapping in either direction. Relations are scanned
	 * for one whose source (row) or target (column) item has the entity number, and the last match
	 * wins. If the entity is on the source side, the member is looked up by source number and the
	 * target id/number is returned; otherwise the reverse. Example: source member "S1" mapped to
	 * target "T1" with id 99 gives (99, "T1"). It throws when no relation or no mapping row
	 * exists.
	 */
	public static Pair<Long, String> getCommonSingleMappedMembInfo(IIntegrateContext ctx, String entityNum, String membNumb) {
		Recorder<Pair<Boolean, Long>> dimMapId = new Recorder<>(null);
		String entityNumb = null;
		for (Table.Cell<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> c : ctx.getMappedRelation().getSingleMappedRelationPair().cellSet()) {
			if (c.getColumnKey().getEntityNumb().equals(entityNum) || c.getRowKey().getEntityNumb().equals(entityNum)) {
				dimMapId.setRecord(Pair.onePair(c.getRowKey().getEntityNumb().equals(entityNum), c.getValue().getDimMappedId()));
				// Always records the source-side entity name, which fillInfo uses to look up
				// source members.
				entityNumb = c.getRowKey().getEntityNumb();
			}
		}

		if (dimMapId.getRecord() == null) {
			throw new KDBizException(String.format("not fount dimension[%s] mapped!", entityNum));
		}

		QFBuilder qf = new QFBuilder();
		qf.add("dimmapid", "=", dimMapId.getRecord().p2);
		qf.add(!dimMapId.getRecord().p1 ? "targmembnumber" : "issinglemapentry.srcmemnumber", "=", membNumb);
		Pair<Long, String> info = null;
		// Only the first row in dseq order is used when several rows match.
		DataSet ds = queryMemberMapped(qf, dimMapId.getRecord().p1 ? "targmembnumber,targmembid" : "issinglemapentry.srcmemnumber,issinglemapentry.srcmembid");
		try {
			if (ds.hasNext()) {
				Row row = ds.next();
				info = Pair.onePair(row.getLong(dimMapId.getRecord().p1 ? "targmembid" : "issinglemapentry.srcmembid"), row.getString(dimMapId.getRecord().p1 ? "targmembnumber" : "issinglemapentry.srcmemnumber"));
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		if (info == null) {
			throw new KDBizException("queryMemberMapped is null:" + dimMapId.getRecord().p2 + ":" + membNumb);
		} else {
			// fillInfo only changes the pair when a source member came back with id 0.
			return fillInfo(info, entityNumb, dimMapId.getRecord().p1, ctx.getSchema().p1);
		}
	}

	/**
	 * 来源成员ID为0时，按编码和方案的isscheme补全成员ID
	 *
	 * @param info
	 * @param entityNumb
	 * @param isTar
	 * @param schemeId
	 * @return
	 */
	private static Pair<Long, String> fillInfo(Pair<Long, String> info, String entityNumb, Boolean isTar, Long schemeId) {
		// The source member is looked up by number in the source entity, restricted to rows whose
		// ssid equals the scheme's isscheme id; the first hit supplies the id, otherwise the pair
		// is returned unchanged.
		if (isTar != null && !isTar && info != null && info.p1 == 0l) {
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "id,isscheme");
			Long ssid = scheme.getDynamicObject("isscheme").getLong("id");
			DynamicObject[] load = BusinessDataServiceHelper.load(entityNumb, "id,number", new QFilter[]{new QFilter("number", "=", info.p2), new QFilter("ssid", "=", ssid)});
			if (load != null && load.length > 0) {
				return Pair.onePair(load[0].getLong("id"), info.p2);
			}
		}
		return info;
	}

	/**
	 * Same pipeline as copy, except number, name, dates, version number and description come from
	 * the form model. Scheme assignments are cloned into the table by handleSchemeDistribution, so
	 * they are saved in the same transaction as the rest.
	 */
	public static Long newVersion(Long oldschemeid, IDataModel model) {
		Table<String, Long, DynamicObject> result = HashBasedTable.create();
		DynamicObject schemDyn = BusinessDataServiceHelper.loadSingle(oldschemeid, "bcm_isscheme");
		CloneUtils cloneUtils = new CloneUtils(true, true);

		long schemeId = GlobalIdUtil.genGlobalLongId();
		long oldId = schemDyn.getLong("id");
		schemDyn = (DynamicObject) cloneUtils.clone(schemDyn);
		schemDyn.set("id", schemeId);
		schemDyn.set("number", model.getValue("number"));
		schemDyn.set("name", model.getValue("name"));
		schemDyn.set("modifier", RequestContext.get().getUserId());
		schemDyn.set("creator", RequestContext.get().getUserId());
		schemDyn.set("modifytime", TimeServiceHelper.now());
		schemDyn.set("createtime", TimeServiceHelper.now());
		schemDyn.set("effectivedate", model.getValue("effectivedate"));
		schemDyn.set("expiringdate", model.getValue("expiringdate"));
		schemDyn.set("versionnumber", model.getValue("versionnumber"));
		schemDyn.set("description", model.getValue("description"));
		schemDyn.set("status", "0");
		result.put("bcm_isscheme", oldId, schemDyn);
		// 复制基础资料
		handleBasedata(result, schemeId, oldId);
		// 对照维 并返回对照维的ID
		List<Object> dimIds = handleDim(result, schemDyn, schemeId, oldId);
		handleSingle(result, schemeId, oldId);
		handleComb(result, schemeId, oldId);
		handleSheet(result, dimIds);
		// 方案分配
		handleSchemeDistribution(result, schemeId, oldId);
		// 操作字段映射
		Map<Long, Long> idMap = handleSheetMapping(result, schemeId, oldId);
		// 页选维度
		handlePageSelect(result, schemeId, oldId);
		// 单元格映射
		handleCellMapping(result, schemeId, oldId, idMap);
		// 维度初始化规则
		handleIni(oldId, schemeId);
		// 复制导入模式并保存
		TXHandle txHandle = TX.requiresNew();
		try {
			handleImportMode(oldId, schemDyn);
			result.rowMap().forEach((k, v) -> {
				Collection<DynamicObject> values = v.values();
				if (values.size() > 0) {
					SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
				}
			});
		} catch (Exception ex) {
			txHandle.markRollback();
			throw new KDBizException(ex.getMessage());
		} finally {
			if (null != txHandle)
				txHandle.close();
		}
		return schemeId;
	}

	/**
	 * Clones the scheme's assignment rows with OrmUtils and batch-generated ids, re-pointing
	 * "scheme" and "scheme_id" at the new scheme.
	 */
	private static void handleSchemeDistribution(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
		QFBuilder qf = new QFBuilder("scheme", "=", oldSchemeId);
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isschemeassignentity"
				, "id, model, entity, scheme, textname, property, propertyvalue, range,applytype"
				, qf.toArray());

		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dyns.length);
		for (int i = 0; i < dyns.length; i++) {
			DynamicObject newDy = (DynamicObject) OrmUtils.clone(dyns[i], true, true);
			long oldid = dyns[i].getLong("id");
			newDy.set("id", genGlobalLongIds[i]);
			newDy.set("scheme", schemeId);
			newDy.set("scheme_id", schemeId);
			result.put("bcm_isschemeassignentity", oldid, newDy);
		}
	}

	/**
	 * 获取具有指定年期的方案
	 *
	 * @param modelid     模型ID
	 * @param scenarioNum 场景编码
	 * @param periodNum   期间编码
	 * @param yearNum     年度编码
	 * @param schemeIds   方案ID
	 */
	public static void filterSchemeByScenarioAndDate(long modelid, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds) {
		// Runs the scenario filter first and then the date filter on its result; the caller's list
		// is replaced in place with the survivors.
		Set<Long> scenarioSchemeIds = filterSchemeByScenario(modelid, scenarioNum, schemeIds);
		filterSchemeByDate(modelid, periodNum, yearNum, scenarioSchemeIds);
		schemeIds.clear();
		schemeIds.addAll(scenarioSchemeIds);
	}


	/**
	 * Turns the period's stored start and end texts into dates for the given year. Schemes whose
	 * effective range overlaps that span are kept: effective date not after the period end, and
	 * expiring date null or not before the period start. Rows are loaded by number ascending and
	 * version descending, and only the first overlapping row per number is kept, so the highest
	 * overlapping version wins.
	 */
	public static void filterSchemeByDate(long modelid, String periodNum, String yearNum, Set<Long> schemeIds) {
		QFBuilder qfbPeriod = new QFBuilder();
		qfbPeriod.add("model", "=", modelid);
		qfbPeriod.add("number", "=", periodNum);
		DynamicObject periodDate = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree", "effdate, expdate", qfbPeriod.toArray());
		String effdate = periodDate.getString("effdate");
		String expdate = periodDate.getString("expdate");
		// The pattern is taken from the resource's zh_CN value, so parsing does not change with
		// the user's language.
		String format = ResManager.getLocaleString("yyyy年MM月dd日", "IntegrationUtil_1", "fi-bcm-business").getLocaleValue_zh_CN();
		String year = ResManager.getLocaleString("年", "IntegrationUtil_2", "fi-bcm-business").getLocaleValue_zh_CN();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Drops the first two characters of the year number: a year number "FY2024" becomes
		// "2024", and an effdate text "01月01日" then forms "2024年01月01日".
		String yearSub = yearNum.substring(2);
		effdate = yearSub + year + effdate;
		expdate = yearSub + year + expdate;
		Date effDate = new Date();
		Date expDate = new Date();
		try {
			effDate = sdf.parse(effdate);
			expDate = sdf.parse(expdate);
		} catch (ParseException e) {
			log.error(e.getMessage());
		}
		List<Long> effectiveSchemeIds = Lists.newArrayList();
		QFBuilder qFBuilder = new QFBuilder();
		qFBuilder.add("id", "in", schemeIds);
		qFBuilder.add("status", "=", "1");
		DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_isscheme", "id, number, effectivedate, expiringdate, versionnumber", qFBuilder.toArray(), "number asc, versionnumber desc");
		Set<String> numberExist = Sets.newHashSet();
		for (DynamicObject dynamic : dynamics) {
			if (!dynamic.getDate("effectivedate").after(expDate)
					&& (dynamic.getDate("expiringdate") == null || !dynamic.getDate("expiringdate").before(effDate))) {
				String number = dynamic.getString("number");
				// Set.add returns false for a number already taken by a higher version, which
				// enforces one scheme per number.
				if (numberExist.add(number)) {
					effectiveSchemeIds.add(dynamic.getLong("id"));
				}
			}
		}
		schemeIds.clear();
		schemeIds.addAll(effectiveSchemeIds);
	}

	/**
	 * Keeps the schemes that map the period dimension to a period configured for the scenario, or
	 * to "*", through own rows, public rows, or a parent scheme they inherit from. A model without
	 * any scenario-period configuration clears the input list and returns an empty set.
	 */
	public static Set<Long> filterSchemeByScenario(long modelid, String scenarioNum, List<Long> schemeIds) {
		Set<Long> scenarioSchemeIds = new HashSet<>(16);
		Map<String, List<String>> sceneperiods = DimensionServiceHelper.getScenePeriodMap(modelid);
		// 获取当前模型场景无配置期间， 直接过滤全部方案
		if (sceneperiods.size() == 0) {
			schemeIds.clear();
			return scenarioSchemeIds;
		}
		Long periodId = MemberReader.getDimensionIdByNum(modelid, DimTypesEnum.PERIOD.getNumber());

		Pair<Set<Long>, Map<Long, Long>> dimAndSetPair = getDimAndSetPair(schemeIds, periodId);

		// Appends the wildcard to the list held in the scenario map, so rows targeting "*" also
		// count as a match.
		List<String> periods = sceneperiods.get(scenarioNum);
		//期间扩展成员
		periods.add(ALL);
		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", "in", schemeIds);
		qfb.add("dimmapid", "in", dimAndSetPair.p1);
		qfb.add("targmembnumber", "in", periods);
		DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issinglemap", "schemeid, srcmembnumber,targmembnumber", qfb.toArray());
		List<DynamicObject> loadAll = new ArrayList<>(16);
		loadAll.addAll(dyns);
		// Public rows are merged with the period dimension, so they are compared by target number
		// against the schemes' own rows.
		addPubMapping(loadAll, dimAndSetPair.p2, periods, DimTypesEnum.PERIOD.getNumber());


		for (DynamicObject dyn : loadAll) {
			scenarioSchemeIds.add(dyn.getLong("schemeid"));
		}
		// 父级期间的方案，可以继承使用
		scenarioSchemeIds.addAll(addPeriodSchemeIdFromParent(schemeIds, periods, loadAll, periodId));
		return scenarioSchemeIds;
	}

	/**
	 * @param SchemeIds 当前所有方案
	 * @param periods   期间成员
	 * @param dyns      已存在的已映射期间
	 * @param dimId     期间维度ID
	 * @return
	 */
	private static Set<Long> addPeriodSchemeIdFromParent(List<Long> SchemeIds, List<String> periods, List<DynamicObject> dyns, Long dimId) {
		Set<Long> needAddScheme = new HashSet<>(8);
		List<Long> notExistSchemeIds = new ArrayList<>(8);
		for (Long schemeId : SchemeIds) {
			notExistSchemeIds.add(schemeId);
		}
		for (DynamicObject dyn : dyns) {
			// Long.valueOf makes the call resolve to remove(Object), so the element is removed by
			// value.
			if (notExistSchemeIds.contains(dyn.getLong("schemeid"))) {
				notExistSchemeIds.remove(Long.valueOf(dyn.getLong("schemeid")));
			}
		}
		QFilter filter = new QFilter("scheme", "in", notExistSchemeIds).and(new QFilter("isdimmaptargentry.tagdimension", "=", dimId));
		// 查询未映射期间方案的对照维度信息
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isdimmap", "id,inheritancescheme,scheme", filter.toArray());
		Map<Long, Long> scheme2inherMap = new HashMap<>(8);
		Set<Long> inherSchemeIds = new HashSet<>();
		schemes.forEach(
				scheme -> {
					if (scheme.getLong("inheritancescheme") != 0) {
						inherSchemeIds.add(scheme.getLong("inheritancescheme"));
						// Keyed by scheme, so a scheme with several inheriting period dimension
						// maps keeps only the last one read.
						scheme2inherMap.put(scheme.getLong("scheme"), scheme.getLong("inheritancescheme"));
					}
				}
		);

		// 查询父级方案的对照维度
		QFilter filterinher = new QFilter("scheme", "in", inherSchemeIds).and(new QFilter("isdimmaptargentry.tagdimension", "=", dimId));

		DynamicObjectCollection parentDimmap = QueryServiceHelper.query("bcm_isdimmap",
				"id,inheritancescheme,scheme", filterinher.toArray());

		Set<Long> dimmapId = new HashSet<>();
		for (DynamicObject dynamicObject : parentDimmap) {
			dimmapId.add(dynamicObject.getLong("id"));
		}
		// 父级对照维度对应的方案与期间存在的方案ID，取交集
		Set<Map.Entry<Long, Long>> entrySet = scheme2inherMap.entrySet();
		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", "in", inherSchemeIds);
		qfb.add("targmembnumber", "in", periods);
		qfb.and("dimmapid", "in", dimmapId);
		DynamicObject[] parentScheme = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid", qfb.toArray());
		for (DynamicObject pScheme : parentScheme) {
			for (Map.Entry<Long, Long> longLongEntry : entrySet) {
				// Rows loaded through BusinessDataServiceHelper hold schemeid as a reference, so
				// its id is read through "schemeid_id".
				if (longLongEntry.getValue().equals(pScheme.getLong("schemeid_id"))) {
					needAddScheme.add(longLongEntry.getKey());
				}
			}
		}

		return needAddScheme;
	}

	/**
	 * 根据tarMembs维度成员到schemeIds找继承的方案
	 *
	 * @param tarMembs
	 * @param schemeIds
	 * @return
	 */
	private static List<DynamicObject> addSchemeIdFromParent(List<String> tarMembs, Set<Long> schemeIds, Long dimId) {
		QFilter filter = new QFilter("scheme", "in", schemeIds).and(new QFilter("isdimmaptargentry.tagdimension", "=", dimId));
		// 查询未映射方案的对照维度信息
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isdimmap", "id,inheritancescheme,scheme", filter.toArray());
		Map<Long, Long> scheme2inherMap = new HashMap<>(8);
		Set<Long> inherSchemeIds = new HashSet<>();
		schemes.forEach(
				scheme -> {
					if (scheme.getLong("inheritancescheme") != 0) {
						inherSchemeIds.add(scheme.getLong("inheritancescheme"));
						scheme2inherMap.put(scheme.getLong("scheme"), scheme.getLong("inheritancescheme"));
					}
				}
		);

		// 查询父级方案的对照维度
		QFilter filterinher = new QFilter("scheme", "in", inherSchemeIds).and(new QFilter("isdimmaptargentry.tagdimension", "=", dimId));

		DynamicObjectCollection parentDimmap = QueryServiceHelper.query("bcm_isdimmap",
				"id,inheritancescheme,scheme", filterinher.toArray());

		Set<Long> dimmapId = new HashSet<>();
		for (DynamicObject dynamicObject : parentDimmap) {
			dimmapId.add(dynamicObject.getLong("id"));
		}
		// 父级对照维度对应的方案与成员存在的方案ID，取交集
		Set<Map.Entry<Long, Long>> entrySet = scheme2inherMap.entrySet();
		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", "in", inherSchemeIds);
		qfb.add("targmembnumber", "in", tarMembs);
		qfb.and("dimmapid", "in", dimmapId);
		DynamicObjectCollection parentScheme = QueryServiceHelper.query("bcm_issinglemap",
				"id,schemeid,srcmembnumber,targmembnumber,targmembid", qfb.toArray());
		List<DynamicObject> needAddScheme = new ArrayList<>(8);
		if (parentScheme.size() > 0) {
			for (Map.Entry<Long, Long> longLongEntry : entrySet) {
				for (DynamicObject pScheme : parentScheme) {
					if (longLongEntry.getValue().equals(pScheme.getLong("schemeid"))) {
						QFBuilder qfbCopy = new QFBuilder();
						qfbCopy.add("id", "in", pScheme.getLong("id"));
						// Re-queries the row by id to get a detached copy, so rewriting schemeid
						// does not touch the parent row, which may be shared by several children.
						DynamicObject parentSchemeCopy = QueryServiceHelper.queryOne("bcm_issinglemap",
								"schemeid,srcmembnumber,targmembnumber,targmembid", qfbCopy.toArray());
						parentSchemeCopy.set("schemeid", longLongEntry.getKey());
						needAddScheme.add(parentSchemeCopy);
					}
				}
			}
		}

		return needAddScheme;
	}

	private static DynamicObject getScheme(Long id) {
		return BusinessDataServiceHelper.loadSingle(id, "bcm_isscheme");
	}

	/**
	 * Scenario PERIOD
	 *
	 * @param dimId
	 * @param schemeIds
	 * @return
	 */
	public static Pair<Map<String, List<Long>>, Map<String, List<Long>>> filterSingleMapMems(Long dimId, Collection<Long> schemeIds, List<String> tarMembs) {
		Pair<Set<Long>, Map<Long, Long>> dimPair = getDimAndSetPair(schemeIds, dimId);

		Set<Long> dimmapids = dimPair.p1;
		// 设置的PubSet，key为公共方案ID，value为当前方案ID
		Map<Long, Long> setSchemeMap = dimPair.p2;

		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", "in", schemeIds);
		qfb.add("dimmapid", "in", dimmapids);
		// Extends the caller's list, so both values also stay in tarMembs afterwards and reach the
		// public and parent queries.
		tarMembs.add(IGNORE);
		tarMembs.add(ALL);
		qfb.add("targmembnumber", "in", tarMembs);
		DynamicObjectCollection load = QueryServiceHelper.query("bcm_issinglemap", "schemeid,srcmembnumber,targmembnumber,targmembid", qfb.toArray());
		List<DynamicObject> loadAll = new ArrayList<>(16);
		loadAll.addAll(load);

		String dimNum = MemberReader.getDimensionNumById(dimId);
		addPubMapping(loadAll, setSchemeMap, tarMembs, dimNum);

		Set<Long> absentMappingSchemes = new HashSet<>(schemeIds);
		// Schemes that still have no row after own and public mappings are the only ones searched
		// for inheritance.
		loadAll.stream().map(k -> k.getLong("schemeid")).collect(Collectors.toList()).forEach(absentMappingSchemes::remove);
		// 未找到映射的方案，从继承的父级方案中补充
		List<DynamicObject> needaddScheme = addSchemeIdFromParent(tarMembs, absentMappingSchemes, dimId);
		if (needaddScheme.size() > 0) {
			loadAll.addAll(needaddScheme);
		}
		List<DynamicObject> ignoreDyns = loadAll.stream().filter(d -> IGNORE.equals(d.getString("targmembnumber"))).collect(Collectors.toList());
		List<DynamicObject> otherDyns = loadAll.stream().filter(d -> !IGNORE.equals(d.getString("targmembnumber"))).collect(Collectors.toList());
		Map<String, List<Long>> result = new HashMap<>(tarMembs.size());
		otherDyns.forEach(l -> {
			List<Long> schemes = result.getOrDefault(l.getString("targmembnumber"), new ArrayList<>());
			schemes.add(l.getLong("schemeid"));
			result.put(l.getString("targmembnumber"), schemes);
		});
		//用户忽略的映射维度，单独验证
		Map<String, List<Long>> resultIgnore = new HashMap<>(tarMembs.size());
		ignoreDyns.forEach(l -> {
			List<Long> schemes = resultIgnore.getOrDefault(l.getString("srcmembnumber"), new ArrayList<>());
			schemes.add(l.getLong("schemeid"));
			resultIgnore.put(l.getString("srcmembnumber"), schemes);
		});

		return Pair.onePair(result, resultIgnore);
	}

	/**
	 * Returns the ids of the dimension maps that target dimId in the given schemes, and a map from
	 * public mapping id to the owning scheme. The public-mapping switch is read from the model of
	 * the first scheme and then applied to all of them. If two schemes use the same public
	 * mapping, the later row overwrites the earlier.
	 */
	public static Pair<Set<Long>, Map<Long, Long>> getDimAndSetPair(Collection<Long> schemeIds, Long dimId) {
		QFBuilder qfb = new QFBuilder();
		qfb.add("scheme", "in", schemeIds);
		qfb.add("isdimmaptargentry.tagdimension", "=", dimId);
		DynamicObjectCollection dimMap = QueryServiceHelper.query("bcm_isdimmap", "id, scheme, pubmappingid", qfb.toArray());
		Set<Long> dimmapids = new HashSet<>(schemeIds.size());
		Map<Long, Long> setSchemeMap = new HashMap<>(schemeIds.size());

		// 未启用映射设置时不读取公共映射
		boolean enable = false;
		if (schemeIds.size() > 0) {
			enable = checkMappingSetEnable(schemeIds.stream().findFirst().get(), 0);
		}


		for (DynamicObject d : dimMap) {
			dimmapids.add(d.getLong("id"));
			if (d.getLong("pubmappingid") != 0 && enable) {
				// key为公共映射ID，value为当前方案ID
				setSchemeMap.put(d.getLong("pubmappingid"), d.getLong("scheme"));
			}
		}
		return Pair.onePair(dimmapids, setSchemeMap);
	}

	/**
	 * 补充公共映射，单个映射中已存在的成员不再加入
	 *
	 * @param loadAll
	 * @param setSchemeMap
	 * @param tarMembs
	 * @param dimNum
	 */
	public static void addPubMapping(List<DynamicObject> loadAll, Map<Long, Long> setSchemeMap, List<String> tarMembs, String dimNum) {
		if (setSchemeMap.size() == 0) {
			return;
		}
		QFBuilder qfb = new QFBuilder();
		qfb.add("pubmappingid", "in", setSchemeMap.keySet());
		qfb.add("targmembnumber", "in", tarMembs);
		DynamicObjectCollection load = QueryServiceHelper.query("bcm_issinglemap", "schemeid,pubmappingid,srcmembnumber,targmembnumber,targmembid", qfb.toArray());
		for (DynamicObject obj : load) {
			obj.set("schemeid", setSchemeMap.get(obj.getLong("pubmappingid")));
		}
		// false:来源，true:目标
		boolean is4Dim = checkIs4Dim(dimNum);
		// The existing keys are computed once before appending, so public rows are checked only
		// against rows already in loadAll, not against each other.
		Pair<Set<String>, Set<String>> existNumPair = getExistNum(loadAll);
		for (DynamicObject obj : load) {
			String tar = obj.getLong("schemeid") + obj.getString("targmembnumber");
			String src = obj.getLong("schemeid") + obj.getString("srcmembnumber");
			// 单个映射存在的目标成员维度，公共映射失效
			if (is4Dim) {
				if (!existNumPair.p1.contains(tar)) {
					loadAll.add(obj);
				}
			}
			// 单个映射存在的来源成员维度，公共映射失效
			else {
				if (!existNumPair.p2.contains(src)) {
					loadAll.add(obj);
				}
			}
		}
	}

	private static Pair<Set<String>, Set<String>> getExistNum(List<DynamicObject> loadAll) {
		Set<String> tarSet = new HashSet<>(16);
		Set<String> srcSet = new HashSet<>(16);
		for (DynamicObject obj : loadAll) {
			tarSet.add(obj.getLong("schemeid") + obj.getString("targmembnumber"));
			srcSet.add(obj.getLong("schemeid") + obj.getString("srcmembnumber"));
		}
		return Pair.onePair(tarSet, srcSet);
	}


	/**
	 * 实体、年、期间、币种维度按目标成员判断
	 * @param dimNum
	 * @return
	 */
	public static boolean checkIs4Dim(String dimNum) {
		return DimTypesEnum.ENTITY.getNumber().equals(dimNum)
				|| DimTypesEnum.YEAR.getNumber().equals(dimNum)
				|| DimTypesEnum.PERIOD.getNumber().equals(dimNum)
				|| DimTypesEnum.CURRENCY.getNumber().equals(dimNum);
	}

	/**
	 * Replaces the caller's list with one scheme id per single-map row on the dimension whose
	 * target is tarMemb, "IGNORE" or "*". Repeats are possible, and schemes without such a row
	 * drop out.
	 */
	public static void filterIdSingleMapMems(Long dimId, List<Long> schemeIds, String tarMemb) {
		QFBuilder qfb = new QFBuilder();
		qfb.add("scheme", "in", schemeIds);
		qfb.add("isdimmaptargentry.tagdimension", "=", dimId);
		DynamicObject[] dimmap = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qfb.toArray());
		Set<Long> dimmapids = new HashSet<>(schemeIds.size());
		Arrays.stream(dimmap).forEach(d -> dimmapids.add(d.getLong("id")));
		qfb.clear();
		qfb.add("schemeid", "in", schemeIds);
		qfb.add("dimmapid", "in", dimmapids);

		List<String> tarMembs = new ArrayList<>();
		tarMembs.add(IGNORE);
		tarMembs.add(ALL);
		tarMembs.add(tarMemb);

		qfb.add("targmembnumber", "in", tarMembs);
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid,srcmembnumber,targmembnumber,targmembid", qfb.toArray());
		List<Long> ids = new ArrayList<>(10);
		for (DynamicObject obj : load) {
			// Objects loaded this way hold schemeid as a referenced object, so the id is read from
			// it.
			ids.add(obj.getDynamicObject("schemeid").getLong("id"));
		}
		schemeIds.clear();
		schemeIds.addAll(ids);
	}


	/**
	 * 查询组织的汇总集合
	 *
	 * @param modelId      对应模型ID
	 * @param scenarioId   对应场景ID
	 * @param yearId       对应年度ID
	 * @param periodId     对应期间ID
	 * @param orgs         待检查的组织集合
	 * @return 流程已提交的组织列表
	 */
	public static Set<Long> getMergeECFlowstatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Long... orgs) {
		// Organizations missing from the status map are not returned; only those whose flow state
		// reports submitted are.
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, Arrays.asList(orgs), scenarioId, yearId, periodId);

		return mcStatusMap.entrySet().stream()
				.filter(e -> e.getValue().getFlow().isSubmit())
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());

	}

	/**
	 * 获取已归档的合并组织
	 *
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgs
	 * @return
	 */
	public static Set<Long> getMergeECFlowArchiveStatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Long... orgs) {
		// Same lookup as above, keeping the organizations whose flow state reports archived.
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, Arrays.asList(orgs), scenarioId, yearId, periodId);

		return mcStatusMap.entrySet().stream()
				.filter(e -> e.getValue().getFlow().isArchive())
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the dimension-map id of a single relation whose source item number is "Currency" and
	 * whose target item number is not "Currency". If several exist, the last one visited wins; if
	 * none, 0.
	 */
	public static Long getDefinedToCurrencyMap(IIntegrateContext _ctx) {
		Recorder<Long> result = new Recorder<Long>(0l);
		Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> mapPair = _ctx.getMappedRelation().getSingleMappedRelationPair();
		mapPair.rowMap().forEach(
				(src, map) -> {
					if (src.getNumber().equals("Currency")) {
						map.forEach(
								(target, v) -> {
									if (!target.getNumber().equals("Currency")) {
										result.setRecord(v.getDimMappedId());
									}
								}
						);
					}
				}
		);
		return result.getRecord();
	}

	public static Pair<Set<String>, Set<String>> getBaseEntity(IIntegrateContext _ctx) {
		// Computed once per context and cached under "baseEntity"; later calls return the cached
		// pair without querying.
		if (_ctx.getCustomParam("baseEntity") == null) {
			QFBuilder builder = new QFBuilder("scheme", "=", _ctx.getSchema().p1);
			// The six fixed dimension numbers are excluded; of the rest, comassist1 and comassist2
			// go to the second set and everything else to the first.
			builder.add("number", "not in", new String[]{"AccountBookType", "AccountView", "ChangeType", "Currency", "Entity", "Period"});
			DynamicObjectCollection col = QueryServiceHelper.query("bcm_isbaseentlist", "number", builder.toArray());
			Set<String> asstDim = new HashSet<>(16);
			Set<String> commonDim = new HashSet<>(16);
			col.forEach(e -> {
				String number = e.getString("number");
				if ("comassist1".equals(number) || "comassist2".equals(number)) {
					commonDim.add(number);
				} else {
					asstDim.add(number);
				}
			});
			_ctx.putCustomParam("baseEntity", Pair.onePair(asstDim, commonDim));
		}
		return (Pair<Set<String>, Set<String>>) _ctx.getCustomParam("baseEntity");
	}

	/**
	 * Collects the source items of single relations that are not mapped to the Entity target and
	 * that appear in the scheme's base-entity sets. They are split into assistant and common sets,
	 * the same way getBaseEntity splits them.
	 */
	public static Pair<Set<String>, Set<String>> getAsstInSingle(IIntegrateContext _ctx) {
		Pair<Set<String>, Set<String>> baseEntity = getBaseEntity(_ctx);
		Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> mapPair = _ctx.getMappedRelation().getSingleMappedRelationPair();
		Set<MappedDimItem> itemSet = mapPair.rowKeySet();
		Set<String> asstInSingle = new HashSet<>(16);
		Set<String> commonInSingle = new HashSet<>(16);
		for (MappedDimItem item : itemSet) {
			Recorder<Boolean> isEntity = new Recorder<>(false);
			mapPair.rowMap().get(item).forEach(
					(k, v) -> {
						if (DimTypesEnum.ENTITY.getNumber().equals(k.getNumber())) {
							isEntity.setRecord(true);
						}
					}
			);
			if (!isEntity.getRecord()) {
				if (baseEntity.p1.contains(item.getNumber())) {
					asstInSingle.add(item.getNumber());
				} else if (baseEntity.p2.contains(item.getNumber())) {
					commonInSingle.add(item.getNumber());
				}
			}
		}
		return Pair.onePair(asstInSingle, commonInSingle);
	}

	/**
	 * Classifies the source dimensions used by one mapped row into the assistant and common
	 * base-entity sets.
	 */
	public static Pair<Set<String>, Set<String>> getAsstInCombo(MappedRow mappedRow, IIntegrateContext _ctx) {
		Pair<Set<String>, Set<String>> baseEntity = getBaseEntity(_ctx);
		Set<String> asstInCombo = new HashSet<>(16);
		Set<String> commonInCombo = new HashSet<>(16);
		mappedRow.srcMappediterator().forEachRemaining(
				s -> {
					String dimNum = s.getValue().getMappedDim().getNumber();
					if (baseEntity.p1.contains(dimNum)) {
						asstInCombo.add(dimNum);
					} else if (baseEntity.p2.contains(dimNum)) {
						commonInCombo.add(dimNum);
					}
				}
		);

		return Pair.onePair(asstInCombo, commonInCombo);
	}

	/**
	 * Classifies the dimensions that carry source default values into the assistant and common
	 * base-entity sets.
	 */
	public static Pair<Set<String>, Set<String>> getAsstInSrcDef(IIntegrateContext _ctx) {
		Pair<Set<String>, Set<String>> baseEntity = getBaseEntity(_ctx);
		Set<String> asstInSrcDef = new HashSet<>(16);
		Set<String> commonInSrcDef = new HashSet<>(16);
		Map<Object, DimMappedRelation.DimAndDefValRela> srcDefMap = _ctx.getSourceDefaultValsMap();
		for (DimMappedRelation.DimAndDefValRela valRela : srcDefMap.values()) {
			if (baseEntity.p1.contains(valRela.getDimItem().getNumber())) {
				asstInSrcDef.add(valRela.getDimItem().getNumber());
			} else if (baseEntity.p2.contains(valRela.getDimItem().getNumber())) {
				commonInSrcDef.add(valRela.getDimItem().getNumber());
			}
		}
		return Pair.onePair(asstInSrcDef, commonInSrcDef);
	}

	public static Set<String> getAsstInAll(Set<String> inCombo, Set<String> inSingle, Set<String> inSrcDef) {
		// Adds into and returns the inCombo set itself, so the caller's set is changed.
		inCombo.addAll(inSingle);
		inCombo.addAll(inSrcDef);
		return inCombo;
	}

	/**
	 * Restricts fetch types to the scheme's source product. When the mapping is single-currency or
	 * reads from the middle library, the twelve listed foreign-currency and all-currency amount
	 * types are removed.
	 */
	public static QFilter getFetchTypeFilter(DynamicObject scheme) {
		MappingService context = new MappingService(scheme);
		QFilter filter = new QFilter("product", "=", scheme.getString("issrc.number"));
		if (!context.isMultiCurrency() || context.isFromMidLib()) {
			filter.and("number", "not in", new String[]{"beginfor", "creditfor", "debitfor", "endfor", "yearcreditfor", "yeardebitfor", "beginall", "creditall", "debitall", "endall", "yearcreditall", "yeardebitall"});
		}
		return filter;
	}


	/**
	 * Ids of the model's organizations flagged isexchangerate "1", as a list; getRateOrgIdSet
	 * returns the same ids as a set.
	 */
	public static List<Long> getRateOrgIdList(Long modelId) {
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id",
				new QFilter("model", "=", modelId)
						.and("isexchangerate", "=", "1").toArray());
		List<Long> rateOrgIdList = new ArrayList<>(10);
		dynamicObjects.forEach(dynamicObject -> rateOrgIdList.add(dynamicObject.getLong("id")));
		return rateOrgIdList;
	}

	public static Set<Long> getRateOrgIdSet(Long modelId) {
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id",
				new QFilter("model", "=", modelId)
						.and("isexchangerate", "=", "1").toArray());
		Set<Long> rateOrgIdSet = new HashSet<>(10);
		dynamicObjects.forEach(dynamicObject -> rateOrgIdSet.add(dynamicObject.getLong("id")));
		return rateOrgIdSet;
	}

	/**
	 * Takes the first dimension map of the scheme whose target dimension's member entity is the
	 * currency tree, and registers all its target currencies on intEntity. Then it drops from
	 * intEntity's rate currencies every currency not found in bcm_dsmddata for the organization
	 * number. Without such a map the id stays 0.
	 */
	public static void saveRateSchemeCurrency2IntEntity(IntegrateEntity intEntity, long schemeId, String orgNum) {
		Long dimMapId = 0L;
		DynamicObjectCollection dimmapidDateSet = QueryServiceHelper.query("bcm_isdimmap", "id,isdimmaptargentry.tagdimension",
				new QFilter("scheme.id", "=", schemeId).toArray());
		for (DynamicObject dynamicObject : dimmapidDateSet) {
			// The query returns one row per target entry, so a map with several target entries is
			// tested once per entry.
			long tarDimId = dynamicObject.getLong("isdimmaptargentry.tagdimension");
			if (DimEntityNumEnum.getEntieyNumByNumber(MemberReader.getDimensionNumById(tarDimId)).equals("bcm_currencymembertree")) {
				dimMapId = dynamicObject.getLong("id");
				break;
			}
		}
		//设置币种信息
		DynamicObjectCollection currencyDataSet = QueryServiceHelper.query("bcm_issinglemap", "targmembid, targmembnumber",
				new QFilter("dimmapid", "=", dimMapId).toArray());
		currencyDataSet.forEach(curObj -> intEntity.addRateOrgSchemeCurrencyPair(curObj.getLong("targmembid"), curObj.getString("targmembnumber")));

		//集成中来源组织的汇率币种
		DynamicObjectCollection mdDataCurSet = QueryServiceHelper.query("bcm_dsmddata", "currency", new QFilter("entity", "=", orgNum).toArray());
		HashSet<String> curSet = new HashSet<>(16);
		mdDataCurSet.forEach(dynamicObject1 -> curSet.add(dynamicObject1.getString("currency")));

		List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
		int j = currency4Rate.size();
		// Iterates backwards so removing an element does not shift the indexes still to be
		// visited.
		for (int i = j - 1; i >= 0; i--) {
			if (!curSet.contains(currency4Rate.get(i).p2))
				currency4Rate.remove(currency4Rate.get(i));
		}
	}

	/**
	 * Appends the model's exchange-rate organizations, fully loaded with the listed fields, to the
	 * given collection.
	 */
	public static void addExchangeRateOrg(DynamicObjectCollection doc, Long modelid) {
		QFilter qFilter = new QFilter("model", "=", modelid).and("isexchangerate", "=", '1');
		DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_entitymembertree",
				"id,name,number,parent,isleaf,storagetype,orgcode,currency,model,longnumber,copyfrom.id",
				qFilter.toArray());
		Collections.addAll(doc, objects);
	}

	/**
	 * Deletes the exchange-rate records of one organization for the model, scenario, period and
	 * year held by intEntity.
	 */
	public static void deleteRateManagement(IntegrateEntity intEntity, long orgId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", intEntity.getModel().p1);
		qfBuilder.add("entity", "=", orgId);
		qfBuilder.add("scene", "=", intEntity.getScene().p1);
		qfBuilder.add("period", "=", intEntity.getPeriod().p1);
		qfBuilder.add("fy", "=", intEntity.getYear().p1);
		DeleteServiceHelper.delete("bcm_exchagerate", qfBuilder.toArray());
	}

	/**
	 * 指定维度和成员清除olap中的数据
	 *
	 * @param modelNumber   模型编码
	 * @param dimMembers    被清除数据的维度成员集合
	 */
	public static void clearOlapData(String modelNumber, Map<String, Set<String>> dimMembers) {
		RunScriptBuilder run = new RunScriptBuilder(modelNumber);
		String selectDim = DimEntityNumEnum.YEAR.getNumber();
		String oneDimNum;
		Set<String> oneDimNumValues;
		if (dimMembers.get(selectDim) == null) {
			Map.Entry<String, Set<String>> oneDimMember = dimMembers.entrySet().iterator().next();
			oneDimNum = oneDimMember.getKey();
			oneDimNumValues = oneDimMember.getValue();
		} else {
			oneDimNum = selectDim;
			oneDimNumValues= dimMembers.get(selectDim);
		}
		dimMembers.forEach((dimNum,members)->{
			// Case-insensitive, so the picked dimension is excluded from the scope even if its key
			// differs in case.
			if(!dimNum.equalsIgnoreCase(oneDimNum)){
				run.addDimensionScope(dimNum, members.toArray(new String[] {}));
			}
		});

		oneDimNumValues.forEach(memNum->{
			run.appendV(PairList.newWithParam(oneDimNum, memNum));
			run.appendEqualSign();
			run.appendStr(null);
			run.setSourceEnum(OlapSourceEnum.I1);
			run.endRunExpress();
		});
		run.runScript();
	}

	/**
	 * Model administrators skip the check. Otherwise each dimension/member pair fails when either
	 * the member permission or the member-class permission is NOPERM, and failures are joined as
	 * "dim|member" with commas. Example: only Account/A1 denied gives "Account|A1". The result is
	 * null when nothing failed.
	 */
	public static String checkDimMemberPerm(Map<String,String>commonMember,Long modelId){
		boolean modelManage = MemberPermHelper.isModelAdmin(modelId);
		StringBuilder noPremMember = new StringBuilder();
		// 校验维度成员权限
		if(!modelManage){
			commonMember.forEach((dimNumber,memNumber)->{
				if (PermEnum.NOPERM == getMemePerm(modelId, dimNumber, memNumber)
						|| PermEnum.NOPERM == getMemeClassPerm(modelId, dimNumber, memNumber)){
					noPremMember.append(dimNumber).append("|").append(memNumber).append(",");
				}
			});
		}
		if (noPremMember.length() > 0){
			// Removes the trailing comma added after the last pair.
			return noPremMember.substring(0,noPremMember.length()-1);
		}
		return null;
	}

	/**
	 * Reads the member's permission control type from a permission cache built for the model and
	 * the dimension id resolved from its number.
	 */
	public static PermEnum getMemePerm(Long modelId, String dimNumber, String member) {
		Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
		MembPermCacheItem permCache = new MembPermCacheItem(modelId, dimId);
		return permCache.getMembPermControlType(dimNumber, member);
	}

	public static PermEnum getMemeClassPerm(Long modelId, String dimNumber, String member) {
		MemPermClassCacheManager memPermClass = new MemPermClassCacheManager(modelId);
		return memPermClass.getMemPermClassType(dimNumber, member);
	}

	/**
	 * For each single relation targeting Entity, finds the source organization of the context
	 * organization. An explicit mapping supplies its number; a wildcard mapping means the
	 * organization's own number. A same-dimension source is resolved by loading its id. A
	 * different source dimension calls the scheme's custom service, whose returned map is merged
	 * into the result. Later relations overwrite earlier ones. The result must contain both orgid
	 * and orgnumber.
	 */
	public static Map<String,Object> getSrcOrgProfitCenter(IIntegrateContext _ctx, SingleMapModel singleMapModel){
		Map<String, Object> srcOrgMap = new HashMap<>(4);
		// 目标集合
		String tarDimNum = DimTypesEnum.ENTITY.getNumber();
		List<DimMappedRelation.SingleDimRelationPair> entity2Pairs = _ctx.getMappedRelation().getTarDim2Pairs().get(tarDimNum);
		// The failure of the custom service, reported when no pair yields the org.
		String serviceErrMsg = null;
		// 根据目标数据，查找对应的来源集合
		for(DimMappedRelation.SingleDimRelationPair pair : entity2Pairs){
			String srcOrgNum = "";
			String srcDimNum = pair.getSourceDimItem().getDimItem().getNumber();
			Pair<Long, String> pairSrc = singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, _ctx.getOrg().p2);
			if(pairSrc == null){
				Pair<Long, String> pairMatchAll = singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, ALL);
				// A wildcard source mapping passes the organization number through unchanged.
				if(pairMatchAll != null){
					srcOrgNum = _ctx.getOrg().p2;
				}
			}else{
				srcOrgNum = pairSrc.p2;
			}
			DynamicObject srcMemDyn = null;
			Map<String, Object> srcProfitCenter = null;
			if(kd.bos.util.StringUtils.isNotEmpty(srcOrgNum)){
				String formId = pair.getSourceDimItem().getDimItem().getEntityNumb();
				// 目标集合对应的来源集合，且数据相同
				if(tarDimNum.equals(srcDimNum)){
					srcMemDyn = BusinessDataServiceHelper.loadSingle(formId, "id", new QFilter[]{new QFilter("number", "=", srcOrgNum)});
				}
				// 目标集合对应的来源集合，且数据不相同
				else{
					DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, customservice", new QFilter[]{new QFilter("id", "=", _ctx.getSchema().p1)});
					// 获取集成方案
					DynamicObject service = schemeDyn.getDynamicObject("customservice");
					if (service == null) {
						// A different source dimension requires a custom service on the scheme;
						// without one the whole call fails at once.
						throw new KDBizException(ResManager.loadKDString("未获取到定制服务，请检查方案设置。", "IntegrationUtil_3", "fi-bcm-business"));
					}
					// 获取定制服务配置
					ISCustomServiceConfig serviceConfig = new ISCustomServiceConfig(service.getString("cloudid"), service.getString("appid"),
							service.getString("number"), service.getString("method"), service.getString("classpath"));
					Map<String, Object> param = new HashMap<>(4);
					param.put("formId", formId);
					param.put("dimNumber", srcDimNum);
					param.put("memberNumberStr", srcOrgNum);

					try {
						// A class path, when configured, selects the class-path invocation;
						// otherwise the service is called by service name.
						if (kd.bos.util.StringUtils.isNotEmpty(serviceConfig.getClazzPath())) {
							srcProfitCenter = (Map<String, Object>) MsServiceHelper.invokeBizServiceByGivenClassPath(serviceConfig.getCloudId(),
									serviceConfig.getAppId(), serviceConfig.getClazzPath(), serviceConfig.getService(),
									serviceConfig.getMethod(), new Object[]{param});
						} else {
							srcProfitCenter = (Map<String, Object>) MsServiceHelper.invokeService(serviceConfig.getCloudId(),
									serviceConfig.getAppId(), serviceConfig.getService(), serviceConfig.getMethod(),
									new Object[]{param});
						}
					}
					catch (Exception e){
						serviceErrMsg = String.format(ResManager.loadKDString("未获取到%s对应的核算组织，请检查。", "IntegrationUtil_4", "fi-bcm-business"), srcOrgNum);
						log.error(serviceErrMsg, e);
					}
				}
			}
			// A relation that produced neither a member nor a service result is skipped.
			if(srcMemDyn == null && srcProfitCenter == null){
				continue;
			}
			// 校验是否为忽略映射
			Pair<Long, String> ignorePair = singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, IGNORE);
			if (ignorePair != null) {
				String ignoreOrg = ignorePair.p2;
				// Rejects the integration when the resolved source organization is the one mapped
				// to IGNORE.
				if (ignoreOrg.equals(srcOrgNum)) {
					throw new KDBizException(String.format(ResManager.loadKDString("集成选择的组织“%s”映射目标为IGNORE，无需集成。", "GLBalanceDataProvider_6", "fi-bcm-business", new Object[0]),_ctx.getOrg().p2));
				}
			}
			// 来源集合id
			if(tarDimNum.equals(srcDimNum)) {
				srcOrgMap.put(ORGID, srcMemDyn.getLong("id"));
				srcOrgMap.put(ORGNUMBER, srcOrgNum);
			}else{
				srcOrgMap.putAll(srcProfitCenter);
			}
		}
		// 校验是否存在数据
		if(srcOrgMap.get(ORGID) == null || srcOrgMap.get(ORGNUMBER) == null){
			if (serviceErrMsg != null) {
				throw new KDBizException(serviceErrMsg);
			}
			throw new KDBizException(String.format(ResManager.loadKDString("集成选择的组织“%s”没有维护在维度成员映射中。", "GLBalanceDataProvider_0", "fi-bcm-business", new Object[0]),_ctx.getOrg().p2));
		}
		return srcOrgMap;
	}


	/**
	 * Posts the model's number, name and filter as JSON to the remote model's olapData endpoint,
	 * with the login token in the accessToken header. The method returns the "dataList" entry of
	 * the response data. An unsuccessful response or any failure along the way is rethrown as a
	 * system-error KDException.
	 */
	public static Map<String, Object> getOtherSourceOlapData(DynamicObject ngModel, Map<String, Object> filter, Boolean isWithName) {
		String userUrl = ngModel.getString("userurl");
		Map<String, Object> params = new HashMap<>(4);
		params.put("modelShowNumber", ngModel.getString("number"));
		params.put("modelName", ngModel.getString("name"));
		params.put("filter", filter);
		if (isWithName) {
			params.put("isWithName", "1");
		}
		try {
			String loginToken = getLoginToken(ngModel);
			Map<String, String> requestHeader = new HashMap(2);
			requestHeader.put("accessToken", loginToken);
			String fullUrl = userUrl + "/kapi/app/cm/olapData";
			String paramStr = JSON.toJSONString(params);
			log.info("ModelDataProvider queryOlap fullUrl:" + fullUrl + ", begin:");
			String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
			ApiResult res = (ApiResult) JSON.parseObject(response, ApiResult.class);
			if (!res.getSuccess()) {
				throw new Exception(res.getMessage());
			} else {
				log.info("ModelDataProvider olap fullUrl:" + fullUrl + ", begin:");
				return (Map)((Map)res.getData()).get("dataList");
			}
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError, new Object[]{ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)});
		}
	}

	/**
	 * Adds the model number to the caller's params map, then posts it to the remote
	 * extdimensionInfo endpoint. The response data is returned as a list of maps. An unsuccessful
	 * response throws KDException, and I/O errors propagate.
	 */
	public static List<Map<String, Object>> getOtherSourceExDimData(DynamicObject ngModel, Map<String, Object> params) throws IOException {
		params.put("modelnumber", ngModel.getString("number"));
		String loginToken = getLoginToken(ngModel);
		Map<String, String> requestHeader = new HashMap(2);
		requestHeader.put("accessToken", loginToken);
		String userUrl = ngModel.getString("userurl");
		String fullUrl = userUrl + "/kapi/app/cm/extdimensionInfo";
		String paramStr = JSON.toJSONString(params);
		log.info("ModelDataProvider exdimensionInfo fullUrl:" + fullUrl + ", begin:");
		String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
		ApiResult res = (ApiResult)JSON.parseObject(response, ApiResult.class);
		if (!res.getSuccess()) {
			throw new KDException(res.getMessage());
		} else {
			log.info("ModelDataProvider exdimensionInfo fullUrl:" + fullUrl + ", begin:");
			return (List)res.getData();
		}
	}

	/**
	 * Decrypts the stored password with KAESEncrypter and reads the data-center reference, which
	 * may be stored as a loaded object or a bare id. Token creation with the data-center record is
	 * delegated to DimMappingHelper.
	 */
	public static String getLoginToken(DynamicObject ngModel) {
		String phoneNumber = ngModel.getString("phonenumber");
		String passWord = ngModel.getString("password");
		KAESEncrypter ken = new KAESEncrypter();
		String pw = ken.decode(passWord);
		Long tdpdatacenterId = null;
		Object tdpdatacenterObj = ngModel.get("tdpdatacenterid");
		if (tdpdatacenterObj instanceof DynamicObject) {
			tdpdatacenterId = ((DynamicObject)tdpdatacenterObj).getLong("id");
		} else if (tdpdatacenterObj instanceof Long) {
			tdpdatacenterId = (Long)tdpdatacenterObj;
		}

		DynamicObject tdpdatacenter = QueryServiceHelper.queryOne("bcm_tdp_datacenter", "appid, password, address, datasource", new QFilter[]{new QFilter("id", "=", tdpdatacenterId)});
		return DimMappingHelper.getLoginTokenWithPass(phoneNumber, pw, tdpdatacenter);
	}

	/**
	 * Replaces all initialization rules of the scheme: deletes the existing ones, then inserts one
	 * row per string, with type "1" and ordernum equal to its list index. Both happen in one new
	 * transaction, so a failure rolls back the delete too. returnData must be a List<String>; null
	 * leaves the existing rules untouched.
	 */
	public static void saveIniRule(Object returnData, Long schemeId) {
		if (returnData == null) {
			return;
		}
		QFilter qf = new QFilter("scheme", "=", schemeId);
		TXHandle tx = TX.requiresNew();
		try{
			DeleteServiceHelper.delete("bcm_iniruledata", new QFilter[]{qf});
			DynamicObject saveData = null;
			List<String> dataList = (List<String>)returnData;
			DynamicObject[] doArr = new DynamicObject[dataList.size()];
			long userId = Long.parseLong(RequestContext.get().getUserId());
			Date date = new Date();
			for(int i = 0; i < dataList.size(); ++i) {
				saveData = BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
				saveData.set("scheme", schemeId);
				saveData.set("type", "1");
				saveData.set("value", dataList.get(i));
				saveData.set("ordernum", i);
				saveData.set("creater", userId);
				saveData.set("createdate", date);
				saveData.set("modifier", userId);
				saveData.set("modifydate", date);
				doArr[i] = saveData;
			}
			SaveServiceHelper.save(doArr);
		} catch (Exception e) {
			tx.markRollback();
			throw new KDBizException(e.toString());
		} finally {
			if (tx != null) {
				tx.close();
			}

		}
	}

	/**
	 * Resolves the dimension id from its number and returns the first non-null cached dimension
	 * object, or null.
	 */
	public static DynamicObject getDimPair(Long modelId, String dimtype) {
		long dimId = MemberReader.getDimensionIdByNum(modelId,dimtype);
		Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(new Long[]{dimId}, "bcm_dimension");
		for (DynamicObject dynamicObject : dimMap.values()) {
			if (dynamicObject != null){
				return dynamicObject;
			}
		}
		return null;

	}


	/**
	 * Returns a fixed sample general-ledger response: "getSuccess" true and "getData" holding one
	 * balance record serialized as a JSON array string.
	 */
	public static Map<String, Object> getGLReturn() {
		Map<String, Object> glMap = new HashMap<>();
		glMap.put("getSuccess", true);
		Map<String, Object> data = new HashMap<>();
		data.put("account", "1121");
		data.put("debitlocal", 100);
		data.put("creditlocal", 200);
		data.put("local", 100);
		data.put("for", 100);
		Map<String, Map<String, String>> assgrp = new HashMap<>(16);
		Map<String, String> member = new HashMap<>(16);
		member.put("number", "aaaaa");
		member.put("name", "bbbbb");
		assgrp.put("0005", member);
		data.put("assgrp", assgrp);
		List list = new ArrayList();
		list.add(data);
		try {
			glMap.put("getData", JSONUtils.toString(list));
			return glMap;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Map<String, Object> getGLReportReturnData(){
		String glReturnData = "{\"dt\":{\"orgUnit1\":{\"162\":{\"rt\":1,\"dl\":[[{\"E7\":{\"v\":\"123\"},\"D7\":{\"t\":\"检测认证业务收入\"},\"C7\":{\"t\":\"6001.23\"},\"B7\":{\"t\":\"示例甲单位分部\"}},{\"E8\":{\"v\":\"123\"},\"D8\":{\"t\":\"代理业务负债\"},\"C8\":{\"t\":\"2314\"},\"B8\":{\"t\":\"示例乙单位\"}},{\"E9\":{\"v\":\"123\"},\"D9\":{\"t\":\"营业外收入_其他\"},\"C9\":{\"t\":\"6301.99\"},\"B9\":{\"t\":\"示例丙单位\"}},{\"B10\":{\"t\":\"示例甲单位\"},\"D10\":{\"t\":\"检测认证业务收入\"},\"C10\":{\"t\":\"6001.23\"},\"E10\":{\"v\":\"123\"}}]]}}}}";
		// Parses a fixed JSON text into a fastjson object, which is itself a Map.
		return JSON.parseObject(glReturnData);
	}


	/**
	 * The end time is taken before any check, so only the interval up to entry is measured. The
	 * message is appended under "org + scheme + currency numbers + timeUser" in the context's
	 * "servicefailMsg" map, so repeated calls accumulate one message per call. Nothing happens
	 * when the context or that map is absent.
	 */
	public static void addTimeUse(IIntegrateContext _ctx, Long startTime, String interfaceName){
		Long endTime = System.currentTimeMillis();
		if(_ctx == null){
			return;
		}
		Map<String, String> servicefailMsg = (Map<String, String>) _ctx.getCustomParam("servicefailMsg");
		if (servicefailMsg == null) {
			return;
		}
		String serviceSchemeKey = _ctx.getOrg().p2 + _ctx.getSchema().p2 + _ctx.getCurrency().p2;
		String useStr = String.format(ResManager.loadKDString("调用接口:[%1$s],耗时[%2$s]毫秒;", "IntegrationNewServiceHelper_18", "fi-bcm-business", new Object[0]), interfaceName, (endTime - startTime));
		String timeUserKey = serviceSchemeKey + "timeUser";
		servicefailMsg.put(timeUserKey, (servicefailMsg.get(timeUserKey) == null ? "" : servicefailMsg.get(timeUserKey)) + useStr);
	}

	/**
	 * Builds a key from four source members separated by "@", with "null" for a missing member. An
	 * empty or missing ReClassParam becomes "1", so a row with only book type "01" yields
	 * "01@null@null@1".
	 */
	public static String getMappedKey(MappedRow row) {
		String bookType = getSrcMember(row.getSrcMapped().get("AccountBookType"));
		String accountTable = getSrcMember(row.getSrcMapped().get("AccountTable"));
		String orgView = getSrcMember(row.getSrcMapped().get("OrgView"));
		String reClassParam = getSrcMember(row.getSrcMapped().get("ReClassParam"));
		if (StringUtils.isEmpty(reClassParam) || NULL.equals(reClassParam)) {
			reClassParam = "1";
		}
		return bookType + SPLIT + accountTable + SPLIT + orgView + SPLIT + reClassParam;
	}

	private static String getSrcMember(MappedSourceItem item) {
		if (item == null || kd.fi.bcm.fel.common.StringUtils.isEmpty(item.getNumber())) {
			return NULL;
		}
		return item.getNumber();
	}


	/**
	 * Outside the single-scene case, or for dimensions other than the five handled, the defaults
	 * are returned unchanged. Otherwise only the first default whose number equals the context's
	 * member for that dimension is returned, giving a list of zero or one element.
	 */
	public static List<MappedDefaultVal> getDefValue(List<MappedDefaultVal> defVals, String dim, boolean isSingleScene, IIntegrateContext _ctx) {
		if (!isSingleScene) {
			return defVals;
		}

		List<MappedDefaultVal> res = new ArrayList<>(16);
		String dimStr = null;
		if ("Entity".equals(dim)) {
			dimStr =  _ctx.getOrg().p2;
		} else if ("Scenario".equals(dim)) {
			dimStr =  _ctx.getScene().p2;
		} else if ("Year".equals(dim)) {
			dimStr =  _ctx.getFy().p2;
		} else if ("Period".equals(dim)) {
			dimStr =  _ctx.getPeriod().p2;
		} else if ("Currency".equals(dim)) {
			dimStr =  _ctx.getCurrency().p2;
		}
		if (dimStr == null) {
			return defVals;
		}
		for (MappedDefaultVal defVal : defVals) {
			if (dimStr.equals(defVal.getNumber())) {
				res.add(defVal);
				break;
			}
		}
		return res;
	}

	/**
	 * True when the scheme's source system number equals any of the given product numbers; false
	 * when the context has no scheme or the scheme is not found.
	 */
	public static boolean intSingleScene(IIntegrateContext ctx, String... product) {
		Pair<Long, String> schema = ctx.getSchema();
		if (schema == null) {
			return false;
		}
		DynamicObject object = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", new QFilter[]{new QFilter("id", "=", schema.p1)});
		if (object == null) {
			return false;
		}
		for (String pro : product) {
			if (pro.equals(object.getString("issrc.number"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search returning the first matching position, or -1 when absent.
	 */
	public static int getIndexDim(String[] allDims, String dim) {
		for (int i = 0; i < allDims.length; i++) {
			if (dim.equals(allDims[i])) {
				return i;
			}
		}
		return -1;
	}

	public static String getLockDim(Long modelId) {
		// A lock dimension id of 0 means the model has none, so null is returned instead of a
		// number.
		long lockDim = DataLockHelper.getLockDim(modelId);
		if(lockDim == 0l){
			return null;
		}
		return MemberReader.getDimensionNumById(lockDim);
	}


	/**
	 * 查询锁定范围并判断数据是否已锁，已锁但无锁定信息时按已归档返回
	 *
	 * @param modelId
	 * @param sceneNum
	 * @param entity
	 * @param year
	 * @param period
	 * @param currency
	 * @param dimNum
	 * @return
	 */
	public static Pair<Boolean, List<Pair<String, String>>> getLockDim(Long modelId, String sceneNum, String entity, String year, String period, String currency, String dimNum) {
		Set<String> yearNums = new HashSet<>(16);
		yearNums.add(year);
		Set<String> periodNums = new HashSet<>(16);
		periodNums.add(period);
		Set<String> currencyNums = new HashSet<>(16);
		currencyNums.add(currency);
		// Every lock query covers exactly one year, one period and one currency.
		LockScope lockScope = LockScopeServiceHelper.queryLockScope(modelId, sceneNum, yearNums, periodNums, currencyNums);
		Pair<Boolean, List<Pair<String, String>>> lock = lockScope.isLock(year, period, currency, entity, dimNum);

		// A locked result with no detail list is turned into a one-item list holding the localized
		// archived label with an empty second part.
		if(lock.p1 && lock.p2 == null){
			List<Pair<String, String>> list = new ArrayList<>(16);
			Pair<String, String> resPair = Pair.onePair(ResManager.loadKDString("已归档", "MergeStatus_0", "fi-bcm-business"), "");
			list.add(resPair);
			return Pair.onePair(true, list);
		}
		return lock;
	}

	/**
	 * 按维度数组定位锁定维成员并校验是否已锁
	 *
	 * @param dims
	 * @param dimData
	 * @param lockDim
	 * @param warnRpt
	 * @param modelId
	 * @param sceneNum
	 * @param orgNum
	 * @param yearNum
	 * @param periodNum
	 * @param currencyNum
	 * @return
	 */
	public static boolean checkLock(String[] dims, String[] dimData, String lockDim, Map<String, String> warnRpt, Long modelId, String sceneNum, String orgNum, String yearNum, String periodNum, String currencyNum) {
		// The lock dimension's position in dims selects the member in dimData, so both arrays must
		// line up; no lock dimension or no warning map means no check.
		if (lockDim == null || warnRpt == null) {
			return false;
		}
		int index = -1;
		for (int i = 0; i < dims.length; i++) {
			if (lockDim.equals(dims[i])) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			return false;
		}
		return checkLock(lockDim, dimData[index], warnRpt, modelId, sceneNum, orgNum, yearNum, periodNum, currencyNum);
	}


	/**
	 * 校验锁定维成员是否已锁，已锁时记录锁定信息
	 * @param lockDim
	 * @param lockDimNum
	 * @param warnRpt
	 * @param modelId
	 * @param sceneNum
	 * @param orgNum
	 * @param yearNum
	 * @param periodNum
	 * @param currencyNum
	 * @return
	 */
	public static boolean checkLock(String lockDim, String lockDimNum, Map<String, String> warnRpt, Long modelId, String sceneNum, String orgNum, String yearNum, String periodNum, String currencyNum) {
		// On a lock, the reason is added to warnRpt via getLockMap before returning true.
		if (lockDim == null) {
			return false;
		}
		Pair<Boolean, List<Pair<String, String>>> lock = getLockDim(modelId, sceneNum, orgNum, yearNum, periodNum, currencyNum, lockDimNum);
		if (lock.p1) {
			getLockMap(warnRpt, lockDim, lockDimNum, lock.p2);
			return true;
		}
		return false;
	}

	/**
	 * 以锁定维和锁定维成员为key记录锁定信息，已存在则不再记录
	 *
	 * @param warnRpt
	 * @param lockDim
	 * @param dimDatum
	 * @param msg
	 */
	private static void getLockMap(Map<String, String> warnRpt, String lockDim, String dimDatum, List<Pair<String, String>> msg) {
		// Key "lockDim:member" ensures each locked member is reported once. The value joins every
		// message pair as "p1:p2;", so [("X", "")] becomes "X:;".
		String key = lockDim + ":" + dimDatum;
		if (warnRpt.containsKey(key)) {
			return;
		}
		StringBuilder sb = new StringBuilder(16);
		for (Pair<String, String> pair : msg) {
			sb.append(pair.p1).append(":").append(pair.p2).append(";");
		}
		warnRpt.put(key, sb.toString());
	}


	/**
	 * 按保存指令定位锁定维成员并校验是否已锁
	 *
	 * @param info
	 * @param allDims
	 * @param saveDimNums
	 * @param lockDim
	 * @param warnRpt
	 * @param modelId
	 * @param sceneNum    场景
	 * @param orgNum
	 * @param yearNum
	 * @param periodNum
	 * @param currencyNum 币种
	 * @return
	 */
	public static boolean checkLock(SaveCommandInfo info, List<String> allDims, String[] saveDimNums, String lockDim, Map<String, String> warnRpt, Long modelId, String sceneNum, String orgNum, String yearNum, String periodNum, String currencyNum) {
		// The lock-dimension member is taken from the save columns when lockDim is among allDims;
		// otherwise from the command's fixed dimensions. If it is in neither, the check passes.
		// The currency is resolved before either lookup.
		if (lockDim == null) {
			return false;
		}
		int index = -1;
		for (int i = 0; i < allDims.size(); i++) {
			if (lockDim.equals(allDims.get(i))) {
				index = i;
				break;
			}
		}
		currencyNum = getCurrncyNum(currencyNum, info, allDims, saveDimNums);

		if (index == -1) {
			List<FixedDimension> fixedDimensions = info.getFixedDimensions();
			for (FixedDimension fixd : fixedDimensions) {
				if (lockDim.equals(fixd.getName())) {
					return checkLock(lockDim, fixd.getValue(), warnRpt, modelId, sceneNum, orgNum, yearNum, periodNum, currencyNum);
				}
			}
			return false;
		}
		return checkLock(lockDim, saveDimNums[index], warnRpt, modelId, sceneNum, orgNum, yearNum, periodNum, currencyNum);
	}


	/**
	 * 如果币种 dc  ec 那么这里需要根据 allDims 来判断 获取真实的币种号码
	 *
	 * @param currencyNum
	 * @param info
	 * @param allDims
	 * @param saveDimNums
	 * @return
	 */
	private static String getCurrncyNum(String currencyNum, SaveCommandInfo info, List<String> allDims, String[] saveDimNums) {
		// Placeholder currencies "DC" and "EC" are replaced by the actual currency number, taken
		// from the save column of the currency dimension or else from its fixed dimension. Any
		// other currency, or a placeholder that cannot be resolved, is returned unchanged.
		if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
			int index = -1;
			for (int i = 0; i < allDims.size(); i++) {
				if (DimTypesEnum.CURRENCY.getNumber().equals(allDims.get(i))) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				List<FixedDimension> fixedDimensions = info.getFixedDimensions();
				for (FixedDimension fixd : fixedDimensions) {
					if (DimTypesEnum.CURRENCY.getNumber().equals(fixd.getName())) {
						return fixd.getValue();
					}
				}
				return currencyNum;
			}
			return saveDimNums[index];
		}
		return currencyNum;
	}

	public static Map<String, String> getWarnRptFromCtx(IIntegrateContext _ctx) {
		Map<String, Map<String, String>> schemeServicesLockDim = (Map<String, Map<String, String>>) _ctx.getCustomParam("schemeServicesLockDim");
		if (schemeServicesLockDim == null) {
			return null;
		}
		// The key concatenates organization, scheme and currency numbers with the "lockDim"
		// suffix, so each scheme run reads its own warning map; getWarnRptFromDiCtx uses the same
		// key from the DI context.
		String schemeKey = _ctx.getOrg().p2 + _ctx.getSchema().p2 + _ctx.getCurrency().p2 + "lockDim";
		return schemeServicesLockDim.get(schemeKey);
	}


	public static Map<String, String> getWarnRptFromDiCtx(DIIIntegrateContext _ctx) {
		Map<String, Map<String, String>> schemeServicesLockDim = (Map<String, Map<String, String>>) _ctx.getCustomParam("schemeServicesLockDim");
		if (schemeServicesLockDim == null) {
			return null;
		}
		String schemeKey = _ctx.getOrg().p2 + _ctx.getSchema().p2 + _ctx.getCurrency().p2 + "lockDim";
		return schemeServicesLockDim.get(schemeKey);
	}

	/**
	 * 按锁定维、锁定信息分组归集锁定维成员
	 *
	 * @param map
	 * @return
	 */
	public static Map<String, Map<String, List<String>>> getMsgMap(Map<String, String> map) {
		// Regroups a warning map into lock dimension → first message part → locked members.
		// Example: {"Period:M01":"X:;"} becomes {"Period":{"X":["M01"]}}. Only the text before the
		// first ":" in each value is used for grouping.
		Map<String, Map<String, List<String>>> resMap = new HashMap<>(16);
		for (Map.Entry<String, String> m : map.entrySet()) {
			String[] splitKey = m.getKey().split(":");
			String[] splitValue = m.getValue().split(":");

			Map<String, List<String>> valueDim = resMap.computeIfAbsent(splitKey[0], e-> new HashMap<>(16));
			List<String> valueNum = valueDim.computeIfAbsent(splitValue[0], e->new ArrayList<>(16));
			valueNum.add(splitKey[1]);
		}
		return resMap;
	}

	/**
	 * Maps each public mapping id to its owning dimension map id, target dimension number and
	 * source dimension id. Without an enabled mapping setting the map is empty. A given dimmapid
	 * replaces the scheme/type filter entirely, so only that dimension map is read.
	 */
	public static Map<Long, Map<String, Object>> getPubMap(Long schemeId, Long dimmapid) {
		Map<Long, Map<String, Object>> pubMap = new HashMap<>(16);
		boolean enable = checkMappingSetEnable(schemeId, 0);
		if (!enable) {
			return pubMap;
		}
		QFilter filter = new QFilter("scheme", "=", schemeId);
		filter.and(new QFilter("mappedtype", "=", "1"));
		if (dimmapid != null) {
			filter = new QFilter("id", "=", dimmapid);
		}
		// Entry fields in the selection yield one row per entry, and a later row for the same
		// public mapping overwrites the earlier one.
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_isdimmap",
				"id, scheme, pubmappingid, isdimmaptargentry.tagdimension.number, isdimmapsrcentry.srcdimension",
				filter.toArray());
		for (DynamicObject obj : query) {
			if (obj.getLong("pubmappingid") == 0L) {
				continue;
			}
			Map<String, Object> map = new HashMap<>(16);
			map.put("dimmapid", obj.getLong("id"));
			map.put("dimNumber", obj.getString("isdimmaptargentry.tagdimension.number"));
			map.put("srcDimId", obj.getLong("isdimmapsrcentry.srcdimension"));
			pubMap.put(obj.getLong("pubmappingid"), map);

		}
		return pubMap;
	}
	/**
	 * 合并单个映射与公共映射，单个映射中已存在的成员不再加入公共映射
	 *
	 * @param col
	 * @param pubMap
	 * @return
	 */
	public static List<DynamicObject> addPubMapping(DynamicObject[] col, Map<Long, Map<String, Object>> pubMap) {
		if (pubMap.size() == 0) {
			// With no public mappings the array is returned as a fixed-size list view.
			return Arrays.asList(col);
		}
		Set<String> srcSet = new HashSet(16);
		Set<String> tarSet = new HashSet(16);
		List<DynamicObject> resList = new ArrayList(16);
		for (DynamicObject dot : col) {
			if(dot.getLong("pubmappingid") == 0){
				Long id = dot.getLong("dimmapid");
				srcSet.add(id + dot.getString("srcmembnumber"));
				tarSet.add(id + dot.getString("targmembnumber"));
				resList.add(dot);
			}
		}
		for (DynamicObject dot : col) {
			if (dot.getLong("pubmappingid") == 0) {
				continue;
			}
			Map<String, Object> map = pubMap.get(dot.getLong("pubmappingid"));
			String dimNumber = (String) map.get("dimNumber");
			Long dimmapid = (Long) map.get("dimmapid");
			Long srcDimId = (Long) map.get("srcDimId");
			dot.set("dimmapid", dimmapid);
			(dot.getDynamicObjectCollection("issinglemapentry").get(0)).set("srcdim", srcDimId);

			boolean is4Dim = checkIs4Dim(dimNumber);
			boolean isAdd = false;
			if (is4Dim) {
				String key = dimmapid + dot.getString("targmembnumber");
				if (tarSet.add(key)) {
					isAdd = true;
				}
			} else {
				String key = dimmapid + dot.getString("srcmembnumber");
				if (srcSet.add(key)) {
					isAdd = true;
				}
			}
			if (isAdd) {
				resList.add(dot);
			}
		}
		return resList;
	}


	/**
	 * Reads the entry ids of all public mapping records. Public rows (scheme id 0 and pubmappingid
	 * above 0) whose pubmappingid matches none of them are deleted. Without any public mapping
	 * records the method returns without deleting anything.
	 */
	public static void deleteSingMappingByAll() {
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_bdmapping", "entryentity.id", null);
		Set<Long> ids = new HashSet<>(16);
		if (query== null || query.size() == 0) {
			return;
		}
		query.forEach(e->ids.add(e.getLong("entryentity.id")));
		if (ids.size() > 0) {
			QFilter qf1 = new QFilter("pubmappingid", ">", 0L);
			QFilter qf2 = new QFilter("pubmappingid", "not in", ids);
			QFilter qf3 = new QFilter("schemeid", "=", 0L);
			DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[]{qf1, qf2, qf3});
		}
	}

}
