/*
 * Seeds the consolidation model that the equity generator tests run on, then appends whatever rows
 * a test passes. MODEL holds the tables as a JSON-like fragment with no outer braces, and seed
 * wraps it together with the caller's fragment into one object for Fixture.seed. Each dimension
 * row names its member table (membermodel), a short number and a mapped field. Each member row
 * carries a '!'-joined longnumber path that matches its parent chain.
 */
package kd.fi.bcm.business.invest;

import kd.fi.bcm.Fixture;

/**
 * The model the equity generators run on: entities Entity > G > A, accounts 1511 and 4001, change type CT01,
 * scenario Actual, FY2024 M_M01 and M_M02, processes ADJ > EJE and IRpt, currency CNY, intercompany member G, a code rule
 * for adjustment numbers.
 */
public final class InvestModel {

    /**
     * The fragment keeps no outer braces so that seed can add a comma and further tables. Every
     * entity member uses currency 31 (CNY). Only the members flagged isleaf are leaves: the Entity
     * chain ends at A without the flag, and ADJ is a parent of EJE. Code rule 542 applies to
     * bcm_rptadjust, with prefix ADJ-, a sequence length of 3 and a next sequence of 1.
     */
    private static final String MODEL = ""
            + "'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'shortnumber': 'E', 'model': 1, "
            + "'membermodel': 'bcm_entitymembertree', 'issysdimension': true, 'fieldmapped': 'entity'}, {'id': 102, "
            + "'number': 'Account', 'shortnumber': 'A', 'model': 1, 'membermodel': 'bcm_accountmembertree', "
            + "'issysdimension': true, 'fieldmapped': 'account'}, {'id': 105, 'number': 'Scenario', 'shortnumber': 'S', "
            + "'model': 1, 'membermodel': 'bcm_scenemembertree', 'issysdimension': true, 'fieldmapped': 'scenario'}, "
            + "{'id': 106, 'number': 'Year', 'shortnumber': 'Y', 'model': 1, 'membermodel': 'bcm_fymembertree', "
            + "'issysdimension': true, 'fieldmapped': 'year'}, {'id': 107, 'number': 'Period', 'shortnumber': 'P', "
            + "'model': 1, 'membermodel': 'bcm_periodmembertree', 'issysdimension': true, 'fieldmapped': 'period'}, "
            + "{'id': 108, 'number': 'ChangeType', 'shortnumber': 'CT', 'model': 1, "
            + "'membermodel': 'bcm_changetypemembertree', 'issysdimension': true, 'fieldmapped': 'changetype'}, {'id': 109, "
            + "'number': 'InternalCompany', 'shortnumber': 'I', 'model': 1, 'membermodel': 'bcm_icmembertree', "
            + "'issysdimension': true, 'fieldmapped': 'internalcompany'}, {'id': 103, 'number': 'Process', "
            + "'shortnumber': 'PR', 'model': 1, 'membermodel': 'bcm_processmembertree', 'issysdimension': true, "
            + "'fieldmapped': 'process'}, {'id': 104, 'number': 'Currency', 'shortnumber': 'C', 'model': 1, "
            + "'membermodel': 'bcm_currencymembertree', 'issysdimension': true, 'fieldmapped': 'currency'}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101, 'currency': 31, "
            + "'longnumber': 'Entity'}, {'id': 12, 'number': 'G', 'model': 1, 'dimension': 101, 'parent': 11, "
            + "'currency': 31, 'longnumber': 'Entity!G'}, {'id': 13, 'number': 'A', 'model': 1, 'dimension': 101, "
            + "'parent': 12, 'currency': 31, 'longnumber': 'Entity!G!A'}],"
            + "'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102, "
            + "'longnumber': 'Account'}, {'id': 22, 'number': '1511', 'model': 1, 'dimension': 102, 'parent': 21, "
            + "'isleaf': true, 'longnumber': 'Account!1511'}, {'id': 23, 'number': '4001', 'model': 1, 'dimension': 102, "
            + "'parent': 21, 'isleaf': true, 'longnumber': 'Account!4001'}],"
            + "'bcm_scenemembertree': [{'id': 50, 'number': 'Scenario', 'model': 1, 'dimension': 105, "
            + "'longnumber': 'Scenario'}, {'id': 51, 'number': 'Actual', 'model': 1, 'dimension': 105, 'parent': 50, "
            + "'isleaf': true, 'longnumber': 'Scenario!Actual'}],"
            + "'bcm_fymembertree': [{'id': 60, 'number': 'Year', 'model': 1, 'dimension': 106, 'longnumber': 'Year'}, "
            + "{'id': 61, 'number': 'FY2024', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true, 'dseq': 1, "
            + "'longnumber': 'Year!FY2024'}],"
            + "'bcm_periodmembertree': [{'id': 70, 'number': 'Period', 'model': 1, 'dimension': 107, "
            + "'longnumber': 'Period'}, {'id': 71, 'number': 'M_M01', 'model': 1, 'dimension': 107, 'parent': 70, "
            + "'isleaf': true, 'longnumber': 'Period!M_M01'}, {'id': 72, 'number': 'M_M02', 'model': 1, 'dimension': 107, "
            + "'parent': 70, 'isleaf': true, 'longnumber': 'Period!M_M02'}],"
            + "'bcm_changetypemembertree': [{'id': 90, 'number': 'ChangeType', 'model': 1, 'dimension': 108, "
            + "'longnumber': 'ChangeType'}, {'id': 91, 'number': 'CT01', 'model': 1, 'dimension': 108, 'parent': 90, "
            + "'isleaf': true, 'longnumber': 'ChangeType!CT01'}],"
            + "'bcm_icmembertree': [{'id': 40, 'number': 'InternalCompany', 'model': 1, 'dimension': 109, "
            + "'longnumber': 'InternalCompany'}, {'id': 41, 'number': 'G', 'model': 1, 'dimension': 109, 'parent': 40, "
            + "'isleaf': true, 'longnumber': 'InternalCompany!G'}],"
            + "'bcm_processmembertree': [{'id': 80, 'number': 'Process', 'model': 1, 'dimension': 103, "
            + "'longnumber': 'Process'}, {'id': 81, 'number': 'ADJ', 'model': 1, 'dimension': 103, 'parent': 80, "
            + "'longnumber': 'Process!ADJ'}, {'id': 82, 'number': 'EJE', 'model': 1, 'dimension': 103, 'parent': 81, "
            + "'isleaf': true, 'longnumber': 'Process!ADJ!EJE'}, {'id': 83, 'number': 'IRpt', 'model': 1, 'dimension': 103, "
            + "'parent': 80, 'isleaf': true, 'longnumber': 'Process!IRpt'}],"
            + "'bcm_currencymembertree': [{'id': 30, 'number': 'Currency', 'model': 1, 'dimension': 104, "
            + "'longnumber': 'Currency'}, {'id': 31, 'number': 'CNY', 'model': 1, 'dimension': 104, 'parent': 30, "
            + "'isleaf': true, 'longnumber': 'Currency!CNY'}],"
            + "'t_bas_coderule': [{'fid': 542, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'ADJ-', 'fseqlength': 3, "
            + "'fnextseq': 1}]";

    /**
     * The class only holds the seed, so it is never instantiated.
     */
    private InvestModel() {
    }

    /** Seeds the model and the given rows ({@code 'entity': [...]}, single quotes, comma-separated). */
    public static void seed(String rows) {
        // An empty argument seeds the model alone. Otherwise the rows follow a comma, so the
        // caller passes bare table entries with no braces and no leading comma, e.g. "'bcm_x':
        // [{'id': 1}]" becomes "{MODEL,'bcm_x': [{'id': 1}]}".
        Fixture.seed("{" + MODEL + (rows.isEmpty() ? "" : "," + rows) + "}");
    }
}
