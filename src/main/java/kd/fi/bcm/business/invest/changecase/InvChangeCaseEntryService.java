/*
 * Reports overlapping change cases. enableCheck pairs each case to check with the enabled cases
 * and with the check cases visited before it. For each pair it tests shareScenario and then
 * scopesOverlap, which expands member ranges per dimension through expand. Expanded ranges go into
 * a cache shared across the whole check, keyed by dimension, member and range. The result holds
 * one line per overlapping pair and is empty when none overlap.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks, within one group of change cases of the same change type and charge-against flag, that a case to be
 * enabled does not overlap an enabled one (or another case enabled with it): two cases overlap when they share an
 * applicable scenario and, in every dimension either of them scopes, their member ranges share a member (a case
 * without scope in a dimension covers all its members).
 */
public class InvChangeCaseEntryService {

    /**
     * Maps a case id to its applicable scenarios as (id, number) pairs; only the ids are compared.
     * A case missing from the map has no scenarios and so never overlaps.
     */
    private final Map<Long, Set<Pair<Long, String>>> caseScenarioCache;

    public InvChangeCaseEntryService(Map<Long, Set<Pair<Long, String>>> caseScenarioCache) {
        this.caseScenarioCache = caseScenarioCache;
    }

    public StringJoiner enableCheck(Set<Long> checkCaseIds, Set<Long> ableCaseIds, Map<Long, Map<Long, List<DimScope>>> case2Scope,
                                    Map<Long, DynamicObject> dimId2Dy) {
        StringJoiner msg = new StringJoiner("\r\n");
        Set<Long> allIds = new HashSet<>(checkCaseIds);
        allIds.addAll(ableCaseIds);
        // Looks up case numbers for the messages. With duplicate ids the first is kept, and a case
        // missing from the entity prints as null.
        Map<Long, String> id2Number = QueryServiceHelper.query(InvChangeCaseService.ENTITY_NAME, "id,number",
                new QFilter[]{new QFilter("id", "in", allIds)}).stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("number"), (a, b) -> a));
        Map<String, Set<Long>> rangeCache = new HashMap<>(16);
        // Each check case is compared with the enabled cases and with the check cases already
        // visited, then appended after its own pass. So each pair is reported once: for check
        // cases A then B, B meets A but A never meets B.
        List<Long> compared = new ArrayList<>(ableCaseIds);
        for (Long caseId : checkCaseIds) {
            for (Long other : compared) {
                // shareScenario runs first, so ranges are only expanded for pairs that share a
                // scenario.
                if (shareScenario(caseId, other) && scopesOverlap(case2Scope.getOrDefault(caseId, Collections.emptyMap()),
                        case2Scope.getOrDefault(other, Collections.emptyMap()), dimId2Dy, rangeCache)) {
                    msg.add(String.format(ResManager.loadKDString("案例%1$s与案例%2$s的适用场景和范围存在交叉。", "InvChangeCaseEntryService_0", "fi-bcm-business", new Object[0]),
                            id2Number.get(caseId), id2Number.get(other)));
                }
            }
            compared.add(caseId);
        }
        return msg;
    }

    private boolean shareScenario(Long caseId, Long other) {
        Set<Long> scenarios = caseScenarioCache.getOrDefault(caseId, Collections.emptySet()).stream().map(p -> p.p1).collect(Collectors.toSet());
        return caseScenarioCache.getOrDefault(other, Collections.emptySet()).stream().anyMatch(p -> scenarios.contains(p.p1));
    }

    private boolean scopesOverlap(Map<Long, List<DimScope>> scope1, Map<Long, List<DimScope>> scope2, Map<Long, DynamicObject> dimId2Dy,
                                  Map<String, Set<Long>> rangeCache) {
        // Only dimensions scoped by both cases are compared. A dimension scoped by one case alone
        // covers all members on the other side, so it can never rule out overlap.
        for (Map.Entry<Long, List<DimScope>> entry : scope1.entrySet()) {
            List<DimScope> otherScopes = scope2.get(entry.getKey());
            if (otherScopes == null) {
                continue;
            }
            Set<Long> members = expand(entry.getKey(), entry.getValue(), dimId2Dy, rangeCache);
            Set<Long> otherMembers = expand(entry.getKey(), otherScopes, dimId2Dy, rangeCache);
            // One dimension with disjoint member sets is enough to show the two cases do not
            // overlap.
            if (Collections.disjoint(members, otherMembers)) {
                return false;
            }
        }
        // Also reached when no dimension is scoped by both cases, so such cases count as
        // overlapping once they share a scenario.
        return true;
    }

    private Set<Long> expand(Long dimId, List<DimScope> scopes, Map<Long, DynamicObject> dimId2Dy, Map<String, Set<Long>> rangeCache) {
        DynamicObject dimension = dimId2Dy.get(dimId);
        String memberEntity = dimension.getString("membermodel");
        long modelId = dimension.getLong("model.id");
        Set<Long> members = new HashSet<>(16);
        for (DimScope scope : scopes) {
            // The key joins dimension, member and range, for example 12_345_2. A scope row shared
            // by several cases is read from the member tree only once per check.
            members.addAll(rangeCache.computeIfAbsent(dimId + "_" + scope.getMemId() + "_" + scope.getScope(), k -> {
                Set<Long> ids = new HashSet<>(16);
                // Requires the dimension to be in dimId2Dy and the member to exist. The node's
                // number feeds MembRangeItem, whose matchItems adds the id of each member in the
                // range.
                IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(modelId), memberEntity, scope.getMemId());
                new MembRangeItem(memberEntity, scope.getMemId(), node.getNumber(), scope.getScope(), false, modelId)
                        .matchItems(item -> ids.add(item.getId()));
                return ids;
            }));
        }
        return members;
    }
}
