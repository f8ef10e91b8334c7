/*
 * Deletes adjustment progress records and adjustment operation logs older than two months, judged
 * by their begin time and operation time.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AdjustOlapLogClearTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        // The cutoff is two calendar months before now in the system time zone; on 31 May it is 31
        // March, and on 30 April it becomes the last day of February.
        LocalDateTime localDateTime = LocalDateTime.now().minusMonths(2);
        Date firstDate = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        DeleteServiceHelper.delete("bcm_adjustprogressentity", new QFilter("begintime","<",firstDate).toArray());
        DeleteServiceHelper.delete("bcm_adjustoper_log", new QFilter("optime","<",firstDate).toArray());
    }



}
