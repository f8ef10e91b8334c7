/*
 * Repairs the belong-org list on report adjustment heads for each model, scenario, year and period
 * combination passed in the task parameters. For each combination it takes a distributed lock and
 * reads adjustment entries grouped by their adjustment id. It then loads the matching
 * bcm_rptadjust heads, rebuilds each head's list from the grouped org ids and saves them in a new
 * transaction. Progress is reported after every combination, and a success flag with any message
 * is sent back as custom data at the end.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustBelongOrgUpTask extends AbstractTask{

    private static final Log logger = LogFactory.getLog(AdjustBelongOrgUpTask.class);
    private static final String  LOADING_MESSAGE = "dealing...";


    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Progress starts at zero, and a stop request is checked both before and inside the try
        // block.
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
            // The caller must pass modelId as a Long and the three id sets as collections of Long
            // under these exact keys.
            Long modelId = (Long) params.get("modelId");
            Collection<Long> yearIds = (Collection<Long>)params.get("yearIds");
            Collection<Long> periodIds = (Collection<Long>)params.get("periodIds");
            Collection<Long> scenarioIds = (Collection<Long>)params.get("scenarioIds");
            // If any of the three collections is empty, nothing is repaired, yet the task still
            // reports success with a null message.
            if(!CollectionUtils.isEmpty( yearIds) && !CollectionUtils.isEmpty(periodIds) && !CollectionUtils.isEmpty(scenarioIds) ){
                // The total is the product of the three sizes: 2 years, 3 scenarios and 4 periods
                // give 24 combinations.
                int totalSize = yearIds.size() * periodIds.size() * scenarioIds.size();
                int doneCount = 0 ;
                for( Long yearId :  yearIds){
                    for( Long sceneId : scenarioIds){
                        for( Long periodId : periodIds){
                            doneCount++;
                            AdjustOperationContext ctx = new AdjustOperationContext(modelId, sceneId, yearId,periodId);
                            //锁
                            String groupId = Joiner.on("|").join("repairAdjustBelongOrg",ctx.getModelNum(),ctx.getScenariodNum(),ctx.getPeriodNum(),ctx.getFyNum());
                            // The lock key joins a fixed prefix with the model, scenario, period
                            // and year numbers, so each combination is locked separately.
                            PlatUtil.tryDLock(groupId, "repairAdjustBelongOrg", false, 1, dc->{
                                try {
                                    // The map is keyed by adjustment head id, and each value holds
                                    // the belong-org ids read from that head's entries.
                                    Map<Long, List<Long>> pkId2BelongOrgMap = new HashMap<>(16);
                                    try(DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryByBelongOrg(modelId, sceneId, yearId, periodId, null, Collections.singleton(AdjustQueryServiceHelper.queryBelongOrgIdFieldStr), null, null, false)){
                                        ds.forEachRemaining(row->{
                                            // Rows are grouped by the "adjust" column, so several
                                            // entries of one head add their org ids to the same
                                            // list.
                                            pkId2BelongOrgMap.computeIfAbsent(row.getLong("adjust"),key-> new ArrayList<>(3)).add(row.getLong("queryBelongOrg"));
                                        });
                                    }
                                    QFBuilder qf = new QFBuilder("model","=",modelId);
                                    qf.add("scenario","=",sceneId);
                                    qf.add("year","=",yearId);
                                    qf.add("period","=",periodId);
                                    // The heads are loaded with the same four filters as the entry
                                    // query, so every id looked up below comes from this
                                    // combination.
                                    DynamicObject[] adjustDys = BusinessDataServiceHelper.load("bcm_rptadjust", "entity,process,belongorg,id,belongorglist.belongorgmem", qf.toArray());
                                    for(DynamicObject adjust : adjustDys){
                                        // A head with no matching entries gets null from the map,
                                        // and that null is passed on as its org list.
                                        AdjustRepairDataServiceHelper.repairHeadBelongOrgList(adjust,pkId2BelongOrgMap.get(adjust.getLong("id")),false);
                                    }
                                    // Saving runs in a new transaction, so the updated heads of
                                    // one combination are committed apart from those of other
                                    // combinations.
                                    PlatUtil.executeWithTXNew(tx->{
                                        SaveServiceHelper.save(adjustDys);
                                    });

                                }catch (Throwable t){
                                    // Any failure inside the lock is only logged; the loop goes on
                                    // to the next combination and the overall success flag stays
                                    // true.
                                    logger.error(ResManager.loadKDString("repairAdjustBelongOrg升级失败：","AdjustBelongOrgUpTask_1","fi-bcm-business",new Object[0]), t);
                                }
                            });
                            // Integer percent: after the 6th of 24 combinations, 6 * 100 / 24 =
                            // 25.
                            feedbackProgress((doneCount * 100 / totalSize),LOADING_MESSAGE, null);
                        }
                    }
                }

                // The entity cache is cleared once, after all combinations, so later reads load
                // the saved heads.
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
            }

        }catch (Exception e){
            // Only failures outside the locked work reach here; they turn success to false and
            // carry the exception text as the message.
            message = ThrowableHelper.toString(e);
            success = Boolean.FALSE;
            logger.error(e);
        }
        // The result always holds the keys success and message, whether or not any work was done.
        Map<String,Object> result= new HashMap<>(3);
        result.put("success", success);
        result.put("message", message);
        feedbackCustomdata(result);
    }

}
