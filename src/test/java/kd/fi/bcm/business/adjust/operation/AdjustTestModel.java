/*
 * Holds three JSON-like text fragments that the operation tests splice into Fixture.seed
 * documents. MODEL seeds the model and its dimension trees, while HEAD and ROW hold the shared
 * dimension fields of an adjustment head and of its rows. None of the fragments has outer braces
 * or a trailing comma, so a caller writes "{" + MODEL + "," and puts commas around HEAD or ROW
 * inside a record. The scenario, year and period ids in HEAD and ROW (51, 61, 71) are the ones the
 * tests pass to the operations, together with model 1.
 */
package kd.fi.bcm.business.adjust.operation;

/** Model M1 of the adjustment operation tests: entities P1 > C1, C2 (CNY), accounts A100, A200, scenario S1, years FY2024, FY2025, periods M01, M02. */
public final class AdjustTestModel {

    /**
     * Eight dimensions, ordered by dseq 1 to 8, each name the member table holding their tree and
     * the field they map to. Each tree starts at a root member named after its dimension, with ids
     * grouped by dimension: entities 11-14, accounts 21-23, currency 31-32, process 41-42,
     * scenario 50-51, years 60-62, periods 70-72, change type 90-91. Several literals break inside
     * a key or word, as in 'fie' plus 'ldmapped', so an edit must keep the joined text intact
     * rather than each piece.
     */
    public static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_dimension': [{'id': 101, 'number': 'Entity', 'name': 'Entity', "
            + "'model': 1, 'membermodel': 'bcm_entitymembertree', 'fieldmapped': 'entity', 'issysdimension': true, 'dseq': 1}"
            + ", {'id': 102, 'number': 'Account', 'name': 'Account', 'model': 1, 'membermodel': 'bcm_accountmembertree', 'fie"
            + "ldmapped': 'account', 'issysdimension': true, 'dseq': 2}, {'id': 103, 'number': 'Currency', 'name': 'Currency'"
            + ", 'model': 1, 'membermodel': 'bcm_currencymembertree', 'fieldmapped': 'currency', 'issysdimension': true, 'dse"
            + "q': 3}, {'id': 104, 'number': 'Process', 'name': 'Process', 'model': 1, 'membermodel': 'bcm_processmembertree'"
            + ", 'fieldmapped': 'process', 'issysdimension': true, 'dseq': 4}, {'id': 105, 'number': 'Scenario', 'name': 'Sce"
            + "nario', 'model': 1, 'membermodel': 'bcm_scenemembertree', 'fieldmapped': 'scenario', 'issysdimension': true, '"
            + "dseq': 5}, {'id': 106, 'number': 'Year', 'name': 'Year', 'model': 1, 'membermodel': 'bcm_fymembertree', 'field"
            + "mapped': 'year', 'issysdimension': true, 'dseq': 6}, {'id': 107, 'number': 'Period', 'name': 'Period', 'model'"
            + ": 1, 'membermodel': 'bcm_periodmembertree', 'fieldmapped': 'period', 'issysdimension': true, 'dseq': 7}, {'id'"
            + ": 108, 'number': 'ChangeType', 'name': 'ChangeType', 'model': 1, 'membermodel': 'bcm_changetypemembertree', 'f"
            + "ieldmapped': 'changetype', 'issysdimension': true, 'dseq': 8}], 'bcm_entitymembertree': [{'id': 11, 'number': "
            + "'Entity', 'model': 1, 'dimension': 101}, {'id': 12, 'number': 'P1', 'model': 1, 'dimension': 101, 'parent': 11"
            + ", 'currency': 32}, {'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true, 'cur"
            + "rency': 32}, {'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true, 'currency'"
            + ": 32}], 'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102}, {'id': 22, 'n"
            + "umber': 'A100', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true, 'drcrdirect': '1', 'datatype': '1'"
            + "}, {'id': 23, 'number': 'A200', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true, 'drcrdirect': '1',"
            + " 'datatype': '1'}], 'bcm_currencymembertree': [{'id': 31, 'number': 'Currency', 'model': 1, 'dimension': 103},"
            + " {'id': 32, 'number': 'CNY', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true}], 'bcm_processmembert"
            + "ree': [{'id': 41, 'number': 'Process', 'model': 1, 'dimension': 104}, {'id': 42, 'number': 'IRpt', 'model': 1,"
            + " 'dimension': 104, 'parent': 41, 'isleaf': true}], 'bcm_scenemembertree': [{'id': 50, 'number': 'Scenario', 'm"
            + "odel': 1, 'dimension': 105}, {'id': 51, 'number': 'S1', 'model': 1, 'dimension': 105, 'parent': 50, 'isleaf': "
            + "true}], 'bcm_fymembertree': [{'id': 60, 'number': 'Year', 'model': 1, 'dimension': 106}, {'id': 61, 'number': "
            + "'FY2024', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true}, {'id': 62, 'number': 'FY2025', 'model':"
            + " 1, 'dimension': 106, 'parent': 60, 'isleaf': true}], 'bcm_periodmembertree': [{'id': 70, 'number': 'Period', "
            + "'model': 1, 'dimension': 107}, {'id': 71, 'number': 'M01', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf"
            + "': true}, {'id': 72, 'number': 'M02', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true}], 'bcm_chang"
            + "etypemembertree': [{'id': 90, 'number': 'ChangeType', 'model': 1, 'dimension': 108}, {'id': 91, 'number': 'CT0"
            + "1', 'model': 1, 'dimension': 108, 'parent': 90, 'isleaf': true}]";

    /**
     * Row fields refer to members by id: process 42 is IRpt, currency 32 is CNY and change type 91
     * is CT01. Entity, account and amounts are left for each test to add.
     */
    public static final String ROW = "'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'process': 42, 'currency': 32, 'changetype': 91, 'isdefaultcurrency': true, 'groupnum': '1'";
    /**
     * Unlike ROW, the head carries the process by its number 'IRpt' rather than its id 42, and it
     * has no currency or change type.
     */
    public static final String HEAD = "'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'process': 'IRpt'";

    private AdjustTestModel() {
    }
}
