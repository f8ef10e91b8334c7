package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * The current user's rights on the members of a model's dimensions: no permission, read only, or write.
 */
public interface PermissionService {

    /** Whether the current user is an administrator, who holds every right in the model. */
    boolean isAdmin();

    /** Whether the user may write the member. */
    boolean hasWritePerm(Long dimId, Long memberId);

    /** Whether the user has no right at all on the member. */
    boolean hasNoPerm(Long dimId, Long memberId);

    /** The members among {@code memberIds} (of the member-tree entity) the user may read or write. */
    Set<Long> matchReadOrWritePermMembers(Long dimId, String entity, Collection<Long> memberIds);

    /** The members among {@code memberIds} the user may write. */
    Set<Long> matchWritePermMembers(Long dimId, String entity, Collection<Long> memberIds);

    /** The members among {@code memberIds} on which the user has no right. */
    Set<Long> matchNoPermMembers(Long dimId, String entity, Collection<Long> memberIds);

    /** Whether the user may write every one of the members. */
    boolean isAllWritePerm(Long dimId, String entity, Collection<Long> memberIds);

    /** Whether the user may only read (not write) every one of the members. */
    boolean isAllReadPerm(Long dimId, String entity, Collection<Long> memberIds);

    /** A filter on {@code field} (a member id) of a query of the member-tree entity: the members the user may read or write. */
    QFilter getReadOrWritePermFilter(Long dimId, String entity, String field);
}
