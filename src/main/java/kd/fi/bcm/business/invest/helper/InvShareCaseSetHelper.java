/*
 * Keeps the per-model rows of "bcm_invsharecaseset", which tie a scenario, an entity and a member
 * range to a share case, and works out which share case applies to each org. queryBy restricts any
 * filter to the model. saveBatch replaces all of a model's rows. findShareCaseByOrg reads the
 * scenario's rules through a thread cache and matches each org against the rule orgs by comparing
 * entity-tree long numbers. It falls back to the model's default share case when no rule matches.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invtemplate.InvDistributeConstant;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.elasticsearch.common.util.set.Sets;

public class InvShareCaseSetHelper {

    /**
     * 默认查询
     */
    public static List<InvShareCaseSet> queryBy(long modelId) {
        return queryBy(modelId, new QFBuilder());
    }


    /**
     * 指定条件
     */
    public static List<InvShareCaseSet> queryBy(long modelId, QFBuilder qfBuilder) {
        QFilter modelFilter = getModelFilter(modelId);
        // The caller's builder is changed in place: the model filter is appended to it.
        qfBuilder.add(modelFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invsharecaseset", String.join(",", InvShareCaseSet.FIELDS), qfBuilder.toArray());
        return InvShareCaseSet.genInvShareCaseSet(dynamicObjects);
    }


    public static QFilter getModelFilter(long modelId) {
        return new QFilter("model", "=", modelId);
    }

    public static void saveBatch(Collection<DynamicObject> dynamicObjects, long modelId) {
        InvShareCaseSet invShareCaseSet = new InvShareCaseSet();
        AtomicInteger index = new AtomicInteger();
        // Each input object is copied field by field into a new row. The model field is skipped
        // and set from modelId, and null values are skipped. dseq numbers the rows 1, 2, 3… in
        // stream order.
        List<DynamicObject> toAddNewList = dynamicObjects.stream().map(dynamicObject -> {
            DynamicObject invShareCaseDy = BusinessDataServiceHelper.newDynamicObject(invShareCaseSet.getDataEntityNumber());
            for (String field : InvShareCaseSet.FIELDS) {
                if (!"model".equals(field)) {
                    Object o = dynamicObject.get(field);
                    if (Objects.nonNull(o)) {
                        invShareCaseDy.set(field, o);
                    }
                }
            }
            invShareCaseDy.set("dseq", index.incrementAndGet());
            invShareCaseDy.set("model", modelId);
            return invShareCaseDy;
        }).collect(Collectors.toList());
        // The delete and the save run in one transaction callback. An empty input therefore only
        // clears every row of the model.
        PlatUtil.executeWithTX(tx->{
            QFilter modelFilter = getModelFilter(modelId);
            DeleteServiceHelper.delete(invShareCaseSet.getDataEntityNumber(), new QFilter[]{modelFilter});
            if (!toAddNewList.isEmpty()) {
                SaveServiceHelper.save(toAddNewList.toArray(new DynamicObject[0]));
            }
        });
    }

    /**
     * 查找指定场景的共享方案
     */
    public static long findShareCase(long modelId, long scenarioId) {
        QFilter modelFilter = getModelFilter(modelId);
        modelFilter.and("scenario", "=", scenarioId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invsharecaseset", "sharecase", modelFilter.toArray());
        // A scenario with no registered row falls back to the model's default share case.
        if (Objects.nonNull(dynamicObject)) {
            return dynamicObject.getLong("sharecase");
        } else {
            //返回默认共享
            InvShareCase defaultCase = InvShareCaseHelper.getDefaultCaseBy(modelId);
            return defaultCase.getId();
        }
    }

    /**
     * 查找注册的共享规则列表
     */
    public static List<InvShareCaseSet> findShareCaseList(long modelId, long scenarioId) {
        // The result is cached per thread under "findShareCaseList_<model>_<scenario>", so
        // repeated calls in one thread return the same list.
        return ThreadCache.get(String.join("_", "findShareCaseList", String.valueOf(modelId), String.valueOf(scenarioId)), () -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("scenario", "=", scenarioId));
            return queryBy(modelId, qfBuilder);
        });
    }

    /**
     * 按组织查找共享方案
     */
    public static Map<Long, Long> findShareCaseByOrg(long modelId, long scenarioId, Set<Long> orgSet) {
        List<InvShareCaseSet> shareCaseList = findShareCaseList(modelId, scenarioId);
        Set<Long> caseOrgList = shareCaseList.stream().map(sharecase -> (Long) sharecase.get("entity")).collect(Collectors.toSet());
        // Requested orgs and rule orgs are merged so that every tree node needed below is looked
        // up once and kept in nodeMap.
        Set<Long> orgIds = Sets.newHashSet(orgSet);
        orgIds.addAll(caseOrgList);

        List<IDNumberTreeNode> entityMemberList = new ArrayList<>(16);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<Long, IDNumberTreeNode> nodeMap = new HashMap<>(16);

        // For each org found in the entity tree, every member returned for its number is
        // collected, because the same number can hold several positions in the tree.
        orgIds.forEach(orgId -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(modelId, orgId);
            nodeMap.put(orgId, numberTreeNode);
            if (numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                List<IDNumberTreeNode> entityMembers = MemberReader.findEntityMemberByPredicate(modelNumber,
                        numberTreeNode.getNumber(), p -> true);
                entityMemberList.addAll(entityMembers);
            }
        });

        Map<String, Set<String>> longNumberMap = new HashMap<>(16);
        //number->longnumbers
        entityMemberList.forEach(ent -> {
            // Leaf members are skipped, so a leaf org gets an empty long-number set. An empty set
            // matches no rule, and such an org always ends up with the default case.
            if (ent.isLeaf()) {
                return;
            }
            String number = ent.getNumber();
            String longnumber = ent.getLongNumber();
            // This builds a map from number to the set of long numbers, one for each non-leaf
            // position of that entity.
            if (CollectionUtils.isEmpty(longNumberMap.get(number))) {
                Set<String> longnumberList = new HashSet<>(16);
                longnumberList.add(longnumber);
                longNumberMap.put(number, longnumberList);
            } else {
                longNumberMap.get(number).add(longnumber);
            }
        });

        Map<Long, Long> orgToCaseMap = new HashMap<>(16);

        InvShareCase defaultCase = InvShareCaseHelper.getDefaultCaseBy(modelId);

        // Rules are tried in list order, and the first match decides the org's case.
        orgSet.forEach(org -> {
            IDNumberTreeNode orgNode = nodeMap.get(org);
            Set<String> orgLongNumbers = longNumberMap.getOrDefault(orgNode.getNumber(), Collections.emptySet());
            for (InvShareCaseSet sharecase : shareCaseList) {
                String rang = (String) sharecase.get("range");
                Long caseOrg = (Long) sharecase.get("entity");
                Long caseId = (Long) sharecase.get("sharecase");
                IDNumberTreeNode caseOrgNode = nodeMap.get(caseOrg);
                // A rule whose org is not in the model's entity tree is ignored.
                if (caseOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                Set<String> caseorgLongNumbers = longNumberMap.getOrDefault(caseOrgNode.getNumber(), Collections.emptySet());
                // ONLY_SELF matches when the org and the rule org share at least one long number,
                // that is, the same tree position. ALL_SUB_NONBASE matches when matchRang finds
                // the org at or below the rule org.
                if (String.valueOf(InvDistributeConstant.MemRangeComboEnum.ONLY_SELF.getCode()).equals(rang) &&
                        CollectionUtils.isNotEmpty(Sets.intersection(orgLongNumbers, caseorgLongNumbers))) {
                    orgToCaseMap.put(org, caseId);
                    break;
                } else if (String.valueOf(InvDistributeConstant.MemRangeComboEnum.ALL_SUB_NONBASE.getCode()).equals(rang) &&
                        matchRang(orgLongNumbers, caseorgLongNumbers)) {
                    orgToCaseMap.put(org, caseId);
                    break;
                }
            }
            // An org that matched no rule gets the default share case.
            if (!orgToCaseMap.containsKey(org)) {
                //默认共享规则
                orgToCaseMap.put(org, defaultCase.getId());
            }

        });
        return orgToCaseMap;

    }


    /**
     * This is true when any org long number equals, or lies below, any rule-org long number. For
     * example, "01.02.03" lies below "01.02", and an identical string also matches. An empty set on
     * either side gives false.
     */
    private static boolean matchRang(Set<String> orgLongNumbers, Set<String> caseorgLongNumbers) {
        // AtomicBoolean is used because the lambda cannot assign a local variable. Once the flag
        // is set, the remaining orgs are skipped.
        AtomicBoolean flag = new AtomicBoolean(false);
        orgLongNumbers.forEach(org -> {
            if (flag.get()) {
                return;
            }
            for (String caseorg : caseorgLongNumbers) {
                // The separator is "!". For example, "A!B!C" starts with "A!B" + "!" and matches,
                // while "A!BC" does not.
                if (org.equals(caseorg) || org.startsWith(caseorg + "!")) {
                    flag.set(true);
                    break;
                }
            }
        });
        return flag.get();
    }


}
