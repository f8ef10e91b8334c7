/*
 * Checks that values typed into an investment spread sheet are saved as extension data, one row
 * per relation row of the sheet. The seed gives data model DM1 with one numeric field A1, relation
 * type D, paper template 300 bound to DM1 and D, and a stored row 900 for investee C1. The sheet
 * is then laid out by hand and saved. After the save, C1 must reuse row 900 and C2 must get a new
 * row.
 */
package kd.fi.bcm.business.invest.extdim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class InvExtDataSpreadServiceHelperTest {

    @Test
    void saveSpreadManagerExtDataStoresEachRelationsValuesReusingStoredRows() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'shownumber': 'SM1'}],"
                + " 'bcm_dimension_ext': [{'id': 60, 'number': 'G', 'model': 1}],"
                + " 'bcm_extendsmodel': [{'id': 70, 'number': 'DM1', 'model': 1, 'extendsgroup': 60}],"
                + " 'bcm_structofextend': [{'id': 81, 'number': 'A1', 'model': 1, 'datatype': '1'}],"
                + " 'bcm_extmodelfield': [{'id': 91, 'extmodel': 70, 'extfield': 81, 'seq': 1}],"
                + " 'bcm_invrelatype': [{'id': 55, 'model': 1, 'number': 'D', 'type': '1', 'categorized': '1'}],"
                + " 'bcm_papertemplate': [{'id': 300, 'model': 1, 'number': 'T1', 'spreadtype': '2', 'extdimid': 70,"
                + " 'invrelationtype': [{'fbasedataid': 55}]}],"
                + " 't_bcm_extenddata_inv': [{'fid': 900, 'fmodelnumber': 'SM1', 'fdatamodel': 'DM1', 'fscenario': 'S', 'fyear': 'Y',"
                + " 'fperiod': 'P', 'forg': 'O1', 'fmerge': 'G1', 'finternalcompany': 'H1', 'fentity': 'C1', 'faccount': 'A1',"
                + " 'frelationtype': 'D', 'fcategorized': '1', 'fdatatype': '1', 'fnumext': 5}]}");
        // Start row and column 0 put the header in row 0, and spreadtype 2 matches the seeded
        // template's spreadtype.
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        sheet.putUserObject("spreadtype", "2");
        // The header cell over column 5 carries field A1's number and id 81, which ties that value
        // column to the seeded structure row.
        sheet.getCell(0, 5).setUserObject("number", "A1");
        sheet.getCell(0, 5).setUserObject("id", 81L);
        String[] invested = {"C1", "C2"};
        // Rows 1 and 2 are one relation each: columns 2, 3 and 4 hold merge, shareholder and
        // investee numbers, and column 5 holds r*10+.50, giving 10.50 for C1 and 20.50 for C2.
        for (int r = 1; r <= 2; r++) {
            sheet.getCell(r, 2).setUserObject("number", "G1");
            sheet.getCell(r, 3).setUserObject("number", "H1");
            sheet.getCell(r, 4).setUserObject("number", invested[r - 1]);
            sheet.getCell(r, 5).setValue(new BigDecimal(r * 10 + ".50"));
        }

        // Model 1, scenario S, year Y, period P and org O1 match the stored row 900, so C1's value
        // can find it.
        InvExtDataSpreadServiceHelper.saveSpreadManagerExtData(1L, "S", "Y", "P", "O1",
                BusinessDataServiceHelper.loadSingle(300L, "bcm_papertemplate"), sm, null, null);

        // A TreeMap keyed by investee and relation type prints in sorted order, and
        // stripTrailingZeros turns 10.50 into 10.5, so the comparison string is stable.
        Map<String, String> byInvested = new TreeMap<>();
        Fixture.rows("t_bcm_extenddata_inv").forEach(r -> byInvested.put(r.get("fentity") + "/" + r.get("frelationtype"),
                ((BigDecimal) r.get("fnumext")).stripTrailingZeros().toPlainString()));
        assertEquals("{C1/D=10.5, C2/D=20.5}", byInvested.toString());
        // Row 900 now holds C1's 10.5 instead of its seeded 5, rather than a second C1 row being
        // added.
        assertEquals(0, new BigDecimal("10.5").compareTo((BigDecimal) Fixture.value("t_bcm_extenddata_inv", 900, "fnumext")));
        // The saved row id is written back onto C1's value cell as eid.
        assertEquals(900L, sheet.getCell(1, 5).getUserObject("eid"));
    }
}
