/*
 * Checks that enabling investment change cases reports each case whose scenario and dimension
 * scopes overlap those of an already enabled case or of another case enabled in the same call.
 * DATA seeds a model with entity, account and scenario members, plus three cases that share change
 * type CT01 and scenario Actual. The test loads two disabled cases, passes them to enableCheck of
 * a service built for model 1, and compares the whole message text.
 */
package kd.fi.bcm.business.invest.changecase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InvChangeCaseServiceTest {

    /**
     * Scenario Actual; CASE1 (enabled) covers account 1511, CASE2 the account root with its descendants, CASE3 org A
     * on account 1512; all change type CT01.
     */
    private static final String DATA = "{" + "'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_dimension': [{'id': 101, 'number': 'Entity', 'shortnumber': 'E'"
            + ", 'model': 1, 'membermodel': 'bcm_entitymembertree'}, {'id': 102, 'number': 'Account', 'shortnumber': 'A', 'mo"
            + "del': 1, 'membermodel': 'bcm_accountmembertree'}, {'id': 105, 'number': 'Scenario', 'shortnumber': 'S', 'model"
            + "': 1, 'membermodel': 'bcm_scenemembertree'}, {'id': 106, 'number': 'Year', 'shortnumber': 'Y', 'model': 1, 'me"
            + "mbermodel': 'bcm_fymembertree'}, {'id': 107, 'number': 'Period', 'shortnumber': 'P', 'model': 1, 'membermodel'"
            + ": 'bcm_periodmembertree'}, {'id': 108, 'number': 'ChangeType', 'shortnumber': 'CT', 'model': 1, 'membermodel':"
            + " 'bcm_changetypemembertree'}, {'id': 109, 'number': 'InternalCompany', 'shortnumber': 'I', 'model': 1, 'member"
            + "model': 'bcm_icmembertree'}], 'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension':"
            + " 101}, {'id': 12, 'number': 'G', 'model': 1, 'dimension': 101, 'parent': 11}, {'id': 13, 'number': 'A', 'model"
            + "': 1, 'dimension': 101, 'parent': 12}, {'id': 14, 'number': 'B', 'model': 1, 'dimension': 101, 'parent': 13, '"
            + "isleaf': true}, {'id': 15, 'number': 'C', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true}, {'id': "
            + "16, 'number': 'C', 'model': 1, 'dimension': 101, 'parent': 13, 'isleaf': true, 'storagetype': '3', 'copyfrom':"
            + " 15}], 'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102}, {'id': 22, 'nu"
            + "mber': '1511', 'name': 'LT equity investment', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true}, {'"
            + "id': 23, 'number': '1512', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true}], 'bcm_scenemembertree'"
            + ": [{'id': 50, 'number': 'Scenario', 'model': 1, 'dimension': 105}, {'id': 51, 'number': 'Actual', 'model': 1, "
            + "'dimension': 105, 'parent': 50, 'isleaf': true, 'applyperiod': [{'fbasedataid': 71}, {'fbasedataid': 72}, {'fb"
            + "asedataid': 73}]}], 'bcm_fymembertree': [{'id': 60, 'number': 'Year', 'model': 1, 'dimension': 106}, {'id': 61"
            + ", 'number': 'FY2024', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true, 'dseq': 1}, {'id': 62, 'numb"
            + "er': 'FY2025', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true, 'dseq': 2}], 'bcm_periodmembertree'"
            + ": [{'id': 70, 'number': 'Period', 'model': 1, 'dimension': 107}, {'id': 71, 'number': 'M_M01', 'model': 1, 'di"
            + "mension': 107, 'parent': 70, 'isleaf': true, 'dseq': 1, 'effmonth': 1, 'effday': 1, 'expmonth': 1, 'expday': 3"
            + "1}, {'id': 72, 'number': 'M_M02', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true, 'dseq': 2, 'effm"
            + "onth': 2, 'effday': 1, 'expmonth': 2, 'expday': 29}, {'id': 73, 'number': 'M_M03', 'model': 1, 'dimension': 10"
            + "7, 'parent': 70, 'isleaf': true, 'dseq': 3, 'effmonth': 3, 'effday': 1, 'expmonth': 3, 'expday': 31}], 'bcm_ch"
            + "angetypemembertree': [{'id': 90, 'number': 'ChangeType', 'model': 1, 'dimension': 108}, {'id': 91, 'number': '"
            + "CT01', 'name': 'Opening', 'model': 1, 'dimension': 108, 'parent': 90, 'isleaf': true}], 'bcm_icmembertree': [{"
            + "'id': 40, 'number': 'InternalCompany', 'model': 1, 'dimension': 109}, {'id': 41, 'number': 'G', 'model': 1, 'd"
            + "imension': 109, 'parent': 40, 'isleaf': true}, {'id': 42, 'number': 'A', 'model': 1, 'dimension': 109, 'parent"
            + "': 40, 'isleaf': true}, {'id': 43, 'number': 'X', 'model': 1, 'dimension': 109, 'parent': 40, 'isleaf': true}]"
            + ", 'bcm_invchangecaseentity': [{'id': 901, 'model': 1, 'number': 'CASE1', 'changetype': 'CT01', 'status': true,"
            + " 'scenarios': [{'scenariomeb': 51, 'scenarioscope': '10', 'isexcept': '0'}], 'dimscope': [{'dimension': 102, '"
            + "memberid': 22, 'scope': 10}]}, {'id': 902, 'model': 1, 'number': 'CASE2', 'changetype': 'CT01', 'status': fals"
            + "e, 'scenarios': [{'scenariomeb': 51, 'scenarioscope': '10', 'isexcept': '0'}], 'dimscope': [{'dimension': 102,"
            + " 'memberid': 21, 'scope': 90}]}, {'id': 903, 'model': 1, 'number': 'CASE3', 'changetype': 'CT01', 'status': fa"
            + "lse, 'scenarios': [{'scenariomeb': 51, 'scenarioscope': '10', 'isexcept': '0'}], 'dimscope': [{'dimension': 10"
            + "1, 'memberid': 13, 'scope': 10}, {'dimension': 102, 'memberid': 23, 'scope': 10}]}]" + "}";

    // A case to enable may not overlap an enabled one, nor one enabled with it
    @Test
    void casesOverlappingInScenarioAndEveryScopedDimensionAreReported() {
        // The seed holds every case row, so loadSingle below can read them back by id.
        Fixture.seed(DATA);

        // CASE2 and CASE3 are checked together, in that order, while CASE1 is already enabled.
        String msg = new InvChangeCaseService(1L).enableCheck(Arrays.asList(BusinessDataServiceHelper.loadSingle(902L, "bcm_invchangecaseentity"),
                BusinessDataServiceHelper.loadSingle(903L, "bcm_invchangecaseentity"))).toString();

        // CASE2 collides with CASE1 because 1511 lies under the account root. CASE3 collides with
        // CASE2 because 1512 lies there too, even though CASE2 does not scope Entity. CASE3
        // against CASE1 is absent because 1512 and 1511 differ. Lines are joined by CRLF with no
        // trailing separator.
        assertEquals("案例CASE2与案例CASE1的适用场景和范围存在交叉。\r\n案例CASE3与案例CASE2的适用场景和范围存在交叉。", msg);
    }
}
