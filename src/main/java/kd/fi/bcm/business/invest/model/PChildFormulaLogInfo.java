package kd.fi.bcm.business.invest.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * pBegin = 分段因子 period p1
 * pEnd=分段因子  period p1
 * $p1.pBegin=2022.pBegin
 * $p1.pEnd=2022.pEnd
 * || p1:
 * =case when {year}=intpart($p1.pBegin) and {period}=period0($p1.pBegin)
 * else found({isLeaf}=1 and {period}={period0($p1.pBegin)} and {leaf}=1,{debitamt}) end
 * ||
 * =case when 2023=2022 and 1=0
 * else found({isLeaf}=1 and {period}={0} and {leaf}=1,{debitamt}) end
 */
public class PChildFormulaLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;


    //分段因子计算公式
    String formula;
    //最终计算公式
    String evalExpress;
    //计算值
    Object val;

    public PChildFormulaLogInfo setFormula(String formula) {
        this.formula = formula;
        return this;
    }

    public PChildFormulaLogInfo setVal(Object val) {
        this.val = val;
        return this;
    }

    public PChildFormulaLogInfo setEvalExpress(String evalExpress) {
        this.evalExpress = evalExpress;
        return this;
    }

    public String getEvalExpress() {
        return evalExpress;
    }

    public String getFormula() {
        return formula;
    }

    public Object getVal() {
        return val;
    }

    public JSONObject toJsonObject() {
        // Backing the JSONObject with a LinkedHashMap keeps the formula entry before the result
        // entry.
        Map<String, Object> levelInfoMap = new LinkedHashMap<>(3);
        JSONObject js = new JSONObject(levelInfoMap);
        // The keys are an empty string and a single space, so both entries are kept under distinct
        // keys.
        js.put("", formula);
        // A null part is written as text, e.g. "a+b=null".
        js.put(" ", evalExpress + "=" + val);
        return js;
    }

    @Override
    public String toString() {
        // "\\\n" puts a backslash and then a newline between the three parts.
        return "=" + formula + "\\\n=" + evalExpress + "\\\n=" + val;
    }
}
