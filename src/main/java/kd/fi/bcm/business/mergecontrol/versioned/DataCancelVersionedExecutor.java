/*
 * Each selected org is judged on its own. It is skipped, with a message naming its number, when it
 * has no version of its own or when its default-currency flow is submitted. The remaining ids are
 * removed from bcm_versionedorg with one delete. Skips do not stop the other orgs, so the result
 * can hold messages even though some orgs were processed.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Closes the selected orgs' own version in a quote scenario: they take the source scenario's data again. An org
 * whose flow is submitted keeps its version.
 */
public class DataCancelVersionedExecutor implements IMergeExecutor {

    @Override
    public ResultBox doSubmit(McContext ctx) {
        ResultBox result = ResultBox.of();
        long modelId = ctx.getModelId();
        long sceneId = ctx.getScenarioId();
        List<Long> orgIds = new ArrayList<>();
        for (SimpleItem org : ctx.getOrgList()) {
            // The helper is asked once per org, for the context's year and period.
            if (!MergeControlHelper.isVersionedOrg(modelId, sceneId, ctx.getFyId(), ctx.getPeriodId(), org.getId())) {
                result.add(String.format(ResManager.loadKDString("%s被跳过处理：组织未版本化", "DataCancelVersionedExecutor_0", "fi-bcm-business", new Object[0]), org.getNumber()));
                continue;
            }
            // Status is read only for orgs that passed the version check.
            McStatus status = MergeStatusHelper.getMcStatus(modelId, sceneId, ctx.getFyId(), ctx.getPeriodId(), org.getId());
            if (status.getFlow().isSubmit()) {
                result.add(String.format(ResManager.loadKDString("%s被跳过处理：默认币流程已提交", "DataCancelVersionedExecutor_1", "fi-bcm-business", new Object[0]), org.getNumber()));
                continue;
            }
            orgIds.add(org.getId());
        }
        // When every org was skipped, no delete is issued, so an empty "in" list never reaches the
        // filter.
        if (!orgIds.isEmpty()) {
            // Model, scenario, year and period are all fixed in the filter, so the same org's
            // version rows for other periods stay in place.
            DeleteServiceHelper.delete("bcm_versionedorg", new QFBuilder("model", "=", modelId).and("scenario", "=", sceneId)
                    .and("year", "=", ctx.getFyId()).and("period", "=", ctx.getPeriodId()).and("org", "in", orgIds).toArray());
        }
        return result;
    }
}
