/*
 * Turns a check's JSON result map into display text. The map holds a left and a right sub-map,
 * each with a formula and values keyed by the factor tokens PATTERN_FORMULA matches.
 * packageFormulaResult serves a list column: it picks the side by field key, turns the formula
 * into a template whose factors become #{key} placeholders, and adds one key/id/text row per
 * factor to data. packFormulaResult instead puts the values straight into both formulas and
 * returns them under "left" and "right". Both walk factors in reverse case-insensitive order, so
 * that a longer token such as D12 is handled before D1.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.NumberUtils;

import org.apache.commons.lang.StringUtils;

/**
 * sdk use packFormulaResult
 */
public class FormulaAnalyseUtil {

    protected static Log log = LogFactory.getLog(FormulaAnalyseUtil.class);


    /**
     * Sets templateTextItem to the template and appends rows for the template's placeholders to
     * data. On a JSON parse failure it only logs, so neither the template nor data is changed.
     */
    public static void packageFormulaResult(PackageDataEvent e, List<Map<String, Object>> data, String result, String resultMap, String fieldKey, TemplateTextItem templateTextItem, Set<String> noTempFormulas) {
        try {
            // 解析剩余字段  公式编报后返回值，存放的关键字段和公式
            Map<String, Object> allFormulaMap = (Map<String, Object>) JSONUtils.cast(resultMap, HashMap.class);
            String formula = getFormula(fieldKey, allFormulaMap);
            if (StringUtils.isBlank(formula)) {
                // 没有公式时直接显示结果
                templateTextItem.setTem(getResult(e, fieldKey));
                return;
            }
            // For formulas that CheckedFormulaUtil flags, the ROUND, ABS and LEN calls are
            // lowercased before the factors are replaced.
            if (CheckedFormulaUtil.isSpecialFormula(formula)) {
                formula = lowerLinkFormula(formula);
            }
            // 公式拆分成单个取数公式的key，存放在treeSet，取数公式(如D1)的值放在formulaMap，判断是否包含负数 （key，value）
            Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(formula);
            // 逆序排列，保证D12在D1之前替换
            Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
            Set<String> negativeNumber = new HashSet<>();
            // 公式取数D1~Dn
            Map<String, Object> formulaMap = new HashMap<>(16);
            while (matcher.find()) {
                String group = matcher.group();
                treeSet.add(group);
                // 取数如果是文本，设置为"\"江苏\""，如果是数字，直接放"1243"
                Object value = getFormulaMap(fieldKey, allFormulaMap).get(group);
                if (value instanceof String) {// 文本加引号
                    formulaMap.put(group, String.format("\"%s\"", value));
                } else {
                    // 如果是数字，判断是负数，则括号。
                    String str = Objects.toString(value);
                    // For example, a value of -5 gives "-5", which parses below zero, so D1 is
                    // marked for brackets. Text values are quoted above and never marked.
                    if (NumberUtils.isNumber(str) && new BigDecimal(str).compareTo(BigDecimal.ZERO) < 0) {
                        negativeNumber.add(group);
                    }
                    formulaMap.put(group, value);
                }
            }
            // Removing every factor token shows whether anything else is present. "D1" leaves "",
            // so onlyOneFactor is true; "D1+D2" leaves "+", so it is false. A lone negative factor
            // is therefore never bracketed.
            boolean onlyOneFactor = "".equals(formula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
            // 取数公式替换成模板占位符，如D1替换成#{D1}
            for (String s : treeSet) {
                // 不使用模板的取数公式直接替换为值
                if (noTempFormulas.contains(s)) {
                    // Factors listed in noTempFormulas are inlined as their value, with a missing
                    // value becoming "0", instead of getting a placeholder.
                    formula = replaceFactor(formula, s, formulaMap.get(s) == null ? "0" : Objects.toString(formulaMap.get(s)));
                } else if (negativeNumber.contains(s) && !onlyOneFactor) {
                    // 负数且公式不止一个取数时加括号
                    formula = replaceFactor(formula, s, String.format("(#{%s})", s));
                } else {
                    // 取数值包含异常信息时，直接返回其错误结果
                    if (!(formulaMap.get(s) instanceof String) || !((String) formulaMap.get(s)).contains("Exception: ")) {
                        // A factor whose text value contains "Exception: " replaces the whole
                        // template with that message. Later loop steps still run replaceFactor on
                        // that message.
                        formula = replaceFactor(formula, s, String.format("#{%s}", s));
                    } else {
                        // 返回错误信息，在模板中直接显示
                        formula = (String) formulaMap.get(s);
                    }
                }
            }
            templateTextItem.setTem(formula);
            // formulaMap的key和value的值补齐
            AtomicBoolean hasText = new AtomicBoolean(false);
            // hasText becomes true when any factor value is a String, which decides the default
            // used for missing values below.
            formulaMap.forEach((k, v) -> {
                if (!hasText.get() && treeSet.contains(k) && v instanceof String) {
                    hasText.set(true);
                }
            });
            // 空值补默认值（有文本时为""，否则为0），键值给到模板
            for (Map.Entry<String, Object> entry : formulaMap.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                // Missing values default to "\"\"" when text is present and "0" otherwise, so the
                // template still evaluates. Other values become String.valueOf(v).
                if (treeSet.contains(k) && v == null) {
                    if (hasText.get()) {
                        v = "\"\"";
                    } else {
                        v = "0";
                    }
                } else {
                    v = String.valueOf(v);
                }
                // Replacing the value of an existing key while iterating entrySet is not a
                // structural change, so the iteration stays valid.
                formulaMap.put(k, v);
                Map<String, Object> map = new HashMap<>(3);
                map.put("key", k);
                map.put("id", e.getRowData().getLong("id"));
                // A blank value falls back to the row's overall result text. Any other value is
                // formatted by change2QuantileValue.
                if (StringUtils.isBlank(Objects.toString(v))) {
                    map.put("text", result);
                } else {
                    map.put("text", NumberQuantileValueUtil.change2QuantileValue(Objects.toString(v)));
                }
                data.add(map);
            }
        } catch (IOException ioException) {
            log.error("resultmap json2object error!", ioException);
        }
    }

    private static String replaceFactor(String formula, String factor, String replacement) {
        // The factor is quoted as a literal, and the lookahead (?!\d) stops D1 from matching
        // inside D12. quoteReplacement keeps any $ or \ in a value literal. For example,
        // replaceFactor("D1+D12", "D1", "#{D1}") gives "#{D1}+D12".
        return formula.replaceAll(Pattern.quote(factor) + "(?!\\d)", Matcher.quoteReplacement(replacement));
    }

    private static String lowerLinkFormula(String formula) {
        formula = formula.replace("ROUND(", "round(");
        formula = formula.replace("ABS(", "abs(");
        formula = formula.replace("LEN(", "len(");
        return formula;
    }

    @SDKMark
    public static Map<String, String> packFormulaResult(String resultMap) {
        Map<String, Object> allFormulaMap = null;
        try {
            allFormulaMap = (Map<String, Object>) JSONUtils.cast(resultMap, HashMap.class);
        } catch (IOException e) {
            return new HashMap<>();
        }
        Map<String, String> leftAndRightResultMap = new HashMap<>();
        // 存放左科目
        if (allFormulaMap.containsKey("leftResultMap")) {
            Object lmap = allFormulaMap.get("leftResultMap");
            if (lmap instanceof Map) {
                Map<String, Object> lresultMap = (Map<String, Object>) lmap;
                if (lresultMap.containsKey("leftformula")) {
                    // 1.取左公式
                    String leftFormula = Objects.toString(lresultMap.get("leftformula"));
                    // 2.treeSet存放key(取数公式，D1-Dn)
                    Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(leftFormula);
                    // 逆序排列，保证D12在D1之前替换
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    // 3.判断公式中是否只有一个取数公式
                    boolean onlyOneFactor = "".equals(leftFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
                    // 4.函数名转小写，取数公式替换为值
                    String leftResult = lowerLinkFormula(leftFormula);
                    // A missing value becomes zero formatted by change2QuantileValue. For "D1-D2"
                    // with D1=10 and D2=-3, D2 is replaced first to give "D1-(-3)", then D1 to
                    // give "10-(-3)". With "D1" alone and -3, the result is "-3".
                    for (String key : treeSet) {
                        Object result = lresultMap.get(key);
                        if (result == null) {
                            leftResult = leftResult.replace(key, NumberQuantileValueUtil.change2QuantileValue(BCMConstant.Zero.toString()));
                        } else {
                            if (!onlyOneFactor && NumberUtils.isNegativeNumber(Objects.toString(result))) { // 5.负数加括号
                                leftResult = leftResult.replace(key, String.format("(%s)", result));
                            } else {
                                leftResult = leftResult.replace(key, Objects.toString(result));
                            }
                        }
                    }
                    leftAndRightResultMap.put("left", leftResult);
                }
            }
        }
        // 存放右科目
        if (allFormulaMap.containsKey("rightResultMap")) {
            Object lmap = allFormulaMap.get("rightResultMap");
            if (lmap instanceof Map) {
                Map<String, Object> rresultMap = (Map<String, Object>) lmap;
                if (rresultMap.containsKey("rightformula")) {
                    // 1.取右公式
                    String rightFormula = Objects.toString(rresultMap.get("rightformula"));
                    // 2.treeSet存放key(取数公式，D1-Dn)
                    Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(rightFormula);
                    // 逆序排列，保证D12在D1之前替换
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    // 3.判断公式中是否只有一个取数公式
                    boolean onlyOneFactor = "".equals(rightFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
                    // 4.函数名转小写，取数公式替换为值
                    String rightResult = lowerLinkFormula(rightFormula);
                    // Same substitution as the left side, using the right sub-map's values.
                    for (String key : treeSet) {
                        Object result = rresultMap.get(key);
                        if (result == null) {
                            rightResult = rightResult.replace(key, NumberQuantileValueUtil.change2QuantileValue(BCMConstant.Zero.toString()));
                        } else {
                            if (!onlyOneFactor && NumberUtils.isNegativeNumber(Objects.toString(result))) { // 5.负数加括号
                                rightResult = rightResult.replace(key, String.format("(%s)", result));
                            } else {
                                rightResult = rightResult.replace(key, Objects.toString(result));
                            }
                        }
                    }
                    leftAndRightResultMap.put("right", rightResult);
                }
            }
        }
        return leftAndRightResultMap;
    }

    /**
     * Returns null when the side's sub-map is absent or has no formula key; packageFormulaResult
     * then shows the row's plain result. Only "leftresultcol" selects the left side; any other
     * field key reads "rightformula".
     */
    private static String getFormula(String fieldKey, Map<String, Object> allFormulaMap) {
        Map<String, Object> formulaMap = getFormulaMap(fieldKey, allFormulaMap);
        if (formulaMap == null) {
            return null;
        }
        if ("leftresultcol".equals(fieldKey)) {
            return formulaMap.containsKey("leftformula") ? Objects.toString(formulaMap.get("leftformula")) : null;
        }
        return formulaMap.containsKey("rightformula") ? Objects.toString(formulaMap.get("rightformula")) : null;
    }

    /**
     * Any field key other than "leftresultcol" maps to the right sub-map. The result is null when
     * that sub-map is absent.
     */
    private static Map<String, Object> getFormulaMap(String fieldKey, Map<String, Object> allFormulaMap) {
        if ("leftresultcol".equals(fieldKey)) {
            return (Map<String, Object>) allFormulaMap.get("leftResultMap");
        }
        return (Map<String, Object>) allFormulaMap.get("rightResultMap");
    }


    /**
     * Reads the row's full formula: "fulllformula" for the left column and "fullrformula" for
     * every other field key.
     */
    public static String getFullFormula(PackageDataEvent e, String fieldKey) {
        if (fieldKey.equals("leftresultcol")) {
            return e.getRowData().getString("fulllformula");
        }
        return e.getRowData().getString("fullrformula");
    }

    /**
     * Reads the row's stored result for the chosen side. packageFormulaResult uses this when no
     * formula can be found.
     */
    public static String getResult(PackageDataEvent e, String fieldKey) {
        if (fieldKey.equals("leftresultcol")) {
            return e.getRowData().getString("leftresult");
        }
        return e.getRowData().getString("rightresult");
    }
}
