/*
 * Runs a collection for each organization and scheme pair of an IntegrateEntity through the fi/bcm
 * collect service, and tracks each pair in an execution record. submitTaskDistribute walks the
 * pairs in list order and hands each to collect. collect gets or creates the record through
 * record, saves it as collecting, invokes the service, then saves it again as collected or failed.
 * The callback runs after the loop, so it sees the entity once every pair has been tried.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Hands the organization and scheme pairs of a collection run to the collect service (fi/bcm
 * IntegrateCollectService.collect(Map)), one call per pair, and keeps each pair's execution record
 * (bcm_isschemeexecuterec): collecting while the call runs, then collected, or failed with the message.
 */
public class IntegrateDispatcher2 {

    public static final String COLLECT_SERVICE = "IntegrateCollectService";

    /**
     * Runs the pairs, in this thread when isSync, else in the background; the callback, when given, takes the
     * entity once every pair has run.
     */
    public static void submitTaskDistribute(IntegrateEntity entity, boolean isSync, boolean isEntryIntegrate, Consumer<IntegrateEntity> callback) {
        // Pairs run one after another, never concurrently. A RuntimeException from the service is
        // caught per pair, so one failing pair does not stop later ones. An exception from loading
        // or saving a record ends the loop and skips the callback.
        Runnable run = () -> {
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : entity.getOrgSchemePairs()) {
                collect(entity, pair.p1, pair.p2, isEntryIntegrate);
            }
            if (callback != null) {
                callback.accept(entity);
            }
        };
        if (isSync) {
            run.run();
        } else {
            // The returned future is dropped, so the caller gets no completion signal or exception
            // from the background run. The callback is the only notice.
            CompletableFuture.runAsync(run);
        }
    }

    private static void collect(IntegrateEntity entity, Pair<Long, String> org, Pair<Long, String> scheme, boolean isEntryIntegrate) {
        DynamicObject record = record(entity, org.p1, scheme.p1);
        record.set("collectstatus", String.valueOf(CollectStatusEnum.COLLECTING.getValue()));
        record.set("message", "");
        record.set("modifytime", new Date());
        // The collecting status is saved before the call so it is visible while the service runs.
        // The message is cleared so a previous failure's text does not linger.
        SaveServiceHelper.save(new DynamicObject[]{record});
        // Only ids are sent to the service, never numbers. isEntryIntegrate is passed through
        // unchanged.
        Map<String, Object> param = new HashMap<>(16);
        param.put("model", entity.getModel().p1);
        param.put("scenario", entity.getScene().p1);
        param.put("year", entity.getYear().p1);
        param.put("period", entity.getPeriod().p1);
        param.put("currency", entity.getCurrency().p1);
        param.put("org", org.p1);
        param.put("scheme", scheme.p1);
        param.put("isEntryIntegrate", isEntryIntegrate);
        try {
            DispatchServiceHelper.invokeBizService("fi", "bcm", COLLECT_SERVICE, "collect", param);
            record.set("collectstatus", String.valueOf(CollectStatusEnum.COLLECTED.getValue()));
        } catch (RuntimeException e) {
            record.set("collectstatus", String.valueOf(CollectStatusEnum.FAILED.getValue()));
            String message = String.valueOf(e.getMessage());
            // Keeps at most 2000 characters; for example, a 2500-character message keeps its first
            // 2000. A null message is stored as the text "null" because of String.valueOf.
            record.set("message", message.length() > 2000 ? message.substring(0, 2000) : message);
        }
        record.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static DynamicObject record(IntegrateEntity entity, Long orgId, Long schemeId) {
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id,collectstatus,message,logid,modifytime",
                new QFBuilder("model", "=", entity.getModel().p1).and("scheme", "=", schemeId).and("org", "=", orgId)
                        .and("scenario", "=", entity.getScene().p1).and("fy", "=", entity.getYear().p1).and("period", "=", entity.getPeriod().p1)
                        .and("currency", "=", entity.getCurrency().p1).toArray());
        // Reuses the first record matching model, scheme, org, scenario, year, period and
        // currency. A new record gets those keys set, so the next run for the same pair finds it.
        DynamicObject record = records.length > 0 ? records[0] : BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
        if (records.length == 0) {
            record.set("model", entity.getModel().p1);
            record.set("scheme", schemeId);
            record.set("org", orgId);
            record.set("scenario", entity.getScene().p1);
            record.set("fy", entity.getYear().p1);
            record.set("period", entity.getPeriod().p1);
            record.set("currency", entity.getCurrency().p1);
        }
        // logid is overwritten on every run and becomes 0 when no scheduleLogId custom param was
        // put.
        Object logId = entity.getCustomParam("scheduleLogId");
        record.set("logid", logId == null ? 0L : logId);
        return record;
    }
}
