/*
 * Runs collect-type formulas in batch through a wrapped CalculateService and keeps their results
 * for later lookup. The constructor installs three callbacks on the shared context. One forwards
 * collect results to whatever handler evalExpress last installed, one records stable formula
 * values, and one copies those values back onto matching formulas. calculateCollect picks the
 * batch-supported formulas from the pool, computes them, and stores the results by UUID and by
 * formula text before clearing the calculator. evalExpress records the current pack key and
 * handler, runs a single-collect batch the first time it sees a key, and then evaluates the parsed
 * expression.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

public class CollectCalculateService {

	private final ICalContext _ctx;
	
	private final CalculateService _cs;
	
	/**
	 * Pack keys already batch-calculated by evalExpress, compared through IPackKey equality in a
	 * HashSet.
	 */
	private Set<IPackKey> haveCalcKey = new HashSet<IPackKey>();
	
	private Map<String,Object> collectResultSet = new HashMap<String, Object>(16);
	
	/**
	 * The same results as collectResultSet, keyed by formula text; the context's collect handle
	 * reads them back from here.
	 */
	private Map<String,Object> formula2result = new HashMap<String, Object>(16);
	
	/**
	 * Stable values keyed by formula text; the check predicate copies them back onto formulas with
	 * matching text.
	 */
	private Map<String,Object> stableFormula2result = new HashMap<String, Object>(16);
	
	private Map<String,Integer> formulaKey2ParamIndex = new HashMap<String, Integer>(16);
	
	private ICollectResultHandle collectResultHandle = null;
	
	private IPackKey currPackKey;
	
	/**
	 * Static, yet reassigned by each constructor call, so every instance sees the set loaded by
	 * the latest construction.
	 */
	protected static Set<String> batchSupportFormulas = new HashSet<>(16);
	
	private final Map<String, Pair<String,String>> tipLogMsg;
	
	/**
     * 构造函数
     * @param ctx 计算上下文
     */
    public CollectCalculateService(ICalContext ctx) {
    	
    	this._ctx  = ctx;
    	this._cs  = new CalculateService(ctx);
    	CollectCalculateService.batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();
    	this.tipLogMsg = new HashMap<String, Pair<String,String>>(16);
    	
    	this._ctx.setCollectResultHandle(new ICollectResultHandle() {
			
			@Override
			public void handle(Object collects, IPackKey dynaKey,IFormula formula, ICalContext ctx) {
				// Forwards only once evalExpress has installed a handler; before that, collect
				// results are dropped.
				if(collectResultHandle != null) {
					collectResultHandle.handle(collects, dynaKey,formula, ctx);
				}
			}

			@Override
			public void handle(IFormula formula, ICalContext ctx) {
				// Looks up the batch result by formula text and passes it on with the pack key
				// from the latest evalExpress; before any evalExpress call this does nothing.
				if(currPackKey != null) {
					handle(formula2result.get(formula.toString()), currPackKey,formula, ctx);
				}
			}
		});
    	
    	this._ctx.setCollectStableResultHandle(new ICollectStableResultHandle() {
			
			@Override
			public void handle(List<IFormula> formulaList) {
				for(IFormula formula : formulaList) { 
					stableFormula2result.put(formula.toString(), formula.getValue());
				}
			}
		});
    	
    	this._ctx.setCheckFormulaHandle(new Predicate<IFormula>() {
			@Override
			public boolean test(IFormula formula) {
				// Returns true, after setting the formula's value, only when a stable result for
				// the same formula text was already recorded.
				if(stableFormula2result.containsKey(formula.toString())) {
					formula.setValue(stableFormula2result.get(formula.toString()));
					return true;
				}
				return false;
			}
		});
    	
    }

	/**
	 * @return the _cs
	 */
	public CalculateService get_cs() {
		return _cs;
	}
	
	/**
	 * 添加公式到计算引擎中
	 * @param express
	 */
	public ExpressStatus addCollectCalculateExpress(String express) { 
		return _cs.addCalculateExpress(express);
	}
	
	
	/**
	 * 集中执行汇总计算
	 */
	public void calculateCollect() {
		_ctx.setProperty("is_calc_collect", Boolean.TRUE);
		FormulaPoolManager allFpm = _cs.getPoolMng();
		FormulaPoolManager calcFpm = new FormulaPoolManager();
		// Keys are lowercased with the English locale before either set is checked, so a formula
		// keyed "Foo" qualifies only if a set holds "foo".
		allFpm.forEach(f->{
			if(batchSupportFormulas.contains(f.getKey().toLowerCase(Locale.ENGLISH)) || 
					CollectCalculateHelp.batchSupportFormulas4bcm.contains(f.getKey().toLowerCase(Locale.ENGLISH))) {
				calcFpm.pushBatchFormula(f.getValue());
			}
		});
		// The results are read from getResultMap in the loop below, before _cs.clear() runs at the
		// end.
		_cs.builtinBatchCalculate(calcFpm);
		calcFpm.forEach(e -> {
			Map<String, Object> resultMap = _cs.getResultMap();
			for(IFormula f : e.getValue()) {
				Object v = resultMap.get(f.getUUID());
				collectResultSet.put(f.getUUID(), v);
				formula2result.put(f.toString(),v);
				formulaKey2ParamIndex.put(f.getUUID(), f.getFloatParamIndex());
				String tip = f.getTipLogMsg();
				// Only formulas with a tip message get an entry, keyed by formula key, so a later
				// formula with the same key replaces an earlier entry.
				if(tip != null) {
					tipLogMsg.put(f.getKey(), new Pair<String,String>(f.toString(),tip));
				}
			}
		});
		_cs.clear();
		_ctx.setProperty("is_calc_collect", Boolean.FALSE);
	}
	
	/**
	 * 集中计算单个公式返回结果
	 */
	private void calculateSingleCollect() {
		_ctx.setProperty("is_calc_collect_single", Boolean.TRUE);
		_cs.batchCalculate();
		_ctx.setProperty("is_calc_collect_single", Boolean.FALSE);
	}
	
	/**
	 * 公式表达式求值
	 * @param expr
	 * @param dynaKey
	 * @param collectResultHandle
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T evalExpress(ExpressStatus expr,IPackKey dynaKey,ICollectResultHandle collectResultHandle) {
		// Stored in fields that the context's collect handle reads while the calculation runs.
		this.currPackKey = dynaKey;
		this.collectResultHandle  = collectResultHandle;
		// Set.add returns true only for a new key, so the single-collect batch runs once per
		// distinct pack key: calls with K1, K1, K2 run it twice.
		if(this.haveCalcKey.add(dynaKey)) {
			calculateSingleCollect();
		}
		// A parse exception is handed back as the result itself, cast to T, rather than thrown.
		return expr.hasException() ? 
			   (T)expr.getException() : 
				   (T)this._cs.getCalculateEngine().calculate(expr.getParseExpr());

	}	
	
	/**
	 * 重置
	 */
	public void reset() { 
		this._cs.clear();
	}

	/**
	 * @return the collectResultSet
	 */
	public Map<String, Object> getCollectResultSet() {
		return collectResultSet;
	}

	/**
	 * @param collectResultSet the collectResultSet to set
	 */
	public void setCollectResultSet(Map<String, Object> collectResultSet) {
		this.collectResultSet = collectResultSet;
	}

	/**
	 * @return the formulaKey2ParamIndex
	 */
	public Map<String, Integer> getFormulaKey2ParamIndex() {
		return formulaKey2ParamIndex;
	}

	/**
	 * @param formulaKey2ParamIndex the formulaKey2ParamIndex to set
	 */
	public void setFormulaKey2ParamIndex(Map<String, Integer> formulaKey2ParamIndex) {
		this.formulaKey2ParamIndex = formulaKey2ParamIndex;
	}

	public Map<String, Pair<String, String>> getTipLogMsg() {
		return tipLogMsg;
	}
}
