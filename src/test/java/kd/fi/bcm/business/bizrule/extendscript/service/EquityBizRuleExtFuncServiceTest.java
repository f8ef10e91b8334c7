/*
 * Drives the equity extension-data service over the investment worksheet table. The service reads
 * a column value for a pair, sets it, deletes a pair's rows, and queues inserted rows that are
 * saved in one call. Each test seeds the shared extension data, may add rows by direct SQL, and
 * clears the thread cache before the service reads, so earlier cached lookups do not hide those
 * rows. A pair is passed as two member numbers whose order matters, with G1 or G2 naming the merge
 * org.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.extdata.ExtData;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;

class EquityBizRuleExtFuncServiceTest {

    @Test
    void setsReadsAndDeletesTheRowsOfOnePairOfWorksheets() {
        Fixture.seed(ExtData.data());
        // Adds row 902, with internal company C1 and entity H1, holding 300.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_extenddata_inv (fid, fmodelnumber, fdatamodel, fscenario, fyear, fperiod, forg, fmerge, finternalcompany, fentity, faccount, frelationtype, fcategorized, fdatatype, fnumext)"
                + " VALUES (902, 'SM1', 'DM1', 'MRpt', 'FY2024', 'M_M01', 'C1', 'G1', 'C1', 'H1', 'A1', '1', '1', '1', 300)");
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        EquityBizRuleExtFuncService service = new EquityBizRuleExtFuncService();
        // The pair C1,H1 reads the inserted 300. Swapped to H1,C1, it reads 5 from the seeded
        // rows.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) service.getColValue(outline, 0L, "A1", "DM1", "C1", "H1", "D", false, Collections.emptyMap(), "G1")));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) service.getColValue(outline, 0L, "A1", "DM1", "H1", "C1", "D", false, Collections.emptyMap(), "G1")));
        ThreadCache.clear();
        // Sets 8 on the H1,C1 pair, which updates seeded row 900 instead of adding a row.
        service.setColValue(outline, Map.of("A1", new ScriptMemberExtDimensionNode("A1", "1")), "DM1", 8, "A1", "H1", "C1", "D", false, "G1");
        assertEquals(0, new BigDecimal("8").compareTo(new BigDecimal(Fixture.value("t_bcm_extenddata_inv", 900L, "fnumext").toString())));
        // Deletes every row of the H1,C1 pair, leaving only 902, which is stored the other way
        // round.
        service.delRows(outline, "DM1", "H1", "C1", "D", false, "G1");
        assertEquals(902L, ((Number) Fixture.rows("t_bcm_extenddata_inv").get(0).get("fid")).longValue());
        assertEquals(1, Fixture.rows("t_bcm_extenddata_inv").size());
    }

    @Test
    void anInvestorOutsideTheCubeFails() {
        Fixture.seed(ExtData.data());
        ThreadCache.clear();
        // X9 is outside the outline's cube, so the delete throws.
        assertThrows(BizRuleException.class, () -> new EquityBizRuleExtFuncService().delRows(ExtData.outline(803L, "EntityInput"), "DM1", "X9", "C1", "D", false, "G1"));
    }

    @Test
    void aRowInsertedUnderAnotherMergeOrgLeavesTheFirstMergeOrgsRow() {
        Fixture.seed(ExtData.data());
        // Adds a second merge org G2 (104) under the entity root, with a copy of C1 (105, copied
        // from 102) beneath it.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_entitymembertree (fid, fnumber, fmodelid, fdimensionid, fparentid, fcurrencyid) VALUES (104, 'G2', 1, 11, 100, 701)");
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_entitymembertree (fid, fnumber, fmodelid, fdimensionid, fparentid, fisleaf, fstoragetype, fcopyfromid, fcurrencyid) VALUES (105, 'C1', 1, 11, 104, '1', '3', 102, 701)");
        // Row 903 already holds the G1 value of the H1,C1 pair on account AMT.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_extenddata_inv (fid, fmodelnumber, fextendsgroup, fdatamodel, fscenario, fyear, fperiod, forg, fmerge, finternalcompany, fentity, faccount, frelationtype, fcategorized, fdatatype, fnumext)"
                + " VALUES (903, 'SM1', 'G', 'DM1', 'MRpt', 'FY2024', 'M_M01', 'C1', 'G1', 'H1', 'C1', 'AMT', '1', '1', '1', 30)");
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        EquityBizRuleExtFuncService service = new EquityBizRuleExtFuncService();
        List<InvEDSaveComInfo> commands = new ArrayList<>();
        // Both inserts only add commands to the list, and nothing is written until save.
        service.insertRow(outline, "DM1", commands, "H1", "C1", "D", "AMT", new Object[]{6}, false, "G1");
        service.insertRow(outline, "DM1", commands, "H1", "C1", "D", "AMT", new Object[]{7}, false, "G2");
        service.save(outline, commands);
        // The G1 insert replaced 903's value with 6 and the G2 insert added one row, so the table
        // holds the two seeded rows, 903 and the new row.
        assertEquals(0, new BigDecimal("6").compareTo(new BigDecimal(Fixture.value("t_bcm_extenddata_inv", 903L, "fnumext").toString())));
        assertEquals(4, Fixture.rows("t_bcm_extenddata_inv").size());
    }

    @Test
    void deletingTheChangeTypeRowsOfAPairAfterReadingItsRelationRowsKeepsTheRelationRows() {
        Fixture.seed(ExtData.data());
        // Row 905 is a change-type row for the H1,C1 pair, with relation type D and categorized 2.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_extenddata_inv (fid, fmodelnumber, fdatamodel, fscenario, fyear, fperiod, forg, fmerge, finternalcompany, fentity, faccount, frelationtype, fcategorized, fdatatype, fnumext)"
                + " VALUES (905, 'SM1', 'DM1', 'MRpt', 'FY2024', 'M_M01', 'C1', 'G1', 'H1', 'C1', 'A1', 'D', '2', '1', 9)");
        ThreadCache.clear();
        Outline outline = ExtData.outline(803L, "EntityInput");
        EquityBizRuleExtFuncService service = new EquityBizRuleExtFuncService();
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) service.getColValue(outline, 0L, "A1", "DM1", "H1", "C1", "D", false, Collections.emptyMap(), "G1")));
        // With the flag true, only the change-type row 905 is deleted, and seeded rows 900 and 901
        // stay.
        service.delRows(outline, "DM1", "H1", "C1", "D", true, "G1");
        assertEquals(List.of(900L, 901L), Fixture.rows("t_bcm_extenddata_inv").stream().map(r -> ((Number) r.get("fid")).longValue()).sorted().toList());
    }
}
