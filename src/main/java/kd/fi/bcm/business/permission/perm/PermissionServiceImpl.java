package kd.fi.bcm.business.permission.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * Member permissions of a model for the current user ({@code bcm_memberperm}): a right given on a member of a
 * dimension to the user, to a group of the user or to a parent of such a group, '1' no permission, '2' read only,
 * '3' write; the user holds the highest right given, and a member with no row gives no right. The host's
 * administrators and the model's administrators ({@code bcm_modelperm}) hold every right.
 */
public class PermissionServiceImpl implements PermissionService {

    private static final String MEMBER_PERM = "bcm_memberperm";
    private static final int NO_PERM = 1;
    private static final int READ = 2;
    private static final int WRITE = 3;

    private final Long modelId;

    private PermissionServiceImpl(Long modelId) {
        this.modelId = modelId;
    }

    /** The permission service of the model, for the current user. */
    public static PermissionService getInstance(Long modelId) {
        return new PermissionServiceImpl(modelId);
    }

    @Override
    public boolean isAdmin() {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId()) || MemberPermHelper.isModelAdmin(modelId);
    }

    @Override
    public boolean hasWritePerm(Long dimId, Long memberId) {
        return level(dimId, memberId) == WRITE;
    }

    @Override
    public boolean hasNoPerm(Long dimId, Long memberId) {
        return level(dimId, memberId) == NO_PERM;
    }

    @Override
    public Set<Long> matchReadOrWritePermMembers(Long dimId, String entity, Collection<Long> memberIds) {
        return match(dimId, memberIds, READ, WRITE);
    }

    @Override
    public Set<Long> matchWritePermMembers(Long dimId, String entity, Collection<Long> memberIds) {
        return match(dimId, memberIds, WRITE, WRITE);
    }

    @Override
    public Set<Long> matchNoPermMembers(Long dimId, String entity, Collection<Long> memberIds) {
        return match(dimId, memberIds, NO_PERM, NO_PERM);
    }

    @Override
    public boolean isAllWritePerm(Long dimId, String entity, Collection<Long> memberIds) {
        return matchWritePermMembers(dimId, entity, memberIds).containsAll(memberIds);
    }

    @Override
    public boolean isAllReadPerm(Long dimId, String entity, Collection<Long> memberIds) {
        return match(dimId, memberIds, READ, READ).containsAll(memberIds);
    }

    @Override
    public QFilter getReadOrWritePermFilter(Long dimId, String entity, String field) {
        if (isAdmin()) {
            return new QFilter("1", "=", 1);
        }
        Set<Long> members = new LinkedHashSet<>(16);
        levels(dimId, null).forEach((member, level) -> {
            if (level >= READ) {
                members.add(member);
            }
        });
        return new QFilter(field, "in", members);
    }

    /** The members among the ids whose right lies between the two levels, in the ids' order. */
    private Set<Long> match(Long dimId, Collection<Long> memberIds, int lowest, int highest) {
        Set<Long> matched = new LinkedHashSet<>(16);
        if (memberIds == null || memberIds.isEmpty()) {
            return matched;
        }
        boolean admin = isAdmin();
        Map<Long, Integer> levels = admin ? Collections.emptyMap() : levels(dimId, memberIds);
        for (Long memberId : memberIds) {
            int level = admin ? WRITE : levels.getOrDefault(memberId, NO_PERM);
            if (level >= lowest && level <= highest) {
                matched.add(memberId);
            }
        }
        return matched;
    }

    private int level(Long dimId, Long memberId) {
        if (isAdmin()) {
            return WRITE;
        }
        return levels(dimId, Collections.singleton(memberId)).getOrDefault(memberId, NO_PERM);
    }

    /** The user's highest right on each member of the dimension that has one (on the given members only, unless null). */
    private Map<Long, Integer> levels(Long dimId, Collection<Long> memberIds) {
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> users = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        Set<String> groupIds = new HashSet<>(users.size());
        users.forEach(groupId -> groupIds.add(String.valueOf(groupId)));
        PermClassEntityHelper.getRelGroupIds(groupIds).forEach(groupId -> users.add(Long.valueOf(groupId)));
        users.add(userId);
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimId)
                .and("userid", "in", new ArrayList<>(users));
        if (memberIds != null) {
            filter.and("memberid", "in", new ArrayList<>(memberIds));
        }
        Map<Long, Integer> levels = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MEMBER_PERM, "memberid,permtype", filter.toArray())) {
            String permType = row.getString("permtype");
            int level = permType == null || permType.trim().isEmpty() ? NO_PERM : Integer.parseInt(permType.trim());
            levels.merge(row.getLong("memberid"), level, Math::max);
        }
        return levels;
    }
}
