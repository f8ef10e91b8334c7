/*
 * Checks the investment functions as they are evaluated inside generated equity papers. Each paper
 * test seeds share relations, cube cells, journal entries and template P1 through InvestModel,
 * with the formula under test placed in cell F2. It then generates the papers for org 12 in period
 * 71. The stored paper is deserialised and its values for A and B are read back. The last test
 * instead runs P directly through the calculation engine on the same seed.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.InvestModel;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** The investment functions of equity papers, each in paper template P1 over G's direct relations to A and B. */
class InvestFunctionCalculateTest {

    /**
     * Rows shared by every test, written with single quotes. The string ends with a comma so that
     * seed can append the template list. Relations 520 and 521 tie holder 41 to investee 13
     * (change scales 60 and 20, amounts 600 and 250). Relation 522 ties holder 41 to investee 14
     * (scale 30, amount 300). Adjust head 600 has status '3' and holds entries 601 (entity 13,
     * 100) and 602 (entity 14, 40). Head 610 has status '1' and holds entry 603 (999).
     */
    private static final String DATA = "'bcm_invsharecase': [{'id': 500, 'model': 1, 'number': 'SC1', 'isdefault': true}],"
            + "'bcm_invchangetype': [{'id': 510, 'model': 1, 'number': 'CT_IN'}],"
            + "'bcm_invsharerela': [{'id': 520, 'model': 1, 'sharecase': 500, 'shareholder': 41, 'investeecompany': 13, 'invchangetype': 510,"
            + " 'investdate': '2024-01-10', 'changescale': 60, 'sharescale': 60, 'investamount': 600, 'holderec': 31},"
            + " {'id': 521, 'model': 1, 'sharecase': 500, 'shareholder': 41, 'investeecompany': 13, 'invchangetype': 510,"
            + " 'investdate': '2024-02-15', 'changescale': 20, 'sharescale': 80, 'investamount': 250, 'holderec': 31},"
            + " {'id': 522, 'model': 1, 'sharecase': 500, 'shareholder': 41, 'investeecompany': 14, 'invchangetype': 510,"
            + " 'investdate': '2024-01-20', 'changescale': 30, 'sharescale': 30, 'investamount': 300, 'holderec': 31}],"
            + "'t_olap_cell': [" + cell(700, "A", "M_M01", 500) + "," + cell(701, "B", "M_M01", 70) + "," + cell(702, "A", "M_M02", 800) + "],"
            + "'bcm_rptadjust': [{'id': 600, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'status': '3', 'data': 'x', 'spreadjson': 'x'},"
            + " {'id': 610, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'status': '1', 'data': 'x', 'spreadjson': 'x'}],"
            + "'bcm_rptadjustdata': [" + entry(601, 600, 13, 100) + "," + entry(602, 600, 14, 40) + "," + entry(603, 610, 13, 999) + "],"
            + "'bcm_invrelatype': [{'id': 802, 'model': 1, 'number': '1', 'name': 'D', 'categorized': '1', 'isuse': true}],"
            + "'bcm_invrelation': [{'id': 1021, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgunit': 12, 'shareholder': 41,"
            + " 'investeecompany': 13, 'invrelatype': '1'}, {'id': 1022, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgunit': 12,"
            + " 'shareholder': 41, 'investeecompany': 14, 'invrelatype': '1'}],"
            + "'bcm_papertemplatecatalog': [{'id': 1000, 'model': 1, 'number': 'INVELIM'}],"
            + "'bcm_invsheettplassign': [{'id': 1011, 'model': 1, 'templatenumber': 'P1', 'entity': 12, 'range': '10'}],"
            + "'bcm_dimension_ext': [{'id': 3001, 'model': 1, 'number': 'EQ'}],"
            + "'bcm_extendsmodel': [{'id': 3011, 'model': 1, 'number': 'DM1', 'extendsgroup': 3001}],"
            + "'bcm_structofextend': [{'id': 3021, 'model': 1, 'number': 'A1', 'dimension': 3001, 'datatype': '0', 'isleaf': true}],"
            + "'bcm_extmodelfield': [{'id': 3031, 'extmodel': 3011, 'extfield': 3021, 'seq': 1}],";

    /**
     * Builds one t_olap_cell row in cube M1 on account 1511 with internal company G; only the
     * entity, the period and the value vary.
     */
    private static String cell(int id, String entity, String period, int value) {
        return "{'fid': " + id + ", 'fcube': 'M1', 'fmembers': 'Account=1511;ChangeType=CT01;Currency=CNY;Entity=" + entity
                + ";InternalCompany=G;Period=" + period + ";Process=IRpt;Scenario=Actual;Year=FY2024', 'fmeasure': 'FMoney', 'fvalue': " + value + "}";
    }

    /**
     * Builds one journal entry row under the given adjust head, with fixed dimension ids and the
     * amount on the debit side.
     */
    private static String entry(int id, int adjust, int entity, int debit) {
        return "{'id': " + id + ", 'adjust': " + adjust + ", 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'merge': 12, 'entity': " + entity
                + ", 'account': 22, 'process': 82, 'currency': 31, 'changetype': 91, 'internalcompany': 41, 'isdefaultcurrency': '1', 'debit': " + debit + "}";
    }

    /** Seeds the model, B beside A under G, the data above and template P1 whose value cell F2 holds the formula. */
    private static void seed(String formula) {
        // Serialises a one-sheet layout, then writes the formula into cell (1,5), which is F2, by
        // replacing text. The replace only works if the serialised cell reads exactly
        // {"col":5,"row":1}; any other text leaves F2 without a formula. JSON.toJSONString quotes
        // and escapes the formula before it is inserted.
        String layout = JSON.toJSONString(JSON.parse("{'book': {'sheets': [{'userObject': {'startRow': 0, 'startCol': 0, 'spreadtype': '2'},"
                + " 'cells': [{'row': 0, 'col': 5, 'value': 'A1', 'userObject': {'number': 'A1'}}, {'row': 1, 'col': 5}]}]}}"))
                .replace("{\"col\":5,\"row\":1}", "{\"col\":5,\"row\":1,\"formula\":" + JSON.toJSONString(formula) + "}");
        // The data field holds the layout as an escaped JSON string, so the layout is serialised a
        // second time. extdimid 3011 points at extension model DM1, and invrelationtype points at
        // relation type 802.
        String template = "{\"id\": 1001, \"model\": 1, \"number\": \"P1\", \"name\": \"Equity paper\", \"group\": 1, \"process\": 82, \"status\": \"1\","
                + " \"executeorder\": 1, \"data\": " + JSON.toJSONString(layout) + ", \"spreadtype\": \"2\", \"versionnumber\": 1, \"extdimid\": 3011,"
                + " \"invrelationtype\": [{\"fbasedataid\": 802}], \"scenarios\": [{\"scenariomeb\": 51, \"scenarioscope\": \"10\", \"isexcept\": \"0\"}]}";
        InvestModel.seed(DATA + "'bcm_papertemplate': [" + template + "]");
        // Adds B, id 14, under parent 12 with long number Entity!G!B, so that relation 522 and
        // entry 602 have an investee in the tree.
        DB.execute(BCMConstant.DBROUTE, "insert into t_bcm_entitymembertree (fid, fnumber, fmodelid, fdimensionid, fparentid, fcurrencyid, flongnumber, fisleaf)"
                + " values (14, 'B', 1, 101, 12, 31, 'Entity!G!B', '1')", new Object[0]);
        // Short numbers that the formulas use as prefixes, such as E and A in E.$INVESTORG,A.1511.
        // The update also sets dseq equal to fid, so the dimensions sort by id.
        String[][] shortNumbers = {{"Entity", "E"}, {"Account", "A"}, {"Scenario", "S"}, {"Year", "FY"}, {"Period", "P"}, {"ChangeType", "CT"},
                {"InternalCompany", "IC"}, {"Process", "BP"}, {"Currency", "C"}};
        for (String[] s : shortNumbers) {
            DB.execute(BCMConstant.DBROUTE, "update t_bcm_dimension set fshortnumber = ?, fdseq = fid where fnumber = ?", new Object[]{s[1], s[0]});
        }
        // Turns periods 71 and 72 into months 1 and 2 (fid minus 70), each ending on day 28.
        // Period 71 is the one the papers are generated for.
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_periodmembertree set feffmonth = fid - 70, fexpmonth = fid - 70, fexpday = 28 where fid in (71, 72)", new Object[0]);
        // Puts every account on direction '1'.
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_accountmembertree set fdrcrdirect = '1'", new Object[0]);
    }

    /** Generates G's papers and gives F2 and F3, the formula's values for A and B. */
    private static String valuesOfAAndB(String formula) {
        seed(formula);
        // Generates for model 1, scenario 51, year 61, period 71 and org 12, using the SAVE
        // operation.
        new InvElimPaperGenerateService(1L, 51L, 61L, 71L, 12L, InvLimSheetLogConstant.Operation.SAVE).generatePaper();
        // Reads fdata from the first stored paper row and deserialises it back into a
        // SpreadManager.
        SpreadManager paper = (SpreadManager) ObjectSerialUtil.deSerializedBytes((String) Fixture.rows("bcm_invlimsheetentity").get(0).get("fdata"));
        Sheet sheet = paper.getBook().getSheet(0);
        // getCell(1,5) and getCell(2,5) are F2 and F3. The two values are joined as "A,B" so a
        // single assertion covers both.
        return number(sheet.getCell(1, 5).getValue()) + "," + number(sheet.getCell(2, 5).getValue());
    }

    private static String number(Object v) {
        // Normalises numbers so that, for example, 0.80 compares as 0.8 and 850.00 as 850. A null
        // value becomes the text "null", which makes new BigDecimal throw NumberFormatException.
        return new BigDecimal(String.valueOf(v)).stripTrailingZeros().toPlainString();
    }

    @Test
    void getinvperSumsTheChangeRatiosOfEachRelation() {
        // For A, relations 520 and 521 add change scales 60 + 20 = 80, giving 0.8. For B, relation
        // 522 alone gives 30, that is 0.3.
        assertEquals("0.8,0.3", valuesOfAAndB("GETINVPER(\"\",\"None\",\"\",\"\",\"\",\"\",\"\")"));
    }

    @Test
    void getinvactSumsTheAmountsInvestedInTheHoldersCurrency() {
        // For A, amounts 600 + 250 = 850; for B, 300 from relation 522.
        assertEquals("850,300", valuesOfAAndB("GETINVACT(\"\",\"None\",\"\",\"\",\"\",\"\",\"\",\"\")"));
    }

    @Test
    void invReadsTheInvesteesCubeValue() {
        // Period 71 is month 1, M_M01. So A reads cell 700 (500) and B reads cell 701 (70); cell
        // 702 (800, M_M02) is not read.
        assertEquals("500,70", valuesOfAAndB("INV(\"\",\"1511\",\"\",\"\",\"\",\"\",\"\")"));
    }

    // only the audited entries count; they are recomputed into the calculation's own cube, which is dropped after
    @Test
    void getjlentryGivesTheAuditedEntriesOfTheMergeUnit() {
        // Adjust 600 supplies 100 for A and 40 for B. If entry 603 of adjust 610 were counted, A
        // would show 100 + 999 = 1099.
        assertEquals("100,40", valuesOfAAndB("GETJLENTRY(\"\",\"10\",\"E.$INVESTORG,A.1511,BP.EJE,C.DC\",\"+\")"));
        // Neither table may keep any row whose cube name starts with JL_.
        for (String table : new String[]{"t_olap_cell", "t_olap_member"}) {
            assertTrue(Fixture.rows(table).stream().noneMatch(r -> r.get("fcube").toString().startsWith("JL_")), table);
        }
    }

    // P in the engine: each period's change of V at that period's weight, V of M_M01 500 and M_M02 800
    @Test
    void pAccumulatesTheFormulaPeriodByPeriod() {
        // seed always needs a formula for F2; "1" is enough here because no paper is generated.
        seed("1");
        // Context: cube M1, org G, year FY2024, period M_M02, scenario Actual, currency CNY.
        Object value = new CalculateService(new CalContext("M1", "G", "FY2024", "M_M02", "Actual", "CNY")).calculate(
                "P(ABS(V(\"A.1511\",\"CT.CT01\",\"IC.G\",\"E.A\",\"BP.IRpt\"))*2)");

        // ABS(V)*2 is 500*2 = 1000 in M_M01 and 800*2 = 1600 in M_M02. The period changes 1000 and
        // 600 sum to 1600.
        assertEquals("1600", number(value));
    }
}
