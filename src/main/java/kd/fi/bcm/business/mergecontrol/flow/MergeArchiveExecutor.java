/*
 * Every check runs over the loaded records before anything is written. The lock service is called
 * only after all checks pass, and the records are changed and saved only if that call raises no
 * KDBizException. A refused or failed archive therefore leaves every record as it was, and the
 * messages in the returned box give the reason.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Archives the scenario, year and period: every merge record must have its flow submitted; the period's data is
 * then locked as a whole (archive scope) and every merge record is marked archived ("D").
 */
public class MergeArchiveExecutor implements IMergeExecutor {

    /**
     * Package-private and static so that MergeCancelArchiveExecutor reads the same records. The
     * filter is the context's model, scenario, fiscal year and period, and only the listed fields
     * are selected.
     */
    static DynamicObject[] loadVersionRecords(McContext ctx) {
        return BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,orgnumber,currencynumber,flowstatus,archivestatus",
                new QFBuilder("model", "=", ctx.getModelId()).and("scenario", "=", ctx.getScenarioId())
                        .and("year", "=", ctx.getFyId()).and("period", "=", ctx.getPeriodId()).toArray());
    }

    @Override
    public ResultBox doSubmit(McContext ctx) {
        ResultBox result = ResultBox.of();
        DynamicObject[] records = loadVersionRecords(ctx);
        // A period with no merge records gets the single EMPTY_DATA message and nothing is locked.
        if (records.length == 0) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        List<String> notSubmitted = new ArrayList<>();
        for (DynamicObject record : records) {
            // The first record already archived ends the check with its org number alone, so orgs
            // found unsubmitted before it are not reported.
            if ("D".equals(record.getString("archivestatus"))) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), record.getString("orgnumber")));
                return result;
            }
            // Any flow status other than "C", null included, counts as unsubmitted. Every such org
            // is collected so that one message names them all, for example "A01,B02".
            if (!"C".equals(record.getString("flowstatus"))) {
                notSubmitted.add(record.getString("orgnumber"));
            }
        }
        if (!notSubmitted.isEmpty()) {
            result.add(String.format(ResManager.loadKDString("组织%s的合并流程未提交，不能归档。", "MergeArchiveExecutor_0", "fi-bcm-business", new Object[0]),
                    String.join(",", notSubmitted)));
            return result;
        }
        try {
            // Locking comes before the status change, so a KDBizException here returns its message
            // and leaves no record marked.
            LockScopeServiceHelper.archiving(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        } catch (KDBizException e) {
            result.add(e.getMessage());
            return result;
        }
        for (DynamicObject record : records) {
            record.set("archivestatus", "D");
        }
        SaveServiceHelper.save(records);
        return result;
    }
}
