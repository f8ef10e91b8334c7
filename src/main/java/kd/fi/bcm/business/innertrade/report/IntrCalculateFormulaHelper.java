/*
 * Rewrites the stored formulas of the merge context's formula fields so that some functions carry
 * arguments taken from the context, then groups the fields by formula sequence. handleFormula
 * parses each formula and has walkExpress visit the tree from the bottom up, handing each function
 * node to a callback. The callback sends Esp calls to handleEsp and the codes in INTR_FORMULA to
 * handleIntrFun. The rewritten tree's text replaces the field's formula in place, so the context's
 * own list holds the new formulas afterwards.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 内部交易合并抵销公式处理
 */
public class IntrCalculateFormulaHelper {

    /**
     * Function codes matched case-insensitively in handleFormula; every match gets the row-key
     * placeholder appended by handleIntrFun.
     */
    private static final Set<String> INTR_FORMULA = Sets.newHashSet(FormulaEnum.Gev.getCode(), FormulaEnum.Lyv.getCode(), FormulaEnum.Dvb.getCode(), FormulaEnum.Pn.getCode(), FormulaEnum.Mf.getCode());

    /**
     * Because each field's formula is overwritten, a second call on the same context parses the
     * rewritten text and appends the placeholder argument again.
     */
    public static Map<Integer, List<IntrField>> handleFormula(IntrMergeContext context) throws Exception {
        for (IntrField field : context.getFormulaFieldList()) {
            Expression expression = walkExpress(ExcelFormulaPaserHelper.parse(field.getFormula()), fun -> {
                if (fun instanceof FunctionExpr) {
                    String funcName = ((FunctionExpr) fun).getFuncionName();
                    // 集团权益
                    if (FormulaEnum.Esp.getCode().equalsIgnoreCase(funcName)) {
                        fun = handleEsp((FunctionExpr) fun, context);
                    }
                    // 持有时间  股利分配百分比	少数股东权益	商誉 盈余公积
                    else if (INTR_FORMULA.stream().anyMatch(e -> e.equalsIgnoreCase(funcName))) {
                        fun = handleIntrFun((FunctionExpr) fun, context);
                    }
                }
                return fun;
            });
            field.setFormula(expression.toString());
        }

        // The TreeMap keeps sequences in ascending order, and each list keeps the field order. For
        // example, fields a, b and c with sequences 2, 1 and 2 give {1=[b], 2=[a, c]}.
        return context.getFormulaFieldList().stream().collect(Collectors.groupingBy(IntrField::getFormulaSeq, () -> new TreeMap<>(Comparator.naturalOrder()), Collectors.toList()));
    }

    /**
     * Binary and unary nodes are only descended into and are never passed to fDeal. Every other
     * node gets fDeal after its Expression parameters are walked, so an inner function is
     * rewritten before the function that contains it. Callers must keep the returned node because
     * fDeal may replace it.
     */
    public static Expression walkExpress(Expression expr, Function<Expression, Expression> fDeal) {
        if (expr instanceof BinaryOperationExpr) {
            ((BinaryOperationExpr) expr).setLeft(walkExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
            ((BinaryOperationExpr) expr).setRight(walkExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
        } else if (expr instanceof UnaryOperationExpr) {
            ((UnaryOperationExpr) expr).setOperand(walkExpress(((UnaryOperationExpr) expr).getOperand(), fDeal));
        } else {
            if (expr instanceof FunctionExpr) {
                // The parameter list is changed in place, and parameters that are not Expression
                // instances are left untouched.
                List<Object> params = ((FunctionExpr) expr).getParameters();
                for (int i = 0; i < params.size(); i++) {
                    Object childExpr = params.get(i);
                    if (childExpr instanceof Expression)
                        params.set(i, walkExpress((Expression) childExpr, fDeal));
                }
            }
            expr = fDeal.apply(expr);
        }
        return expr;
    }

    /**
     * For Dvb, the second argument becomes "buyer@field", or an empty string when there is no
     * check parameter or its buy field number is blank. For example, buyer number E01 and field F1
     * give "E01@F1". That argument replaces index 1 when present and is otherwise appended, so a
     * call with no arguments receives it first. All matched functions then get "####ROW_KEY####"
     * as their last argument.
     */
    private static Expression handleIntrFun(FunctionExpr fun, IntrMergeContext context) {
        List<Object> paramList = fun.getParameters();
        if (FormulaEnum.Dvb.getCode().equalsIgnoreCase(fun.getFuncionName())) {
            StringExpr param = null;
            if (context.getIntrCheckParam() != null && !StringUtils.isBlank(context.getIntrCheckParam().getBuyFieldNum()))
                param = new StringExpr(String.format("%s@%s", context.getBuyerExtModel().p2, context.getIntrCheckParam().getBuyFieldNum()));
            else
                param = new StringExpr("");
            if (paramList.size() >= 2)
                paramList.set(1, param);
            else
                paramList.add(param);
        }
        paramList.add(new StringExpr("####ROW_KEY####"));
        fun.setParameters(paramList);
        return fun;
    }

    /**
     * Requires at least seven arguments, since indexes up to 6 are overwritten. Index 2 is the
     * scenario, 3 the year, 4 the period, and 5 and 6 become shareholder and investment
     * placeholders.
     */
    private static Expression handleEsp(FunctionExpr fun, IntrMergeContext context) {
        List<Object> paramList = fun.getParameters();
        if (StringUtils.isBlank(handelParam(paramList.get(2))))
            paramList.set(2, new StringExpr(context.getParam().getScenario().p2));
        paramList.set(5, new StringExpr("####SHAREHOLDER####"));
        paramList.set(6, new StringExpr("####INVEST####"));
        // The year and period text is read before any default is written, so the LastYear and
        // LastPeriod checks below see what the formula originally held.
        String fyNum = handelParam(paramList.get(3));
        String periodNum = handelParam(paramList.get(4));
        if ("CurrentYear".equals(fyNum) || StringUtils.isBlank(fyNum))
            paramList.set(3, new StringExpr(context.getParam().getYear().p2));
        if ("CurrentPeriod".equals(periodNum) || StringUtils.isBlank(periodNum))
            paramList.set(4, new StringExpr(context.getParam().getPeriod().p2));
        // Example: year "LastYear" with a blank period first gets the current period, then
        // cvtPeriodAndYear applies a year offset of -1 to the current year and period. Indexes 3
        // and 4 are then both replaced with the numbers of the resolved members.
        if ("LastYear".equals(fyNum) || "LastPeriod".equals(periodNum)) {
            Tuple<Long, Long> yearAndPeriod = cvtPeriodAndYear(context.getParam().getModel().p1, context.getParam().getScenario().p1, context.getParam().getYear().p1, context.getParam().getPeriod().p1, fyNum, periodNum);
            paramList.set(3, new StringExpr(MemberReader.findFyMemberById(context.getParam().getModel().p1, yearAndPeriod.item1).getNumber()));
            paramList.set(4, new StringExpr(MemberReader.findPeriodMemberById(context.getParam().getModel().p1, yearAndPeriod.item2).getNumber()));
        }
        fun.setParameters(paramList);
        return fun;
    }

    /**
     * An explicit year or period number is replaced by its member id, and LastYear or LastPeriod
     * sets an offset of -1. PeriodUtils is consulted only when an offset is nonzero, using the
     * scenario enum found from the scenario's number.
     */
    private static Tuple<Long, Long> cvtPeriodAndYear(long modelId, long scenarioId, long yearId, long periodId, String yearNum, String periodNum) {
        int periodOffset = 0, yearOffset = 0, preYear = -1, preMonth = -1;
        String modelNum = MemberReader.findModelNumberById(modelId);
        String scenarioNum = MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber();

        if (!kd.fi.bcm.fel.common.StringUtils.isEmpty(yearNum) && !yearNum.equals("CurrentYear")) {
            if (yearNum.equals("LastYear")) {
                yearOffset = preYear;
            } else {
                IDNumberTreeNode yearMemberByNum = MemberReader.findFyMemberByNum(modelNum, yearNum);
                yearId = yearMemberByNum.getId();
            }
        }
        if (!kd.fi.bcm.fel.common.StringUtils.isEmpty(periodNum) && !periodNum.equals("CurrentPeriod")) {
            if (periodNum.equals("LastPeriod")) {
                periodOffset = preMonth;
            } else {
                IDNumberTreeNode periodMemberByNum = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
                periodId = periodMemberByNum.getId();
            }
        }
        if (periodOffset == 0 && yearOffset == 0) {
            return Tuple.create(yearId, periodId);
        } else {
            return PeriodUtils.getPeriodByOffset(modelId, ScenarioMemberEnum.getMemberByNumber(scenarioNum), yearId, periodId, yearOffset, periodOffset);
        }
    }

    /**
     * Null becomes an empty string, and otherwise the text is trimmed and stripped of every double
     * quote, so a quoted "LastYear" compares equal to LastYear.
     */
    protected static String handelParam(Object value) {
        return value == null ? "" : value.toString().trim().replace("\"", "");
    }

}
