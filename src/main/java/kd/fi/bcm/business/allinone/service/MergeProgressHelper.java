/*
 * Reads and writes bcm_mergeprogressentity through static methods. checkOnProcessing lets a caller
 * refuse to start while a related org is still busy in the same model, scenario, year and period.
 * updateStatus moves progress records to a new status and stamps the end time on final ones.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The merge progress records (bcm_mergeprogressentity) of the merge console.
 */
public class MergeProgressHelper {

    /**
     * Private, so the class is used only through its static methods.
     */
    private MergeProgressHelper() {
    }

    /**
     * One message per progress still processing in the version for the org, an org above it or an org below it.
     */
    public static ResultBox checkOnProcessing(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        ResultBox result = ResultBox.of();
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        // Only progresses in PROCESSING or TERMING status count; records in any other status never
        // produce a message.
        for (DynamicObject progress : QueryServiceHelper.query("bcm_mergeprogressentity", "orgid,tasktype",
                new QFBuilder("issueid", "=", modelId).and("scenarioid", "=", scenarioId).and("yearid", "=", yearId)
                        .and("periodid", "=", periodId).and("fstatus", "in", new String[]{ProgressStatusEnum.PROCESSING.getCode(),
                        ProgressStatusEnum.TERMING.getCode()}).toArray())) {
            long runningOrgId = progress.getLong("orgid");
            IDNumberTreeNode running = MemberReader.findEntityMemberById(modelId, runningOrgId);
            // The match runs both ways: the running org equals this org, is in this org's
            // getAllChildrenIds, or has this org in its own. Each matching record adds its own
            // message, so one org running two tasks yields two messages.
            if (runningOrgId == orgId || org.getAllChildrenIds().contains(runningOrgId) || running.getAllChildrenIds().contains(orgId)) {
                result.add(String.format(ResManager.loadKDString("组织%1$s正在执行%2$s，请稍后再试。", "MergeProgressHelper_0", "fi-bcm-business", new Object[0]),
                        running.getNumber(), taskText(progress.getString("tasktype"))));
            }
        }
        // Empty when nothing conflicts.
        return result;
    }

    /** Sets the status of the progress records; a final status also stamps their end time. */
    public static void updateStatus(String status, List<Long> progressIds) {
        DynamicObject[] progresses = BusinessDataServiceHelper.load("bcm_mergeprogressentity", "fstatus,endtime",
                new QFBuilder("id", "in", progressIds).toArray());
        for (DynamicObject progress : progresses) {
            progress.set("fstatus", status);
            // Only SUCCESS and TERMINATION set endtime; any other status leaves the stored end
            // time as it was.
            if (ProgressStatusEnum.SUCCESS.getCode().equals(status) || ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
                progress.set("endtime", TimeServiceHelper.now());
            }
        }
        SaveServiceHelper.save(progresses);
    }

    private static String taskText(String code) {
        for (MergeTaskTypeEnum type : MergeTaskTypeEnum.values()) {
            if (type.getCode().equals(code)) {
                return type.getText();
            }
        }
        // A code that no MergeTaskTypeEnum value matches is shown as the raw code.
        return code;
    }
}
