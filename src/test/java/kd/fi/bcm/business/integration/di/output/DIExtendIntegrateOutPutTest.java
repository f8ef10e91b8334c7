/*
 * Tests DIExtendIntegrateOutPut, which writes collected values into extended data for an extension
 * model. The first case mixes a valid row with one whose Stage member does not exist. It checks
 * that the valid row is still stored, the insert count is recorded, the bad row's conversion
 * record is flagged, and output throws an error naming the bad member. The second case merges into
 * existing data with Account and Stage both unique-checked. A stored row whose pair differs from
 * every incoming pair is kept.
 */
package kd.fi.bcm.business.integration.di.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.integration.di.ctx.DIIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;

class DIExtendIntegrateOutPutTest {

    /** Model M1 (dims Entity..Process, Account, user dim Stage in dim1); extension model EM1 of group G1 takes Qty (numext1). */
    private static final String DATA = "{'bcm_model': [{'id': 1, 'number': 'M1', 'shownumber': 'M1'}], 'bcm_dimension': ["
            + "{'id': 100, 'number': 'Entity', 'shortnumber': 'E', 'model': 1, 'issysdimension': true}, {'id': 101, 'number': 'Scenario', 'shortnumber': 'S', 'model': 1, 'issysdimension': true},"
            + "{'id': 102, 'number': 'Year', 'shortnumber': 'Y', 'model': 1, 'issysdimension': true}, {'id': 103, 'number': 'Period', 'shortnumber': 'P', 'model': 1, 'issysdimension': true},"
            + "{'id': 104, 'number': 'Currency', 'shortnumber': 'C', 'model': 1, 'issysdimension': true}, {'id': 105, 'number': 'Process', 'shortnumber': 'PR', 'model': 1, 'issysdimension': true},"
            + "{'id': 106, 'number': 'Account', 'shortnumber': 'A', 'model': 1, 'issysdimension': true, 'membermodel': 'bcm_accountmembertree'},"
            + "{'id': 107, 'number': 'Stage', 'shortnumber': 'D1', 'model': 1, 'fieldmapped': 'dim1', 'membermodel': 'bcm_userdefinedmembertree'}],"
            + "'bcm_entitymembertree': [{'id': 12, 'number': 'E1', 'model': 1, 'dimension': 100, 'currency': 31}],"
            + "'bcm_scenemembertree': [{'id': 40, 'number': 'Actual', 'model': 1}], 'bcm_fymembertree': [{'id': 50, 'number': 'FY2024', 'model': 1}],"
            + "'bcm_periodmembertree': [{'id': 60, 'number': 'M01', 'model': 1}], 'bcm_currencymembertree': [{'id': 31, 'number': 'CNY', 'model': 1}],"
            + "'bcm_accountmembertree': [{'id': 21, 'number': 'Cash', 'model': 1, 'dimension': 106}],"
            + "'bcm_userdefinedmembertree': [{'id': 61, 'number': 'S1', 'model': 1, 'dimension': 107}],"
            + "'bcm_dimension_ext': [{'id': 80, 'model': 1, 'number': 'G1', 'grouptype': '1'}],"
            + "'bcm_structofextend': [{'id': 81, 'model': 1, 'number': 'Qty', 'dimension': 80, 'fieldmapped': 'numext1'}],"
            + "'bcm_extendsmodel': [{'id': 82, 'model': 1, 'number': 'EM1', 'extendsgroup': 80}], 't_bcm_extmodelfield': [{'fid': 83, 'fextmodelid': 82, 'fextfield': 81}],"
            + "'bcm_isscheme': [{'id': 401, 'number': 'SC1', 'model': 1}],"
            + "'bcm_isbaseentlist': [{'id': 201, 'number': 'acct', 'scheme': 401}, {'id': 202, 'number': 'stage', 'scheme': 401}],"
            + "'bcm_isdimmap': [{'id': 501, 'scheme': 401, 'mappedtype': '1', 'isdimmapsrcentry': [{'srcdimension': 201}], 'isdimmaptargentry': [{'tagdimension': 106}]},"
            + " {'id': 502, 'scheme': 401, 'mappedtype': '1', 'isdimmapsrcentry': [{'srcdimension': 202}], 'isdimmaptargentry': [{'tagdimension': 107}]}]}";

    @Test
    void writesCollectedValuesToExtendedDataAndFlagsBadRows() {
        Fixture.seed(DATA);
        // The conversion table is not part of the seed data, so it is created here. IF NOT EXISTS
        // lets the statement run again in the same database.
        DB.execute(DBRoute.of("bcm"), "CREATE TABLE IF NOT EXISTS t_di_cvt_test (fidnew VARCHAR(20), folapstatus VARCHAR(10), fmsg VARCHAR(100))");
        // Each fidnew here matches the idnew of one incoming item, which ties the item to its
        // conversion record.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_di_cvt_test (fidnew) VALUES ('1'), ('2')");
        // With DATA's ids, the arguments are scheme 401, entity 12 (E1), year 50 (FY2024), period
        // 60 (M01), currency 31 (CNY) and scenario 40 (Actual).
        DIIntegrateContext ctx = new DIIntegrateContext(401L, 12L, 50L, 60L, 31L, 40L);
        ctx.putCustomParam("extendModel", new ExtendsModel(82L));
        ctx.putCustomParam("convertTable", "t_di_cvt_test");
        ctx.getValueList().addValue(item("1", "S1", "7"));
        // S9 is not a member of Stage, so this row is the one rejected.
        ctx.getValueList().addValue(item("2", "S9", "8"));

        // The rejection is raised only after the valid row has been written, as the following
        // checks show.
        KDBizException e = assertThrows(KDBizException.class, () -> new DIExtendIntegrateOutPut(ctx).output());
        assertTrue(e.getMessage().contains("S9"));
        List<Map<String, Object>> rows = Fixture.rows("bcm_extenddata");
        assertEquals(1, rows.size());
        assertEquals("S1", rows.get(0).get("fdim1"));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) rows.get(0).get("fnumext1")));
        // forg holds E1, the entity of both the context and the item.
        assertEquals("E1", rows.get(0).get("forg"));
        assertEquals(1, ctx.getCustomParam("InsertOlapCount"));
        // The rejected row's conversion record, fidnew '2', gets folapstatus "0".
        assertEquals("0", Fixture.rows("t_di_cvt_test").stream().filter(r -> "2".equals(r.get("fidnew"))).findFirst().get().get("folapstatus"));
    }

    @Test
    void mergeImportWithTwoUniqueFieldsKeepsStoredRowsOfOtherCombinations() {
        // The substring drops DATA's closing brace so that more tables can be appended. Both
        // Account (106) and Stage (107) are marked unique-check, and import mode '1' is set for
        // scheme 401. A stored Bank/S1 row with quantity 5 is also added.
        Fixture.seed(DATA.substring(0, DATA.length() - 1)
                + ", 't_bcm_extendsmodel_dim': [{'fentryid': 84, 'fid': 82, 'fdimensionid': 106, 'funiquecheck': '1'}, {'fentryid': 85, 'fid': 82, 'fdimensionid': 107, 'funiquecheck': '1'}],"
                + "'bcm_isimportmode': [{'id': 601, 'scheme': 401, 'importmode': '1'}],"
                + "'bcm_extenddata': [{'id': 901, 'modelnumber': 'M1', 'datamodel': 'EM1', 'entity': 'E1', 'org': 'E1', 'scenario': 'Actual', 'year': 'FY2024',"
                + " 'period': 'M01', 'currency': 'CNY', 'process': 'IRpt', 'account': 'Bank', 'dim1': 'S1', 'numext1': 5}]}");
        // Bank and S2 are inserted straight into the member tables after seeding, so both incoming
        // rows are valid members.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_accountmembertree (fid, fnumber, fmodelid, fdimensionid) VALUES (22, 'Bank', 1, 106)");
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_userdefinedmembertree (fid, fnumber, fmodelid, fdimensionid) VALUES (62, 'S2', 1, 107)");
        DIIntegrateContext ctx = new DIIntegrateContext(401L, 12L, 50L, 60L, 31L, 40L);
        ctx.putCustomParam("extendModel", new ExtendsModel(82L));
        ctx.getValueList().addValue(item("1", "Cash", "S1", "7"));
        ctx.getValueList().addValue(item("2", "Bank", "S2", "8"));

        // No convertTable parameter is set in this case.
        new DIExtendIntegrateOutPut(ctx).output();

        // the stored Bank/S1 row matches no incoming Account/Stage pair, so it stays
        assertEquals(3, Fixture.rows("bcm_extenddata").size());
        // The three rows are the stored Bank/S1 row plus the incoming Cash/S1 and Bank/S2.
        assertTrue(Fixture.rows("bcm_extenddata").stream().anyMatch(r -> "Bank".equals(r.get("faccount")) && "S1".equals(r.get("fdim1"))));
    }

    /**
     * This overload always uses the account Cash.
     */
    private static ValueItem item(String id, String stage, String qty) {
        return item(id, "Cash", stage, qty);
    }

    /**
     * Keys are dimension names, plus idnew, which links the item to a conversion-table row. Qty is
     * stored as a BigDecimal while every other value is a string.
     */
    private static ValueItem item(String id, String account, String stage, String qty) {
        ValueItem item = new ValueItem();
        // Entity through Process are fixed to the same members in every item; only the account,
        // stage and id vary.
        String[][] props = {{"Entity", "E1"}, {"Scenario", "Actual"}, {"Year", "FY2024"}, {"Period", "M01"}, {"Currency", "CNY"},
                {"Process", "IRpt"}, {"Account", account}, {"Stage", stage}, {"idnew", id}};
        for (String[] p : props) {
            item.setProperty(p[0], p[1]);
        }
        item.setProperty("Qty", new BigDecimal(qty));
        return item;
    }
}
