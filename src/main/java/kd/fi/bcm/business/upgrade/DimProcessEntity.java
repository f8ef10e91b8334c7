/*
 * Rebuilds the cube aggregation factors of the parents of the process members EIRpt and EAdj. It
 * finds the ids of their parents, reads those parents' numbers, then lists every child of each
 * parent in dseq order with the factor its aggregation operator gives. The map from parent number
 * to child factors goes to the OLAP service in one batch call, so siblings of the two members are
 * sent as well.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 过程维度成员的升级处理。
 */
public class DimProcessEntity {

    /** 替换报表 EI 的过程成员 */
    private static final String[] EI_PROCESSES = {"EIRpt", "EAdj"};

    private DimProcessEntity() {
    }

    /**
     * EI 替换报表 EI 后，按过程维度当前的结构把 EIRpt、EAdj 所在父级的聚合系数重新写入立方体；体系没有这两个成员时不处理。
     *
     * @param modelNum 体系编码
     */
    public static void aggEIRptAndEAdj(String modelNum) {
        long modelId = MemberReader.findModelIdByNum(modelNum);
        if (modelId == 0L) {
            return;
        }
        String entity = DimEntityNumEnum.PROCESS.getEntityNum();
        // A set is used because both members may sit under one parent: EIRpt and EAdj under P give
        // {P}, and P is repaired once.
        Set<Long> parentIds = new LinkedHashSet<>(2);
        QueryServiceHelper.query(entity, "id,parent.id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "in", EI_PROCESSES), new QFilter("status", "!=", "A")})
                .forEach(m -> {
                    // Top-level members (parent id 0) have no parent to aggregate into.
                    if (m.getLong("parent.id") != 0L) {
                        parentIds.add(m.getLong("parent.id"));
                    }
                });
        if (parentIds.isEmpty()) {
            return;
        }
        // Parent numbers are read separately because the repair map is keyed by member number, not
        // by id.
        Map<Long, String> parentNumbers = new HashMap<>(parentIds.size());
        QueryServiceHelper.query(entity, "id,number", new QFilter("id", "in", parentIds).toArray())
                .forEach(p -> parentNumbers.put(p.getLong("id"), p.getString("number")));
        Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(parentIds.size());
        // Rows come sorted by dseq so each parent's list keeps the member order; children with
        // status A are left out, as in the first query.
        for (DynamicObject child : QueryServiceHelper.query(entity, "number,parent.id,aggoprt", new QFilter[]{
                new QFilter("parent", "in", parentIds), new QFilter("status", "!=", "A")}, "dseq")) {
            aggMap.computeIfAbsent(parentNumbers.get(child.getLong("parent.id")), k -> new ArrayList<>(8))
                    .add(OlapUtils.createAggFactorMetadataItem(child.getString("number"), child.getInt("aggoprt")));
        }
        OlapServiceHelper.batchRepairAggFactor(modelNum, DimEntityNumEnum.PROCESS.getNumber(), aggMap);
    }
}
