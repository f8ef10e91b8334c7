package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The rows of adjustment heads made ready for the balance check: by head id, the rows as they are
 * and the rows as balance data by group number and sequence (one cell per line, holding the
 * line's rows of every currency).
 */
public class AdjustCheckBalanceContext {

    private final Map<Long, List<DynamicObject>> adjustDataDys = new HashMap<>(16);
    private final Map<Long, Table<String, String, List<IAdjustDataModel>>> adjustDatas = new HashMap<>(16);

    public AdjustCheckBalanceContext(long modelId, List<DynamicObject> heads, List<DynamicObject> entries) {
        heads.forEach(head -> {
            adjustDataDys.put(head.getLong("id"), new ArrayList<>(16));
            adjustDatas.put(head.getLong("id"), HashBasedTable.create());
        });
        for (DynamicObject entry : entries) {
            long adjustId = DynUtils.getBaseId(entry, "adjust");
            adjustDataDys.computeIfAbsent(adjustId, k -> new ArrayList<>(16)).add(entry);
            Table<String, String, List<IAdjustDataModel>> lines = adjustDatas.computeIfAbsent(adjustId, k -> HashBasedTable.create());
            String groupnum = entry.getString("groupnum");
            String dseq = entry.getString("dseq");
            List<IAdjustDataModel> line = lines.get(groupnum, dseq);
            if (line == null) {
                line = new ArrayList<>(4);
                lines.put(groupnum, dseq, line);
            }
            line.add(new AdjustDataCheckBM(entry));
        }
    }

    /** The rows of each head, by head id. */
    public Map<Long, List<DynamicObject>> getAdjustDataDys() {
        return adjustDataDys;
    }

    /** The balance data of each head, by head id: lines by group number and sequence. */
    public Map<Long, Table<String, String, List<IAdjustDataModel>>> getAdjustDatas() {
        return adjustDatas;
    }
}
