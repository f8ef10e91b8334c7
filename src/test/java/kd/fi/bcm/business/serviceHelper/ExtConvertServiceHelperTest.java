/*
 * Tests the conversion of extension-model data into another currency. `convertExtModels` reads an
 * org's rows in `t_bcm_extenddata` and writes copies in the target currency. Numeric fields are
 * multiplied by the rate their field's exchange type selects, and text fields and dimensions are
 * copied as they are. A missing rate makes the result an error, a lock keeps stored target rows,
 * and `convertIntrMergeData` does the same for inner-trade template data in
 * `t_bcm_extenddata_bus`. The `convert` and `cnyRows` helpers build the USD→CNY context for C1 and
 * read back the CNY rows.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.model.ResultBox;

class ExtConvertServiceHelperTest {

    /** C1 (USD, leaf) under P1 (CNY); extension model EM1 of group EG1 with AMT (numeric, closing rate) and NOTE (text). */
    private static final String DATA = "'bcm_model': [{'id': 1, 'number': 'M1', 'shownumber': 'M1'}], 'bcm_dimension': ["
            + "{'id': 100, 'number': 'Entity', 'model': 1, 'fieldmapped': 'entity'}, {'id': 101, 'number': 'Account', 'model': 1, 'fieldmapped': 'account'},"
            + "{'id': 102, 'number': 'Scenario', 'model': 1, 'fieldmapped': 'scenario'}, {'id': 103, 'number': 'Year', 'model': 1, 'fieldmapped': 'year'},"
            + "{'id': 104, 'number': 'Period', 'model': 1, 'fieldmapped': 'period'}, {'id': 105, 'number': 'Currency', 'model': 1, 'fieldmapped': 'currency'},"
            + "{'id': 106, 'number': 'Process', 'model': 1, 'fieldmapped': 'process'}, {'id': 107, 'number': 'AuditTrail', 'model': 1, 'fieldmapped': 'audittrail'}],"
            + "'bcm_entitymembertree': [{'id': 10, 'number': 'Entity', 'model': 1}, {'id': 11, 'number': 'P1', 'model': 1, 'parent': 10, 'currency': 31},"
            + " {'id': 12, 'number': 'C1', 'model': 1, 'parent': 11, 'currency': 32, 'isleaf': true},"
            + " {'id': 13, 'number': 'RatePreset', 'model': 1, 'parent': 10, 'isexchangerate': true}],"
            + "'bcm_currencymembertree': [{'id': 31, 'number': 'CNY', 'model': 1}, {'id': 32, 'number': 'USD', 'model': 1}],"
            + "'bcm_scenemembertree': [{'id': 40, 'number': 'Actual', 'model': 1}], 'bcm_fymembertree': [{'id': 50, 'number': 'FY2024', 'model': 1}],"
            + "'bcm_periodmembertree': [{'id': 60, 'number': 'M01', 'model': 1}],"
            + "'bcm_periodsetting': [{'id': 65, 'model': 1, 'scenario': 40, 'year': 50, 'period': 60, 'entity': 12, 'datastatus': true}],"
            + "'bcm_dimension_ext': [{'id': 80, 'model': 1, 'number': 'EG1', 'grouptype': '1'}],"
            + "'bcm_structofextend': [{'id': 81, 'number': 'AMT', 'model': 1, 'dimension': 80, 'datatype': '2', 'fieldmapped': 'numext1', 'exchange': '2'},"
            + " {'id': 84, 'number': 'NOTE', 'model': 1, 'dimension': 80, 'datatype': '1', 'fieldmapped': 'textext1'}],"
            + "'bcm_extendsmodel': [{'id': 82, 'number': 'EM1', 'model': 1, 'extendsgroup': 80, 'isconvert': true, 'enable': true}],"
            + "'bcm_extmodelfield': [{'id': 83, 'extmodel': 82, 'extfield': 81, 'seq': 1}, {'id': 85, 'extmodel': 82, 'extfield': 84, 'seq': 2}],"
            + "'t_bcm_extendsmodel_dim': [{'fentryid': 86, 'fid': 82, 'fseq': 1, 'fdimensionid': 101}],"
            + "'t_bcm_extenddata': [{'fid': 90, 'fmodelnumber': 'M1', 'fextendsgroup': 'EG1', 'fdatamodel': 'EM1', 'fentity': 'C1', 'forg': 'C1',"
            + " 'fscene': 'Actual', 'fyear': 'FY2024', 'fperiod': 'M01', 'fcurrency': 'USD', 'fprocess': 'IRpt', 'faccount': 'Cash',"
            + " 'faudittrail': 'EntityInput', 'fnumext1': 100, 'ftextext1': 'loan'}]";
    /**
     * This is appended inside the braces after DATA, so it starts with a comma. It adds one USD
     * (32) to CNY (31) rate under the rate entity 13, with periodend 7.1 and average 7.0. The
     * results show AMT (exchange '2') takes 7.1 and AMT2 (exchange '1') takes 7.0.
     */
    private static final String RATE = ",'bcm_exchagerate': [{'id': 70, 'model': 1, 'entity': 13, 'scene': 40, 'fy': 50, 'period': 60,"
            + " 'source': 32, 'target': 31, 'periodend': 7.1, 'average': 7.0}]";

    @Test
    void convertsTheOrgsExtendedDataIntoTheTargetCurrency() {
        Fixture.seed("{" + DATA + RATE + "}");
        assertTrue(convert().isSuccess());
        // a second run replaces the converted rows
        assertTrue(convert().isSuccess());
        List<Map<String, Object>> cny = cnyRows();
        assertEquals(1, cny.size());
        // The converted amount is 100 × 7.1 = 710.
        assertEquals("710", ((BigDecimal) cny.get(0).get("fnumext1")).stripTrailingZeros().toPlainString());
        assertEquals("loan", cny.get(0).get("ftextext1"));
        // The account, process and audit-trail values are copied from the USD row unchanged.
        assertEquals("Cash|IRpt|EntityInput", cny.get(0).get("faccount") + "|" + cny.get(0).get("fprocess") + "|" + cny.get(0).get("faudittrail"));
    }

    @Test
    void reportsAMissingRateAndWritesNothing() {
        // Without RATE there is no USD→CNY rate.
        Fixture.seed("{" + DATA + "}");
        ResultBox result = convert();
        assertTrue(result.isError());
        // The message names the currency pair that lacks a rate, and the assertion prints the
        // message text if it fails.
        assertTrue(result.getMessageText().contains("USD -> 目标币 CNY"), result.getMessageText());
        assertTrue(cnyRows().isEmpty());
    }

    @Test
    void keepsTheStoredTargetRowsOfALockedExtensionModel() {
        // DATA with a CNY row converted before, and a lock on the CNY data of EM1
        Fixture.seed("{" + DATA.substring(0, DATA.length() - 1) + ", {'fid': 92, 'fmodelnumber': 'M1', 'fextendsgroup': 'EG1',"
                + " 'fdatamodel': 'EM1', 'fentity': 'C1', 'forg': 'C1', 'fscene': 'Actual', 'fyear': 'FY2024', 'fperiod': 'M01',"
                + " 'fcurrency': 'CNY', 'fprocess': 'IRpt', 'faccount': 'Cash', 'faudittrail': 'EntityInput', 'fnumext1': 55}]" + RATE
                + ",'bcm_extdatalock': [{'id': 95, 'model': 1, 'extmodel': 82, 'entity': 12, 'scenario': 40, 'year': 50, 'period': 60,"
                + " 'currency': 31}]}");
        assertTrue(convert().isSuccess());
        // The locked row stays at 55 instead of becoming 710, and the run still reports success.
        assertEquals("[55]", cnyRows().stream().map(r -> ((BigDecimal) r.get("fnumext1")).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()).toString());
    }

    @Test
    void convertsTheMergeNodeDataOfAnInnerTradeTemplate() {
        // Adds group EG2 with AMT2 (exchange '1') and model EMM as the merge node of template 190.
        // It also adds one USD row of 100 for org P1 in the bus table.
        Fixture.seed("{" + DATA + RATE + ",'bcm_dimension_ext': [{'id': 180, 'model': 1, 'number': 'EG2', 'grouptype': '2'}],"
                + "'bcm_structofextend': [{'id': 181, 'number': 'AMT2', 'model': 1, 'dimension': 180, 'datatype': '2', 'fieldmapped': 'numext1', 'exchange': '1'}],"
                + "'bcm_extendsmodel': [{'id': 182, 'number': 'EMM', 'model': 1, 'extendsgroup': 180}],"
                + "'bcm_extmodelfield': [{'id': 183, 'extmodel': 182, 'extfield': 181}], 'bcm_papertemplate': [{'id': 190, 'model': 1, 'mergenode': 182}],"
                + "'t_bcm_extenddata_bus': [{'fid': 191, 'fmodelnumber': 'M1', 'fextendsgroup': 'EG2', 'fdatamodel': 'EMM', 'forg': 'P1',"
                + " 'fscene': 'Actual', 'fyear': 'FY2024', 'fperiod': 'M01', 'fcurrency': 'USD', 'faccount': 'Cash', 'fnumext1': 100}]}");
        // The parameter names model 1, template 190, org P1 (11), Actual, FY2024, M01 and source
        // currency USD.
        IntrMergeParam param = new IntrMergeParam(Pair.onePair(1L, "M1"), 190L, new Tuple<>(11L, "P1", "P1"), Pair.onePair(40L, "Actual"),
                Pair.onePair(50L, "FY2024"), Pair.onePair(60L, "M01"), Pair.onePair(32L, "USD"));
        ExtConvertServiceHelper.convertIntrMergeData(Pair.onePair(32L, "USD"), Pair.onePair(31L, "CNY"), param);
        List<Map<String, Object>> rows = Fixture.rows("t_bcm_extenddata_bus");
        // The USD row stays, and a CNY row of 100 × 7.0 = 700 is added.
        assertEquals("[USD:100, CNY:700]", rows.stream().map(r -> r.get("fcurrency") + ":"
                + ((BigDecimal) r.get("fnumext1")).stripTrailingZeros().toPlainString()).collect(Collectors.toList()).toString());
    }

    private static ResultBox convert() {
        // The context is model 1 with org C1 (12) for FY2024/M01/Actual.
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(12L, "C1"), SimpleItem.newOne(50L, "FY2024"),
                SimpleItem.newOne(60L, "M01"), SimpleItem.newOne(40L, "Actual"), false);
        // The path runs from source to target: USD, C1's currency, then CNY, its parent P1's
        // currency.
        ctx.setNowPaths(Arrays.asList(Pair.onePair(32L, "USD"), Pair.onePair(31L, "CNY")));
        return ExtConvertServiceHelper.convertExtModels(ctx, false);
    }

    private static List<Map<String, Object>> cnyRows() {
        // Only rows in the target currency are collected, which leaves out the USD source rows.
        return Fixture.rows("t_bcm_extenddata").stream().filter(r -> "CNY".equals(r.get("fcurrency"))).collect(Collectors.toList());
    }
}
