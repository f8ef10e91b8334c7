/*
 * Tests generation and deletion of investment elimination papers for merge org G (12). TEMPLATE
 * seeds paper template P1 with layout LAYOUT, relation type 1, catalog INVELIM, scenario 51 scope,
 * an assignment to G, and data model DM1 with fields A1 (3021) and A2 (3022); the other sheet
 * tests reuse both strings. The tests check that generatePaper fills one paper and runs its rule,
 * that no paper is made without a relation, and that deletePaperNormal removes a paper and its
 * adjustment while the other paper stays.
 */
package kd.fi.bcm.business.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.invest.InvestModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

class InvElimPaperGenerateServiceTest {

    /** A paper layout: accounts A1, A2 over the value area, F2 doubled into G2, a sum in F3. */
    static final String LAYOUT = "{\\'book\\': {\\'sheets\\': [{\\'userObject\\': {\\'startRow\\': 0, \\'startCol\\': 0, \\'spreadtype\\': \\'2\\'},"
            + " \\'cells\\': [{\\'row\\': 0, \\'col\\': 5, \\'value\\': \\'A1\\', \\'userObject\\': {\\'number\\': \\'A1\\', \\'id\\': 3021}},"
            + " {\\'row\\': 0, \\'col\\': 6, \\'value\\': \\'A2\\', \\'userObject\\': {\\'number\\': \\'A2\\'}},"
            + " {\\'row\\': 1, \\'col\\': 6, \\'formula\\': \\'F2*2\\'}, {\\'row\\': 2, \\'col\\': 5, \\'formula\\': \\'SUM(F2:F2)\\'}]}]}}";

    /** Paper template P1 (process EJE, relation type 1, direct) given to G, in the preset equity catalog. */
    static final String TEMPLATE = "'bcm_invrelatype': [{'id': 802, 'model': 1, 'number': '1', 'categorized': '1', 'isuse': true}],"
            + "'bcm_papertemplatecatalog': [{'id': 1000, 'model': 1, 'number': 'INVELIM'}],"
            + "'bcm_papertemplate': [{'id': 1001, 'model': 1, 'number': 'P1', 'name': 'Equity paper', 'group': 1, 'process': 82,"
            + " 'status': '1', 'executeorder': 1, 'data': '" + LAYOUT + "', 'spreadtype': '2', 'versionnumber': 1,"
            + " 'extdimid': 3011, 'invrelationtype': [{'fbasedataid': 802}], 'scenarios': [{'scenariomeb': 51, 'scenarioscope': '10', 'isexcept': '0'}]}],"
            + "'bcm_invsheettplassign': [{'id': 1011, 'model': 1, 'templatenumber': 'P1', 'entity': 12, 'range': '10'}],"
            + "'bcm_dimension_ext': [{'id': 3001, 'model': 1, 'number': 'EQ'}],"
            + "'bcm_extendsmodel': [{'id': 3011, 'model': 1, 'number': 'DM1', 'extendsgroup': 3001}],"
            + "'bcm_structofextend': [{'id': 3021, 'model': 1, 'number': 'A1', 'dimension': 3001, 'datatype': '0', 'isleaf': true},"
            + " {'id': 3022, 'model': 1, 'number': 'A2', 'dimension': 3001, 'datatype': '0', 'isleaf': true}],"
            + "'bcm_extmodelfield': [{'id': 3031, 'extmodel': 3011, 'extfield': 3021, 'seq': 1}, {'id': 3032, 'extmodel': 3011, 'extfield': 3022, 'seq': 2}]";

    private static InvElimPaperGenerateService service() {
        // Every test builds the service with the same model, scenario, year, period and org ids as
        // the seeded rows for G.
        return new InvElimPaperGenerateService(1L, 51L, 61L, 71L, 12L, InvLimSheetLogConstant.Operation.SAVE);
    }

    // G's relation to A floats into a paper of template P1; the template's open-time rule runs on G and reads it by getOwnership
    @Test
    void aPaperIsMadeForTheOrgsRelationsAndItsRulesRun() {
        // Relation 1021 ties G to investee A with relation type 1, which P1 lists. Rule R1 is
        // attached to P1 with execwhenopen and throws unless getOwnership('D') returns A as the
        // first invested org.
        InvestModel.seed(TEMPLATE + ","
                + "'bcm_invrelation': [{'id': 1021, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgunit': 12, 'shareholder': 41,"
                + " 'investeecompany': 13, 'invrelatype': '1'}],"
                + "'bcm_bizrule': [{'id': 1101, 'model': 1, 'number': 'R1', 'content': 'var r = getOwnership(\\'D\\'); if (r[0].Invested != \\'A\\') throw \\'wrong relation\\';'}],"
                + "'bcm_brallocateentity': [{'id': 1111, 'bizrule': 1101, 'papertemplate': 1001, 'execwhenopen': true}]");

        Pair<Integer, String> result = service().generatePaper();

        // One paper made for the one relation.
        assertEquals(1, result.p1.intValue());
        Map<String, Object> paper = Fixture.rows("bcm_invlimsheetentity").get(0);
        // The paper number joins template number P1 and version 1 as P1_V1.0.
        assertEquals("P1_V1.0", paper.get("fnumber"));
        // The stored fdata is parsed back into a spread manager to read what the relation row
        // filled in.
        Sheet sheet = JsonSerializerUtil.toSpreadManager((String) paper.get("fdata")).getBook().getSheet(0);
        assertEquals(1, sheet.getUserObject("inv_relation_count"));
        // Row 1 is the single relation row: column 3 shows G and column 4 shows A.
        assertEquals("G", sheet.getCell(1, 3).getValue());
        assertEquals("A", sheet.getCell(1, 4).getValue());
        // The rule's execution record is written for entity G with status 1.
        Map<String, Object> run = Fixture.rows("bcm_brexecrecord").get(0);
        assertEquals("1", run.get("fexecstatus"));
        assertEquals("G", run.get("fentity"));
    }

    // A template given to the org makes no paper while the org has no investment relation of its types
    @Test
    void noPaperWithoutARelationOfTheTemplatesTypes() {
        // Only the template and its assignment are seeded, with no bcm_invrelation row.
        InvestModel.seed(TEMPLATE);

        Pair<Integer, String> result = service().generatePaper();

        assertEquals(0, result.p1.intValue());
        assertEquals(0, Fixture.rows("bcm_invlimsheetentity").size());
    }

    // The org's generated papers go with the entries made from them; papers saved by hand stay
    @Test
    void generatedPapersAndTheirEntriesAreDeleted() {
        InvestModel.seed(TEMPLATE + ","
                + "'bcm_invlimsheetentity': [{'id': 2001, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'template': 1001,"
                + " 'number': 'P1_V1.0', 'data': '" + LAYOUT + "', 'from': '1'},"
                + " {'id': 2002, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'template': 1001,"
                + " 'number': 'P1_V1.0', 'data': '" + LAYOUT + "', 'from': '3'}],"
                + "'bcm_rptadjust': [{'id': 2101, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'number': 'ADJ-009',"
                + " 'extend': 1001, 'sourcetype': '6', 'process': 'EJE', 'status': '1', 'data': 'x', 'spreadjson': 'x'}],"
                + "'bcm_rptadjustdata': [{'id': 2111, 'adjust': 2101, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 13,"
                + " 'account': 22, 'debit': 100}]");

        service().deletePaperNormal(Collections.emptySet());

        // Only paper 2002 remains, and both the adjustment header and its line are gone.
        assertEquals(Collections.singletonList(2002L), Fixture.rows("bcm_invlimsheetentity").stream()
                .map(r -> ((Number) r.get("fid")).longValue()).collect(Collectors.toList()));
        assertEquals(0, Fixture.rows("bcm_rptadjust").size());
        assertEquals(0, Fixture.rows("bcm_rptadjustdata").size());
    }
}
