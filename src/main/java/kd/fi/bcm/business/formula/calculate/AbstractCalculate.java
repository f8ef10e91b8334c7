package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * The calculator of one formula function: {@link #calculate} takes all formulas of the function met in
 * a calculation at once, checks and completes them ({@link #initFormula}) and calculates those left
 * without an exception ({@link #execCalculate}), each formula receiving its value or its exception.
 */
public abstract class AbstractCalculate<T extends IFormula> {

    protected final Log log = LogFactory.getLog(getClass());

    protected ICalContext _ctx;

    /** All formulas handed to this calculation, including those that fail on the way. */
    protected List<T> originalFormulas;

    /** Takes the context and the formulas; subclasses that prepare more call this first. */
    public void initEvn(ICalContext ctx, List<T> formulas) {
        this._ctx = ctx;
        this.originalFormulas = formulas;
    }

    /** Checks the formulas' parameters and fills those left out, marking failures on the formulas. */
    protected abstract void initFormula();

    /** Calculates the formulas that passed {@link #initFormula}. */
    protected abstract void execCalculate(List<T> formulas);

    /**
     * Calculates the formulas: the context's default-parameter step runs on each, formulas whose result
     * the context already holds (its check handle) take it, the rest are checked and calculated.
     */
    @SuppressWarnings("unchecked")
    public void calculate(ICalContext ctx, List<T> formulas) {
        initEvn(ctx, formulas);
        if (ctx.getDefaultParamHandle() != null) {
            formulas.forEach(f -> ctx.getDefaultParamHandle().handle(f));
        }
        initFormula();
        Predicate<IFormula> known = ctx.getCheckFormulaHandle();
        List<T> todo = new ArrayList<>(formulas.size());
        for (T f : formulas) {
            if (f.hasException() || (known != null && known.test(f))) {
                continue;
            }
            todo.add(f);
        }
        execCalculate(todo);
    }

    /**
     * The value of a cell or name that a parameter refers to, as the context's calculate engine knows it;
     * an exception when it knows none.
     */
    protected Object getRefValue(String refName, ParamItem item) {
        return _ctx.getCalculateService().getCalculateEngine().calculate(refName);
    }
}
