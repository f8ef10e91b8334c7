package kd.fi.bcm.business.allinone.service.mc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.csl.AbstractCslExecuteService;
import kd.fi.bcm.common.enums.log.OpItemEnum;

/**
 * Translates the org's data into the currency it is consolidated in and marks its translated-currency records
 * calculated ("C") or failed ("E"). Skipped while the translated-currency flow is submitted.
 */
public class McConvertExecuteService extends AbstractMcExecuteService {

    @Override
    protected void doExecuteService() {
        for (String error : AbstractCslExecuteService.convertOrg(_ctx, orgNode, true)) {
            collectLog(new IllegalStateException(error));
        }
        String convertStatus = logCollector.length() == 0 ? "C" : "E";
        java.util.List<DynamicObject> pcData = loadMergeData().getAllConvertData();
        pcData.forEach(pc -> pc.set("calculatestatus", convertStatus));
        SaveServiceHelper.save(pcData.toArray(new DynamicObject[0]));
    }

    @Override
    protected boolean willSkipExecuteService() {
        return status.getPcFlow().isSubmitOrApproval();
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CONVERT.getName();
    }
}
