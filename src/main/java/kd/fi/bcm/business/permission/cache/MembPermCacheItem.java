package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * The current user's member permissions (bcm_memberperm) on one dimension of a model.
 */
public class MembPermCacheItem {

    private final Long modelId;
    private final Long dimId;
    private final PermissionService service;

    public MembPermCacheItem(Long modelId, Long dimId) {
        this.modelId = modelId;
        this.dimId = dimId;
        this.service = PermissionServiceImpl.getInstance(modelId);
    }

    /** The user's right on the member (by number): write, read only, or no permission (also for an unknown member). */
    public PermEnum getMembPermControlType(String dimNumber, String member) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNumber, member);
        if (node == IDNumberTreeNode.NotFoundTreeNode || service.hasNoPerm(dimId, node.getId())) {
            return PermEnum.NOPERM;
        }
        return service.hasWritePerm(dimId, node.getId()) ? PermEnum.WRITE : PermEnum.READONLY;
    }
}
