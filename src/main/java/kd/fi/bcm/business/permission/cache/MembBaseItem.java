package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member range given by the member's long number and number as well as its id (see {@link MembRangeItem}).
 */
public class MembBaseItem extends MembRangeItem {

    private static final long serialVersionUID = 1L;

    public MembBaseItem(String entity, long id, String longNumber, String number, RangeEnum range, boolean isCustom, long modelId) {
        super(entity, id, longNumber, number, range.getValue(), isCustom, modelId);
    }
}
