/*
 * Gathers scheme–organization pairs for one model, scenario, year and period, then submits them as
 * a single IntegrateEntity to IntegrateDispatcher2. getSchemeAssignRecords loads the assignment
 * records, and getSchemeOrgIdTable expands them into a table with scheme id as row and
 * organization id as column. doCollect then removes cells whose scheme fails the scenario and date
 * filter, whose organization was not requested, or whose status from collectRecordStatus is not
 * among the wanted statuses. Each remaining cell becomes one or more org–scheme pairs on the
 * entity.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class IntegrateServiceHelper {
    private static final String ALL = "*";

    /**
     * bcm组织集中
     *
     * @param tarCollectStatus 页面只有有选择状态组之后才需要
     *                         集中指定范围内的有效集中数据
     */
    public static boolean doCollect(boolean isSync, Long logId, Long modelId,
                                    List<Long> orgIds,
                                    Long scenarioId, Long yearId,
                                    Long periodId, List<Long> schemeIds, Set<String> tarCollectStatus) {
        // Changes the caller's set, so it must be mutable; after this, an empty set means no
        // filtering by status.
        tarCollectStatus.remove(" ");//去掉空白字符串

        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode scenario = MemberReader.findScenaMemberById(modelNum, scenarioId);
        IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, periodId);

        //获取到所有分配记录
        DynamicObject[] schemeAssigns = IntegrateServiceHelper.getSchemeAssignRecords(modelId, schemeIds);
        Map<String, Long> orgMap = new HashMap<>();
        orgIds.forEach(e -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, e);
            // Maps organization number to id, because the range matching in getSchemeOrgIdTable
            // works with member numbers.
            orgMap.put(org.getNumber(), e);
        });
        //获取到本次执行需要的组织、方案数据。
        Table<Long, Long, DynamicObject> schemeOrgIdTable = getSchemeOrgIdTable(modelId, orgMap, schemeAssigns);

        List<Long> schemes = new ArrayList<>(schemeOrgIdTable.rowKeySet());
        // Takes a mutable copy of the table's scheme ids, because filterSchemeByScenarioAndDate is
        // handed this list; the removal loop below checks cells against it.
        IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenario.getNumber(), period.getNumber(), year.getNumber(), schemes);

        //执行记录的集中状态
        Map<String, String> recordStatusMap = collectRecordStatus(modelId, orgIds, scenarioId, yearId, periodId, schemes);
        List<String> needRemove = Lists.newArrayList();
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            // The key has the form "schemeId_orgId", the same format as the keys of
            // recordStatusMap.
            String s = cell.getRowKey() + "_" + cell.getColumnKey();
            if (!schemes.contains(cell.getRowKey()) || !orgIds.contains(cell.getColumnKey())) {
                needRemove.add(s);
                continue;
            }
            // A cell with no execution record counts as READY. For example, with wanted statuses
            // {"2"}, such a cell survives only if READY's value renders as "2".
            if (tarCollectStatus.size() > 0 &&
                    tarCollectStatus.stream().noneMatch(status -> status.equals(recordStatusMap.getOrDefault(s, Integer.toString(CollectStatusEnum.READY.getValue()))))) {
                needRemove.add(s);
            }
        }
        // Cells are removed after the loop because cellSet is a live view of the table and cannot
        // be changed while it is being iterated.
        for (String s : needRemove) {
            String[] idArray = s.split("_");
            schemeOrgIdTable.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
        }

        IntegrateEntity intEntity = new IntegrateEntity();
        intEntity.setModel(modelId, modelNum);
        intEntity.setScene(scenario.getId(), scenario.getNumber());
        intEntity.setYear(year.getId(), year.getNumber());
        intEntity.setPeriod(period.getId(), period.getNumber());
        // Every collection is submitted in the model's "EC" currency member.
        intEntity.setCurrency(MemberReader.findCurrencyMemberByNum(modelNum, "EC").getId(), "EC");
        intEntity.putCustomParam("isEntryIntegrate", false);
        intEntity.putCustomParam("scheduleLogId", logId);

        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(modelId);

        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            Long orgId = cell.getColumnKey();
            Long schemeId = cell.getRowKey();

            String orgNum = MemberReader.findEntityMemberById(modelNum, orgId).getNumber();
            QFilter filter = new QFilter("id", "=", schemeId);
            // Runs one query per remaining cell to fetch the scheme number.
            String schemeNum = QueryServiceHelper.queryOne("bcm_isscheme", "number", filter.toArray()).getString("number");
            // 追加存在 多币种组织 的币种
            if (rateOrgIdList.contains(orgId)) {
                IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, schemeId, orgNum);
                List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
                // For an organization that uses rates, the same org–scheme pair is added once for
                // each entry in the entity's currency4Rate list, for example twice when that list
                // holds two currencies.
                for (int i = 0; i < currency4Rate.size(); i++) {
                    intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
                }
            } else {
                intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
            }
        }
        // Nothing is submitted, and false is returned, when every pair was filtered out.
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return false;
        }

        IntegrateDispatcher2.submitTaskDistribute(intEntity, isSync, false, null);
        return true;
    }

    /**
     * Returns the collect status keyed by "scheme_org" for existing execution records; if two rows
     * share a key, the later one wins. Organizations are matched by number, converted from the
     * given ids.
     */
    private static Map<String, String> collectRecordStatus(Long modelId, List<Long> orgIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("fy", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("scheme", "in", schemeIds);
        qf.add("org.number", "in", MemberReader.change2MemberNumsById(modelId, "bcm_entitymembertree", orgIds));

        Map<String, String> result = new HashMap<>(16);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("",
                "bcm_isschemeexecuterec",
                "scheme,org,collectstatus",
                qf.toArray(),
                null)) {
            ds.forEachRemaining(row -> {
                result.put(row.getString("scheme") + "_" + row.getString("org"), row.getString("collectstatus"));
            });
        }
        return result;
    }

    public static DynamicObject[] getSchemeAssignRecords(Long modelId, List<Long> schemeIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        // A null schemeIds loads assignments for every scheme of the model. Only enabled schemes
        // whose istarg number is "NG" are included in either case.
        if (schemeIds != null) {
            qfBuilder.add("scheme", "in", schemeIds);
        }
        qfBuilder.add(QFilter.of("scheme.enable = ?", true));
        qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
        String selectProperties = "scheme,entity,property,propertyvalue,range,applytype";
        // Sorting by scheme and then applytype descending puts a scheme's "0" (exclusion) records
        // after its other records. The removals in getSchemeOrgIdTable therefore run after the
        // additions they undo.
        DynamicObject[] assignRecords = BusinessDataServiceHelper.load("bcm_isschemeassignentity",
                selectProperties, qfBuilder.toArray(), "scheme,applytype desc");
        return assignRecords;
    }

    /**
     * Each assignment record is expanded over its member range, and every matched member that is
     * one of the requested organizations adds the (scheme, org) cell or removes it. A cell is only
     * touched when filterSingleMapMems lists the scheme as included for that organization or for
     * "*", and does not list it as excluded for that organization.
     */
    public static Table<Long, Long, DynamicObject> getSchemeOrgIdTable(Long modelId, Map<String, Long> orgMap, DynamicObject[] assignRecords) {
        Long entityId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        List<Long> schemeIds = new ArrayList<>(10);
        for (DynamicObject schemeAssign : assignRecords) {
            schemeIds.add(schemeAssign.getDynamicObject("scheme").getLong("id"));
        }

        Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil.filterSingleMapMems(entityId, schemeIds, new ArrayList<>(orgMap.keySet()));
        // 放入table保证，方案+组织维度的唯一性
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        for (DynamicObject schemeAssign : assignRecords) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            long id;
            String number;
            boolean isCustom = false;
            // An assignment with no entity is a custom one that points to a property value member
            // instead; it is skipped if that value is empty.
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyValue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyValue)) {
                    continue;
                }
                id = propertyValue.getLong("id");
                number = propertyValue.getString("number");
            } else {
                id = entity.getLong("id");
                number = entity.getString("number");
            }

            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", id, number,
                    schemeAssign.getInt("range"), isCustom, modelId);
            String applytype = schemeAssign.getString("applytype");
            // matchItems yields each member in the record's range, and c.number is compared with
            // the organization numbers that were requested.
            rangItem.matchItems(c -> {
                if (orgMap.containsKey(c.number)) {
                    DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
                    if (scheme == null) {
                        return;
                    }
                    Long schemeid = scheme.getLong("id");
                    if ((orgMember2Pair.p1.get(c.number) != null && orgMember2Pair.p1.get(c.number).contains(schemeid)) ||
                            (orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(schemeid))) {
                    } else {
                        return;
                    }
                    if (orgMember2Pair.p2.get(c.number) != null && orgMember2Pair.p2.get(c.number).contains(schemeid)) {
                        return;
                    }
                    // applytype 为 "0" 时移除，否则加入
                    if ("0".equals(applytype)) {
                        schemeOrgIdMaps.remove(schemeid, orgMap.get(c.number));
                    } else {
                        // The table holds at most one cell per scheme and organization, so a
                        // repeated match replaces the stored scheme object rather than adding a
                        // duplicate.
                        schemeOrgIdMaps.put(schemeid, orgMap.get(c.number), scheme);
                    }
                }
            });
        }
        return schemeOrgIdMaps;
    }
}
