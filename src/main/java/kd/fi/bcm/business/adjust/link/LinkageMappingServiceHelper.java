package kd.fi.bcm.business.adjust.link;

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
}
