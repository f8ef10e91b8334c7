package kd.fi.bcm.business.adjust.formula.handler;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;


/**
 * V (cube value) formula of an adjustment template: every dimension the formula does not name
 * takes the member of the line being calculated (its own member, else the template's common one;
 * the line's org for Entity, the context for Scenario, Year and Period, the template's process).
 */
public class VFormulaHandler extends AbstractFormulaHandler {

    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
        ParamList params = f.getParamList();
        Set<String> given = new HashSet<>(16);
        for (int i = 0; i < params.size(); i++) {
            String[] split = VFormula.splitDimAndMemb(handelParam(params.get(i)));
            if (split.length == 2) {
                given.add(handelParam(split[0]));
            }
        }
        for (Dimension dim : AdjustFormulaParseHelper.getSctx(_ctx.getModelId()).getDimensions()) {
            if (given.contains(dim.getShortnum()) || given.contains(dim.getNumber())) {
                continue;
            }
            String member = AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dim.getNumber());
            if (member != null && !member.isEmpty()) {
                params.add(new ParamItem((dim.getShortnum() == null || dim.getShortnum().isEmpty() ? dim.getNumber() : dim.getShortnum()) + "." + member));
            }
        }
    }

    @Override
    public String getName() {
        return FormulaEnum.V.getCode();
    }
}
