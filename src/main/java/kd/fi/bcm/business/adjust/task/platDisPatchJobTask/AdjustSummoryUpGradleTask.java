/*
 * Recomputes stored balances on adjustment data rows and blanks two columns on adjustment heads,
 * for one model and the given scenarios, years and periods. It builds a single SQL where clause
 * from the parameters and runs both updates in one transaction callback. It then clears the entity
 * caches of both tables and reports success or failure as custom data.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustSummoryUpGradleTask extends AbstractTask{

    private static final Log logger = LogFactory.getLog(AdjustSummoryUpGradleTask.class);
    private static final String  LOADING_MESSAGE = "dealing...";


    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0,LOADING_MESSAGE,null);
        if(isStop()){
            stop();
        }
        String message = null;
        Boolean success = Boolean.TRUE;
        try {
            if(isStop()){
                stop();
            }
            Collection<Long> yearIds = (Collection<Long>)params.get("yearIds");
            Collection<Long> periodIds = (Collection<Long>)params.get("periodIds");
            Collection<Long> scenarioIds = (Collection<Long>)params.get("scenarioIds");
            // If any of the three id collections is empty, no statement runs and the task still
            // reports success.
            if(!CollectionUtils.isEmpty( yearIds) && !CollectionUtils.isEmpty(periodIds) && !CollectionUtils.isEmpty(scenarioIds) ){

                PlatUtil.executeWithTX(tx->{
                    // Ids are turned to strings and de-duplicated before joining, so scenario ids
                    // [5, 5, 7] become "5,7". The same clause filters both tables.
                    String whereStr = String.format(" fmodelid = %s and fsceneid in (%s) and fyearid in (%s) and fperiodid in (%s) ",
                            params.get("modelId"),
                            String.join(",",scenarioIds.stream().map(Object::toString).distinct().toArray(String[]::new)),
                            String.join(",",yearIds.stream().map(Object::toString).distinct().toArray(String[]::new)),
                            String.join(",",periodIds.stream().map(Object::toString).distinct().toArray(String[]::new)));
                    // Each balance is recomputed as debit minus credit, both before and after
                    // conversion; debit 100 and credit 30 store 70.
                    DB.execute( BCMConstant.DBROUTE, String.format("update t_bcm_rptadjustdata set fcvtbeforesummoney = fcvtbeforedebit - fcvtbeforecredit ,fsummoney = fdebit - fcredit where %s",whereStr));
                    // Heads in the same range get a single space in fdata and fspreadjson.
                    DB.execute( BCMConstant.DBROUTE, String.format("update t_bcm_rptadjust set fdata = ' ',fspreadjson = ' ' where %s",whereStr));
                });

                // Both caches are cleared because the updates go straight to the tables and bypass
                // the entity layer.
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
            }

        }catch (Exception e){
            message = ThrowableHelper.toString(e);
            success = Boolean.FALSE;
            logger.error(e);
        }
        Map<String,Object> result= new HashMap<>(3);
        result.put("success", success);
        result.put("message", message);
        feedbackCustomdata(result);
    }

}
