/*
 * Tests copying an elimination paper for G from one period to another. The seed adds paper 2001 in
 * period 71 and a period setting with datastatus true for G in period 72. The service is built
 * with the paper ids, G's entity member, the target period and the source period, then validated
 * and copied.
 */
package kd.fi.bcm.business.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.invest.InvestModel;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.MemberReader;

class InvLimSheetCopyFromServiceTest {

    /**
     * Builds a period item under model M1, scenario Actual and year FY2024; only the period id and
     * number vary.
     */
    private static FixedItem period(long id, String number) {
        return FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(51L, "Actual"), SimpleItem.newOne(61L, "FY2024"),
                SimpleItem.newOne(id, number));
    }

    // The chosen paper of M_M01 is copied to the open period M_M02 and marked as copied
    @Test
    void aPaperIsCopiedToTheOpenTargetPeriod() {
        InvestModel.seed(InvElimPaperGenerateServiceTest.TEMPLATE + ","
                + "'bcm_invlimsheetentity': [{'id': 2001, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'template': 1001,"
                + " 'number': 'P1_V1.0', 'name': 'Equity paper', 'data': '" + InvElimPaperGenerateServiceTest.LAYOUT + "', 'from': '1'}],"
                + "'bcm_periodsetting': [{'id': 341, 'model': 1, 'scenario': 51, 'year': 61, 'period': 72, 'entity': 12, 'datastatus': true}]");
        // Arguments: the paper ids to copy, G's member read by model 1 and id 12, then target
        // M_M02 (72) and source M_M01 (71).
        InvLimSheetCopyFromService service = new InvLimSheetCopyFromService(new Object[]{2001L},
                MemberReader.findEntityMemberById(1L, 12L), period(72L, "M_M02"), period(71L, "M_M01"));

        // Validation must return no errors, and its list is the assertion message.
        assertTrue(service.copyValidate().isEmpty(), service.copyValidate().toString());
        service.doCopyAndReturn();

        List<Map<String, Object>> papers = Fixture.rows("bcm_invlimsheetentity");
        // The original stays, and one copy appears in period 72 with the same template 1001 and
        // paper number.
        assertEquals(2, papers.size());
        Map<String, Object> copy = papers.stream().filter(r -> ((Number) r.get("fperiodid")).longValue() == 72L).findFirst().get();
        assertEquals(1001L, ((Number) copy.get("ftemplateid")).longValue());
        assertEquals("P1_V1.0", copy.get("fnumber"));
    }
}
