/*
 * Scheduled task that generates internal-trade adjustment entries for a batch of reports. It
 * decodes report and process ids from the parameters, loads each report's model, template, entity,
 * scenario, year, period and currency in one query, then calls
 * AdjustRecordHelper.generateAdjustInfo for each report in the order of the id list. Each report's
 * progress is scaled into one overall percentage, the per-report messages are joined into a single
 * result sent through feedbackCustomdata, and the finally block reports completion whether the run
 * returns or throws.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 生成内部交易分录调度计划
 */
public class IntrAdjustTask extends AbstractTask {
    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(IntrAdjustTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        String actioning = ResManager.loadKDString("正在生成分录", "IntrAdjustTask_1", "fi-bcm-business");
        feedbackProgress(0, actioning, null);
        @SuppressWarnings("unchecked")
        List<Long> reportIds = (List<Long>) ObjectSerialUtil.deSerializedBytes(param.get("reportIds").toString());
        @SuppressWarnings("unchecked")
        List<Long> processIds = (List<Long>) ObjectSerialUtil.deSerializedBytes(param.get("processIds").toString());
        String message = (String) param.get("message");
        // Defaults to false when the flag is absent.
        boolean isFormList = null != param.get("isFormList") && (boolean) param.get("isFormList");

        try {
            // Stopping is checked once, before any report is processed.
            if (isStop()) {
                stop();
            }
            // Duplicate rows for an id keep the first, so toMap does not throw.
            Map<Long, DynamicObject> reportMap = QueryServiceHelper
                    .query("bcm_intrreportentity", "id,model.id,papertemplate.id,papertemplate.number,papertemplate.name,entity.id,entity.number,entity.name,scenario.id,year.id,period.id,currency.id"
                            , new QFilter[]{
                                    new QFilter("id", "in", reportIds)}).stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (e1, e2) -> e1));
            StringBuilder allMessage = new StringBuilder();
            int count = 0;
            boolean isSuccess = true;
            for (Long reportId : reportIds) {
                DynamicObject report = reportMap.get(reportId);
                // A missing report ends the whole run with success "false" and no combined
                // message, even if earlier reports were already processed; the finally block still
                // sends 100.
                if (report == null) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", "false");
                    result.put("data", false);
                    result.put("message", ResManager.loadKDString("底稿数据已删除，请重新进入底稿。", "IntrAdjustTask_2", "fi-bcm-business"));
                    feedbackCustomdata(result);
                    return;
                }
                // Copies the loop counter so the lambda captures an effectively final value.
                int finalCount = count;
                Consumer<Integer> taskConsumer = (percent) -> {
                    // Maps the report's own 0-100 progress into the batch: with 4 reports, count 2
                    // and percent 50, (200 + 50) / 4 = 62 by integer division.
                    feedbackProgress((100 * finalCount + percent) / reportIds.size(), actioning, null);
                };
                Map<String, String> result = AdjustRecordHelper.generateAdjustInfo(report.getLong("model.id"),
                        report.getLong("papertemplate.id"), report.getLong("scenario.id"),
                        report.getLong("year.id"), report.getLong("period.id"),
                        report.getLong("currency.id"), report.getLong("entity.id"), processIds, taskConsumer,
                        isFormList ? "2" : "1");
                // Any code other than "0" marks the batch as not fully successful, but the
                // remaining reports are still processed.
                if (!"0".equals(result.get("code"))) {
                    isSuccess = false;
                }
                // In list mode each report gets its own line prefixed with entity and template
                // number and name; otherwise the messages are concatenated with no separator.
                if (isFormList) {
                    allMessage.append(report.getString("entity.number")).append(" ").append(report.getString("entity.name"))
                            .append(" ").append(report.getString("papertemplate.number")).append(" ")
                            .append(report.getString("papertemplate.name")).append(" ").append(result.get("message")).append("\n");
                } else {
                    allMessage.append(result.get("message"));
                }
                count++;
            }
            if (!StringUtils.isBlank(message)) {
                allMessage.append(message);
            }
            Map<String, Object> result = new HashMap<>();
            // success "true" means the task ran to the end; data tells whether every report
            // returned code "0".
            result.put("success", "true");
            result.put("data", isSuccess);
            result.put("message", allMessage);
            feedbackCustomdata(result);
            return;
        } catch (Exception e) {
            // Logs the report ids with the cause and rethrows as a business exception carrying the
            // original message.
            logger.error("内部交易生成分录异常，reportIds=" + reportIds + "，", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            feedbackProgress(100, ResManager.loadKDString("执行完成", "IntrAdjustTask_3", "fi-bcm-business"), null);
        }
    }
}
