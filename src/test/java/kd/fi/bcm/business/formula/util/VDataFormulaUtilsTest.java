package kd.fi.bcm.business.formula.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataPropertyVo;
import kd.fi.bcm.common.Pair;

class VDataFormulaUtilsTest {

    @BeforeEach
    void model() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'shownumber': 'CM01'}],"
                + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'shortnumber': 'E', 'model': 1, 'membermodel': 'bcm_entitymembertree', 'dseq': 1},"
                + "{'id': 102, 'number': 'Account', 'shortnumber': 'A', 'model': 1, 'membermodel': 'bcm_accountmembertree', 'dseq': 2}],"
                + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
                + "{'id': 12, 'number': 'C1', 'name': 'Company 1', 'model': 1, 'dimension': 101, 'parent': 11},"
                + "{'id': 13, 'number': 'C2', 'name': 'Company 2', 'model': 1, 'dimension': 101, 'parent': 11}],"
                + "'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102}]}");
    }

    @Test
    void aVDataFormulaIsReadBackFromItsExcelText() {
        VDataFormulaVo vo = VDataFormulaUtils.parseFormula("=V_DATA(\"CM\",\"CM01\",\"Root\",\"Entity.{C1,C2},[A.name].{Ca\"\"sh}\",\"FMoney\")*2");

        assertEquals(VDataTypeEnum.CM, vo.getType());
        assertTrue(vo.isSingleFormula());
        assertEquals("CM01", vo.getModelNum());
        assertEquals("Root", vo.getDefaultCon());
        VDataDimNodeVo entity = (VDataDimNodeVo) vo.getColumnVos().get(0);
        assertEquals("E", entity.getNumber());
        assertEquals("Entity", entity.getDimNum());
        assertEquals(Arrays.asList(12L, 13L), entity.getMultiF7Results().getList().stream().map(r -> r.getId()).collect(Collectors.toList()));
        VDataPropertyVo account = (VDataPropertyVo) vo.getColumnVos().get(1);
        assertEquals("Account", account.getDimNum());
        assertEquals("name", account.getProperty());
        assertEquals("Ca\"sh", account.getCondition());
        assertEquals("V_DATA(\"CM\",\"CM01\",\"Root\",\"E.{C1,C2},[A.name].{Ca\"\"sh}\",\"FMoney\")", vo.toExcelFormula());
    }

    @Test
    void aVsDataFormulaKeepsFloatingColumnsAndUnreadableTextGivesNothing() {
        VDataFormulaVo vo = VDataFormulaUtils.parseFormula("VS_DATA(\"CM\",\"CM01\",\"E.C1,A.@Account\",\"FMoney\",\"\",\"TRUE\")");

        assertFalse(vo.isSingleFormula());
        assertTrue(vo.isAgg());
        assertTrue(vo.getColumnVos().get(1).isFloat());
        assertEquals("Account", vo.getColumnVos().get(1).getFloatMapping());
        assertEquals("VS_DATA(\"CM\",\"CM01\",\"E.C1,A.@Account\",\"FMoney\",\"\",\"true\")", vo.toExcelFormula());

        assertNull(VDataFormulaUtils.parseFormula("V_DATA(\"CM\",\"CM01\""));
        assertNull(VDataFormulaUtils.parseFormula("SUM(A1:A3)"));
    }

    @Test
    void aConditionOnAColumnTheModelLacksIsRefused() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> VDataFormulaUtils.getConditionVo(VDataTypeEnum.CM, "CM01", "", "E.C1,X.{a}"));
        assertEquals("条件字段X不存在。", e.getMessage());
    }

    @Test
    void filterValuesAreEscapedAfterTheirOperatorAndReadAsSignedValues() {
        String escaped = VDataFormulaUtils.dealSourceSuffix("{>=1.5,<>B}");
        assertEquals("{>=1\\.5,<>B}", escaped);

        List<Pair<String, String>> filters = VDataFormulaUtils.handleConditions(escaped);
        assertEquals(Arrays.asList(Pair.onePair("1.5", ">="), Pair.onePair("B", "!=")), filters);
        assertEquals(Arrays.asList(Pair.onePair("A", "in"), Pair.onePair("B", "in")), VDataFormulaUtils.handleConditions("{A,B}"));
        assertThrows(KDBizException.class, () -> VDataFormulaUtils.handleConditions("{>>1}"));
    }
}
