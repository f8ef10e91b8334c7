/*
 * Builds the fixture text that every data-lock test seeds. seed concatenates the fixed rows with
 * the member trees produced by tree, then appends whatever extra rows a test passes. tree turns a
 * compact member list into dimension rows whose dseq follows listing order, which is the display
 * order the year-scope checks rely on. Tests also edit this text with String.replace on exact
 * substrings, so those literals must keep their wording.
 */
package kd.fi.bcm.business.dimension.datalock;

/**
 * The model the data-lock tests share: model M1 (1) with scenario Actual (202), years FY2023-FY2025 (302-304),
 * periods M_M01-M_M03 (402-404), entities P1 (502: C1 503, C2 504) and P2 (505), currencies CNY and USD, and the
 * lock dimension Account (106: A1 702 with A11 703 and A12 704, A2 705); stages ST1 (801) and ST2 (802); plan PL1
 * (901: FY2024 and after, M_M01 and M_M02; ST1 locks A11 and A2, ST2 locks A12) and PL2 (902: every year and period;
 * ST2 locks A1).
 */
final class LockData {

    /**
     * Holds only static helpers, so no instances are needed.
     */
    private LockData() {
    }

    /**
     * Each comma-separated member is written as id, number and parent id, separated by single
     * spaces, with 0 as the root's parent.
     */
    private static String tree(String entity, int dim, String members) {
        StringBuilder sb = new StringBuilder("'" + entity + "': [");
        String[] ms = members.split(",");
        for (int i = 0; i < ms.length; i++) {
            // Exactly one space must separate the three tokens. A member with fewer tokens throws
            // ArrayIndexOutOfBoundsException, and doubled spaces shift the tokens.
            String[] m = ms[i].trim().split(" ");
            // The name repeats the number, and dseq is the 1-based list position: in "301 Year 0,
            // 302 FY2023 301, ..." the root gets 1 and FY2023 gets 2.
            sb.append(i > 0 ? "," : "").append("{'id': ").append(m[0]).append(", 'number': '").append(m[1])
                    .append("', 'name': '").append(m[1]).append("', 'model': 1, 'dimension': ").append(dim)
                    .append(", 'parent': ").append(m[2]).append(", 'dseq': ").append(i + 1).append('}');
        }
        return sb.append("]").toString();
    }

    /** The shared rows and the extra entries given (", 'entity': [...]"). */
    static String seed(String extra) {
        // extra goes just before the closing brace, so it must start with a comma. PL1 limits year
        // 303 to periods 402 and 403 with scope '3', while PL2 carries only scope '1'.
        // DataLockHelperTest replaces PL2's entryentity fragment and A12's row text verbatim. If
        // either literal changes, replace finds nothing and the test runs on unchanged data.
        return "{'bcm_model': [{'id': 1, 'number': 'M1', 'name': 'Model 1'}],"
                + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree'},"
                + "{'id': 102, 'number': 'Scenario', 'model': 1, 'membermodel': 'bcm_scenemembertree'},"
                + "{'id': 103, 'number': 'Year', 'model': 1, 'membermodel': 'bcm_fymembertree'},"
                + "{'id': 104, 'number': 'Period', 'model': 1, 'membermodel': 'bcm_periodmembertree'},"
                + "{'id': 105, 'number': 'Currency', 'model': 1, 'membermodel': 'bcm_currencymembertree'},"
                + "{'id': 106, 'number': 'Account', 'model': 1, 'membermodel': 'bcm_accountmembertree', 'isstage': true}],"
                + tree("bcm_scenemembertree", 102, "201 Scenario 0, 202 Actual 201") + ","
                + tree("bcm_fymembertree", 103, "301 Year 0, 302 FY2023 301, 303 FY2024 301, 304 FY2025 301") + ","
                + tree("bcm_periodmembertree", 104, "401 Period 0, 402 M_M01 401, 403 M_M02 401, 404 M_M03 401") + ","
                + tree("bcm_entitymembertree", 101, "501 Entity 0, 502 P1 501, 503 C1 502, 504 C2 502, 505 P2 501") + ","
                + tree("bcm_currencymembertree", 105, "601 Currency 0, 602 CNY 601, 603 USD 601") + ","
                + tree("bcm_accountmembertree", 106, "701 Account 0, 702 A1 701, 703 A11 702, 704 A12 702, 705 A2 701") + ","
                + "'bcm_datalockscene': [{'id': 801, 'number': 'ST1', 'name': 'Report stage', 'model': 1, 'scenario': 202, 'stage': 1},"
                + "{'id': 802, 'number': 'ST2', 'name': 'Merge stage', 'model': 1, 'scenario': 202, 'stage': 2}],"
                + "'bcm_datalockplanentity': [{'id': 901, 'number': 'PL1', 'name': 'Plan 1', 'model': 1, 'scenario': 202,"
                + " 'dimension': 106, 'dseq': 1, 'entryentity': [{'year': 303, 'yearscope': '3',"
                + " 'periods': [{'fbasedataid': 402}, {'fbasedataid': 403}]}]},"
                + "{'id': 902, 'number': 'PL2', 'name': 'Plan 2', 'model': 1, 'scenario': 202, 'dimension': 106, 'dseq': 2,"
                + " 'entryentity': [{'yearscope': '1'}]}],"
                + "'bcm_datalocksettingentity': [{'id': 1001, 'number': 'A11', 'model': 1, 'plan': 901, 'submitstage': 801, 'editstage': 801},"
                + "{'id': 1002, 'number': 'A2', 'model': 1, 'plan': 901, 'submitstage': 801, 'editstage': 801},"
                + "{'id': 1003, 'number': 'A12', 'model': 1, 'plan': 901, 'submitstage': 802, 'editstage': 802},"
                + "{'id': 1004, 'number': 'A1', 'model': 1, 'plan': 902, 'submitstage': 802, 'editstage': 802}],"
                + "'epbs_preset_param': [{'id': 1101, 'number': 'lockDataSize', 'isolate': true, 'defaultparams': '20'}]"
                + extra + "}";
    }
}
