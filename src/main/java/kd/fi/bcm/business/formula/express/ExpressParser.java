package kd.fi.bcm.business.formula.express;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Reads the formula functions out of an expression such as
 * {@code =V_DATA("CM","M1","Root","Entity.C1","FMoney")*2}. Each call of a known function (names
 * compared without case) becomes a formula object holding its parameters, and the call is replaced in
 * the expression by the name the encoder gives it, so the example gives ("=A*2", [V_DATA formula]).
 * The known functions are the data functions of {@link FormulaRegister} (V, V_DATA, Esp ...), those of
 * the formula definitions ({@link ResourcesLoaderUtil}: V, REF, acct ...) and those of
 * {@link FormulaEnum} (Inv, Bn, P ...); a function without a formula class of its own is held by an
 * {@link IFFormula} named as written. Calls of other functions (ROUND, SUM ...) stay in the expression,
 * and their arguments are searched in turn. Quoted texts are read as in spreadsheets: a doubled quote
 * stands for one quote.
 */
public class ExpressParser {

    private static final Pattern INT = Pattern.compile("[-+]?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?");

    /**
     * p1 is the expression with each known function call replaced by its name, p2 the formulas in the
     * order they are written. Unbalanced brackets or an unclosed text in a call of a known function
     * throw.
     */
    public Pair<String, List<IFormula>> parse(String formula, EncoderService encoder) {
        return parse(formula, encoder, ExpressParser::newFormula);
    }

    /** A new formula for a call of a known function (name in upper case), null for other functions. */
    private static IFormula newFormula(String name) {
        String lower = name.toLowerCase(Locale.ENGLISH);
        if (FormulaRegister.getExcelNotSupportFormulas().contains(lower)) {
            return FormulaRegister.createFormula(name);
        }
        if (ResourcesLoaderUtil.getFormulas().containsKey(lower)
                || Arrays.stream(FormulaEnum.values()).anyMatch(e -> e.getCode().equalsIgnoreCase(name))) {
            return new IFFormula();
        }
        return null;
    }

    /**
     * As {@link #parse(String, EncoderService)}, the formula of a call made by maker from the function
     * name in upper case (null: not a function to take out).
     */
    public Pair<String, List<IFormula>> parse(String formula, EncoderService encoder, Function<String, IFormula> maker) {
        if (formula == null) {
            throw error(null);
        }
        StringBuilder template = new StringBuilder(formula.length());
        List<IFormula> formulas = new ArrayList<>(4);
        int len = formula.length();
        int i = 0;
        while (i < len) {
            char c = formula.charAt(i);
            if (c == '"') {
                int end = endOfText(formula, i);
                template.append(formula, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < len && isNamePart(formula.charAt(j))) {
                    j++;
                }
                String name = formula.substring(i, j);
                int k = j;
                while (k < len && Character.isWhitespace(formula.charAt(k))) {
                    k++;
                }
                IFormula f = k < len && formula.charAt(k) == '(' ? maker.apply(name.toUpperCase(Locale.ENGLISH)) : null;
                if (f == null) {
                    template.append(name);
                    i = j;
                } else {
                    int close = closing(formula, k);
                    f.setFormulaName(name);
                    f.initParam(params(formula.substring(k + 1, close)));
                    f.setUUID(UUID.randomUUID().toString());
                    template.append(encoder.encode(formulas.size()));
                    formulas.add(f);
                    i = close + 1;
                }
            } else {
                template.append(c);
                i++;
            }
        }
        return Pair.onePair(template.toString(), formulas);
    }

    /** Whether the character continues a name (letters, digits, '_', '.'). */
    public static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /** The position after the quote that closes the text opened at start (a doubled quote is one quote). */
    public static int endOfText(String s, int start) {
        int i = start + 1;
        while (i < s.length()) {
            if (s.charAt(i) == '"') {
                if (i + 1 < s.length() && s.charAt(i + 1) == '"') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        throw error(s);
    }

    /** The position of the bracket that closes the one at open. */
    private static int closing(String s, int open) {
        int depth = 0;
        int i = open;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '"') {
                i = endOfText(s, i);
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
            i++;
        }
        throw error(s);
    }

    /** The arguments, split at the commas outside texts and brackets. */
    private static ParamList params(String args) {
        ParamList list = new ParamList();
        if (args.trim().isEmpty()) {
            return list;
        }
        int depth = 0;
        int from = 0;
        int i = 0;
        while (i < args.length()) {
            char c = args.charAt(i);
            if (c == '"') {
                i = endOfText(args, i);
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                list.add(new ParamItem(value(args.substring(from, i).trim())));
                from = i + 1;
            }
            i++;
        }
        list.add(new ParamItem(value(args.substring(from).trim())));
        return list;
    }

    private static Object value(String arg) {
        if (arg.startsWith("\"") && endOfText(arg, 0) == arg.length()) {
            return arg.substring(1, arg.length() - 1).replace("\"\"", "\"");
        }
        if (arg.length() > 1 && arg.startsWith("'") && arg.endsWith("'")) {
            return arg.substring(1, arg.length() - 1);
        }
        if (INT.matcher(arg).matches()) {
            BigDecimal v = new BigDecimal(arg);
            if (v.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0 && v.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                return v.intValue();
            }
            if (v.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0 && v.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                return v.longValue();
            }
            return v;
        }
        if (DECIMAL.matcher(arg).matches()) {
            return new BigDecimal(arg);
        }
        if ("TRUE".equalsIgnoreCase(arg) || "FALSE".equalsIgnoreCase(arg)) {
            return Boolean.valueOf(arg.toLowerCase(Locale.ENGLISH));
        }
        return arg;
    }

    private static KDBizException error(String formula) {
        return new KDBizException(String.format(ResManager.loadKDString("公式解析异常：%s", "ExpressParser_0",
                "fi-bcm-business", new Object[0]), formula));
    }
}
