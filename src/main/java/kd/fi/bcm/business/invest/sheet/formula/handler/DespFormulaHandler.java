/*
 * Prepares DESP investment formulas in two stages. dealFormula checks that the call has exactly
 * seven arguments and may fill the fifth from the line's last-period value; any other count turns
 * the formula into a message string. dealBeforeCalFormula fills blank arguments from the line and
 * the calculation context and turns numeric codes into strings. It then converts year and period
 * through InvestServiceHelper, resolves holder and investee, and finally puts the unit's entity
 * number in front, so the calculation receives eight parameters.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * @Description (插件, 处理投资公式 DESP。)
 */
public class DespFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = ((FunctionExpr) expr).getParameters();
        // A null or wrongly sized list is not repaired; the whole expression is replaced by a
        // StringExpr carrying the message.
        if (params != null && params.size() == 7) {
            if (isBlank(params.get(4)) && StringUtils.isNotEmpty(line.getLaspPeriod4Esp())) {
                params.set(4, new StringExpr(line.getLaspPeriod4Esp()));
            }
        } else {
            return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business", new Object[0]));
        }
        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {
        ParamList paramList = f.getParamList();
        if (paramList != null && paramList.size() == 7) {
            ParamItem changeTypeItem = paramList.get(0);
            // A blank change type is taken from the line's relation type only when the line has no
            // catalog or its catalog is the change-type code. Otherwise it stays blank.
            if (isBlank(changeTypeItem.getParam())) {
                String catalog = line.getCatalog();
                if (StringUtils.isEmpty(catalog) || InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(catalog)) {
                    changeTypeItem.fixParam(line.getRelationType());
                }
            }
            // Numbers parsed as BigDecimal become integer strings by truncation, e.g. 3 gives "3"
            // and 2.7 gives "2".
            if (changeTypeItem.getParam() instanceof BigDecimal) {
                changeTypeItem.fixParam(Integer.toString(((BigDecimal) changeTypeItem.getParam()).intValue()));
            }
            ParamItem typeItem = paramList.get(1);
            if (typeItem.getParam() instanceof BigDecimal) {
                typeItem.fixParam(Integer.toString(((BigDecimal) typeItem.getParam()).intValue()));
            }
            ParamItem sceneItem = paramList.get(2);
            if (isBlank(sceneItem.getParam())) {
                sceneItem.fixParam(ctx.getScenario());
            }
            ParamItem fyItem = paramList.get(3);
            if (isBlank(fyItem.getParam())) {
                fyItem.fixParam(ctx.getYear());
            }
            ParamItem periodItem = paramList.get(4);
            if (isBlank(periodItem.getParam())) {
                periodItem.fixParam(ctx.getPeriod());
            }

            // Year and period are converted as a pair after defaults are applied, so a blank
            // argument is converted starting from the context's own year or period.
            String fyNum = handelParam(fyItem.getParam());
            String periodNum = handelParam(periodItem.getParam());
            Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), fyNum, periodNum);
            fyItem.fixParam(yearAndPeriod.p1);
            periodItem.fixParam(yearAndPeriod.p2);
            ParamItem holderItem = paramList.get(5);
            // A blank holder or investee means the line's own. A given value is resolved by
            // getEntityNumBySpecialSign together with the line's holder and investee.
            if (isBlank(holderItem.getParam())) {
                holderItem.fixParam(line.getHolder());
            } else {
                holderItem.fixParam(InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), handelParam(holderItem.getParam())));
            }
            ParamItem investItem = paramList.get(6);
            if (isBlank(investItem.getParam())) {
                investItem.fixParam(line.getInvest());
            } else {
                investItem.fixParam(InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), handelParam(investItem.getParam())));
            }
            // The unit entity goes in last because inserting at index 0 shifts every argument by
            // one, and the reads above assume the original seven positions.
            paramList.add(0, new ParamItem(BcmThreadCache.findNodeById(ctx.getCubeNumber(), "Entity", line.getUnitId()).getNumber()));
        }
    }


    @Override
    public String getName() {
        return "DESP";
    }


}
