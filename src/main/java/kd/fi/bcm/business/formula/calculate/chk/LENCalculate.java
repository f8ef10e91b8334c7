/*
 * Computes an Excel-style LEN: the number of characters in the string form of its only parameter,
 * or 0 when that parameter's value is null.
 */
package kd.fi.bcm.business.formula.calculate.chk;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.model.IFormula;

import org.apache.commons.collections.CollectionUtils;

public class LENCalculate extends ExcelFormulaCalculate {
    @Override
    protected void calculateFormula(IFormula f) {
        // A null or empty parameter list sets an exception and leaves the value unset.
        if (CollectionUtils.isEmpty(f.getParamList())) {
            f.setException(new KDBizException(ResManager.loadKDString("参数不允许为空。", "LENCalculate_0", "fi-bcm-business", new Object[0])));
            return;
        }
        // 只允许1个参数，不接受其他形式的调用。
        if (f.getParamList().size() > 1) {
            f.setException(new KDBizException(ResManager.loadKDString("参数只能为1个。", "LENCalculate_1", "fi-bcm-business", new Object[0])));
            return;
        }
        Object value = f.getParamList().get(0).getParam();
        // The length is taken from toString, so a value whose string form is "abc" gives 3,
        // whatever its type.
        f.setValue(value == null ? 0 : value.toString().length());
    }
}
