/*
 * Tests XExtendOutPut, which writes mapped integration values into extended data for extension
 * model 82. A context maps the target fields Account, Stage and Qty to the source keys acct, stage
 * and qty. The first case feeds a valid row, a row with an empty necessary Account and a row with
 * an unknown Stage. It expects an exception, one insert and only the valid row stored. The second
 * case merges with Account unique-checked. Its only incoming row lacks Account, and the stored row
 * must survive.
 */
package kd.fi.bcm.business.integrationnew.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;

class XExtendOutPutTest {

    /**
     * Same model and scheme layout as DIExtendIntegrateOutPutTest. The extension model's dimension
     * entries mark Account (106) as necessary and Stage (107) as not.
     */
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
            + "'t_bcm_extendsmodel_dim': [{'fentryid': 84, 'fid': 82, 'fdimensionid': 106, 'fisnecessary': '1'}, {'fentryid': 85, 'fid': 82, 'fdimensionid': 107}],"
            + "'bcm_isscheme': [{'id': 401, 'number': 'SC1', 'model': 1}],"
            + "'bcm_isbaseentlist': [{'id': 201, 'number': 'acct', 'scheme': 401}, {'id': 202, 'number': 'stage', 'scheme': 401}],"
            + "'bcm_isdimmap': [{'id': 501, 'scheme': 401, 'mappedtype': '1', 'isdimmapsrcentry': [{'srcdimension': 201}], 'isdimmaptargentry': [{'tagdimension': 106}]},"
            + " {'id': 502, 'scheme': 401, 'mappedtype': '1', 'isdimmapsrcentry': [{'srcdimension': 202}], 'isdimmaptargentry': [{'tagdimension': 107}]}]}";

    @Test
    void writesTheRunsValuesToExtendedDataSkippingRowsWithoutNecessaryFieldsAndKeepsThemWhenARowIsRejected() {
        Fixture.seed(DATA);
        IntegrateContext ctx = context();
        ValueList values = new ValueList();
        values.addValue(item("Cash", "S1", "7"));
        // The empty account breaks Account's necessary flag, so this row is skipped.
        values.addValue(item("", "S1", "8"));
        // S9 is not a Stage member, so this row is rejected and output throws.
        values.addValue(item("Cash", "S9", "9"));
        // All values sit under a single fresh MappedRow key of the run's result.
        ctx.getResult().put(new MappedRow(), values);

        assertThrows(KDBizException.class, () -> new XExtendOutPut(ctx).output());
        // Only the Cash/S1 row counts as an insert; the skipped and rejected rows do not.
        assertEquals(1, ctx.getCustomParam("InsertOlapCount"));
        List<Map<String, Object>> rows = Fixture.rows("bcm_extenddata");
        assertEquals(1, rows.size());
        assertEquals("Cash", rows.get(0).get("faccount"));
        assertEquals("S1", rows.get(0).get("fdim1"));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) rows.get(0).get("fnumext1")));
    }

    @Test
    void mergeImportWithNoValidRowKeepsTheStoredRows() {
        // The replace adds a unique check to the Account entry, the one that also carries the
        // necessary flag.
        String data = DATA.replace("'fisnecessary': '1'", "'fisnecessary': '1', 'funiquecheck': '1'");
        // The closing brace is dropped before more tables are appended: import mode '1' and a
        // stored Cash/S1 row with quantity 5.
        Fixture.seed(data.substring(0, data.length() - 1) + ", 'bcm_isimportmode': [{'id': 601, 'scheme': 401, 'importmode': '1'}],"
                + "'bcm_extenddata': [{'id': 901, 'modelnumber': 'M1', 'datamodel': 'EM1', 'entity': 'E1', 'org': 'E1', 'scenario': 'Actual', 'year': 'FY2024',"
                + " 'period': 'M01', 'currency': 'CNY', 'process': 'IRpt', 'account': 'Cash', 'dim1': 'S1', 'numext1': 5}]}");
        IntegrateContext ctx = context();
        ValueList values = new ValueList();
        // This is the run's only row, and its empty Account makes it skipped, so no valid incoming
        // row remains.
        values.addValue(item("", "S1", "8"));
        ctx.getResult().put(new MappedRow(), values);

        // No exception is expected here: a skipped row does not reject the run.
        new XExtendOutPut(ctx).output();

        // The stored row is the only one left, so nothing was removed.
        assertEquals(1, Fixture.rows("bcm_extenddata").size());
    }

    /**
     * Keys are the source field names the context maps from. Qty is passed as a string, not a
     * BigDecimal.
     */
    private static ValueItem item(String account, String stage, String qty) {
        ValueItem item = new ValueItem();
        item.setProperty("acct", account);
        item.setProperty("stage", stage);
        item.setProperty("qty", qty);
        return item;
    }

    /** A run of scheme 401 into extension model 82, its Account, Stage and Qty fields fed by acct, stage and qty. */
    private static IntegrateContext context() {
        // The id order matches DIIntegrateContext: scheme, entity, year, period, currency and
        // scenario.
        IntegrateContext ctx = new IntegrateContext(401L, 12L, 50L, 60L, 31L, 40L);
        // The extension model is given by id here, where the DI test passes an ExtendsModel
        // object.
        ctx.putCustomParam("extendModelId", 82L);
        // An empty attribute map is supplied.
        ctx.putCustomParam("exAttrMap", new HashMap<>());
        Map<String, String> fields = new HashMap<>();
        fields.put("Account", "acct");
        fields.put("Stage", "stage");
        fields.put("Qty", "qty");
        // singleDimMap maps each target field name to the source key the value is read from.
        ctx.putCustomParam("singleDimMap", fields);
        return ctx;
    }
}
