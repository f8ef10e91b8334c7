package kd.fi.bcm.business.serviceHelper;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.enums.DetailTypeEnum;

class QueryMemberDetailsHelperTest {

    // Member ranges asked with MEMBERPERM (AdjustQueryServiceHelper, InvElimGenerateService, MergeApproveExecutor)
    @Test
    void aMemberPermRangeLeavesOutTheMembersTheUserHasNoRightOn() {
        // User 7 reads P1 and writes C1; C2 gives him no right.
        Fixture.seed("{" + MODEL + ", 'bcm_memberperm': [{'id': 1, 'model': 1, 'dimension': 101, 'memberid': 12, 'userid': 7, 'permtype': '2'},"
                + " {'id': 2, 'model': 1, 'dimension': 101, 'memberid': 13, 'userid': 7, 'permtype': '3'},"
                + " {'id': 3, 'model': 1, 'dimension': 101, 'memberid': 14, 'userid': 7, 'permtype': '1'}]}");
        RequestContext.get().setCurrUserId(7L);
        try {
            assertEquals(new LinkedHashSet<>(Arrays.asList(12L, 13L)), QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", 12L, 50, "1", DetailTypeEnum.MEMBERPERM));
            assertEquals(new LinkedHashSet<>(Arrays.asList("P1", "C1")), QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", 12L, "P1", 50, "1", DetailTypeEnum.MEMBERPERM));
            assertEquals(new LinkedHashSet<>(Arrays.asList(12L, 13L, 14L)), QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree", 12L, 50, "1", null));
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
    }
}
