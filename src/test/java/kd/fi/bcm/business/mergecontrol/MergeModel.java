/*
 * Builds the seed data the merge-control tests run on. A fixed fragment describes one model with
 * eight system dimensions, the entity tree Entity → P1 → C1/C2 and one member each for currency,
 * scenario, year and period. `seed` wraps that fragment and any extra members a test passes into
 * one object for `Fixture.seed`. `params` and `mc` only build member strings (preset parameter
 * rows and merge-control rows), so tests combine their output and pass it to `seed` before calling
 * the code under test.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.Fixture;

/** The model the merge-area tests run on: P1 (CNY) with the leaves C1 and C2 (inner orgs) under the root, scenario S1, FY2024, M01. */
public final class MergeModel {

    /**
     * The fragment has no outer braces so `seed` can append more members after it. The ids line up
     * across tables, and `mc` and the tests rely on them: P1 is 12 under root 11, C1 is 13 and C2
     * is 14 under 12, CNY is 32, S1 is 51, FY2024 is 61 and M01 is 71.
     */
    private static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree', 'issysdimension': true, 'fieldmapped': 'entity', 'dseq': 1},"
            + " {'id': 102, 'number': 'Account', 'model': 1, 'membermodel': 'bcm_accountmembertree', 'issysdimension': true, 'fieldmapped': 'account', 'dseq': 2},"
            + " {'id': 103, 'number': 'Currency', 'model': 1, 'membermodel': 'bcm_currencymembertree', 'issysdimension': true, 'fieldmapped': 'currency', 'dseq': 3},"
            + " {'id': 104, 'number': 'Process', 'model': 1, 'membermodel': 'bcm_processmembertree', 'issysdimension': true, 'fieldmapped': 'process', 'dseq': 4, 'shortnumber': 'P'},"
            + " {'id': 105, 'number': 'Scenario', 'model': 1, 'membermodel': 'bcm_scenemembertree', 'issysdimension': true, 'fieldmapped': 'scenario', 'dseq': 5},"
            + " {'id': 106, 'number': 'Year', 'model': 1, 'membermodel': 'bcm_fymembertree', 'issysdimension': true, 'fieldmapped': 'year', 'dseq': 6},"
            + " {'id': 107, 'number': 'Period', 'model': 1, 'membermodel': 'bcm_periodmembertree', 'issysdimension': true, 'fieldmapped': 'period', 'dseq': 7},"
            + " {'id': 108, 'number': 'InternalCompany', 'model': 1, 'membermodel': 'bcm_icmembertree', 'issysdimension': true, 'fieldmapped': 'internalcompany', 'dseq': 8, 'shortnumber': 'IC'}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101, 'longnumber': 'Entity', 'level': 1},"
            + " {'id': 12, 'number': 'P1', 'model': 1, 'dimension': 101, 'parent': 11, 'longnumber': 'Entity!P1', 'level': 2, 'currency': 32},"
            + " {'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'longnumber': 'Entity!P1!C1', 'level': 3, 'isleaf': true, 'isinnerorg': true, 'currency': 32, 'dseq': 1},"
            + " {'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'longnumber': 'Entity!P1!C2', 'level': 3, 'isleaf': true, 'isinnerorg': true, 'currency': 32, 'dseq': 2}],"
            + "'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102}, {'id': 22, 'number': 'A100', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true}],"
            + "'bcm_currencymembertree': [{'id': 31, 'number': 'Currency', 'model': 1, 'dimension': 103}, {'id': 32, 'number': 'CNY', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true}],"
            + "'bcm_processmembertree': [{'id': 41, 'number': 'Process', 'model': 1, 'dimension': 104}, {'id': 42, 'number': 'IRpt', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true},"
            + " {'id': 43, 'number': 'EIRpt', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true},"
            + " {'id': 44, 'number': 'ERpt', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true},"
            + " {'id': 45, 'number': 'PNone', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}],"
            + "'bcm_scenemembertree': [{'id': 50, 'number': 'Scenario', 'model': 1, 'dimension': 105}, {'id': 51, 'number': 'S1', 'model': 1, 'dimension': 105, 'parent': 50, 'isleaf': true}],"
            + "'bcm_fymembertree': [{'id': 60, 'number': 'Year', 'model': 1, 'dimension': 106}, {'id': 61, 'number': 'FY2024', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true}],"
            + "'bcm_periodmembertree': [{'id': 70, 'number': 'Period', 'model': 1, 'dimension': 107}, {'id': 71, 'number': 'M01', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true}]";

    /**
     * Only static helpers, so there are no instances.
     */
    private MergeModel() {
    }

    /** Seeds the model with the rows given (JSON members of the data file, single quotes). */
    public static void seed(String rows) {
        // The comma is added only for non-empty rows, which keeps the object well formed:
        // `seed("")` gives "{MODEL}", while `seed("'x': []")` gives "{MODEL,'x': []}".
        Fixture.seed("{" + MODEL + (rows.isEmpty() ? "" : "," + rows) + "}");
    }

    /**
     * The model parameters the merge jobs read, all off except those named (set to "1"): epbs_preset_param rows.
     */
    public static String params(String... on) {
        // The varargs are wrapped in a list so each preset number can be checked with `contains`;
        // names that are not in the table below are simply ignored.
        java.util.List<String> ons = java.util.Arrays.asList(on);
        // Each pair is a parameter number and the value it takes when not switched on; most are
        // "0", three take "{}" and lockDataSize takes "1000".
        String[][] all = {{"CM004", "0"}, {"CM012", "0"}, {"CM021", "0"}, {"CM024", "{}"}, {"CM044", "{}"}, {"CM053", "{}"},
                {"isBackCheckOrgIsMerge", "0"}, {"isContribution", "0"}, {"isNewDispatcher", "0"}, {"isNotCheckDirectLevelStatus", "0"},
                {"isNoticeByMerge", "0"}, {"lockDataSize", "1000"}};
        StringBuilder rows = new StringBuilder("'epbs_preset_param': [");
        for (int i = 0; i < all.length; i++) {
            // Row ids run from 9000 upward by table index, and a comma goes before every row but
            // the first. A name listed in `on` gets "1" whatever its default, so
            // `params("isContribution")` gives row 9007 with defaultparams '1'.
            rows.append(i == 0 ? "" : ",").append("{'id': ").append(9000 + i).append(", 'number': '").append(all[i][0])
                    .append("', 'isolate': true, 'defaultparams': '").append(ons.contains(all[i][0]) ? "1" : all[i][1]).append("'}");
        }
        // The result is a bare `'epbs_preset_param'` member, meant to be passed as part of
        // `seed`'s rows.
        return rows.append("]").toString();
    }

    /** A merge-control row of the org (number) in S1/FY2024/M01, CNY, with the extra fields given. */
    public static String mc(long id, String org, String fields) {
        // Model, scenario, year and period are fixed to the ids above and the currency to CNY by
        // number. The org is given by number, not id, and the extra fields follow a comma only
        // when non-empty.
        return "{'id': " + id + ", 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgnumber': '" + org
                + "', 'currencynumber': 'CNY'" + (fields.isEmpty() ? "" : ", " + fields) + "}";
    }
}
