/*
 * A scenario that is not a quote scenario is refused outright. Otherwise one bcm_versionedorg row
 * is built for each selected org not yet versioned, all rows are saved together, and merge data is
 * then initialised for exactly those orgs. An org versioned before the call only gets a skip
 * message naming its number.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Opens the selected orgs' own version in a quote scenario for the year and period (bcm_versionedorg): from then
 * on they keep data of their own there instead of the source scenario's, with merge records of their own.
 */
public class DataVersionedExecutor implements IMergeExecutor {

    @Override
    public ResultBox doSubmit(McContext ctx) {
        ResultBox result = ResultBox.of();
        long modelId = ctx.getModelId();
        long sceneId = ctx.getScenarioId();
        // Checked once before the loop, so a refusal touches no org and returns the single
        // message.
        if (!MergeControlHelper.isQuoteScene(modelId, sceneId)) {
            result.add(ResManager.loadKDString("当前情景不是引用情景，无需版本化。", "DataVersionedExecutor_0", "fi-bcm-business", new Object[0]));
            return result;
        }
        List<DynamicObject> rows = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        for (SimpleItem org : ctx.getOrgList()) {
            if (MergeControlHelper.isVersionedOrg(modelId, sceneId, ctx.getFyId(), ctx.getPeriodId(), org.getId())) {
                result.add(String.format(ResManager.loadKDString("%s被跳过处理：组织已版本化", "DataVersionedExecutor_1", "fi-bcm-business", new Object[0]), org.getNumber()));
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_versionedorg");
            row.set("model", modelId);
            row.set("scenario", sceneId);
            row.set("year", ctx.getFyId());
            row.set("period", ctx.getPeriodId());
            row.set("org", org.getId());
            rows.add(row);
            // orgIds grows in step with rows, so batchInitMcData receives the same orgs whose rows
            // are saved.
            orgIds.add(org.getId());
        }
        // Runs even when every org was skipped; the array and the id list are then both empty.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Called after the save, for the context's year and period.
        MergeStatusService.getInstance().batchInitMcData(modelId, sceneId, ctx.getFyId(), ctx.getPeriodId(), orgIds);
        return result;
    }
}
