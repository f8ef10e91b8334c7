/*
 * Tests that InvElimSpreadGenerateService books a stored paper's values through the paper
 * template's elimination settings. Each test seeds TEMPLATE and a paper 2001 for G. Its layout
 * PAPER has A1 over column 5 and one relation row marked InvRelaTypeEnum 1, holding G in columns 2
 * and 3, A in column 4 and 500 under A1. The seed also adds relation type 803, setting S1 with a
 * credit line on account 22 and a debit line on account 23, and extension rows keyed by model,
 * data model, template, scenario, year, period and org numbers. generate returns a count, the set
 * of template ids used and a string.
 */
package kd.fi.bcm.business.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.invest.InvestModel;
import kd.fi.bcm.common.Tuple;

class InvElimSpreadGenerateServiceTest {

    /** G's paper of template P1: the relation row G holds A (direct) with account A1 = 500. */
    private static final String PAPER = "{\\'book\\': {\\'sheets\\': [{\\'userObject\\': {\\'startRow\\': 0, \\'startCol\\': 0,"
            + " \\'spreadtype\\': \\'2\\', \\'inv_relation_count\\': 1}, \\'cells\\': [{\\'row\\': 0, \\'col\\': 0, \\'userObject\\': {\\'CatalogEnum\\': \\'1\\'}},"
            + " {\\'row\\': 0, \\'col\\': 5, \\'value\\': \\'A1\\', \\'userObject\\': {\\'number\\': \\'A1\\'}},"
            + " {\\'row\\': 1, \\'col\\': 0, \\'userObject\\': {\\'InvRelaTypeEnum\\': \\'1\\', \\'CatalogEnum\\': \\'1\\'}},"
            + " {\\'row\\': 1, \\'col\\': 2, \\'value\\': \\'G\\', \\'userObject\\': {\\'number\\': \\'G\\'}},"
            + " {\\'row\\': 1, \\'col\\': 3, \\'value\\': \\'G\\', \\'userObject\\': {\\'number\\': \\'G\\'}},"
            + " {\\'row\\': 1, \\'col\\': 4, \\'value\\': \\'A\\', \\'userObject\\': {\\'number\\': \\'A\\'}}, {\\'row\\': 1, \\'col\\': 5, \\'value\\': 500}]}]}}";

    // The paper's elimination settings book A1's stored value of the relation, balanced
    @Test
    void aPapersValuesAreBookedByItsEliminationSettings() {
        // Expression 3021 is the A1 field's id, so the credit reads A1's stored value of 500. The
        // debit line on 23 has isbalance set, so it balances the entry.
        InvestModel.seed(InvElimPaperGenerateServiceTest.TEMPLATE + ","
                + "'bcm_invlimsheetentity': [{'id': 2001, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'template': 1001,"
                + " 'number': 'P1_V1.0', 'data': '" + PAPER + "', 'from': '1'}],"
                + "'bcm_invrelatype': [{'id': 803, 'model': 1, 'number': '1', 'categorized': '1'}],"
                + "'bcm_invsheetttplentrys': [{'id': 4001, 'sheettemplate': 1001, 'number': 'S1', 'name': 'Paper elimination', 'relationtype': 803,"
                + " 'invelimtplentry': [{'account': 22, 'dc': 1, 'ruleexpression': '3021', 'changetype': 91, 'iccompanyid': 1000000000000000002},"
                + " {'account': 23, 'dc': 0, 'isbalance': true, 'changetype': 91, 'iccompanyid': 1000000000000000002}]}],"
                + "'bcm_extenddata_inv': [{'id': 4101, 'modelnumber': 'M1', 'extendsgroup': 'EQ', 'datamodel': 'DM1', 'templatenumber': 'P1',"
                + " 'scenario': 'Actual', 'year': 'FY2024', 'period': 'M_M01', 'org': 'G', 'merge': 'G', 'internalcompany': 'G', 'entity': 'A',"
                + " 'account': 'A1', 'relationtype': '1', 'categorized': '1', 'datatype': '0', 'numext': 500}]");

        Tuple<Integer, Set<Long>, String> result = new InvElimSpreadGenerateService(1L, 51L, 61L, 71L, 12L).generate();

        // One entry made, and the template set holds only P1's id 1001.
        assertEquals(1, result.p1.intValue());
        assertEquals(Collections.singleton(1001L), result.p2);
        Map<String, Object> credit = Fixture.rows("bcm_rptadjustdata").stream()
                .filter(r -> ((Number) r.get("faccountid")).longValue() == 22L).findFirst().get();
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) credit.get("fcredit")));
        // Booked on investee A (13), with two lines in all.
        assertEquals(13L, ((Number) credit.get("forgid")).longValue());
        assertEquals(2, Fixture.rows("bcm_rptadjustdata").size());
    }

    // An account without a scale of its own keeps the currency precision after one that has a scale
    @Test
    void aLineWithoutAnAccountScaleIsRoundedAtTheCurrencyPrecision() {
        // Account 22 gets scale 0 through bcm_accountscale and account 23 has none. Both lines now
        // read expressions: 3021 gives A1's 500.4 and 3022 gives A2's 1.25.
        InvestModel.seed(InvElimPaperGenerateServiceTest.TEMPLATE + ","
                + "'bcm_invlimsheetentity': [{'id': 2001, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'template': 1001,"
                + " 'number': 'P1_V1.0', 'data': '" + PAPER + "', 'from': '1'}],"
                + "'bcm_invrelatype': [{'id': 803, 'model': 1, 'number': '1', 'categorized': '1'}],"
                + "'bcm_accountscale': [{'id': 4201, 'model': 1, 'account': 22, 'scale': 0}],"
                + "'bcm_invsheetttplentrys': [{'id': 4001, 'sheettemplate': 1001, 'number': 'S1', 'name': 'Paper elimination', 'relationtype': 803,"
                + " 'invelimtplentry': [{'account': 22, 'dc': 1, 'ruleexpression': '3021', 'changetype': 91, 'iccompanyid': 1000000000000000002},"
                + " {'account': 23, 'dc': 0, 'ruleexpression': '3022', 'changetype': 91, 'iccompanyid': 1000000000000000002}]}],"
                + "'bcm_extenddata_inv': [{'id': 4101, 'modelnumber': 'M1', 'extendsgroup': 'EQ', 'datamodel': 'DM1', 'templatenumber': 'P1',"
                + " 'scenario': 'Actual', 'year': 'FY2024', 'period': 'M_M01', 'org': 'G', 'merge': 'G', 'internalcompany': 'G', 'entity': 'A',"
                + " 'account': 'A1', 'relationtype': '1', 'categorized': '1', 'datatype': '0', 'numext': 500.4},"
                + " {'id': 4102, 'modelnumber': 'M1', 'extendsgroup': 'EQ', 'datamodel': 'DM1', 'templatenumber': 'P1',"
                + " 'scenario': 'Actual', 'year': 'FY2024', 'period': 'M_M01', 'org': 'G', 'merge': 'G', 'internalcompany': 'G', 'entity': 'A',"
                + " 'account': 'A2', 'relationtype': '1', 'categorized': '1', 'datatype': '0', 'numext': 1.25}]");

        new InvElimSpreadGenerateService(1L, 51L, 61L, 71L, 12L).generate();

        Map<String, Object> debit = Fixture.rows("bcm_rptadjustdata").stream()
                .filter(r -> ((Number) r.get("faccountid")).longValue() == 23L).findFirst().get();
        // The debit on 23 must keep 1.25; if account 22's scale 0 were carried over to it, the
        // value would round to 1.
        assertEquals(0, new BigDecimal("1.25").compareTo((BigDecimal) debit.get("fdebit")));
    }
}
