/*
 * Builds one line per requested id and writes all of them in a single batch. Numbers come from
 * getAdjustNumbers, and any missing ones are queried from the heads. The result decides success or
 * failure, and error text is taken from its Error-level infos. Year and period appear as member
 * numbers, looked up once per call.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Writes the operation log of an operation on adjustment entries: one line per entry (its number,
 * taken before the operation), saying in which year and period the operation succeeded or failed
 * on it (with the error).
 */
public interface IAdjustOperationLogService {

    /**
     * Ids of the year and period members named in every log line.
     */
    long getYear();

    long getPeriod();

    /** The numbers of the entries by id, as they stood before the operation (a delete removes them). */
    Map<Long, String> getAdjustNumbers();

    default void writeOperationLog(OperationResult result, long modelId, List<Long> pkids, String opName) {
        // With no ids there are no lines and no queries.
        if (pkids == null || pkids.isEmpty()) {
            return;
        }
        // Copied so that the numbers queried below are not added to the implementer's map.
        Map<Long, String> numbers = new HashMap<>(getAdjustNumbers());
        // Only ids without a known number are queried; an id found in neither place is shown by
        // its id text.
        List<Long> unknown = pkids.stream().filter(id -> !numbers.containsKey(id)).collect(Collectors.toList());
        for (DynamicObject head : unknown.isEmpty() ? new ArrayList<DynamicObject>()
                : QueryServiceHelper.query("bcm_rptadjust", "id,number", new QFilter("id", "in", unknown).toArray())) {
            numbers.put(head.getLong("id"), head.getString("number"));
        }
        // Only Error-level infos with a pk count, so warnings never appear in the lines; several
        // errors of one head are joined by ';'.
        Map<Long, String> errors = result.getAllErrorInfo().stream().filter(e -> "Error".equals(e.getErrorLevel()) && e.getPkValue() != null)
                .collect(Collectors.groupingBy(e -> LongUtil.toLong(e.getPkValue()), Collectors.mapping(OperateErrorInfo::getMessage, Collectors.joining(";"))));
        String yearNum = number("bcm_fymembertree", getYear());
        String periodNum = number("bcm_periodmembertree", getPeriod());
        Collection<Object> success = result.getSuccessPkIds();
        List<String> lines = new ArrayList<>(pkids.size());
        for (Long id : pkids) {
            // Null and zero ids get no line.
            if (id == null || id == 0L) {
                continue;
            }
            String num = numbers.getOrDefault(id, String.valueOf(id));
            // An id not among the successes gets a failure line, with an empty message when no
            // error was recorded for it.
            if (success.contains(id)) {
                lines.add(String.format(ResManager.loadKDString("%1$s年%2$s期，分录%3$s%4$s成功。", "IAdjustOperationLogService_0", "fi-bcm-business", new Object[0]), yearNum, periodNum, num, opName));
            } else {
                lines.add(String.format(ResManager.loadKDString("%1$s年%2$s期，分录%3$s%4$s失败：%5$s", "IAdjustOperationLogService_1", "fi-bcm-business", new Object[0]), yearNum, periodNum, num, opName, errors.getOrDefault(id, "")));
            }
        }
        OperationLogUtil.batchWriteOperationLog(opName, lines, modelId, "bcm_rptadjust");
    }

    /**
     * Falls back to the id as text when no member has that id.
     */
    static String number(String entity, long id) {
        DynamicObject member = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", id).toArray());
        return member == null ? String.valueOf(id) : member.getString("number");
    }
}
