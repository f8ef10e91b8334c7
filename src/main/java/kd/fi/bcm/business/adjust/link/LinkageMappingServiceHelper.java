package kd.fi.bcm.business.adjust.link;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;

/**
 * Helpers of linkage entries: the entries generated from a source entry by the linkage mappings
 * ({@code bcm_linkagemapping}).
 */
public class LinkageMappingServiceHelper {

    private LinkageMappingServiceHelper() {
    }

    /**
     * A new linkage head for a source head: a copy of its own fields (with a new id, no rows and
     * no number) of source category LINK, whose origin is the linkage of the source's origin (a
     * share's linkage for a share, a source's linkage otherwise), that generates no linkage of
     * its own.
     */
    public static DynamicObject createNewLinkAdjust(DynamicObject sourceHeader) {
        DynamicObject link = AdjustOperationUtils.copyDynamicObject(sourceHeader, false);
        link.set("number", null);
        link.set("sourcetype", String.valueOf(ElimRptAdjSourceTypeEnum.LINK.getValue()));
        link.set("entrysource", ElimHeaderSourceEnum.SHARE.getValue().equals(sourceHeader.getString("entrysource"))
                ? ElimHeaderSourceEnum.SHARE_LINKAGE.getValue() : ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        link.set("linkcreatetype", null);
        return link;
    }

    /** The ids of the model's linkage mappings that apply to the scenario: set for it, or for no scenario. */
    public static Set<Long> queryIds(long modelId, long scenarioId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("scenario", "=", scenarioId).or("scenario", "=", 0L));
        QueryServiceHelper.query("bcm_linkagemapping", "id", filter.toArray()).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The entities the mapping applies to, from its rows of applyentity (a member with its range,
     * taken in, or taken out when entityisexcept); null when it has no such row.
     */
    public static DimensionScope getApplyEntityScope(long modelId, DynamicObject mapping) {
        DynamicObjectCollection rows = mapping.getDynamicObjectCollection("applyentity");
        DimensionScope scope = null;
        for (DynamicObject row : rows) {
            DynamicObject member = row.getDynamicObject("entitymeb");
            if (member == null) {
                continue;
            }
            if (scope == null) {
                scope = new DimensionScope(PresetConstant.ENTITY_DIM);
            }
            DimensionScope target = scope;
            boolean except = row.getBoolean("entityisexcept");
            new MembRangeItem("bcm_entitymembertree", member.getLong("id"), member.getString("number"), row.getInt("entityrange"), false, modelId)
                    .matchItems(item -> {
                        if (except) {
                            target.exclude(item.number);
                        } else {
                            target.include(item.number);
                        }
                    });
        }
        return scope;
    }

    /**
     * Whether a row's member meets a mapping's member: a mapping without a member takes any; else
     * the same member, or (unless only the member itself counts) one below it.
     */
    public static boolean checkIsMatch(VersionParam param, IDNumberTreeNode link, IDNumberTreeNode srcData, boolean onlySelf) {
        if (link == null || link == IDNumberTreeNode.NotFoundTreeNode) {
            return true;
        }
        if (srcData == null || srcData == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        if (link.getId().equals(srcData.getId())) {
            return true;
        }
        return !onlySelf && srcData.getLongNumber() != null && srcData.getLongNumber().startsWith(link.getLongNumber() + "!");
    }
}
