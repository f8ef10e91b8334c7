/*
 * Builds two VDataFormulaVo values from entity, property, extension-field and floating-dimension
 * nodes. For each it checks the exact text of toExcelFormula and of toFetchDataString. The seed
 * links model M1, shown as CM01, to extension model EXT1, whose fields amount and note come in
 * that order. The first value yields a V_DATA call and the second a VS_DATA call. The fetch
 * strings differ from the Excel text in quoting and in how the type and model are written.
 */
package kd.fi.bcm.business.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;

class VDataFormulaVoTest {

    @Test
    void aFormulaIsWrittenAsExcelTextAndAsFetchArguments() {
        // t_bcm_extmodelfield puts field 7 (amount) at seq 1 and field 8 (note) at seq 2 under
        // extension model 5 (EXT1).
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'shownumber': 'CM01'}],"
                + "'t_bcm_extendsmodel': [{'fid': 5, 'fnumber': 'EXT1', 'fmodelid': 1}],"
                + "'t_bcm_structofextend': [{'fid': 7, 'fnumber': 'amount', 'fmodelid': 1}, {'fid': 8, 'fnumber': 'note', 'fmodelid': 1}],"
                + "'t_bcm_extmodelfield': [{'fid': 1, 'fextmodelid': 5, 'fextfield': 7, 'fseq': 1}, {'fid': 2, 'fextmodelid': 5, 'fextfield': 8, 'fseq': 2}]}");
        VDataPropertyVo account = new VDataPropertyVo();
        account.setNumber("A");
        account.setProperty("name");
        // The embedded double quote shows each output's escaping: Ca""sh in the Excel text, Ca\"sh
        // in the fetch string.
        account.setCondition("Ca\"sh");
        VDataFormulaVo single = new VDataFormulaVo(true, VDataTypeEnum.CM, "CM01", "", "Root",
                Arrays.asList(entity(f7("C1", 10), f7("C2", 90)), account), Collections.singletonList("FMoney"), null, false);

        // The expected text writes C1, with scope 10, bare and C2, with scope 90, as C2.90. The
        // property node appears as [A.name] followed by its braced condition.
        assertEquals("V_DATA(\"CM\",\"CM01\",\"Root\",\"E.{C1,C2.90},[A.name].{Ca\"\"sh}\",\"FMoney\")", single.toExcelFormula());
        assertEquals("\"CM\",\"CM01\",\"Root\",\"E.{C1,C2.90},[A.name].{Ca\\\"sh}\",\"FMoney\"", single.toFetchDataString());

        VDataIntegrateVo note = new VDataIntegrateVo();
        note.setNumber("note");
        note.setCondition(">=1.5,<>B");
        VDataDimNodeVo floating = new VDataDimNodeVo();
        floating.setNumber("A");
        floating.setFloat(true);
        floating.setFloatMapping("Account");
        // Here the first argument is false and the last true, against true and false above. The
        // expected texts differ in the same places: VS_DATA, and a trailing "true".
        VDataFormulaVo multi = new VDataFormulaVo(false, VDataTypeEnum.CM_ETX, "CM01", "EXT1", null,
                Arrays.asList(entity(f7("C1", 10)), note, floating), Collections.singletonList("amount"), Collections.singletonList("t1"), true);

        // The Excel text writes the type as CM_EXT, joins model and extension as "CM01,EXT1", and
        // shows the floating node A with mapping Account as A.@Account. The fetch string instead
        // uses CM_EXT_MUTI, gives model and extension separately and has no trailing "true".
        assertEquals("VS_DATA(\"CM_EXT\",\"CM01,EXT1\",\"E.C1,note.{>=1.5,<>B},A.@Account\",\"amount\",\"t1\",\"true\")", multi.toExcelFormula());
        // The extension field used as a condition joins the return fields; values after an operator are escaped.
        assertEquals("\"CM_EXT_MUTI\",\"CM01\",\"EXT1\",\"E.C1,note.{>=1\\.5,<>B},A.@Account\",\"amount,note\",\"t1\"", multi.toFetchDataString());
    }

    private static VDataDimNodeVo entity(MultiF7Result... picked) {
        VDataDimNodeVo vo = new VDataDimNodeVo();
        vo.setNumber("E");
        vo.setDimNum("Entity");
        vo.setCondition("picked");
        MultiF7Results results = new MultiF7Results();
        // The picked results are added in argument order, the same order as C1,C2 in the expected
        // text.
        Arrays.stream(picked).forEach(results::addMultiResultSet);
        vo.setMultiF7Results(results);
        return vo;
    }

    private static MultiF7Result f7(String number, int scope) {
        MultiF7Result r = new MultiF7Result();
        r.setNumber(number);
        r.setName(number);
        r.setScope(scope);
        return r;
    }
}
