package kd.fi.bcm.business.formula.calculate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;
import kd.fi.bcm.spread.formula.util.AreaReference;

/**
 * Evaluates formula expressions in one calculation context. Each expression added is parsed; every
 * call of a registered formula function in it becomes a formula (see {@link FormulaRegister}) and is
 * replaced by a name the {@link EncoderService} gives it, e.g. {@code ROUND(V("Account.A1"),2)*2}
 * becomes {@code B*2} with A the V formula and B the ROUND formula over A. {@link #batchCalculate}
 * calculates all formulas, inner ones first, each function's calls together by its calculator; the
 * calculate engine then evaluates the expression over the formulas' values ({@link #evalExpress}).
 * The service registers itself in the context (property "calculateService").
 */
public class CalculateService implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ICalContext ctx;

    private transient EncoderService encoder;
    private transient FelCalculateEngine engine;
    private transient FormulaPoolManager poolMng;
    /** The formula calls added, by the name each was given. */
    private transient Map<String, Call> calls;
    private transient Map<String, Call> callsByUuid;
    /** The results of the formulas calculated, by UUID. */
    private transient Map<String, Object> resultMap;

    /** One call of a formula function: its parameters as read, and the formula that calculates them now. */
    private static final class Call {
        private final String name;
        private final String funcName;
        private final List<Object> params;
        private final String uuid;
        private final int level;
        private final String cellReference;
        private IFormula formula;

        Call(String name, String funcName, List<Object> params, String uuid, int level, String cellReference) {
            this.name = name;
            this.funcName = funcName;
            this.params = params;
            this.uuid = uuid;
            this.level = level;
            this.cellReference = cellReference;
        }

        /** A fresh formula over the parameters as read (calculators may change a formula's parameters). */
        IFormula newFormula() {
            IFormula f = FormulaRegister.createFormula(funcName);
            ParamList pl = new ParamList();
            params.forEach(p -> pl.add(new ParamItem(p)));
            f.initParam(pl);
            f.setUUID(uuid);
            f.setCalcLevel(level);
            f.setCellReference(cellReference);
            formula = f;
            return f;
        }
    }

    public CalculateService(ICalContext ctx) {
        this.ctx = ctx;
        ctx.setProperty("calculateService", this);
    }

    private void init() {
        if (calls == null) {
            encoder = new EncoderService();
            poolMng = new FormulaPoolManager();
            calls = new LinkedHashMap<>(16);
            callsByUuid = new HashMap<>(16);
            resultMap = new HashMap<>(16);
        }
    }

    /** The engine that evaluates expression texts over the names of the formulas calculated. */
    public FelCalculateEngine getCalculateEngine() {
        if (engine == null) {
            engine = FelCalculateEngine.engine(Value::new);
        }
        return engine;
    }

    /** The formulas of the expressions added, by function name. */
    public FormulaPoolManager getPoolMng() {
        init();
        return poolMng;
    }

    /** The results of the formulas calculated since the last {@link #clear}, by formula UUID (an exception for a failed formula). */
    public Map<String, Object> getResultMap() {
        init();
        return resultMap;
    }

    public ExpressStatus addCalculateExpress(String express) {
        return add(express, null);
    }

    /** As {@link #addCalculateExpress}, the formulas marked with the line (cell) they belong to. */
    public ExpressStatus addCalculateExpress4Book(String express, String lineId) {
        return add(express, lineId);
    }

    /**
     * Adds the expression, calculates its formulas and gives its value (an exception when the expression
     * or a formula of it fails).
     */
    public Object calculate(String express) {
        ExpressStatus status = addCalculateExpress(express);
        batchCalculate();
        return evalExpress(status);
    }

    private ExpressStatus add(String express, String cellReference) {
        init();
        Expression tree;
        try {
            tree = ExcelFormulaPaserHelper.parse(express);
        } catch (Exception e) {
            return new ExpressStatus(express, e);
        }
        ExpressStatus status = new ExpressStatus(express, (String) null);
        int[] level = {-1};
        Expression parsed = extract(tree, status, cellReference, level);
        return copy(status, parsed.toString());
    }

    private static ExpressStatus copy(ExpressStatus from, String parseExpr) {
        ExpressStatus st = new ExpressStatus(from.getExpress(), parseExpr);
        st.getChildParseExpr().addAll(from.getChildParseExpr());
        return st;
    }

    /**
     * Replaces the registered calls (inner ones first, but not within P) by names; level gets the deepest formula
     * level met.
     */
    private Expression extract(Expression e, ExpressStatus status, String cellReference, int[] level) {
        if (e instanceof BinaryOperationExpr) {
            BinaryOperationExpr b = (BinaryOperationExpr) e;
            b.setLeft(extract(b.getLeft(), status, cellReference, level));
            b.setRight(extract(b.getRight(), status, cellReference, level));
        } else if (e instanceof UnaryOperationExpr) {
            UnaryOperationExpr u = (UnaryOperationExpr) e;
            u.setOperand(extract(u.getOperand(), status, cellReference, level));
        } else if (e instanceof FunctionExpr) {
            FunctionExpr fe = (FunctionExpr) e;
            boolean registered = FormulaRegister.isRegistered(fe.getFuncionName());
            boolean data = registered && FormulaRegister.getExcelNotSupportFormulas().contains(fe.getFuncionName().toLowerCase(Locale.ENGLISH));
            int at = status.getChildParseExpr().size();
            int[] inner = {-1};
            List<Object> ps = fe.getParameters();
            // P reads its argument as a whole formula, which it computes period by period itself
            boolean whole = FormulaEnum.P.getCode().equalsIgnoreCase(fe.getFuncionName());
            for (int i = 0; i < ps.size() && !whole; i++) {
                if (ps.get(i) instanceof Expression) {
                    ps.set(i, extract((Expression) ps.get(i), status, cellReference, inner));
                }
            }
            level[0] = Math.max(level[0], inner[0]);
            if (!registered) {
                return fe;
            }
            List<Object> params = new ArrayList<>(ps.size());
            ps.forEach(p -> params.add(toParam(p)));
            Call call = new Call(encoder.encode(calls.size()), fe.getFuncionName(), params, UUID.randomUUID().toString(),
                    inner[0] + 1, cellReference);
            calls.put(call.name, call);
            callsByUuid.put(call.uuid, call);
            poolMng.pushFormula(call.newFormula());
            if (data) {
                status.getChildParseExpr().add(at, call.uuid);
            }
            level[0] = Math.max(level[0], call.level);
            return new NameExpr(call.name);
        }
        return e;
    }

    /**
     * A parameter as the calculators read it: numbers and TRUE/FALSE as values, ranges as AreaReference,
     * the rest (texts as StringExpr, whose text is the value) as expressions.
     */
    private static Object toParam(Object p) {
        if (p instanceof IntExpr) {
            return ((IntExpr) p).getValue();
        }
        if (p instanceof NumberExpr) {
            return ((NumberExpr) p).getValue();
        }
        if (p instanceof NameExpr) {
            String n = ((NameExpr) p).getName();
            if ("TRUE".equalsIgnoreCase(n) || "FALSE".equalsIgnoreCase(n)) {
                return Boolean.valueOf(n.toLowerCase(Locale.ENGLISH));
            }
        }
        if (p instanceof UnaryOperationExpr && "-".equals(((UnaryOperationExpr) p).getOp())) {
            Object v = toParam(((UnaryOperationExpr) p).getOperand());
            if (v instanceof Integer) {
                return -(Integer) v;
            }
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).negate();
            }
        }
        if (p instanceof AreaExpr) {
            return new AreaReference((AreaExpr) p);
        }
        return p;
    }

    /** Calculates every formula added, each afresh from its parameters as read. */
    public void batchCalculate() {
        init();
        poolMng.clear();
        List<IFormula> all = new ArrayList<>(calls.size());
        calls.values().forEach(c -> all.add(c.newFormula()));
        poolMng.pushBatchFormula(all);
        calculate(all);
    }

    /** Calculates the formulas of the pool given (formulas of this service). */
    public void builtinBatchCalculate(FormulaPoolManager fpm) {
        init();
        List<IFormula> all = new ArrayList<>(16);
        fpm.forEach(e -> all.addAll(e.getValue()));
        calculate(all);
    }

    private void calculate(List<IFormula> formulas) {
        TreeMap<Integer, Map<String, List<IFormula>>> byLevel = new TreeMap<>();
        formulas.forEach(f -> byLevel.computeIfAbsent(f.getCalcLevel(), k -> new LinkedHashMap<>())
                .computeIfAbsent(f.getName().toUpperCase(Locale.ENGLISH), k -> new ArrayList<>()).add(f));
        byLevel.values().forEach(byName -> {
            byName.values().forEach(list -> list.forEach(this::resolveNested));
            byName.forEach(this::calculate);
            byName.values().forEach(list -> list.forEach(this::record));
        });
    }

    /** Gives parameters that name an inner formula that formula's value. */
    private void resolveNested(IFormula f) {
        for (ParamItem p : f.getParamList()) {
            if (p.getParam() instanceof NameExpr && calls.containsKey(((NameExpr) p.getParam()).getName())) {
                IFormula inner = calls.get(((NameExpr) p.getParam()).getName()).formula;
                if (inner.hasException()) {
                    f.setException(inner.getException());
                    return;
                }
                p.fixParam(inner.getValue());
            }
        }
    }

    private void calculate(String name, List<IFormula> formulas) {
        List<IFormula> todo = new ArrayList<>(formulas.size());
        formulas.forEach(f -> {
            if (!f.hasException()) {
                todo.add(f);
            }
        });
        if (todo.isEmpty()) {
            return;
        }
        ICollectResultHandle collected = ctx.getCollectResultHandle();
        String lower = name.toLowerCase(Locale.ENGLISH);
        if (Boolean.TRUE.equals(ctx.getProperty(ICalContext.IS_CALC_COLLECT_SINGLE)) && collected != null
                && (DataCollectUtil.getCanBatchFormulaNums().contains(lower) || VDataFormula.getCVTName().equalsIgnoreCase(lower))) {
            todo.forEach(f -> collected.handle(f, ctx));
            return;
        }
        try {
            FormulaRegister.createCalculator(name).calculate(ctx, todo);
        } catch (Exception e) {
            todo.forEach(f -> {
                if (!f.hasException() && f.getValue() == null) {
                    f.setException(e);
                }
            });
        }
    }

    private void record(IFormula f) {
        Object v = f.getValue();
        resultMap.put(f.getUUID(), v);
        Call c = callsByUuid.get(f.getUUID());
        if (c != null) {
            getCalculateEngine().getContext().put(c.name, v);
        }
    }

    /** The value of the expression over the formulas calculated; the expression's exception when it has one. */
    @SuppressWarnings("unchecked")
    public <T> T evalExpress(ExpressStatus status) {
        if (status.hasException()) {
            return (T) status.getException();
        }
        return (T) getCalculateEngine().calculate(status.getParseExpr());
    }

    /** The expression with each formula name written as its function call, e.g. V("Account.A1")*2. */
    public String trans2FormulaEexprss(ExpressStatus status) {
        return render(status, c -> c.formula.toString());
    }

    /** The expression with each formula name written as its value, e.g. 100*2 (NULL for an empty value). */
    public String trans2EvalExpress(ExpressStatus status) {
        return render(status, c -> {
            Object v = c.formula.getValue();
            return v == null ? "NULL" : v instanceof Exception ? "#" + ((Exception) v).getMessage() : FelCalculateEngine.formatNumberString(v);
        });
    }

    private String render(ExpressStatus status, java.util.function.Function<Call, String> text) {
        if (status.hasException() || status.getParseExpr() == null) {
            return status.getExpress();
        }
        init();
        Expression tree = ExcelFormulaPaserHelper.parse(status.getParseExpr());
        return replaceNames(tree, text).toString();
    }

    private Expression replaceNames(Expression e, java.util.function.Function<Call, String> text) {
        if (e instanceof NameExpr && calls.containsKey(((NameExpr) e).getName())) {
            return new NameExpr(text.apply(calls.get(((NameExpr) e).getName())));
        }
        if (e instanceof BinaryOperationExpr) {
            BinaryOperationExpr b = (BinaryOperationExpr) e;
            b.setLeft(replaceNames(b.getLeft(), text));
            b.setRight(replaceNames(b.getRight(), text));
        } else if (e instanceof UnaryOperationExpr) {
            ((UnaryOperationExpr) e).setOperand(replaceNames(((UnaryOperationExpr) e).getOperand(), text));
        } else if (e instanceof FunctionExpr) {
            List<Object> ps = ((FunctionExpr) e).getParameters();
            for (int i = 0; i < ps.size(); i++) {
                if (ps.get(i) instanceof Expression) {
                    ps.set(i, replaceNames((Expression) ps.get(i), text));
                }
            }
        }
        return e;
    }

    /** Forgets the results calculated; the expressions added stay, to be calculated again. */
    public void clear() {
        init();
        resultMap.clear();
        getCalculateEngine().getContext().clear();
    }
}
