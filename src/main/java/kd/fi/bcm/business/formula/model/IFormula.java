/*
 * Declares the contract every formula object implements. The contract covers receiving parsed
 * parameters, exposing a name, key and parameter list, holding a result or an exception, and
 * carrying calculation metadata such as UUID, level, log messages, float parameter index, period
 * flag and cell reference. Three default methods give no-op or false behaviour that
 * implementations may override.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * 公式函数接口
 *  
 */
public interface IFormula {

    /**
     * 初始化参数
     * 
     * @param params
     */
    void initParam(ParamList params);
    
    /**
     * Receives a dimension map. Formula leaves this method abstract, so each concrete formula
     * defines the effect.
     */
    void fillBack(Map<String, Object> dimMap);

    /**
     * 获取公式计算解析结果
     * 
     * 
     */
    <T> T getValue();

    /**
     * 设置返回值
     * 
     * @param rtnValue
     */
    void setValue(Object rtnValue);
    
    /**
     * 解析公式key
     * 
     */
    String getKey();

    /**
     * 获取公式名
     * 
     */
    String getName();

    /**
     * 获取公式所有参数
     * 
     */
    ParamList getParamList();

    boolean hasException();

    Exception getException();

    void setException(Exception e);

    void setUUID(String uuid);
    
    String getUUID();

    void setCalcLevel(int level);

    int getCalcLevel();
    
    /**
     * The default ignores the name; only implementations that override it keep the value.
     */
    default void setFormulaName(String fname){
    	
    }
    /**
     * Returns false for every parameter item and index unless an implementation overrides it.
     */
    default boolean hasHandleParamItemBySelf(ParamItem p,int pIndex){
    	return false;
    }
    
    /**
     * The default reports no Excel support.
     */
    default boolean isExcelSupport(){
    	return false;
    }

    String getExceptionMsg();

    void setExceptionMsg(String exceptionMsg);

    String getLogMsg();

    void setLogMsg(String logMsg);

    int getFloatParamIndex();

    void setFloatParamIndex(int randomId);
	
	/**
	 * 设置公式计算异常信息
	 * @param logMsg
	 */
	void setTipLogMsg(String logMsg);
	    
	String getTipLogMsg();
	
	boolean isPeriodInFormula();
	
	void setPeriodInFormula(boolean isPeriodInFormula);
	
	void setCellReference(String cellReference);
	
	String getCellReference();
}
