/*
 * Exercises the clear operation on a saved head (1001, status '2') and a head with status '3'
 * (1002). One test checks that a successful delete also removes the head's rows, its
 * linkage-mapping record and its attachment, and writes an app-log line. Two others check that a
 * permission class without a grant, or a lock already taken on the head's key, makes the operation
 * refuse the head and leave the head table untouched.
 */
package kd.fi.bcm.business.adjust.operation;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.HEAD;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.ROW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

class AdjustClearOperationTest {

    /**
     * DATA has no closing brace, so each test appends either '}' or further tables plus the brace.
     * The mapping row (felimid 1001, felimentryid 2001) and the attachment (finterid '1001') both
     * point at head 1001 only.
     */
    private static final String DATA = "{" + MODEL + ","
            + "'bcm_rptadjust': [{'id': 1001, " + HEAD + ", 'number': 'ADJ1', 'status': '2', 'entity': 13, 'belongorg': 13, 'entrysource': '0'},"
            + " {'id': 1002, " + HEAD + ", 'number': 'ADJ2', 'status': '3', 'entity': 13, 'belongorg': 13, 'entrysource': '0'}],"
            + "'bcm_rptadjustdata': [{'id': 2001, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 100, 'summoney': 100, 'dseq': '1'},"
            + " {'id': 2002, 'adjust': 1002, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 5, 'summoney': 5, 'dseq': '1'}],"
            + "'t_bcm_linkadjust_mapping': [{'fid': 4001, 'fmodelid': 1, 'felimid': 1001, 'felimentryid': 2001, 'fbiztype': '1', 'flinkid': 9}],"
            + "'t_bos_attachment': [{'fid': 5001, 'finterid': '1001', 'fbilltype': 'bcm_rptadjust', 'fnumber': 'a1'}]";

    /**
     * Collects the fid of every stored row in the table, in the order Fixture.rows returns them.
     */
    private static List<Object> ids(String table) {
        return Fixture.rows(table).stream().map(r -> r.get("fid")).collect(Collectors.toList());
    }

    @Test
    void deletesSavedEntriesWithTheirRowsAndLinksAndRefusesAuditedOnes() throws InterruptedException {
        Fixture.seed(DATA + "}");

        OperationResult result = new AdjustClearOperation(1L, 51L, 61L, 71L, Arrays.asList(1001L, 1002L)).excute();
        Thread.sleep(500);

        assertEquals(Arrays.asList(1001L), result.getSuccessPkIds());
        assertTrue(result.getMessage().contains("ADJ2 : 已审核状态的分录不支持删除操作。"), result.getMessage());
        // Only the refused head survives: head 1002 and its row 2002 remain, and row 2001 of the
        // deleted head is gone.
        assertEquals(Arrays.asList(1002L), ids("t_bcm_rptadjust"));
        assertEquals(Arrays.asList(2002L), ids("t_bcm_rptadjustdata"));
        assertTrue(Fixture.rows("t_bcm_linkadjust_mapping").isEmpty());
        assertTrue(Fixture.rows("t_bos_attachment").isEmpty());
        // The expected log text is built from model M1, year FY2024, period M01 and head number
        // ADJ1.
        assertTrue(Fixture.rows("t_log_applog").stream().anyMatch(r -> "M1 FY2024年M01期，分录ADJ1删除成功。".equals(r.get("fopdescription"))));
    }

    @Test
    void refusesAnEntryWhosePermissionClassGrantsTheUserNothing() {
        // PC1 has no entry entity, so no user is listed under it, and it is bound to head 1001.
        Fixture.seed(DATA + ",'bcm_permclass': [{'id': 77, 'number': 'PC1', 'model': 1}],"
                + "'bcm_permclass_entity': [{'id': 78, 'model': 1, 'entityname': 'bcm_rptadjust', 'entityid': 1001, 'permclass': 77}]}");
        // The user is switched to 2 and reset to 1 in finally, so tests that follow still see user
        // 1.
        RequestContext.get().setCurrUserId(2L);
        try {
            OperationResult result = new AdjustClearOperation(1L, 51L, 61L, 71L, Arrays.asList(1001L)).excute();

            assertTrue(result.getSuccessPkIds().isEmpty());
            assertEquals("ADJ1 : 分录的权限类为无权或只读，不能操作。", result.getAllErrorInfo().get(0).getMessage());
            assertEquals(Arrays.asList(1001L, 1002L), ids("t_bcm_rptadjust"));
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
    }

    @Test
    void refusesAnEntryLockedByAnotherOperation() {
        Fixture.seed(DATA + "}");
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);
        // Takes a 'share' lock on key '1001', the head id as a string, before the operation runs;
        // batchRelease in finally frees it even when an assertion fails.
        locker.addPreparedLockKey("1001", "share");
        locker.batchRequest();
        try {
            OperationResult result = new AdjustClearOperation(1L, 51L, 61L, 71L, Arrays.asList(1001L)).excute();

            assertTrue(result.getSuccessPkIds().isEmpty());
            assertEquals("分录正在被其他操作占用，请稍后再试。", result.getAllErrorInfo().get(0).getMessage());
            assertEquals(Arrays.asList(1001L, 1002L), ids("t_bcm_rptadjust"));
        } finally {
            locker.batchRelease();
        }
    }
}
