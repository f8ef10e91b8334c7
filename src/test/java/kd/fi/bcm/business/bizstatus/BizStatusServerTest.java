/*
 * Queries cell lock status through BizStatusServer for a set of fixed dimensions and
 * cross-dimension rows, with merge-control rows seeded per org. The result map holds only locked
 * cells, keyed by the cross members joined with |. Each result carries the lock's status code and
 * colour.
 */
package kd.fi.bcm.business.bizstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.mergecontrol.MergeModel;

class BizStatusServerTest {

    @Test
    void cellsOfAnOrgWhoseFlowIsSubmittedAreLocked() {
        // C1's flow status C locks its cells, while C2's row sets no status, so its cells stay
        // open.
        MergeModel.seed("'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'flowstatus': 'C'") + "," + MergeModel.mc(802, "C2", "") + "]");
        QueryStatusCommandInfo info = new QueryStatusCommandInfo("M1");
        info.addFixDimension("Scenario", "S1");
        info.addFixDimension("Year", "FY2024");
        info.addFixDimension("Period", "M01");
        info.addFixDimension("Currency", "CNY");
        info.setCrossDimensions(Arrays.asList("Entity", "Account"));
        // Each added list is one row of members, in the order of the cross dimensions.
        info.addCrossMembers(Arrays.asList("C1", "A100"));
        info.addCrossMembers(Arrays.asList("C2", "A100"));
        info.setBizStatusQueryTypes(Arrays.asList(StatusCodeEnum.DataFlowControl.getCode(), StatusCodeEnum.DataStageArchiveAccess.getCode()));
        BizStatusContext ctx = new BizStatusContext(info);

        Map<String, StatusResult> results = BizStatusServer.queryStatus(ctx);

        // Only C1|A100 comes back, and the unlocked C2 row has no entry.
        assertEquals(1, results.size());
        assertEquals(StatusCodeEnum.DataFlowControl.getCode(), results.get("C1|A100").getStatusCode());
        assertEquals("#C5D9F1", results.get("C1|A100").getColor());
        assertEquals("该组织的智能合并默认币流程已锁定，数据不可编辑。", BizStatusServer.getLockMsg(ctx, StatusCodeEnum.DataFlowControl.getCode()));
    }

    @Test
    void cellsOfAPageOfAnArchivedOrgAreLockedInGrey() {
        // Archive status D on C1 alone, with no flow status.
        MergeModel.seed("'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'archivestatus': 'D'") + "]");
        QueryStatusCommandInfo info = new QueryStatusCommandInfo("M1");
        info.addFixDimension("Scenario", "S1");
        info.addFixDimension("Year", "FY2024");
        info.addFixDimension("Period", "M01");
        // Entity is fixed here, so the result key is just the account.
        info.addFixDimension("Entity", "C1");
        info.addFixDimension("Currency", "CNY");
        info.setCrossDimensions(Arrays.asList("Account"));
        info.addCrossMembers(Arrays.asList("A100"));
        info.setBizStatusQueryTypes(Arrays.asList(StatusCodeEnum.DataFlowControl.getCode()));

        Map<String, StatusResult> results = BizStatusServer.queryStatus(new BizStatusContext(info));

        assertEquals(1, results.size());
        // The archived org's cell is reported in grey, although only flow control was queried.
        assertEquals("#808080", results.get("A100").getColor());
    }
}
