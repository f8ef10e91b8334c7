/*
 * Tests how drill-through page parameters are built from cell formulas. getLinkPageParam returns
 * one FormShowParameter for each matching formula in the pair list. It reads the model id from the
 * comm map, and for V it also reads the report's own members from that map. Both tests seed the
 * cube from FormulaData.
 */
package kd.fi.bcm.business.linkquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.FormulaData;
import kd.fi.bcm.common.PairList;

class LinkFormulaUtilTest {

    @Test
    void eachFetchFormulaOfTheCellsGetsTheDrillThroughPageOfItsService() {
        Fixture.seed(FormulaData.cube());
        Map<String, Object> comm = new HashMap<>();
        comm.put("model", 1L);
        // A formula text paired with template id 7.
        PairList<String, Long> formulas = PairList.newWithParam("=V_DATA(\"CM\",\"CM01\",\"0\",\"E.E1,A.{A1,A2}\",\"FMoney\")*2", 7L);
        List<?> pages = LinkFormulaUtil.getLinkPageParam("V_DATA", formulas, comm);
        assertEquals(1, pages.size());
        FormShowParameter p = (FormShowParameter) pages.get(0);
        assertEquals("far_datalinkquery", p.getFormId());
        // The page carries the fetched amount, 120.5, as value.
        assertEquals(0, new BigDecimal("120.5").compareTo(new BigDecimal(p.getCustomParam("value").toString())));
        // A function name that the formula does not contain yields an empty list rather than an
        // error.
        assertEquals(0, LinkFormulaUtil.getLinkPageParam("nosuch", formulas, comm).size());
    }

    @Test
    void aVFormulaOpensThePageOfTheCellItReadsWithTheMembersTheCellTakesFromTheReport() {
        Fixture.seed(FormulaData.cube());
        Map<String, Object> comm = new HashMap<>();
        comm.put("model", 1L);
        // The report's entity, year, period, scenario and currency. Account and process are taken
        // from the formula.
        comm.put("E", "E1");
        comm.put("FY", "FY2024");
        comm.put("Period", "M01");
        comm.put("S", "Actual");
        comm.put("C", "CNY");
        PairList<String, Long> formulas = PairList.newWithParam("=V(\"A.A2\",\"BP.EIRpt\")*2", 7L);
        List<?> pages = LinkFormulaUtil.getLinkPageParam("V", formulas, comm);
        assertEquals(1, pages.size());
        FormShowParameter p = (FormShowParameter) pages.get(0);
        assertEquals("bcm_rptlinkquerylist", p.getFormId());
        assertEquals(7L, p.getCustomParam("template"));
        // The report's members are merged with A2 and EIRpt from the formula, with every dimension
        // given by its full name.
        assertEquals("{Entity=E1, Account=A2, Year=FY2024, Period=M01, Scenario=Actual, Currency=CNY, Process=EIRpt}", p.getCustomParam("members").toString());
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(p.getCustomParam("cellValue").toString())));
        // A formula reading account A9 throws KDBizException, and the message names A.A9.
        KDBizException e = assertThrows(KDBizException.class,
                () -> LinkFormulaUtil.getLinkPageParam("V", PairList.newWithParam("=V(\"A.A9\")", 7L), comm));
        assertTrue(e.getMessage().contains("A.A9"), e.getMessage());
    }
}
