package kd.fi.bcm.business.permission.cache;

import java.util.List;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * The current user's levels on the members of a model through their permission classes.
 */
public class MemPermClassCacheManager {

    private final Long modelId;

    public MemPermClassCacheManager(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * The user's level on the member (by number) through its permission class: the lowest level the class gives
     * the user; write when the member has no class.
     */
    public PermEnum getMemPermClassType(String dimNumber, String member) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNumber, member);
        ArrayListMultimap<String, Long> levels = PermClassEntityHelper.getPermissionMap(DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
                String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()));
        for (PermClassEntityHelper.PermClassEnum level : PermClassEntityHelper.PermClassEnum.values()) {
            List<Long> ids = levels.get(level.getValue());
            if (ids.contains(node.getId())) {
                return level == PermClassEntityHelper.PermClassEnum.NOPERM ? PermEnum.NOPERM
                        : level == PermClassEntityHelper.PermClassEnum.READONLY ? PermEnum.READONLY : PermEnum.WRITE;
            }
        }
        return PermEnum.WRITE;
    }
}
