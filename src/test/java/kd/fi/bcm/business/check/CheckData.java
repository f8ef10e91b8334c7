/*
 * Holds one seed fragment for the check tests: key and array pairs without the enclosing braces,
 * so a test can join it with more tables before seeding. Rows refer to each other by id. Members
 * point to their dimension and parent, template lines belong to the template, and the check
 * record's lines point to template lines and accounts. Changing an id means changing every row
 * that refers to it.
 */
package kd.fi.bcm.business.check;

/**
 * Model M1 for the check tests: merge org G1 (12) with companies C1 (13) and C2 (14), scene S1 (51), FY2024 (32),
 * M_M03 (42) and M_M09 (43), accounts 1122 (71), 2202 (72), DIFF (73); template T1 (501) with debit line 701, credit
 * line 702 and difference line 703 (account DIFF), assigned to G1 and its companies, in effect from FY2024 M_M03;
 * check record CR1 (1001) of C1 and C2: own debit 100, opposite credit 90 and an empty difference line 1103.
 */
public final class CheckData {

    public static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}]," +
            "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'fieldmapped': 'entity', 'model': 1, 'membermodel': 'bcm_entitymembertree'}," +
            "  {'id': 102, 'number': 'InternalCompany', 'fieldmapped': 'internalcompany', 'model': 1, 'membermodel': 'bcm_icmembertree'}," +
            "  {'id': 103, 'number': 'Year', 'fieldmapped': 'year', 'model': 1, 'membermodel': 'bcm_fymembertree'}," +
            "  {'id': 104, 'number': 'Period', 'fieldmapped': 'period', 'model': 1, 'membermodel': 'bcm_periodmembertree'}," +
            "  {'id': 105, 'number': 'Scenario', 'fieldmapped': 'scenario', 'model': 1, 'membermodel': 'bcm_scenemembertree'}," +
            "  {'id': 106, 'number': 'Account', 'fieldmapped': 'account', 'model': 1, 'membermodel': 'bcm_accountmembertree'}," +
            "  {'id': 107, 'number': 'Currency', 'fieldmapped': 'currency', 'model': 1, 'membermodel': 'bcm_currencymembertree'}]," +
            "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101, 'longnumber': 'Entity'}," +
            "  {'id': 12, 'number': 'G1', 'model': 1, 'dimension': 101, 'parent': 11, 'longnumber': 'Entity!G1', 'currency': 61}," +
            "  {'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'longnumber': 'Entity!G1!C1', 'isleaf': true, 'currency': 61}," +
            "  {'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'longnumber': 'Entity!G1!C2', 'isleaf': true, 'currency': 61}]," +
            "'bcm_fymembertree': [{'id': 31, 'number': 'Year', 'model': 1, 'dimension': 103}, {'id': 32, 'number': 'FY2024', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true}]," +
            "'bcm_periodmembertree': [{'id': 41, 'number': 'Period', 'model': 1, 'dimension': 104}," +
            "  {'id': 42, 'number': 'M_M03', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}," +
            "  {'id': 43, 'number': 'M_M09', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}]," +
            "'bcm_scenemembertree': [{'id': 50, 'number': 'Scenario', 'model': 1, 'dimension': 105}, {'id': 51, 'number': 'S1', 'model': 1, 'dimension': 105, 'parent': 50, 'isleaf': true}]," +
            "'bcm_currencymembertree': [{'id': 60, 'number': 'Currency', 'model': 1, 'dimension': 107}, {'id': 61, 'number': 'CNY', 'model': 1, 'dimension': 107, 'parent': 60, 'isleaf': true}]," +
            "'bcm_accountmembertree': [{'id': 70, 'number': 'Account', 'model': 1, 'dimension': 106}," +
            "  {'id': 71, 'number': '1122', 'model': 1, 'dimension': 106, 'parent': 70, 'isleaf': true, 'drcrdirect': '1'}," +
            "  {'id': 72, 'number': '2202', 'model': 1, 'dimension': 106, 'parent': 70, 'isleaf': true, 'drcrdirect': '0'}," +
            "  {'id': 73, 'number': 'DIFF', 'model': 1, 'dimension': 106, 'parent': 70, 'isleaf': true, 'drcrdirect': '1'}]," +
            "'bcm_checktmplcatalog': [{'id': 601, 'number': 'CAT1'}]," +
            "'bcm_checktmpl': [{'id': 501, 'number': 'T1', 'name': 'AR-AP', 'model': 1, 'isenable': true, 'templatecatalog': 601," +
            "  'scenarios': [{'isexcept': '0', 'scenariomeb': 51, 'scenarioscope': '10'}]," +
            "  'effective': [{'effectiveyear': 32, 'effectiveperiod': 42, 'applytype': '1', 'yearscope': '0'}]," +
            "  'entryentity': [{'id': 701, 'seq': 1, 'dc': 1, 'entrygroup': '1'}, {'id': 702, 'seq': 2, 'dc': 0, 'entrygroup': '1'}," +
            "                  {'id': 703, 'seq': 3, 'dc': 1, 'isdiffitem': true, 'entrygroup': '1'}]}]," +
            "'bcm_checktmplentrydetail': [{'id': 801, 'checktmpl': 501, 'tmplentry': 703, 'sign': 'accounttree', 'membernumber': 'DIFF', 'scope': 10}]," +
            "'bcm_checktmplassignentry': [{'id': 901, 'model': 1, 'template': 501, 'entity': 12, 'range': 90}]," +
            "'bcm_checkrecord': [{'id': 1001, 'number': 'CR1', 'model': 1, 'scene': 51, 'year': 32, 'period': 42, 'currency': 61, 'checktmpl': 501," +
            "  'entity': 12, 'myentity': 13, 'oppositeentity': 14, 'status': 1, 'isautoelim': '1'," +
            "  'entryentity': [{'id': 1101, 'seq': 1, 'checktmplentry': 701, 'isab': true, 'dc': 1, 'entrydebitaccout': 71, 'entrydebit': 100, 'entryocmoney': 100}," +
            "                  {'id': 1102, 'seq': 2, 'checktmplentry': 702, 'isab': false, 'dc': 0, 'entrycreditaccout': 72, 'entrycredit': 90, 'entryocmoney': 90}," +
            "                  {'id': 1103, 'seq': 0, 'checktmplentry': 703, 'isdiffitem': true, 'isab': true, 'dc': -1}]}]";

    /**
     * Private, so the constant holder is never instantiated.
     */
    private CheckData() {
    }
}
