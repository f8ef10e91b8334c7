/*
 * Reads extended data rows for one or more source organisations and keeps only the rows allowed by
 * each organisation's process and audit-trail range. queryDataset builds a database filter through
 * getFilter, which also fills the shared mappingList and orgCurMap for every combination of the
 * combined dimension filters. transferDSToRows then reuses those maps to drop rows outside the
 * range, and when org is a selected dimension it emits one row per mapping key, so a source row
 * can appear several times. queryNewDataSet ties these steps together and regroups and sums the
 * result. Single-value queries skip all of this and go to the parent class.
 */
package kd.fi.bcm.business.extdata.special;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtendDataCustomizedInput;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Holds per-query state in instance fields, so the maps filled by one query stay in place for the
 * later steps on the same instance.
 */
public class ExtMultiOrgQueryService extends ExtDataQueryService {

    private static final String ORG_LABEL = "org";
    private static final String ALGO_KEY = "bcm_extmulorg";
    //EntityNumber--(sourceEntity--process--Audit)
    private final Map<String, Map<String, Map<String, Set<String>>>> mappingList = new HashMap<>(16);
    /**
     * Entity number to the currencies allowed for that entity; filled only when currency is
     * considered and read by both checkRowIsRight overloads.
     */
    private final Map<String, Set<String>> orgCurMap = new HashMap<>(16);

    @Override
    protected EDRow[] transferDSToRows(DataSet ds, EdQueryComInfo edQueryComInfo) {
        // A single-value query needs no one-to-many org mapping, so the parent conversion is used
        // unchanged.
        if (isSingle(edQueryComInfo)) {
            return super.transferDSToRows(ds, edQueryComInfo);
        }
        //过滤规则 sourceEntity+process+Audit 范围检查
        Map<String, Map<String, Set<String>>> bothMapping = getBothMappingList(edQueryComInfo);
        // First pass: a row is kept only if its org, its raw process value and its audit trail
        // appear in the flattened range. Any missing level rejects the row.
        ds = ds.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String entityNum = row.getString(ORG_LABEL);
                String processNum = row.getString(SysDimensionEnum.Process.getSign());
                String auditTrail = row.getString(SysDimensionEnum.AuditTrail.getSign());

                Map<String, Set<String>> mapping = bothMapping.get(entityNum);
                return mapping != null && mapping.get(processNum) != null && mapping.get(processNum).contains(auditTrail);
            }
        });


        List<EDRow> edRows = new LinkedList<>();
        Map<String, String> fieldMappedForDims = getFieldMappedForDims(edQueryComInfo);
        Map<String, String> fieldMappedForCols = getFieldMappedForCols(edQueryComInfo);
        // Read once here so that every row check below uses the same currency decision.
        boolean considerCurrency = considerCurrency(edQueryComInfo);
        //查询维度含org 需要将value值匹配的多条数据 即一对多映射
        if (fieldMappedForDims != null && (fieldMappedForDims.containsKey(ORG_LABEL)
                || (edQueryComInfo.isExternal() && fieldMappedForDims.containsKey(DimTypesEnum.ENTITY.getNumber())))) {
            //构造映射数据并合并相同维度值的数据
            Set<String> orgs = mappingList.keySet();
            // Each mapping key gets its own pass over a copy of the data set, so a row matching
            // two keys yields two output rows, one per key.
            for (String org : orgs) {
                // Iterating a DataSet consumes it, so each key works on a fresh copy rather than
                // on ds itself.
                DataSet tempDs = ds.copy();
                for (Row row : tempDs) {
                    String entity = row.getString(ORG_LABEL);
                    String process = getSwitchProcess(row.getString(SysDimensionEnum.Process.getSign()));
                    String auditTrail = row.getString(SysDimensionEnum.AuditTrail.getSign());
                    String currency = row.getString(SysDimensionEnum.Currency.getSign());
                    //判断数据符合范围
                    boolean isRight = checkRowIsRight(org, entity, getSwitchProcess(process), auditTrail, currency,considerCurrency);

                    if (isRight) {
                        edRows.add(getEdRow(edQueryComInfo, fieldMappedForCols, fieldMappedForDims, row, (edRow, field) -> {
                            //org进行转换
                            if (ORG_LABEL.equals(field)) {
                                // The emitted org is the mapping key, not the row's own org value,
                                // which maps the source data onto the target organisation.
                                String newOrg = org;
                                //非关联流程时 org为 父_子 编码，取第二段
                                if (!OrgRelaProcessMembPool.isRelaProcess(process) && newOrg.contains("_")) {
                                    newOrg = newOrg.split("_")[1];
                                }
                                edRow.addValue(newOrg);
                                return true;
                            } else if (edQueryComInfo.isExternal() && DimTypesEnum.ENTITY.getNumber().equals(field)) {
                                // External queries put the full mapping key into the entity column
                                // as well.
                                edRow.addValue(org);
                                return true;
                            }
                            // Returning false lets getEdRow fill this field from the row in its
                            // usual way.
                            return false;
                        }));
                    } 
                }
            }

        } else {
            // Without org among the dimensions, no duplication is needed; a row is kept once if it
            // fits the range of any mapping key.
            for (Row row : ds) {
                String entity = row.getString(ORG_LABEL);
                String process = getSwitchProcess(row.getString(SysDimensionEnum.Process.getSign()));
                String auditTrail = row.getString(SysDimensionEnum.AuditTrail.getSign());
                String currency = row.getString(SysDimensionEnum.Currency.getSign());
                boolean isRight = checkRowIsRight(entity, process, auditTrail, currency,considerCurrency);
                if (isRight) {
                    edRows.add(getEdRow(edQueryComInfo, fieldMappedForCols, fieldMappedForDims, row, null));
                } 
            }
        }
        // Returns an empty array when no row passes the checks.
        return edRows.toArray(new EDRow[0]);
    }

    /**
     * Checks one row against the range of one mapping key. The currency test runs first and can
     * reject the row before the nested maps are read; each nested level must exist, otherwise the
     * result is false.
     */
    private boolean checkRowIsRight(String org, String entity, String process, String auditTrail, String currency,boolean considerCurrency) {

        if (considerCurrency) {
                // For a key "P1_C1" the currency lookup uses "C1"; a key without an underscore is
                // looked up as it stands.
                String childOrg = org;
                if(childOrg.contains("_")){
                    childOrg = childOrg.substring(org.indexOf("_") + 1);
                }
                Set<String> curs = orgCurMap.get(childOrg);
                if (curs == null || !curs.contains(currency)){
                    return false;
                }
        }
        // The row's entity is looked up under the key, then its process, then its audit trail in
        // that process's set.
        return mappingList.containsKey(org) && mappingList.get(org).containsKey(entity)
                && mappingList.get(org).get(entity).containsKey(process) &&
                mappingList.get(org).get(entity).get(process).contains(auditTrail);

    }

    /**
     * Same test as the overload above, but it succeeds as soon as any mapping key accepts the row,
     * and it is false when mappingList is empty.
     */
    private boolean checkRowIsRight(String entity, String process, String auditTrail, String currency,boolean considerCurrency) {
        boolean result = false;

        if (considerCurrency) {
            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> map : mappingList.entrySet()) {
                String childOrg = map.getKey();
                if(childOrg.contains("_")){
                    childOrg = childOrg.substring(childOrg.indexOf("_") + 1);
                }
                Set<String> curs = orgCurMap.get(childOrg);
                if (curs != null
                        && curs.contains(currency)
                        && map.getValue().containsKey(entity) && map.getValue().get(entity).containsKey(process) &&
                        map.getValue().get(entity).get(process).contains(auditTrail)
                ) {
                    result = true;
                    break;
                }
            }
        } else {
            // The branch without currency skips the orgCurMap lookup and checks only the entity,
            // process and audit-trail levels.
            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> map : mappingList.entrySet()) {
                if (map.getValue().containsKey(entity) && map.getValue().get(entity).containsKey(process) &&
                        map.getValue().get(entity).get(process).contains(auditTrail)) {
                    result = true;
                    break;
                }
            }

        }
        return result;
    }

    /**
     * The filter from getFilter also fills mappingList and orgCurMap as a side effect, so this
     * call must run before transferDSToRows can use them.
     */
    @Override
    public DataSet queryDataset(EdQueryComInfo edQueryComInfo) {

        //单值查询
        if (isSingle(edQueryComInfo)) {
            return super.queryDataset(edQueryComInfo);
        }
        checkQueryInfo(edQueryComInfo);

        String selectCols = getSelectCols(edQueryComInfo, false);
        //补充未被选择的上下文维度列
        Set<String> selectDim = edQueryComInfo.getDimselects() == null ? Collections.emptySet() : Sets.newHashSet(edQueryComInfo.getDimselects());
        // Context dimensions not already selected are appended in lower case so that the row
        // checks can read them later.
        StringJoiner sj = new StringJoiner(",");
        ctxDim.stream().filter(dim -> !selectDim.contains(dim)).forEach(dim -> sj.add(dim.toLowerCase()));
        if (sj.length() > 0) {
            selectCols += "," + sj;
        }
        // A filter from getFilter that matches nothing still runs the query and yields an empty
        // data set.
        return QueryServiceHelper.queryDataSet(ALGO_KEY, getExtendEntity(edQueryComInfo), selectCols, new QFilter[]{getFilter(edQueryComInfo)}, null);
    }

    @Override
    protected String getSelectCols(EdQueryComInfo edQueryComInfo, boolean needSum) {
        StringJoiner stringJoiner = new StringJoiner(",");
        // id and sid always take the first two positions; queryNewDataSet relies on this offset of
        // two.
        stringJoiner.add("id").add("sid");
        String[] dimSelects = edQueryComInfo.getDimselects();
        if (dimSelects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
            for (String dim : dimSelects) {
                // For external queries the SourceEntity dimension is left out of the selected
                // columns.
                if (!edQueryComInfo.isExternal() || !"SourceEntity".equals(dim)) {
                    stringJoiner.add(fieldMappedForDims.get(dim));
                }
            }
        }
        // org is added whenever it was not selected, because the range checks read it from every
        // row.
        if (dimSelects == null || dimSelects.length == 0 || !Sets.newHashSet(dimSelects).contains(ORG_LABEL)) {
            stringJoiner.add(ORG_LABEL);
        }
        String[] extSelects = edQueryComInfo.getExtselects();
        if (extSelects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
            // Extra columns follow the dimension columns in the order they were requested.
            Arrays.stream(extSelects).forEach(extSelect -> stringJoiner.add(fieldMappedForCols.get(extSelect)));
        }
        return stringJoiner.toString();
    }

    @Override
    public DataSet queryNewDataSet(EdQueryComInfo edQueryComInfo) {

        String[] dimSelects = edQueryComInfo.getDimselects();
        String[] extSelects = edQueryComInfo.getExtselects();
        // Column metadata is built only on the first call and then reused by later calls on this
        // instance.
        if (metaData == null) {
            metaData = new EDResultSetMetaData();
            if(dimSelects != null){
                Arrays.stream(dimSelects).forEach(colName ->  metaData.addColumnMeta(colName));
            }
            if(extSelects != null){
                Arrays.stream(extSelects).forEach(colName ->  metaData.addColumnMeta(colName));
            }
        }
        DataSet ds = queryDataset(edQueryComInfo);

        // A single-value result is returned as queried, without conversion or regrouping.
        if (isSingle(edQueryComInfo)) {
            return ds;
        }
        // 抽取成统一格式
        EDRow[] edRows = transferDSToRows(ds, edQueryComInfo);
        RowMeta rowMeta = ds.getRowMeta();
        Map<String, String> fieldMappedForDims = getFieldMappedForDims(edQueryComInfo);
        List<Field> fieldList = new ArrayList<>(10);
        if (fieldMappedForDims != null && fieldMappedForDims.containsKey(ORG_LABEL)) {
            // When org is selected, column i takes field i + 2, which skips id and sid. This
            // assumes the metadata columns line up with the selected columns in order.
            IntStream.range(0, metaData.getColMetaDatas().size()).forEach(index -> fieldList.add(rowMeta.getField(index + 2)));
        } else {
            List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
            Map<String, String> mappedForDims = getFieldMappedForDims(edQueryComInfo);
            Map<String, String> mappedForCols = getFieldMappedForCols(edQueryComInfo);
            // Otherwise each column is located by its mapped dimension field name, then by its
            // mapped extra-column name, then by its own name.
            for (EDColumn column : colMetaDatas) {
                if (mappedForDims != null && mappedForDims.containsKey(column.getMdName())) {
                    fieldList.add(rowMeta.getField(mappedForDims.get(column.getMdName())));
                } else if (mappedForCols != null && mappedForCols.containsKey(column.getMdName())) {
                    fieldList.add(rowMeta.getField(mappedForCols.get(column.getMdName())));
                } else {
                    fieldList.add(rowMeta.getField(column.getMdName()));
                }
            }
        }
        // The source data set is closed once its rows and row metadata have been taken.
        ds.close();
        return creatNewDataSet(edQueryComInfo, new RowMeta(fieldList.toArray(new Field[0])), edRows);
    }

    private DataSet creatNewDataSet(EdQueryComInfo edQueryComInfo, RowMeta rowMeta, EDRow[] edRows) {
        // The converted rows are wrapped as an in-memory input so the algo engine can group them.
        DataSet ds = Algo.create("bcm_extDataSet").createDataSet(new Input[]{new ExtendDataCustomizedInput(Arrays.asList(edRows), rowMeta)});
        Set<String> groupBy = new HashSet<>();
        List<String> sumFields = new ArrayList<>();
        // Fills groupBy and sumFields in place; groupAndSum then merges rows that share the same
        // dimension values.
        fixGroupAndSumFileld(edQueryComInfo, groupBy, sumFields);
        //汇总或者无需汇总情况下 依类型汇总
        return groupAndSum(ds, groupBy, sumFields);
    }

    /**
     * 非外部查询、组合维度均为单值且查询维度不含org时为单值查询
     *
     * @param edQueryComInfo info
     * @return true:single
     */
    protected boolean isSingle(EdQueryComInfo edQueryComInfo) {

        // Each combined key must have at most one filter value. For example, two periods in the
        // filter make the query multi-valued, and so does selecting org.
        return !edQueryComInfo.isExternal() && COMBINE_KEYS.stream()
                .noneMatch(key -> edQueryComInfo.getDimFilter().get(key).length > 1)
                && edQueryComInfo.getDimselects() != null && !Arrays.asList(edQueryComInfo.getDimselects()).contains(ORG_LABEL);
    }

    @Override
    protected void checkQueryInfo(EdQueryComInfo cI) {
        super.checkQueryInfo(cI);
        // The process and audit-trail filters may hold at most one value each, because the mapping
        // step reads only index 0 of both.
        if (cI.getDimFilter().get(DimTypesEnum.PROCESS.getNumber()).length > 1
                || cI.getDimFilter().get(DimTypesEnum.AUDITTRIAL.getNumber()).length > 1) {
            throw new KDBizException("EdCommandInfo dimfilter is Overflow.");
        }
    }

    private QFilter getFilter(EdQueryComInfo cI) {
        QFilter qFilter = new QFilter("modelnumber", "=", cI.getShowNumber());
        // For example, entities {A, B}, one scenario, one year and periods {P1, P2} give 2 × 1 × 1
        // × 2 = 4 combinations.
        List<List<String>> combines = Lists.cartesianProduct(
                COMBINE_KEYS.stream().map(key -> Arrays.asList(cI.getDimFilter().get(key))).collect(Collectors.toList()));
        List<Map<String, Map<String, Set<String>>>> mappingList = getListMappingFilter(combines, cI);
        // The list has one entry per combination, so it is empty only when some combined key has
        // no filter value.
        if (!mappingList.isEmpty()) {
            Set<String> orgSet = new HashSet<>(16);
            Set<String> processSet = new HashSet<>(16);
            Set<String> audittrailSet = new HashSet<>(16);
            for (Map<String, Map<String, Set<String>>> map : mappingList) {
                for (Map.Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
                    orgSet.add(entry.getKey());
                    for (Map.Entry<String, Set<String>> setEntry : entry.getValue().entrySet()) {
                        processSet.add(getSwitchProcess(setEntry.getKey()));
                        audittrailSet.addAll(setEntry.getValue());
                    }
                }
            }
            // Organisations, processes and audit trails are collected from every combination into
            // flat IN lists; the exact per-row pairing is applied later in transferDSToRows.
            QFilter filter = new QFilter(ORG_LABEL, "in", orgSet);
            filter.and("process", "in", processSet).and("audittrail", "in", audittrailSet);
            addOtherFilter(cI, qFilter.and(filter));
        } else {
            // With no combination, a filter that is always false keeps the query empty.
            return new QFilter("1", "!=", 1);
        }
        LOG.info(qFilter.toString());
        return qFilter;
    }

    //组合查询时 组织流程范围条件调用
    private List<Map<String, Map<String, Set<String>>>> getListMappingFilter(List<List<String>> combines, EdQueryComInfo edQueryComInfo) {

        // Safe to read index 0 only because checkQueryInfo has limited both filters to one value.
        String process = edQueryComInfo.getDimFilter().get(DimTypesEnum.PROCESS.getNumber())[0];
        String auditTrail = edQueryComInfo.getDimFilter().get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
        List<Map<String, Map<String, Set<String>>>> res = new ArrayList<>(10);
        boolean considerCurrency = considerCurrency(edQueryComInfo);
        // A copy of the original filters, restored at the end so the narrowing done per
        // combination does not leak into the caller.
        Map<String, String[]> initMap = new HashMap<>(edQueryComInfo.getDimFilter());

        for (List<String> combine : combines) {
            String entityNum = combine.get(0);
            IDNumberTreeNode entityNode = getSourceEntityMember(entityNum, edQueryComInfo);
            // Each combination narrows entity, scenario, year and period to its own values, in the
            // order of the cartesian product, before the helpers below read the filter.
            Map<String, String[]> tempMap = new HashMap<>(initMap);
            // The key is created even if the mapping turns out empty, so every combination's
            // entity appears in mappingList.
            mappingList.putIfAbsent(entityNode.getParent_SonNumber(), new HashMap<>(16));

            // The narrowed map is installed before the currency and mapping lookups, which read
            // the filter from edQueryComInfo.
            edQueryComInfo.setDimFilter(tempMap);
            tempMap.put(DimTypesEnum.ENTITY.getNumber(), new String[]{entityNum});
            tempMap.put(DimTypesEnum.SCENARIO.getNumber(), new String[]{combine.get(1)});
            tempMap.put(DimTypesEnum.YEAR.getNumber(), new String[]{combine.get(2)});
            tempMap.put(DimTypesEnum.PERIOD.getNumber(), new String[]{combine.get(3)});
            if (considerCurrency) {
                orgCurMap.put(entityNode.getNumber(), getCurrencyByEntity(edQueryComInfo, entityNum));
            }

            //结构: 组织 -> 流程 -> 审计线索集合
            Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityNode, getSwitchProcess(process), auditTrail, edQueryComInfo);
            // Entries from several combinations with the same key are merged; a later entry for
            // the same org replaces an earlier one.
            if (!mappingFilter.isEmpty()) {
                mappingList.get(entityNode.getParent_SonNumber()).putAll(mappingFilter);
            }
            // Empty mappings are still added, which keeps the result the same size as combines.
            res.add(mappingFilter);
        }
        // Installs the copy made above in place of the narrowed filters; this runs only after
        // every combination has been processed.
        edQueryComInfo.setDimFilter(initMap);
        return res;
    }

    public Map<String, Map<String, Map<String, Set<String>>>> getMappingList(EdQueryComInfo edQueryComInfo) {
        // mappingList is filled lazily; while it stays empty, each call recomputes it.
        if (mappingList.isEmpty()) {
            List<List<String>> combines = Lists.cartesianProduct(
                    COMBINE_KEYS.stream().map(key -> Arrays.asList(edQueryComInfo.getDimFilter().get(key))).collect(Collectors.toList()));
            getListMappingFilter(combines, edQueryComInfo);
        }
        return mappingList;
    }

    //获取合并后的mapping  扁平化
    //mappingList {key=PreOrg,value=组织流程范围}
    //bothFilter {key=PreOrg}
    public Map<String, Map<String, Set<String>>> getBothMappingList(EdQueryComInfo edQueryComInfo) {

        if (this.mappingList.isEmpty()) {
            getMappingList(edQueryComInfo);
        }
        // Flattens every key's range into org to process to audit-trail set, taking the union of
        // the audit trails that share the same org and process.
        Map<String, Map<String, Set<String>>> bothFilter = new HashMap<>(16);
        for (Map<String, Map<String, Set<String>>> value : this.mappingList.values()) {
            for (Map.Entry<String, Map<String, Set<String>>> entry : value.entrySet()) {
                for (Map.Entry<String, Set<String>> setEntry : entry.getValue().entrySet()) {
                    String entity = entry.getKey();
                    String process = getSwitchProcess(setEntry.getKey());
                    Set<String> audit = setEntry.getValue();

                    // putIfAbsent creates each level on first use, so the audit trails from later
                    // keys are added to the existing set.
                    bothFilter.putIfAbsent(entity, new HashMap<>(16));
                    Map<String, Set<String>> map = bothFilter.get(entity);
                    bothFilter.get(entity).putIfAbsent(process, new HashSet<>(16));
                    Set<String> old = bothFilter.get(entity).get(process);

                    if (old != null) {
                        old.addAll(audit);
                    } else {
                        map.put(process, audit);
                    }

                }

            }
        }


        return bothFilter;
    }

}
