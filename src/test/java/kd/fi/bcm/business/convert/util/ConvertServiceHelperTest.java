/*
 * Converts one organization's cube cells from its own currency into its parent's, then checks the
 * values written, the stored convert status and the error text. MODEL seeds C1 in USD under P1 in
 * CNY with three USD cells. RATE adds a USD-to-CNY rate row held on the exchange-rate entity
 * RatePreset. The convert helper fixes every dimension except the path and the force flag, and cny
 * reads a converted CNY cell back so each test can compare plain numbers.
 */
package kd.fi.bcm.business.convert.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

class ConvertServiceHelperTest {

    /** C1 (USD) under P1 (CNY); rate plan RatePreset: USD -> CNY closing 7.1, average 7.0. */
    private static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_dimension': ["
            + "{'id': 100, 'number': 'Entity', 'model': 1, 'dseq': 0}, {'id': 101, 'number': 'Account', 'model': 1, 'dseq': 1},"
            + "{'id': 102, 'number': 'Scenario', 'model': 1, 'dseq': 2}, {'id': 103, 'number': 'Year', 'model': 1, 'dseq': 3},"
            + "{'id': 104, 'number': 'Period', 'model': 1, 'dseq': 4}, {'id': 105, 'number': 'Currency', 'model': 1, 'dseq': 5}],"
            + "'bcm_entitymembertree': [{'id': 10, 'number': 'Entity', 'model': 1}, {'id': 11, 'number': 'P1', 'model': 1, 'parent': 10, 'currency': 31},"
            + " {'id': 12, 'number': 'C1', 'model': 1, 'parent': 11, 'currency': 32, 'isleaf': true},"
            + " {'id': 13, 'number': 'RatePreset', 'model': 1, 'parent': 10, 'isexchangerate': true}],"
            + "'bcm_accountmembertree': [{'id': 21, 'number': 'Cash', 'model': 1}, {'id': 22, 'number': 'Sales', 'model': 1, 'accounttype': '6'},"
            + " {'id': 23, 'number': 'Memo', 'model': 1, 'exchange': '0'}],"
            + "'bcm_currencymembertree': [{'id': 31, 'number': 'CNY', 'model': 1}, {'id': 32, 'number': 'USD', 'model': 1}],"
            + "'bcm_scenemembertree': [{'id': 40, 'number': 'Actual', 'model': 1}], 'bcm_fymembertree': [{'id': 50, 'number': 'FY2024', 'model': 1}],"
            + "'bcm_periodmembertree': [{'id': 60, 'number': 'M01', 'model': 1}],"
            + "'t_olap_cell': [{'fid': 1, 'fcube': 'M1', 'fmembers': 'Account=Cash;Currency=USD;Entity=C1;Period=M01;Scenario=Actual;Year=FY2024', 'fmeasure': 'FMoney', 'fvalue': 100},"
            + " {'fid': 2, 'fcube': 'M1', 'fmembers': 'Account=Sales;Currency=USD;Entity=C1;Period=M01;Scenario=Actual;Year=FY2024', 'fmeasure': 'FMoney', 'fvalue': 50},"
            + " {'fid': 3, 'fcube': 'M1', 'fmembers': 'Account=Memo;Currency=USD;Entity=C1;Period=M01;Scenario=Actual;Year=FY2024', 'fmeasure': 'FMoney', 'fvalue': 9}]";
    /**
     * The rate is keyed to entity 13 (RatePreset) rather than to C1. It runs from source 32 (USD)
     * to target 31 (CNY) for scene 40, year 50 and period 60.
     */
    private static final String RATE = ",'bcm_exchagerate': [{'id': 70, 'model': 1, 'entity': 13, 'scene': 40, 'fy': 50, 'period': 60, 'source': 32, 'target': 31, 'periodend': 7.1, 'average': 7.0}]";

    @Test
    void convertsAnOrganizationIntoItsParentCurrency() {
        Fixture.seed("{" + MODEL + RATE + "}");
        FixedItem item = new FixedItem(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(40L, "Actual"), SimpleItem.newOne(50L, "FY2024"),
                SimpleItem.newOne(60L, "M01"), SimpleItem.newOne(12L, "C1"));
        // The path lists the currencies C1's cells pass through, from its own USD to its parent
        // P1's CNY.
        List<Pair<Long, String>> path = ConvertServiceHelper.getOrgConvertPath(item).toList();
        assertEquals("[USD, CNY]", Arrays.toString(path.stream().map(p -> p.p2).toArray()));

        // Cash is 100 × the closing rate 7.1 = 710, and Sales (account type 6) is 50 × the average
        // rate 7.0 = 350. Memo, with exchange '0', gets no CNY cell. The forced run returns no
        // errors and stores a convert status of 1.
        assertTrue(convert(path, true).isEmpty());
        assertEquals("710", cny("Cash"));
        assertEquals("350", cny("Sales"));
        assertEquals(null, cny("Memo"));
        assertEquals("1", Fixture.rows("bcm_convertstatus").get(0).get("fstatus"));
    }

    @Test
    void convertsAgainOnlyWhenDataChanged() {
        Fixture.seed("{" + MODEL + RATE + "}");
        List<Pair<Long, String>> path = Arrays.asList(Pair.onePair(32L, "USD"), Pair.onePair(31L, "CNY"));
        // The second seed adds a convert-status row already at 1 for C1 from USD to CNY, so a run
        // without force finds nothing to convert.
        Fixture.seed("{" + MODEL + RATE + ",'bcm_convertstatus': [{'id': 1, 'model': 1, 'scene': 40, 'year': 50, 'period': 60, 'entity': 12,"
                + " 'currency': 32, 'cvtcurrency': 31, 'status': '1'}]}");
        convert(path, false);
        assertEquals(null, cny("Cash"));
        // Passing only model 1 and scene 40, with nulls for the rest, resets that status, so the
        // next run without force converts again and writes 710.
        ConvertServiceHelper.updateConvertStatusBatch(1L, 40L, null, null);
        convert(path, false);
        assertEquals("710", cny("Cash"));
    }

    @Test
    void reportsAMissingRate() {
        // Without RATE there is no USD-to-CNY rate. The error names org C1 and both currencies,
        // and no CNY cell is written.
        Fixture.seed("{" + MODEL + "}");
        Set<String> errors = convert(Arrays.asList(Pair.onePair(32L, "USD"), Pair.onePair(31L, "CNY")), true);
        assertEquals("[组织 C1 找不到 USD 到 CNY 的汇率。]", errors.toString());
        assertFalse(Fixture.rows("t_olap_cell").stream().anyMatch(r -> r.get("fmembers").toString().contains("CNY")));
    }

    /**
     * Every call converts C1 for M1, FY2024, M01 and Actual; only the currency path and the force
     * flag vary.
     */
    private static Set<String> convert(List<Pair<Long, String>> path, boolean force) {
        return ConvertServiceHelper.convertByPath(path, Pair.onePair(1L, "M1"), Pair.onePair(12L, "C1"), Pair.onePair(50L, "FY2024"),
                Pair.onePair(60L, "M01"), Pair.onePair(40L, "Actual"), true, force);
    }

    private static String cny(String account) {
        // Relies on stored members listing Account, then Currency, first. Stripping trailing zeros
        // lets a stored 710.00 compare as "710", and null means no CNY cell exists for that
        // account.
        return Fixture.rows("t_olap_cell").stream().filter(r -> r.get("fmembers").toString().startsWith("Account=" + account + ";Currency=CNY"))
                .map(r -> ((BigDecimal) r.get("fvalue")).stripTrailingZeros().toPlainString()).findFirst().orElse(null);
    }
}
