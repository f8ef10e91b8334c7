/*
 * Abstract base class that holds a formula call's parameters, its computed result or failure, and
 * its calculation metadata, leaving name, key and fillBack to subclasses. initParam must run
 * before toString, toBizRuleFormulaString or formatParam, because each of these walks the stored
 * ParamList. Evaluation code records its outcome through setValue or setException. getValue then
 * returns whichever of the two applies, and an exception takes precedence over a value.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class Formula implements IFormula,IFormatParam {

	/**
	 * 公式返回值
	 */
	private Object value;
	/**
	 * 公式参数
	 */
	private ParamList params;

	private Exception exception;
	
	/**
	 * This field is protected so subclasses can read and assign it; nothing in this class sets it.
	 */
	protected ICalContext ctx;//取数上下文
	
	private String uuid; 
	/**
	 * 计算层级，区分各计算的优先级
	 */
	private int calcLevel = 0;
	
	/**
	 * 异常信息
	 */
	private String exceptionMsg;
	
	/** 无异常时，选择日志等级时输出到日志 */
    private String logMsg;
	
	/**
	 * toast提示异常信息
	 */
	private String tipLogMsg;
	
	/**
	 * 分段函数特殊处理: 浮动公式
	 */
	private int floatParamIndex = -1;
	
	/**
	 * Stays false until setPeriodInFormula is called.
	 */
	private boolean periodInFormula = false;
	
	private String cellReference;
	
	/**
	 * 初始化公式参数
	 * @param params
	 */
	@Override
	public void initParam(ParamList params){
		this.params = params;
	}
	
	/**
	 * 获取计算的结果值，如果有异常返回异常
	 *
	 */
	@Override
	public <T> T getValue() {
		// Once an exception is set, it is returned in place of any stored value, so callers must
		// check hasException before using the result. The cast is unchecked, so a mismatched T
		// surfaces as a ClassCastException only at the call site.
		return this.hasException() ? (T) exception : (T) value;
	}

	@Override
	public ParamList getParamList() {
		return params;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public boolean hasException() {
		return exception != null;
	}
	
	@Override
	public Exception getException() {
		return exception;
	}
	
	@Override
	public void setException(Exception e) {
		this.exception = e;
	}

	@Override
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
	
	@Override
	public String getUUID(){
		return this.uuid;
	}
	
	@Override
	public int getFloatParamIndex() {
		return floatParamIndex;
	}

	@Override
	public void setFloatParamIndex(int floatParamIndex) {
		this.floatParamIndex = floatParamIndex;
	}
	
	
	@Override
	public String getTipLogMsg() {
		return tipLogMsg;
	}

	@Override
	public void setTipLogMsg(String tipLogMsg) {
		this.tipLogMsg = tipLogMsg;
	}
	/**
	 * 获取公式字符串：公式名(参数...)
	 *  
	 */
	@Override
	public String toString() {
		// Number and Boolean parameters print bare and every other parameter is wrapped in double
		// quotes; for example, parameters 1, true and A on a formula named P give P(1,true,"A").
		List<String> list = this.params.stream().map(p -> {
			return (p.getParam() instanceof Number || p.getParam() instanceof Boolean) ? p.toString() : "\"" + p + "\"";
		}).collect(Collectors.toList());
		return this.getName() + "(" + String.join(",", list) + ")";
	}
	
	/**
	 * 获取规则设计器中展现的公式字符串，数字和布尔类型的参数不需要处理，其余参数需要加双引号
	 * @return
	 */
	public String toBizRuleFormulaString(String formulaName) {
		// This method quotes parameters exactly as toString does, but it uses the name passed in
		// by the caller instead of getName.
		List<String> list = this.params.stream().map(p -> {
			return (p.getParam() instanceof Number || p.getParam() instanceof Boolean) ? p.toString() : "\"" + p + "\"";
		}).collect(Collectors.toList());
		return formulaName + "(" + String.join(",", list) + ")";
	}

	@Override
	public void setCalcLevel(int level) {
		this.calcLevel = level;		
	}

	@Override
	public int getCalcLevel() {
		return calcLevel;
	}


	@Override
	public String getExceptionMsg() {
		return exceptionMsg;
	}


	@Override
	public void setExceptionMsg(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}

    @Override
    public String getLogMsg() {
        return logMsg;
    }

    @Override
    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }
	
	/**
	 * 公式参数转换
	 */
	@Override
	public List<Object> formatParam() {
		List<Object> params = new ArrayList<>();
		this.getParamList().forEach(pitem -> {
			Object p = pitem.getParam();
			// A StringExpr is unwrapped to its value, any other non-null parameter becomes its
			// toString, and null becomes an empty string. As a result, the returned list has one
			// entry per parameter, in the same order.
			if (p instanceof StringExpr) {
				params.add(((StringExpr) p).getValue());
			} else if (p != null) {
				params.add(p.toString());
			} else {
				params.add("");
			}
		});
		return params;
	}
	
	/**
	 * Returns false for every index in this class; subclasses may override it per parameter
	 * position.
	 */
	public boolean iSParamCanAccExp(int index){
		return false;
	}


	@Override
	public boolean isPeriodInFormula() {
		return periodInFormula;
	}


	@Override
	public void setPeriodInFormula(boolean periodInFormula) {
		this.periodInFormula = periodInFormula;
	}


	@Override
	public void setCellReference(String cellReference) {
		this.cellReference = cellReference;
	}


	@Override
	public String getCellReference() {
		return cellReference;
	}
}
