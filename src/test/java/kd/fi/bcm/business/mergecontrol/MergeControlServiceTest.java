/*
 * Tests the merge control service against a seeded merge model. It covers console rows, one-key
 * merge with currency translation, failing business rules, check-up, reminders, flow commit and
 * reject, stage commits with data locks, check completion, archiving and progress records. Each
 * test seeds through MergeModel, often adding status rows built by MergeModel.mc, and calls the
 * shared service with a FixedItem for scenario 51, year 61 and period 71. Tables are then read
 * back through Fixture. The one-key merge test polls until no progress row is still at status '1'.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

class MergeControlServiceTest {

    /**
     * Flow steps START, COMMIT and REJECT with sort values -1, 98 and 100. Commit tasks 701 and
     * 702 belong to status rows 801 and 802.
     */
    private static final String STEPS = "'bcm_flowstep': [{'id': 601, 'number': 'START', 'steptype': 'A', 'sort': -1, 'module': '1', 'model': 1},"
            + " {'id': 602, 'number': 'COMMIT', 'steptype': 'C', 'sort': 98, 'module': '1', 'model': 1},"
            + " {'id': 605, 'number': 'REJECT', 'steptype': 'H', 'sort': 100, 'module': '1', 'model': 1}],"
            + "'bcm_flowtask': [{'id': 701, 'bizid': 801, 'flowstep': 602, 'action': 'C'}, {'id': 702, 'bizid': 802, 'flowstep': 602, 'action': 'C'}]";

    /**
     * One t_olap_cell row on account A100. The %d, %s, %s and %d slots take the id, currency,
     * entity and value, in that order.
     */
    private static final String CELL = "{'fid': %d, 'fcube': 'M1', 'fmembers': 'Account=A100;Currency=%s;Entity=%s;InternalCompany=ICNone;Period=M01;Process=IRpt;Scenario=S1;Year=FY2024', 'fmeasure': 'FMoney', 'fvalue': %d}";

    private final MergeControlService service = MergeControlService.getInstance();

    /**
     * Builds a FixedItem for model 1 (M1), scenario 51 (S1), year 61 (FY2024), period 71 (M01) and
     * the given org. Each selected id joins the org list, numbered P1 for 12, C1 for 13 and C2 for
     * any other id; passing no ids gives an empty list.
     */
    private static FixedItem item(long orgId, String orgNumber, long... selected) {
        FixedItem item = new FixedItem(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(51L, "S1"), SimpleItem.newOne(61L, "FY2024"),
                SimpleItem.newOne(71L, "M01"), SimpleItem.newOne(orgId, orgNumber));
        List<SimpleItem> orgs = new ArrayList<>();
        for (long id : selected) {
            orgs.add(SimpleItem.newOne(id, id == 12L ? "P1" : id == 13L ? "C1" : "C2"));
        }
        item.setOrgList(orgs);
        return item;
    }

    /**
     * Stage-op data with the given type, isEc set to EC and includeson set to '1', followed by
     * pairs taken two at a time from more. An odd count throws ArrayIndexOutOfBoundsException, and
     * a non-String key throws ClassCastException.
     */
    private static Map<String, Object> op(String type, Object... more) {
        Map<String, Object> data = new HashMap<>();
        data.put("stageoptype", type);
        data.put("isEc", "EC");
        data.put("includeson", "1");
        for (int i = 0; i < more.length; i += 2) {
            data.put((String) more[i], more[i + 1]);
        }
        return data;
    }

    /**
     * Returns the value of the first cell whose members contain Currency=<currency>;Entity=<org>;,
     * the order CELL writes them in. Returns null if no cell matches.
     */
    private static Object cell(String org, String currency) {
        return Fixture.rows("t_olap_cell").stream().filter(r -> r.get("fmembers").toString().contains("Currency=" + currency + ";Entity=" + org + ";"))
                .map(r -> r.get("fvalue")).findFirst().orElse(null);
    }

    /**
     * Polls up to 100 times, 50 ms apart, while any progress row is at status '1'. It gives up
     * after about five seconds without failing.
     */
    private static void waitForProgress() throws InterruptedException {
        for (int i = 0; i < 100 && Fixture.rows("bcm_mergeprogressentity").stream().anyMatch(r -> "1".equals(r.get("ffstatus"))); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void theConsoleShowsEachOrgsStatuses() {
        // C1 (801) has flow status C and calculate status C. P1 (803) has merge status C and
        // calculate status E. C2 has no status row.
        MergeModel.seed(MergeModel.params() + ",'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'flowstatus': 'C', 'calculatestatus': 'C'")
                + "," + MergeModel.mc(803, "P1", "'mergestatus': 'C', 'calculatestatus': 'E'") + "]");
        EntryType rows = new EntryType("rows", Arrays.asList("id", "number", "longnumber", "name", "memberid", "level", "isleaf", "currencyname",
                "currencynumber", "mergestatus", "calculatestatus", "pccalculatestatus", "flowstatus", "pcflowstatus", "checkstatus", "archivestatus",
                "chkstatus", "adjuststatus", "begintime", "endtime", "modifiername", "ecdataid", "pcdataid", "scenename", "isversioned", "ismerge",
                "flowusername", "flowtime"));

        // Loads the console grid for P1, with the requested columns.
        DynamicObjectCollection grid = service.queryMergeControlEntity(item(12L, "P1"), 11L, rows, "show_table", false, "ERPT", true);

        // The parent comes first, followed by its children.
        assertEquals(Arrays.asList("P1", "C1", "C2"), Arrays.asList(grid.stream().map(r -> r.getString("number")).toArray()));
        assertEquals("C1", grid.get(0).getString("mergestatus"));
        // P1's calculate status E comes from its status row 803.
        assertEquals("E", grid.get(0).getString("calculatestatus"));
        assertEquals("C", grid.get(1).getString("calculatestatus"));
        // C1's status row id, 801, shows as its ecdataid.
        assertEquals(801L, grid.get(1).getLong("ecdataid"));
    }

    @Test
    void oneKeyMergeSumsTheTranslatedChildrenIntoTheParentAndNotifies() throws InterruptedException {
        // C1 reports in CNY and C2 in USD. RatePreset, flagged isexchangerate, holds the USD to
        // CNY rates: 7.1 at period end and 7.0 on average. User 7 holds permission type '3' on C1.
        MergeModel.seed(MergeModel.params("isNoticeByMerge") + ",'bcm_currencymembertree': [{'id': 31, 'number': 'Currency', 'model': 1, 'dimension': 103},"
                + " {'id': 32, 'number': 'CNY', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true}, {'id': 33, 'number': 'USD', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true}],"
                + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101, 'longnumber': 'Entity', 'level': 1},"
                + " {'id': 12, 'number': 'P1', 'model': 1, 'dimension': 101, 'parent': 11, 'longnumber': 'Entity!P1', 'level': 2, 'currency': 32},"
                + " {'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'longnumber': 'Entity!P1!C1', 'level': 3, 'isleaf': true, 'currency': 32, 'dseq': 1},"
                + " {'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'longnumber': 'Entity!P1!C2', 'level': 3, 'isleaf': true, 'currency': 33, 'dseq': 2},"
                + " {'id': 15, 'number': 'RatePreset', 'model': 1, 'dimension': 101, 'parent': 11, 'longnumber': 'Entity!RatePreset', 'level': 2, 'isexchangerate': true}],"
                + "'bcm_exchagerate': [{'id': 1201, 'model': 1, 'entity': 15, 'scene': 51, 'fy': 61, 'period': 71, 'source': 33, 'target': 32, 'periodend': 7.1, 'average': 7.0}],"
                + "'bcm_memberperm': [{'id': 991, 'model': 1, 'dimension': 101, 'memberid': 13, 'userid': 7, 'permtype': '3'}],"
                + "'t_olap_cell': [" + String.format(CELL, 1, "CNY", "C1", 100) + "," + String.format(CELL, 2, "USD", "C2", 50) + "]");
        MergeCondition condition = service.defaultMergeCondition();

        // The merge runs in the background and returns its progress id straight away, so the test
        // must wait before reading results.
        Long progressId = service.executeCslInOne(item(12L, "P1"), condition);
        waitForProgress();

        // Progress status '2' once the run has finished.
        assertEquals("2", Fixture.value("bcm_mergeprogressentity", progressId, "ffstatus"));
        // C2's 50 USD is translated at the period-end rate: 50 × 7.1 = 355 CNY.
        assertEquals(0, new BigDecimal("355").compareTo((BigDecimal) cell("C2", "CNY")));
        // P1 = C1's 100 + C2's 355 = 455 CNY.
        assertEquals(0, new BigDecimal("455").compareTo((BigDecimal) cell("P1", "CNY")));
        for (int i = 0; i < 100 && Fixture.rows("t_msg_message").isEmpty(); i++) {
            Thread.sleep(50); // the notice is sent after the progress closes
        }
        // The notice goes to user 7, who holds the permission on C1.
        assertEquals(7L, ((Number) Fixture.rows("t_msg_message").get(0).get("freceiverid")).longValue());
    }

    @Test
    void aFailingBusinessRuleMarksTheCalculationFailed() {
        // Business rule R2 of process ERAdj throws. C1's status row starts with calculate status
        // C, and its period setting has datastatus true.
        MergeModel.seed(MergeModel.params() + ",'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'calculatestatus': 'C'") + "],"
                + "'bcm_periodsetting': [{'id': 1, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 13, 'datastatus': true}],"
                + "'bcm_bizrule': [{'id': 1002, 'number': 'R2', 'model': 1, 'process': 'ERAdj', 'content': 'throw \\\"no balance\\\"'}]");

        // Calculates C1 on its own, synchronously.
        service.syncExecuteCalculate(item(13L, "C1", 13L), null);

        // The failing rule changes C1's calculate status from C to E.
        assertEquals("E", Fixture.value("bcm_mergecontrolstatus", 801, "fcalculatestatus"));
    }

    @Test
    void theCheckUpChecksEachOrgAndSetsItsCheckStatus() {
        // Check formula F1 compares V(A.A100, BP.IRpt, IC.ICNone) with 100, with an allowed
        // difference of 0. The cells give C1 100 and C2 90.
        MergeModel.seed(MergeModel.params() + ",'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "") + "," + MergeModel.mc(802, "C2", "") + "],"
                + "'bcm_icmembertree': [{'id': 81, 'number': 'ICNone', 'model': 1, 'dimension': 108, 'isleaf': true}],"
                + "'bcm_chkformulasetting': [{'id': 1501, 'number': 'F1', 'model': 1, 'status': '1',"
                + " 'leftformula': 'V(\\\"A.A100\\\",\\\"BP.IRpt\\\",\\\"IC.ICNone\\\")', 'rightformula': '100', 'allowamount': 0}],"
                + "'t_olap_cell': [" + String.format(CELL, 1, "CNY", "C1", 100) + "," + String.format(CELL, 2, "CNY", "C2", 90) + "]");
        // Gives each dimension the short number the formula prefixes need; every dimension not
        // listed gets IC.
        kd.bos.host.Store.execute("UPDATE t_bcm_dimension SET fshortnumber = CASE fnumber WHEN 'Entity' THEN 'E' WHEN 'Account' THEN 'A'"
                + " WHEN 'Currency' THEN 'C' WHEN 'Process' THEN 'BP' WHEN 'Scenario' THEN 'S' WHEN 'Year' THEN 'FY' WHEN 'Period' THEN 'P' ELSE 'IC' END");

        // Checks children 13 and 14 of P1.
        service.batchCheckUpChk(item(12L, "P1", 13L, 14L), false, "1");

        // C1's 100 equals 100 and gets C. C2's 90 misses 100 with no allowance and gets U.
        assertEquals("C", Fixture.value("bcm_mergecontrolstatus", 801, "fchkstatus"));
        assertEquals("U", Fixture.value("bcm_mergecontrolstatus", 802, "fchkstatus"));
        // One check report row is written for each org checked.
        assertEquals(2, Fixture.rows("t_bcm_chkreport").size());
        // Reading the results back gives the same U for C2.
        assertEquals("U", service.getChkCheckResult(1L, 51L, 61L, 71L, Arrays.asList(13L, 14L), "erpt").get(14L).p1);
        // The check-up also leaves a finished progress row, with status '2'.
        assertEquals("2", Fixture.rows("bcm_mergeprogressentity").get(0).get("ffstatus"));
    }

    @Test
    void theReminderGoesToTheUsersOfTheChildrenNotYetSubmitted() {
        // C1 is already committed with flow status C, while C2 is not. Users 7 and 8 hold
        // permissions on C1 and C2.
        MergeModel.seed(MergeModel.params() + ",'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'flowstatus': 'C'") + ","
                + MergeModel.mc(802, "C2", "") + "],"
                + "'bcm_memberperm': [{'id': 991, 'model': 1, 'memberid': 13, 'userid': 7, 'permtype': '3'}, {'id': 992, 'model': 1, 'memberid': 14, 'userid': 8, 'permtype': '3'}],"
                + "'bcm_rptadjust': [{'id': 10, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71}]");
        // the console row of P1 on the merge-control page, whose header holds the version
        DynamicObject currentOrg = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(12L, "bcm_entitymembertree");
        currentOrg.setParent(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(10L, "bcm_rptadjust"));

        service.mergeReminder(item(12L, "P1"), currentOrg);

        List<Map<String, Object>> messages = Fixture.rows("t_msg_message");
        assertEquals(1, messages.size());
        // Only user 8, who holds the uncommitted C2, is reminded.
        assertEquals(8L, ((Number) messages.get(0).get("freceiverid")).longValue());
        assertEquals("智能合并流程催报", messages.get(0).get("ftitle"));
    }

    @Test
    void theTaskReminderGoesToTheOrgsWhoseMergeTaskIsOpen() {
        // Merge task record 1611 has status '1'. C1's user task 1621 is at status '1' and C2's
        // user task 1622 is at status '2'.
        MergeModel.seed(MergeModel.params() + ",'bcm_memberperm': [{'id': 991, 'model': 1, 'memberid': 13, 'userid': 7, 'permtype': '3'},"
                + " {'id': 992, 'model': 1, 'memberid': 14, 'userid': 8, 'permtype': '3'}],"
                + "'bcm_rptadjust': [{'id': 10, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71}],"
                + "'bcm_tasktemplate': [{'id': 1601, 'number': 'T1', 'name': 'Monthly merge', 'model': 1}],"
                + "'bcm_taskrecord': [{'id': 1611, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'tasktemplate': 1601, 'tasktype': 'merge', 'status': '1'}],"
                + "'bcm_usertask': [{'id': 1621, 'model': 1, 'taskrecord': 1611, 'member': 13, 'status': '1'}, {'id': 1622, 'model': 1, 'taskrecord': 1611, 'member': 14, 'status': '2'}]");
        DynamicObject currentOrg = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(12L, "bcm_entitymembertree");
        currentOrg.setParent(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(10L, "bcm_rptadjust"));

        String result = service.taskReminder(item(12L, "P1"), currentOrg);

        // The task reminder returns null here.
        assertEquals(null, result);
        List<Map<String, Object>> messages = Fixture.rows("t_msg_message");
        assertEquals(1, messages.size());
        // Only user 7, who holds C1, receives the reminder.
        assertEquals(7L, ((Number) messages.get(0).get("freceiverid")).longValue());
        assertEquals("智能合并任务催报", messages.get(0).get("ftitle"));
    }

    @Test
    void anUnpassedCheckOfTheDefaultCurrencyMarksTheOrg() {
        // Two report rows in currency 32 and process 43: C1 has result type 0 and C2 has result
        // type 1.
        MergeModel.seed("'bcm_chkformulasetting': [{'id': 1501, 'number': 'F1', 'model': 1, 'status': '1'}],"
                + "'bcm_chkreport': [{'id': 1511, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'org': 13, 'currency': 32, 'process': 43, 'chkformula': 1501, 'chkresulttype': 0},"
                + " {'id': 1512, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'org': 14, 'currency': 32, 'process': 43, 'chkformula': 1501, 'chkresulttype': 1}]");

        Map<Long, kd.fi.bcm.common.Pair<String, String>> results = service.getChkCheckResult(1L, 51L, 61L, 71L, Arrays.asList(13L, 14L), "erpt");

        // Result type 0 gives U and result type 1 gives C.
        assertEquals("U", results.get(13L).p1);
        assertEquals("C", results.get(14L).p1);
    }

    @Test
    void theParentIsCommittedOnlyWhenItsChildrenAre() {
        // C1 is committed through task 701, and P1 is merged and calculated. C2's row differs
        // between the two seeds below.
        String children = MergeModel.mc(801, "C1", "'flowstatus': 'C', 'flowtask': 701") + ","
                + MergeModel.mc(803, "P1", "'mergestatus': 'C', 'calculatestatus': 'C'");
        MergeModel.seed(MergeModel.params() + "," + STEPS + ",'bcm_mergecontrolstatus': [" + children + "," + MergeModel.mc(802, "C2", "") + "]");

        // C2 has no flow status, so P1's commit is refused and the result names C2.
        ResultBox refused = service.stageOp(item(12L, "P1", 12L), op("C"));

        assertTrue(refused.toString().contains("C2"), refused.toString());
        // The refused commit leaves P1's flow status empty.
        assertEquals("", Fixture.value("bcm_mergecontrolstatus", 803, "fflowstatus"));

        // Reseeded with C2 committed through task 702.
        MergeModel.seed(MergeModel.params() + "," + STEPS + ",'bcm_mergecontrolstatus': [" + children + ","
                + MergeModel.mc(802, "C2", "'flowstatus': 'C', 'flowtask': 702") + "]");
        service.stageOp(item(12L, "P1", 12L), op("C"));

        // With every child committed, P1 commits too. Its new flow task id is kept so the reject
        // can be checked against it.
        assertEquals("C", Fixture.value("bcm_mergecontrolstatus", 803, "fflowstatus"));
        Object commitTask = Fixture.value("bcm_mergecontrolstatus", 803, "fflowtaskid");

        // Rejects P1 with the opinion redo.
        service.stageOp(item(12L, "P1", 12L), op("R", "opinion", "redo"));

        // The reject writes a task with action R for P1 (803). It points back to the commit task
        // as its last task, sits at step 605 (REJECT) and carries the opinion.
        Map<String, Object> back = Fixture.rows("bcm_flowtask").stream().filter(t -> "R".equals(t.get("faction"))).findFirst().get();
        assertEquals(803L, ((Number) back.get("fbizid")).longValue());
        assertEquals(commitTask, back.get("flasttaskid"));
        assertEquals(605L, ((Number) back.get("fflowstepid")).longValue());
        assertEquals("redo", back.get("fopinion"));
    }

    /** Stage ST1 of S1 whose plan (FY2024, the period given) locks IRpt. */
    private static void seedStagePlan(long periodId) {
        // C2 (802) is calculated. Lock plan PLAN1 on dimension 104 covers FY2024 and the given
        // period. Setting IRpt ties both submit and edit to stage ST1 (1301).
        MergeModel.seed(MergeModel.params() + "," + STEPS + ",'bcm_mergecontrolstatus': [" + MergeModel.mc(802, "C2", "'calculatestatus': 'C'") + "],"
                + "'bcm_datalockscene': [{'id': 1301, 'number': 'ST1', 'model': 1, 'scenario': 51, 'stage': 1}],"
                + "'bcm_datalockplanentity': [{'id': 971, 'number': 'PLAN1', 'model': 1, 'scenario': 51, 'dimension': 104, 'dseq': 1,"
                + " 'entryentity': [{'id': 972, 'seq': 1, 'year': 61, 'yearscope': '0', 'periods': [{'fbasedataid': " + periodId + "}]}]}],"
                + "'bcm_datalocksettingentity': [{'id': 975, 'number': 'IRpt', 'model': 1, 'plan': 971, 'submitstage': 1301, 'editstage': 1301}]");
        // Flags dimension 104 as a stage dimension.
        kd.bos.host.Store.execute("UPDATE t_bcm_dimension SET fisstage = '1' WHERE fid = 104");
    }

    @Test
    void aStageCommitLocksTheOrgsDataOfTheStage() {
        seedStagePlan(71L);

        // Commit method '2' with stageId 1301 commits C2 for stage ST1.
        service.stageOp(item(14L, "C2", 14L), op("C", "commitmethod", "2", "stageId", 1301L));

        // The commit leaves a stage status of C, a lock scope naming org C2, and IRpt as the
        // locked dimension.
        assertEquals("C", Fixture.rows("bcm_stagecontrolstatus").get(0).get("fflowstatus"));
        assertEquals("C2", Fixture.rows("bcm_lockscopeorg").get(0).get("forg"));
        assertEquals("[\"IRpt\"]", Fixture.rows("bcm_lockscope").get(0).get("flockdim"));
    }

    @Test
    void aStageCommitInAPeriodNoPlanCoversCommitsWithoutLocking() {
        // The plan covers period 72 while the item is for 71, so no plan applies.
        seedStagePlan(72L);

        service.stageOp(item(14L, "C2", 14L), op("C", "commitmethod", "2", "stageId", 1301L));

        assertEquals("C", Fixture.rows("bcm_stagecontrolstatus").get(0).get("fflowstatus"));
        // The stage status still reaches C, but no lock scope is written.
        assertTrue(Fixture.rows("bcm_lockscope").isEmpty());
    }

    @Test
    void checkCompleteMarksTheOrgsNotYetSubmitted() {
        // C1 is committed; P1's status row has no flow status.
        MergeModel.seed(MergeModel.params() + ",'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'flowstatus': 'C'") + ","
                + MergeModel.mc(803, "P1", "") + "]");

        ResultBox result = service.updateCheckStatus(item(12L, "P1", 12L), true, true);

        // P1 gets check status C, C1 keeps an empty check status, and the result names C1.
        assertEquals("C", Fixture.value("bcm_mergecontrolstatus", 803, "fcheckstatus"));
        assertEquals("", Fixture.value("bcm_mergecontrolstatus", 801, "fcheckstatus"));
        assertTrue(result.toString().contains("C1"));
    }

    @Test
    void archivingLocksThePeriodOnceEveryFlowIsSubmitted() {
        // The %s slot fills in extra fields for P1. The seed also holds a lock scope S1_CNY and
        // its data scope on Currency CNY.
        String records = "'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'flowstatus': 'C'") + "," + MergeModel.mc(803, "P1", "%s") + "],"
                + "'bcm_lockscope': [{'id': 951, 'model': 1, 'scene': 'S1', 'year': 'FY2024', 'period': 'M01', 'currency': 'CNY', 'scopename': 'S1_CNY', 'type': '0'}],"
                + "'t_olap_datascope': [{'fid': 981, 'fcube': 'M1', 'fkind': 'LockDataScope', 'fname': 'S1_CNY', 'fdimension': 'Currency', 'fmembers': '[\\\"CNY\\\"]'}]";
        MergeModel.seed(MergeModel.params() + "," + String.format(records, ""));

        // P1 is not committed, so the archive is refused with a result that names P1.
        assertTrue(service.archive(item(12L, "P1")).toString().contains("P1"));

        // Reseeded with P1 committed, and dimension 104 flagged as a stage dimension before the
        // second archive.
        MergeModel.seed(MergeModel.params() + "," + String.format(records, "'flowstatus': 'C'"));
        kd.bos.host.Store.execute("UPDATE t_bcm_dimension SET fisstage = '1' WHERE fid = 104");
        service.archive(item(12L, "P1"));

        // The archive status becomes D.
        assertEquals("D", Fixture.value("bcm_mergecontrolstatus", 803, "farchivestatus"));
        // Archiving adds a data scope on Entity covering every member, ["*"].
        assertTrue(Fixture.rows("t_olap_datascope").stream().anyMatch(r -> "Entity".equals(r.get("fdimension")) && "[\"*\"]".equals(r.get("fmembers"))));
    }

    @Test
    void aProgressWithoutChildrenCountsTheOrgItself() {
        // Seeds only MergeModel's base rows, with nothing extra.
        MergeModel.seed("");

        DynamicObject progress = service.saveProgressInfo(item(12L, "P1"), 12L, "1", false);

        // P1 has no leaf children, so the leaf count is 0 and the sub count of 1 is P1 itself.
        assertEquals(0, progress.getInt("orgleafcount"));
        assertEquals(1, progress.getInt("orgsubcount"));
    }
}
