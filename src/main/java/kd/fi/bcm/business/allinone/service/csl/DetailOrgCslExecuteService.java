/*
 * Runs one organization's part of an intelligent merge, on one of two paths chosen by
 * _ctx.isCsl(). On the consolidation path it runs the adjustment and elimination business rules,
 * but only if the model's isContribution parameter is true. On the other path it may run the
 * calculation rules and the balancing data generation, marking the calculate status Z, then C or
 * E. It then runs the extended-dimension conversion and, unless the PC flow is submitted or
 * approved, the currency conversion. Each step is timed into detailOrgLog, and the state comes
 * from the superclass fields _ctx, status, orgNode and needDoCvt.
 */
package kd.fi.bcm.business.allinone.service.csl;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * description: 明细组织处理-执行服务
 *
 */
public class DetailOrgCslExecuteService extends AbstractCslExecuteService{

    /**
     * Per-instance logger: startWatch at the start of doExecuteService and infoEnd at its end
     * bracket the total time of whichever path runs.
     */
    protected WatchLogger detailOrgLog = BcmLogFactory.getWatchLogInstance(DetailOrgCslExecuteService.class);

    public DetailOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    protected void doExecuteService() {
        detailOrgLog.startWatch();
        boolean isCsl = _ctx.isCsl();
        if(isCsl) {
            long modelId = _ctx.getModel().getId();
            // The parameter is read per model; when it is false the consolidation path does no
            // work and only logs the total time.
            boolean isContribution = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isContribution");
            if(isContribution) {
                WatchLoggerUtil.logTime(detailOrgLog, this::executeAdjAndElimBizRule,
                        String.format(ResManager.loadKDString("智能合并：组织[%s]执行父_子业务规则耗时", "DetailOrgCslExecuteService_2", "fi-bcm-business", new Object[0]),orgNode.getNumber()));
            }
        }else{
            // 是否本期倒挤 ： 是 -> 执行倒挤规则
            if (_ctx.isMergeAll() && !status.getFlow().isSubmitOrApproval() && (_ctx.isForceExec()
                    || !_ctx.isSkipEcRule() || (_ctx.isForceExec()==false && !status.getCalculate().isSuccess()))) {
                // The guard above needs merge-all and a flow that is neither submitted nor
                // approved, plus forced execution, EC rules not skipped, or a calculate status
                // that is not successful. For example, with skipEcRule true, forceExec false and a
                // successful earlier calculation, this block is skipped.
                try {
                    // Z is written with the begin flag before any rule runs. If doCalcBizRule
                    // throws, the balancing step is not reached and the status ends as E instead
                    // of C.
                    updateCalculateStatus("Z", true);
                    doCalcBizRule();
                    WatchLoggerUtil.logTime(detailOrgLog, this::generateDataOfCurrPeriodOrYDT, String.format(ResManager.loadKDString("智能合并：组织[%s]执行倒挤耗时", "DetailOrgCslExecuteService_1", "fi-bcm-business", new Object[0]),orgNode.getNumber()));
                    updateCalculateStatus("C", false);
                } catch (Exception e) {
                    detailOrgLog.error(String.format(ResManager.loadKDString("智能合并：组织[%s]执行计算失败", "DetailOrgCslExecuteService_6", "fi-bcm-business", new Object[0]),orgNode.getNumber()), e);
                    // The exception is recorded and not rethrown, so the extension and conversion
                    // steps below still run after a failed calculation.
                    collectLog(e);
                    updateCalculateStatus("E", false);
                } finally {
                    // Set in finally, so conversion is flagged whether the calculation succeeded
                    // or failed, but only when the guard block was entered.
                    needDoCvt = true;
                }
            }
            // 前置处理
            WatchLoggerUtil.logTime(detailOrgLog, this::doExtDataConvert,String.format(ResManager.loadKDString("智能合并：组织[%s]执行拓展维折算耗时", "DetailOrgCslExecuteService_5", "fi-bcm-business", new Object[0]),orgNode.getNumber()));
            // 中间表提交之后，此时也不应该执行折算
            if (!status.getPcFlow().isSubmitOrApproval()) {
                WatchLoggerUtil.logTime(detailOrgLog, this::doConvert, String.format(ResManager.loadKDString("智能合并：组织[%s]执行折算耗时", "DetailOrgCslExecuteService_3", "fi-bcm-business", new Object[0]),orgNode.getNumber()));
            }
        }

        detailOrgLog.infoEnd(String.format(ResManager.loadKDString("智能合并：组织[%s]执行[doExecuteService]总耗时","DetailOrgCslExecuteService_4", "fi-bcm-business", new Object[0]),orgNode.getNumber()));
    }

    @Override
    protected ScopeBuilder genRunScriptScope() {
        // The scope covers only the context's year, period and scenario and the organization's
        // consolidation currency; no entity member is added here.
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        // 货币维取组织的合并币种
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
        return ss;
    }
}
