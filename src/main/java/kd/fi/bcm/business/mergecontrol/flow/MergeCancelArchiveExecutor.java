/*
 * Reads the same records as the archive executor. A single record marked "D" is enough to proceed,
 * and on success every loaded record has its archive status cleared, not only the marked ones.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Cancels the archive of the scenario, year and period: the archive scope is replaced by the stage locks again and
 * the merge records lose their archive mark.
 */
public class MergeCancelArchiveExecutor implements IMergeExecutor {

    @Override
    public ResultBox doSubmit(McContext ctx) {
        ResultBox result = ResultBox.of();
        DynamicObject[] records = MergeArchiveExecutor.loadVersionRecords(ctx);
        // Combined with OR across all records, so a period with no records, or none marked, stays
        // false and gets the "not archived" message.
        boolean archived = false;
        for (DynamicObject record : records) {
            archived |= "D".equals(record.getString("archivestatus"));
        }
        if (!archived) {
            result.add(ResManager.loadKDString("当前情景财年期间未归档，无需取消归档。", "MergeCancelArchiveExecutor_0", "fi-bcm-business", new Object[0]));
            return result;
        }
        try {
            // A KDBizException returns its message before any record is changed.
            LockScopeServiceHelper.antiArchiving(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        } catch (KDBizException e) {
            result.add(e.getMessage());
            return result;
        }
        for (DynamicObject record : records) {
            record.set("archivestatus", "");
        }
        SaveServiceHelper.save(records);
        return result;
    }
}
