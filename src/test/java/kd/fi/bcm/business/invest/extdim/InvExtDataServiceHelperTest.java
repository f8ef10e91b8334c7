/*
 * Tests saving investment extension data through InvExtDataServiceHelper.saveData and reading the
 * stored values back by key. The seed before each test gives model 1, shown as SM1, one relation
 * type CT1, and a stored row 900 whose scenario, year, period, org, merge, shareholder, investee
 * and account match what info builds for account A1. Saving A1 is therefore expected to overwrite
 * that row, while A2 adds a new one.
 */
package kd.fi.bcm.business.invest.extdim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;

class InvExtDataServiceHelperTest {

    @BeforeEach
    void seed() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'shownumber': 'SM1'}],"
                + " 'bcm_invrelatype': [{'id': 50, 'model': 1, 'number': 'CT1', 'categorized': '2'}],"
                + " 't_bcm_extenddata_inv': [{'fid': 900, 'fmodelnumber': 'SM1', 'fdatamodel': 'DM1', 'fscenario': 'S1',"
                + " 'fyear': 'FY1', 'fperiod': 'M01', 'forg': 'O1', 'fmerge': 'G1', 'finternalcompany': 'H1', 'fentity': 'I1',"
                + " 'faccount': 'A1', 'frelationtype': '1', 'fcategorized': '1', 'fdatatype': '1', 'fnumext': 5}]}");
    }

    /**
     * Builds one save record with the fixed scenario, year and period and the org, merge,
     * shareholder and investee numbers of row 900; only the relation type, category and value
     * columns vary between tests.
     */
    private static InvEDSaveComInfo info(String relationType, String categorized, EDColumn... cols) {
        InvEDSaveComInfo info = new InvEDSaveComInfo("SM1", "G", "DM1");
        info.addfixedDimension("Scenario", "S1");
        info.addfixedDimension("Year", "FY1");
        info.addfixedDimension("Period", "M01");
        info.setBelongOrg("O1");
        info.setMerge("G1");
        info.setSharehold("H1");
        info.setInvestOrg("I1");
        info.setRelationType(relationType);
        info.setCategorized(categorized);
        info.setCols(cols);
        return info;
    }

    @Test
    void saveDataUpdatesTheStoredRowOfTheSameKeyAndAddsNewOnes() {
        // A1 gets a BigDecimal and A2 a string, so both a numeric and a text column are saved in
        // one call.
        InvExtDataServiceHelper.saveData(Collections.singletonList(
                info("D", "1", new EDColumn("A1", "1", new BigDecimal("7.5")), new EDColumn("A2", "3", "x"))));

        // Two rows after the save: row 900 changed in place from 5 to 7.5, and one new row for A2.
        assertEquals(2, Fixture.rows("t_bcm_extenddata_inv").size());
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) Fixture.value("t_bcm_extenddata_inv", 900, "fnumext")));
        ThreadCache.clear(); // the table of this key was read once in this thread before the save
        // The key lists account, org, merge, shareholder, investee, relation type and category,
        // and the second part of the returned pair holds the stored value.
        assertEquals("x", InvExtDataServiceHelper.getCalValueTable(info("1", "1"))
                .getValuePair(new ExtendExtUniqueKey("A2", "O1", "G1", "H1", "I1", "1", "1")).p2);
    }

    @Test
    void saveDataRefusesAChangeTypeTheModelDoesNotHave() {
        // CT9 is not among model 1's seeded relation types, so the save must throw a business
        // exception.
        assertThrows(KDBizException.class, () -> InvExtDataServiceHelper.saveData(info("CT9", "2", new EDColumn("A1", "1", 1))));
    }
}
