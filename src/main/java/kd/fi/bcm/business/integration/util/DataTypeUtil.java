package kd.fi.bcm.business.integration.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Data types of cells.
 */
public class DataTypeUtil {

    /**
     * The data type of a cell given by its members: its account's data type (bcm_accountmembertree datatype; default
     * when the account has none), kept by account in the cache given.
     */
    public static DataTypeEnum getDataTypeThreadCache(long modelId, Map<String, String> dim2Members, Map<String, DataTypeCacheInfo> cache) {
        String account = dim2Members.get(PresetConstant.ACCOUNT_DIM);
        return cache.computeIfAbsent(String.valueOf(account), k -> {
            DynamicObject row = QueryServiceHelper.queryOne("bcm_accountmembertree", "datatype",
                    new QFilter("model", "=", modelId).and("number", "=", account).toArray());
            DataTypeEnum type = row == null ? null : DataTypeEnum.getDataTypeEnumByIndex(row.getString("datatype"));
            return new DataTypeCacheInfo(type == null ? DataTypeEnum.DEFAULT : type);
        }).getDataType();
    }
}
