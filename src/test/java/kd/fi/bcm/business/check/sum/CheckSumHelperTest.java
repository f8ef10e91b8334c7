/*
 * Audits and unaudits check-record sums through CheckSumHelper, then checks both the records they
 * cover and the sums rebuilt afterwards. seed puts CR1 and sum CS1 into the same status and links
 * them through row 1301. It also sets a code rule so that a regenerated sum gets a predictable
 * number. Each test then calls doAudit or unAudit for sum 1201 and reads records, sums and links
 * back through Fixture.
 */
package kd.fi.bcm.business.check.sum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.check.CheckData;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

class CheckSumHelperTest {

    /** Sum CS1 (1201) of CR1 with the given status; the code rule numbers new sums CS002, CS003... */
    private static void seed(String status) {
        // The status argument is a seed fragment used twice: it replaces CR1's status in the model
        // and is spliced into the sum row, so record and sum start in the same state. With prefix
        // CS, sequence length 3 and next sequence 2, the next generated number is CS002.
        Fixture.seed("{" + CheckData.MODEL.replace("'status': 1, 'isautoelim': '1'", status)
                + ",'bcm_checkrecordsum': [{'id': 1201, 'number': 'CS1', 'model': 1, 'scene': 51, 'year': 32, 'period': 42, 'checktmpl': 501,"
                + " 'entity': 12, 'myentity': 13, 'oppositeentity': 14, " + status + "}],"
                + "'bcm_checkrecord_link': [{'id': 1301, 'model': 1, 'checkrecordsum': 1201, 'checkrecord': 1001}],"
                + "'t_bas_coderule': [{'fid': 1, 'fbizobjectid': 'bcm_checkrecordsum', 'fprefix': 'CS', 'fseqlength': 3, 'fnextseq': 2}]}");
    }

    @Test
    void auditEliminatesTheRecordsAndSumsThemAgain() {
        seed("'status': 1, 'isautoelim': '1'");

        CheckResult result = CheckSumHelper.doAudit(Collections.singleton(1201L), new CheckParam(1L, 51L, 32L, 42L, 12L),
                Pair.onePair(DiffModeEnum.BIG, DiffMethodEnum.DIFFITEM));

        assertTrue(result.getSuccess());
        assertEquals(2, Fixture.value("t_bcm_checkrecord", 1001L, "fstatus"));
        assertEquals("2", Fixture.value("t_bcm_checkrecord", 1001L, "fisautoelim"));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) Fixture.value("t_bcm_checkrecordentry", 1103L, "fentrycredit")));
        // Exactly one sum remains and it carries the new number CS002, so the audited records are
        // summed again instead of CS1 being kept. The link row is repointed to the new sum's id.
        List<Map<String, Object>> sums = Fixture.rows("t_bcm_checkrecordsum");
        assertEquals(1, sums.size());
        assertEquals("CS002", sums.get(0).get("fnumber"));
        assertEquals(2, sums.get(0).get("fstatus"));
        assertEquals(sums.get(0).get("fid"), Fixture.rows("t_bcm_checkrecord_link").get(0).get("fcheckrecordsumid"));
    }

    @Test
    void unAuditResetsTheRecordsAndSumsThemAgain() {
        seed("'status': 2, 'isautoelim': '2'");

        CheckResult result = CheckSumHelper.unAudit(Collections.singleton(1201L), new CheckParam(1L, 51L, 32L, 42L, 12L));

        assertTrue(result.getSuccess());
        assertEquals(0, Fixture.value("t_bcm_checkrecord", 1001L, "fstatus"));
        assertEquals(0, Fixture.rows("t_bcm_checkrecordsum").get(0).get("fstatus"));
    }

    @Test
    void aSumOfAQuoteLockedMergeOrgIsNotAuditedFromAnotherOrgsPage() {
        seed("'status': 1, 'isautoelim': '1'");
        // S1 quotes another scene; only C1 opened its own version, so G1, the sum's merge org, is quote-locked
        kd.bos.host.Store.execute("UPDATE t_bcm_scenemembertree SET fisversioned = '1' WHERE fid = 51");
        kd.bos.host.Store.execute("INSERT INTO t_bcm_versionedorg (fid, fmodelid, fsceneid, fyearid, fperiodid, forgid) VALUES (1401, 1, 51, 32, 42, 13)");

        // The CheckParam now names org 13, the org with the versioned row, so the audit runs from
        // that org's page and CR1 must stay at status 1.
        CheckSumHelper.doAudit(Collections.singleton(1201L), new CheckParam(1L, 51L, 32L, 42L, 13L),
                Pair.onePair(DiffModeEnum.BIG, DiffMethodEnum.DIFFITEM));

        assertEquals(1, Fixture.value("t_bcm_checkrecord", 1001L, "fstatus"));
    }

    @Test
    void aSumInTheWrongStatusIsReportedAndLeftAlone() {
        seed("'status': 2, 'isautoelim': '2'");

        CheckResult result = CheckSumHelper.doAudit(Collections.singleton(1201L), new CheckParam(1L, 51L, 32L, 42L, 12L),
                Pair.onePair(DiffModeEnum.BIG, DiffMethodEnum.DIFFITEM));

        // A sum that is already audited is not processed. The message lists its number after a
        // prefix saying the following records do not meet the execution condition. It keeps the
        // number CS1 because it was never regenerated.
        assertEquals("如下记录不符合执行条件：CS1\n", result.getMessage());
        assertEquals("CS1", Fixture.value("t_bcm_checkrecordsum", 1201L, "fnumber"));
    }
}
