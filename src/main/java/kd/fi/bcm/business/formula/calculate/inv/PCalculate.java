/*
 * Computes P formulas by rewriting their one parameter and evaluating it again in several periods.
 * initFormula marks a formula failed unless it has exactly one parameter that the spreadsheet
 * formula parser accepts. execCalculate walks from the context's period back through the year,
 * summing evaluate results. evaluate builds a new CalContext for the period, copying the caller's
 * properties with some left out, rewrites the V calls through readIn, and runs a fresh
 * CalculateService. Any runtime failure fails only that formula, and the others still compute.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.AbstractCalContext;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * P(formula): a paper cell formula accumulated period by period, as equity papers expand it: for each period
 * from the context's back to the first of the year, the formula with its V cells read in that period, less the
 * formula with its V cells read in the period before (the other functions keep that period), so that each
 * period's change is weighted by that period's ratios.
 */
public class PCalculate extends AbstractCalculate<IFormula> {

    @Override
    protected void initFormula() {
        for (IFormula f : originalFormulas) {
            if (f.hasException()) {
                continue;
            }
            if (f.getParamList().size() != 1) {
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式“%1$s”需要%2$s个参数，只提供了%3$s个。",
                        "PCalculate_0", "fi-bcm-business", new Object[0]), f, 1, f.getParamList().size())));
                continue;
            }
            try {
                // The parsed expression is discarded; parsing here only rejects a parameter that
                // execCalculate could not parse later.
                ExcelFormulaPaserHelper.parse(f.getParamList().get(0).toString());
            } catch (RuntimeException e) {
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("无效参数“%s”。",
                        "PCalculate_1", "fi-bcm-business", new Object[0]), f.getParamList().get(0))));
            }
        }
    }

    @Override
    protected void execCalculate(List<IFormula> formulas) {
        for (IFormula f : formulas) {
            String formula = f.getParamList().get(0).toString();
            try {
                BigDecimal total = BigDecimal.ZERO;
                // With no context period the loop never runs, so the value is zero.
                Optional<String> p = Optional.ofNullable(_ctx.getPeriod());
                while (p.isPresent()) {
                    String period = p.get();
                    // F(p|v) below means the formula in period p with V reading v. For context
                    // period 3 the total is F(3|3) − F(3|2) + F(2|2) − F(2|1) + F(1|1).
                    total = total.add(evaluate(formula, period, period));
                    // The first period is added but gets no subtraction, because no earlier period
                    // exists to take its change from.
                    if (PeriodUtils.isFirstPeriod(_ctx.getCubeNumber(), period)) {
                        break;
                    }
                    p = PeriodUtils.getLastPeriod(_ctx.getCubeNumber(), _ctx.getYear(), period, true);
                    // An empty previous period ends the loop after this period's term, as the
                    // first period does.
                    if (p.isPresent()) {
                        total = total.subtract(evaluate(formula, period, p.get()));
                    }
                }
                f.setValue(total);
            } catch (RuntimeException e) {
                // This also catches the number parse in evaluate, so a result that is not numeric
                // fails only this formula.
                f.setException(e);
            }
        }
    }

    /** The formula's value in the period, its V cells read in vPeriod. */
    private BigDecimal evaluate(String formula, String period, String vPeriod) {
        CalContext ctx = new CalContext(_ctx.getCubeNumber(), _ctx.getOrg(), _ctx.getYear(), period, _ctx.getScenario(), _ctx.getCurrency());
        if (_ctx instanceof AbstractCalContext) {
            ((AbstractCalContext) _ctx).getProperties().forEach((k, v) -> {
                // Properties whose key starts with "period" (in any case) are not copied, so they
                // cannot tie the new context to the caller's period. The calculateService entry is
                // not copied either.
                if (k != null && !"calculateService".equals(k) && !k.toLowerCase(Locale.ENGLISH).startsWith("period")) {
                    ctx.setProperty(k, v);
                }
            });
        }
        Expression expr = readIn(ExcelFormulaPaserHelper.parse(formula), vPeriod);
        Object v = new CalculateService(ctx).calculate(expr.toString());
        // The calculation returns failures as values instead of throwing them. Runtime exceptions
        // are rethrown as they are, and other exceptions are wrapped with their message.
        if (v instanceof RuntimeException) {
            throw (RuntimeException) v;
        }
        if (v instanceof Exception) {
            throw new InvalidParamException(((Exception) v).getMessage());
        }
        // A null or empty result counts as zero.
        return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /** The expression with each of its V calls, also those within other functions, reading the period vPeriod. */
    private static Expression readIn(Expression formula, String vPeriod) {
        return AdjustFormulaParseHelper.walkExpress(formula, e -> {
            if (e instanceof FunctionExpr) {
                List<Object> params = ((FunctionExpr) e).getParameters();
                if (FormulaEnum.V.getCode().equalsIgnoreCase(((FunctionExpr) e).getFuncionName())) {
                    String prefix = DimTypesEnum.PERIOD.getShortNumber() + ".";
                    // Any period item already in the call is removed, matched on the period short
                    // number plus a dot with quotes and case ignored. Then the single vPeriod item
                    // is appended.
                    params.removeIf(x -> x.toString().replace("\"", "").trim().toUpperCase(Locale.ENGLISH).startsWith(prefix.toUpperCase(Locale.ENGLISH)));
                    params.add(new StringExpr(prefix + vPeriod));
                } else {
                    // Only calls that are not V are walked into, so V calls nested inside other
                    // functions are rewritten too.
                    for (int i = 0; i < params.size(); i++) {
                        if (params.get(i) instanceof Expression) {
                            params.set(i, readIn((Expression) params.get(i), vPeriod));
                        }
                    }
                }
            }
            return e;
        });
    }
}
