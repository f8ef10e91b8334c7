package kd.fi.bcm.business.integration.util;

import java.io.Serializable;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data type found for a member (kept while types of many cells are worked out).
 */
public class DataTypeCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataTypeEnum dataType;

    public DataTypeCacheInfo(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }
}
