/*
 * Collects the shared members of one intercompany dimension from its member entity and marks each
 * as shared storage in the model's OLAP cube through one batch call keyed by member number.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 共享节点的结构同步：把维度中的共享成员同步到多维数据库。
 */
public class ShareNodeStructSyncHelper {

    private ShareNodeStructSyncHelper() {
    }

    /**
     * 内部往来维度的共享成员在立方体中设为共享存储。
     *
     * @param modelId 体系id
     * @param dimId   内部往来维度id
     */
    public static void syncICNodeStorageType(long modelId, Long dimId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimId);
        // Without both numbers the cube cannot be addressed, so the method returns without
        // querying or changing anything.
        if (modelNum == null || dimNum == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimId);
        filter.and("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
        filter.and("status", "!=", "A");
        // Filled in dseq order; a repeated number keeps one entry, and with no matching members
        // the batch call still runs with an empty map.
        Map<String, MemberStorageTypes> storageMap = new LinkedHashMap<>(16);
        for (DynamicObject member : QueryServiceHelper.query(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), "id,number",
                filter.toArray(), "dseq")) {
            storageMap.put(member.getString("number"), MemberStorageTypes.Shared);
        }
        OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
    }
}
