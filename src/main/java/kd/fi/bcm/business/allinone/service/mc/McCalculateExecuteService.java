/*
 * Runs the calculation step of intelligent merge control for one organization, through the before,
 * do and after hooks it overrides. The before hook marks the EC record Z. The do hook runs the
 * EIRpt and ERAdj business rules in the organization's currency and regenerates current-period or
 * year-to-date data. The after hook writes C or E according to whether logCollector is empty,
 * resets every convert record to B, updates the parent and, on success, starts a check-up. Outside
 * cslInOne mode each of these steps runs; in that mode only the business rules run.
 */
package kd.fi.bcm.business.allinone.service.mc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;

/**
 * description: 智能合并管理：计算规则
 *
 */
public class McCalculateExecuteService extends AbstractMcExecuteService{

    @Override
    protected void beforeExecuteService() {
        // In cslInOne mode no begin status is written, and afterExecuteService skips its writes
        // too.
        if (!_ctx.isCslInOne()) {
            updateEcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        try {
            // The organization is resolved by model number and org id; its currency is used both
            // for rule execution and for the currency pair below.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), _ctx.getOrg().getId());
            executeBizRule(Lists.newArrayList("EIRpt", "ERAdj"), org.getCurrency());
            if(!_ctx.isCslInOne()) { //一体化合并时不执行倒挤
                // The currency member id is looked up from the organization's currency number to
                // build the id-number pair.
                Long ecId = MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), org.getCurrency()).getId();
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                Pair<Long, String> currency = Pair.onePair(ecId, org.getCurrency());
                ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(model, entity,fy, period, scenario, currency,false);
            }
        } catch (Exception e) {
            // Exceptions are not rethrown; collectLog makes logCollector non-empty, which
            // afterExecuteService then turns into status E.
            logger.error(e.getMessage(),e);
            collectLog(e);
        }
    }

    @Override
    protected void afterExecuteService() {
        // willSkipExecuteService is evaluated again here, including the period open-status query,
        // so no status is written for a run that was skipped.
        if(!_ctx.isCslInOne() && !willSkipExecuteService()) {
            super.afterExecuteService();
            boolean isSuccess = true;
            // Success means nothing at all was collected into logCollector, not only the absence
            // of exceptions.
            if (logCollector.length() == 0) {
                updateEcStatus("C", false);
            } else {
                isSuccess = false;
                updateEcStatus("E", false);
            }
            updateAllConvertStatus();
            updateParentStatus(orgNode.getEC());

            if(isSuccess) {
                FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(),_ctx.getScenario(),_ctx.getFy(),_ctx.getPeriod());
                // The progress record's id ties the check-up run to this progress entry.
                DynamicObject obj=MergeControlService.getInstance().saveProgressInfo(fixedItem,_ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(),
                        false);
                MergeControlService.getInstance().checkUpChk(fixedItem,_ctx.getOrg(),obj.getLong("id"),false,"1");
            }

        }

    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CALCULATE.getName();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Skips when the flow is submitted, when EC rules are skipped and the earlier calculation
        // succeeded, or when the period is not open for this organization and slice.
        return (status.getFlow().isSubmit() || (_ctx.isSkipEcRule() && status.getCalculate().isSuccess())
                || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(),
                _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId()));
    }

    /**
     * The parameter named status shadows the status field used elsewhere. Nothing is saved when
     * there is no EC record or its flow is submitted; otherwise the save runs in its own new
     * transaction and a failure is rolled back and logged, not rethrown.
     */
    private void updateEcStatus(String status, boolean isBegin) {
        MergeData mergeData = loadMergeData();
        DynamicObject ecData = mergeData.getEcData();
        if(ecData == null || mergeData.getMergeStatus().getFlow().isSubmit()){
            return;
        }
        ecData.set("calculatestatus",status);
        ecData.set("chkstatus", "B");
        if(isBegin){
            // Starting a run also clears endtime, so the record never shows an end time older than
            // its begin time.
            ecData.set("begintime", TimeServiceHelper.now());
            ecData.set("endtime", null);
        }else{
            ecData.set("endtime", TimeServiceHelper.now());
        }
        try(TXHandle tx = TX.requiresNew()){
            try {
                SaveServiceHelper.save(new DynamicObject[]{ecData});
            } catch (Exception e) {
                tx.markRollback();
                logger.error("calculate update mergestatus error: ", e);
            }
        }
    }

    /**
     * Every convert record gets B for both the calculate and check statuses in one save, and a
     * failure here is not caught.
     */
    private void updateAllConvertStatus() {
        MergeData mergeData = loadMergeData();
        List<DynamicObject> allConvertList = mergeData.getAllConvertData();
        for(DynamicObject convertData : allConvertList){
            convertData.set("calculatestatus", "B");
            convertData.set("chkstatus", "B");
        }
        SaveServiceHelper.save(allConvertList.toArray(new DynamicObject[0]));
    }
}
