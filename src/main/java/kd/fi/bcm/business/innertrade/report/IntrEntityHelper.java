/*
 * Picks and orders the entities to merge, and compares long numbers for internal trade processing.
 * getSortEntity queries the entity members in the merge entity's branch and its ancestors, drops
 * no-merge branches, filters out internal companies and members not effective in the merge
 * structure, then sorts the rest by change type. getCommonParentEntity and checkCommonParentEntity
 * compare long numbers split on "!".
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description: 单体 组织处理
 */
public class IntrEntityHelper {

    /**
     * 获取合并的单体，并排序
     */
    public static Map<String, Set<Long>> getSortEntity(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                       Pair<String, String> mergeEntity) {

        String modelCubeNumber = MemberReader.findModelNumberById(modelId);
        Set<String> noMerge = MergeControlHelper.getNoMergeByNumber(modelId, scenarioId, yearId, periodId);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        QFilter qFilter = new QFilter("isinnerorg", "=", true);
        // Members pass when they are inner orgs; unless isHwApp is true, non-leaf members also
        // pass.
        if (!ConfigServiceHelper.isHwApp()) qFilter.or("isleaf", "=", false);
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        // Matches descendants of the merge entity (prefix "p2!"), the entity itself, and its
        // ancestor long numbers. For example, p2 "A!B" matches "A!B!C", "A!B" and the ancestors
        // returned for it.
        QFilter longnumberFilter = new QFilter("longnumber", "like", mergeEntity.p2 + "!%").or("longnumber", "=", mergeEntity.p2).or("longnumber", "in", EntityServiceHelper.getParentLongNumber(mergeEntity.p2));
        qfBuilder.add(longnumberFilter);

        DynamicObjectCollection memberTree = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber, number,isleaf", qfBuilder.toArray());
        // 不需要合并的单体处理
        if (noMerge != null && noMerge.size() > 0) {
            // No-merge numbers that are segments of the merge entity's own long number are dropped
            // first, so the merge root and its ancestors are never excluded. For example, merge
            // "G!H" with no-merge {H, X} keeps only X. This changes the set returned by
            // getNoMergeByNumber.
            noMerge.removeIf(num -> ("!" + mergeEntity.p2 + "!").contains("!" + num + "!"));
            // A member is removed when one segment of its long number equals num, which
            // removes the no-merge node and its descendants.
            memberTree.removeIf(e -> noMerge.stream().anyMatch(num -> ("!" + e.getString("longnumber") + "!").contains("!" + num + "!")));
        }
        // 内部单位过滤
        CheckUtil.filterInnerInternalCompany(modelId, scenarioId, yearId, periodId, memberTree);
        // 企业合并方案 过滤
        IDNumberTreeNode yearMember = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
        // The sorted dictionary is turned on before filtering and read from orgParam only after
        // the filter call, so the sort must stay after the filter.
        FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scenarioId, yearMember.getNumber(), periodId);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        orgParam.setOpenSortedDictionary(true);
        Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, memberTree.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
        // 按变动类型排序
        return EntityVersioningUtil.sortOrgByChangeType(modelCubeNumber, mergeEntity.p1, effectiveOrgMap.keySet(), orgParam.getSortedDictionary());
    }

    /**
     * 判断公共节点是否为合并单元
     */
    public static boolean checkCommonParentEntity(String commontEntity, String longNum1, String longNum2) {
        // Any null argument gives false rather than an exception.
        if (commontEntity == null || longNum1 == null || longNum2 == null) return false;
        return commontEntity.equals(getCommonParentEntity(longNum1, longNum2));
    }

    /**
     * 获取公共父节点
     */
    public static String getCommonParentEntity(String longNum1, String longNum2) {
        // Collects the leading segments the two long numbers share. When one long number's
        // segments all match the other's and more than one segment matched, the last one is
        // dropped, so the result is a strict ancestor. Examples: "A!B!C" and "A!B!D" give "A!B";
        // "A!B" and "A!B!C" give "A"; "A" and "A!B" give "A"; different roots give "".
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");
        int length = Math.min(split2.length, split1.length);
        List<String> comParent = new ArrayList<>(length - 1);
        int start = 0;
        for (int i = 0; i < length; i++) {
            if (!split1[i].equals(split2[i])) break;
            comParent.add(split1[i]);
            start++;
        }
        if (length == start && start > 1) comParent.remove(comParent.size() - 1);
        return String.join("!", comParent);
    }

}
