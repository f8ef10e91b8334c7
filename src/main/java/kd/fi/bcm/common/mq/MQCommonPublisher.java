package kd.fi.bcm.common.mq;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Publishes the product's messages. In this deployment the queue delivers in process: a message
 * is handled by its consumer when it is published, in the publisher's thread.
 */
public class MQCommonPublisher {

    private static final DBRoute ROUTE = DBRoute.of("bcm");

    private MQCommonPublisher() {
    }

    /**
     * Publishes data-trace entries of a model: {@code message} is the JSON array of the entries,
     * each with its search key, year and period numbers and the trace itself ({@code dtf}). The
     * consumer stores each entry in bcm_isdatatrace_from, replacing the model's stored trace of
     * the same search key, year and period.
     */
    public static void publishDataTraceInfo(String message, Long modelId) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        JSONArray entries = JSON.parseArray(message);
        if (entries == null || entries.isEmpty()) {
            return;
        }
        List<Object[]> deletes = new ArrayList<>(entries.size());
        List<Object[]> inserts = new ArrayList<>(entries.size());
        Date now = new Date();
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry == null) {
                continue;
            }
            long model = entry.getLong("modelId") == null || entry.getLong("modelId") == 0L
                    ? (modelId == null ? 0L : modelId) : entry.getLong("modelId");
            String searchKey = entry.getString("searchKey");
            String year = entry.getString("year");
            String period = entry.getString("period");
            Object dtf = entry.get("dtf");
            String dataFrom = dtf == null ? null : dtf instanceof String ? (String) dtf : JSON.toJSONString(dtf);
            Date updateDate = entry.getDate("updateDate");
            Long saveId = entry.getLong("saveId");
            Long modifierId = entry.getLong("modifierId");
            deletes.add(new Object[]{model, searchKey, year, period});
            inserts.add(new Object[]{GlobalIdUtil.genGlobalLongId(), model, searchKey, year, period, dataFrom,
                    saveId == null ? 0L : saveId, modifierId == null ? 0L : modifierId, updateDate == null ? now : updateDate});
        }
        try (TXHandle tx = TX.required()) {
            try {
                DB.executeBatch(ROUTE, "DELETE FROM t_bcm_isdatatrace_from WHERE fmodelid = ? AND fsearchkey = ?"
                        + " AND fyearnumber = ? AND fperiodnumber = ?", deletes);
                DB.executeBatch(ROUTE, "INSERT INTO t_bcm_isdatatrace_from (fid, fmodelid, fsearchkey, fyearnumber, fperiodnumber,"
                        + " fdatafrom, fsaveid, fmodifierid, fmodifytime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", inserts);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
