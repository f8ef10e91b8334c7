/*
 * Parses and evaluates an expression text in one pass with a recursive descent reader that
 * computes values as it reads, without building a tree. Each precedence level is one Reader method
 * that calls the next tighter one: or, and, compare, additive, term, power, unary, primary. So
 * 1+2*3 gives 7, and -2^2 gives 4 because the sign binds tighter than ^. Names are looked up in
 * the single Value the engine holds, which callers fill before evaluating. Every failure inside
 * the reader is a Failure wrapping a business exception; only calculate catches it, and it returns
 * the wrapped exception as the result.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.value.Value;

/**
 * Evaluates an expression text: numbers (as BigDecimal), texts in double or single quotes, TRUE, FALSE,
 * NULL, names (looked up in the engine's {@link Value}s; a cell name such as $B$3 also as B3), brackets, the signs - + and !, the operators
 * ^ * / + - &amp; (text join), comparisons (== = != &lt;&gt; &lt; &lt;= &gt; &gt;=), &amp;&amp; and ||. NULL and an
 * empty name count as 0 in arithmetic. The functions it knows are SUM (numbers, and ranges such as
 * B2:B5 over the values of their cell names) and ABS (the absolute value of its one argument). A text it cannot evaluate, or a name whose
 * value is an exception, gives that exception back as the result instead of throwing it.
 */
public class FelCalculateEngine {

    /**
     * Names and their values, shared by every calculate call on this engine, so values put in stay
     * until removed.
     */
    private final Value context;

    private FelCalculateEngine(Value context) {
        this.context = context;
    }

    /** An engine whose names are those of the values the supplier makes. */
    public static FelCalculateEngine engine(Supplier<? extends Value> context) {
        // The supplier is asked once, when the engine is made.
        return new FelCalculateEngine(context.get());
    }

    public Value getContext() {
        return context;
    }

    /** The value of the expression: BigDecimal, Boolean, String or null; an Exception when it cannot be evaluated. */
    public Object calculate(String express) {
        try {
            // A null text is read as empty, which fails at character 1 because primary finds
            // nothing to read.
            Reader r = new Reader(express == null ? "" : express);
            Object v = r.or();
            // Text left over after a complete expression, such as the ")" in "1)", is an error at
            // its position.
            r.blank();
            if (r.pos < r.src.length()) {
                throw r.error();
            }
            return v;
        } catch (Failure f) {
            return f.cause;
        }
    }

    /** A number as plain decimal text, e.g. 1.0E-3 as "0.001"; other values as their text. */
    public static String formatNumberString(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 gives "0.1"; null
        // gives "null".
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue()).toPlainString();
        }
        return String.valueOf(v);
    }

    /**
     * Carries the exception to return without filling a stack trace or suppression list; it serves
     * only to unwind the reader.
     */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final Exception cause;

        Failure(Exception cause) {
            super(cause.getMessage(), null, false, false);
            this.cause = cause;
        }
    }

    private final class Reader {
        private final String src;
        /**
         * Index of the next unread character in src.
         */
        private int pos;

        Reader(String src) {
            this.src = src;
        }

        Object or() {
            Object left = and();
            // The right operand is always read and evaluated, even when the left already decides
            // the result, so a failing right side fails the whole expression; the result is a
            // Boolean.
            while (op("||")) {
                boolean l = bool(left);
                Object right = and();
                left = l || bool(right);
            }
            return left;
        }

        Object and() {
            Object left = compare();
            // As in or(), the right side is evaluated whatever the left gives, and the result is a
            // Boolean.
            while (op("&&")) {
                boolean l = bool(left);
                Object right = compare();
                left = l && bool(right);
            }
            return left;
        }

        Object compare() {
            Object left = additive();
            while (true) {
                String o = null;
                // Two-character operators are tried before "=", "<" and ">", so "<=" is not read
                // as "<" followed by a stray "=".
                for (String c : new String[]{"==", "!=", "<>", "<=", ">=", "=", "<", ">"}) {
                    if (op(c)) {
                        o = c;
                        break;
                    }
                }
                if (o == null) {
                    return left;
                }
                Object right = additive();
                // Comparisons chain left to right: 1<2<3 compares the Boolean true, counted as 1,
                // with 3 and gives true.
                int cmp = compareValues(left, right);
                switch (o) {
                    case "==":
                    case "=":
                        left = cmp == 0;
                        break;
                    case "!=":
                    case "<>":
                        left = cmp != 0;
                        break;
                    case "<":
                        left = cmp < 0;
                        break;
                    case "<=":
                        left = cmp <= 0;
                        break;
                    case ">":
                        left = cmp > 0;
                        break;
                    default:
                        left = cmp >= 0;
                        break;
                }
            }
        }

        Object additive() {
            Object left = term();
            while (true) {
                if (op("+")) {
                    left = num(left).add(num(term()));
                } else if (op("-")) {
                    left = num(left).subtract(num(term()));
                } else if (!src.startsWith("&&", skip()) && op("&")) {
                    Object right = term();
                    left = text(left) + text(right);
                } else {
                    return left;
                }
            }
        }

        Object term() {
            Object left = power();
            while (true) {
                if (op("*")) {
                    left = num(left).multiply(num(power()));
                } else if (op("/")) {
                    BigDecimal d = num(power());
                    if (d.signum() == 0) {
                        throw fail(ResManager.loadKDString("除数不能为0。", "FelCalculateEngine_1", "fi-bcm-business", new Object[0]));
                    }
                    // The quotient is rounded to 34 significant digits, e.g. 1/3 gives 0.333… with
                    // 34 threes.
                    left = num(left).divide(d, MathContext.DECIMAL128);
                } else {
                    return left;
                }
            }
        }

        Object power() {
            Object left = unary();
            while (op("^")) {
                BigDecimal e = num(unary());
                // ^ is computed in double, so large or fractional results lose precision; an
                // infinite or NaN result, such as 0^-1 or (-8)^0.5, is an error. It is left
                // associative: 2^3^2 gives 64.
                double p = Math.pow(num(left).doubleValue(), e.doubleValue());
                if (!Double.isFinite(p)) {
                    throw error();
                }
                left = BigDecimal.valueOf(p);
            }
            return left;
        }

        Object unary() {
            if (op("-")) {
                return num(unary()).negate();
            }
            if (op("+")) {
                return num(unary());
            }
            // A "!" directly followed by "=" is not taken as negation; it falls through to
            // primary, which fails on it.
            if (!src.startsWith("!=", skip()) && op("!")) {
                return !bool(unary());
            }
            return primary();
        }

        Object primary() {
            blank();
            if (pos >= src.length()) {
                throw error();
            }
            char c = src.charAt(pos);
            if (c == '(') {
                pos++;
                Object v = or();
                if (!op(")")) {
                    throw error();
                }
                return v;
            }
            if (c == '"' || c == '\'') {
                return quoted(c);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                // The end of the number is found by the parser helper; text it takes that
                // BigDecimal cannot read is reported at the character after it.
                pos = kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.numberEnd(src, pos);
                try {
                    return new BigDecimal(src.substring(start, pos));
                } catch (NumberFormatException e) {
                    throw error();
                }
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || "_.$".indexOf(src.charAt(pos)) >= 0)) {
                    pos++;
                }
                String name = src.substring(start, pos);
                // skip() passes whitespace, so "SUM (1)" is also a call; the opening bracket is
                // then consumed.
                if (src.startsWith("(", skip()) && "SUM".equalsIgnoreCase(name)) {
                    pos++;
                    return sum();
                }
                if (src.startsWith("(", skip()) && "ABS".equalsIgnoreCase(name)) {
                    pos++;
                    BigDecimal v = num(or());
                    if (!op(")")) {
                        throw error();
                    }
                    return v.abs();
                }
                // Any other name followed by "(" fails as an unknown function.
                if (src.startsWith("(", skip())) {
                    throw fail(String.format(ResManager.loadKDString("未知的函数：%s。", "FelCalculateEngine_2", "fi-bcm-business", new Object[0]), name));
                }
                // An exact name wins; otherwise the name without $ is tried, so $B$3 finds B3.
                String key = context.contains(name) ? name : name.replace("$", "");
                if (context.contains(key)) {
                    Object v = context.get(key);
                    if (v instanceof Exception) {
                        throw new Failure((Exception) v);
                    }
                    // Numbers other than BigDecimal are converted through their decimal text, so a
                    // Double 0.1 becomes exactly 0.1.
                    return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(formatNumberString(v)) : v;
                }
                // TRUE, FALSE and NULL are recognised in any case, but only when the context holds
                // no value under that name.
                switch (name.toUpperCase(Locale.ENGLISH)) {
                    case "TRUE":
                        return Boolean.TRUE;
                    case "FALSE":
                        return Boolean.FALSE;
                    case "NULL":
                        return null;
                    default:
                        throw fail(String.format(ResManager.loadKDString("未知的变量：%s。", "FelCalculateEngine_3", "fi-bcm-business", new Object[0]), name));
                }
            }
            throw error();
        }

        /** SUM(arg, ...): the sum of the numbers among the arguments; a range such as B2:B5 adds the numbers of its cells. */
        private BigDecimal sum() {
            BigDecimal total = BigDecimal.ZERO;
            if (op(")")) {
                return total;
            }
            do {
                // A range is tried first. If the argument is not cell:cell, the position is
                // restored and the argument is evaluated as an ordinary expression, so a lone A1
                // is a plain name lookup.
                int save = skip();
                int[] from = cell(name());
                int[] to = null;
                if (from != null && op(":")) {
                    blank();
                    to = cell(name());
                }
                if (from != null && to != null) {
                    // Corners may be given in either order: B5:B2 covers the same cells as B2:B5.
                    for (int r = Math.min(from[0], to[0]); r <= Math.max(from[0], to[0]); r++) {
                        for (int c = Math.min(from[1], to[1]); c <= Math.max(from[1], to[1]); c++) {
                            Object v = context.get(cellName(r, c));
                            // Only numbers and non-empty numeric texts in a range are added; empty
                            // cells, Booleans and other texts are skipped. A non-numeric text
                            // given directly as an argument fails instead.
                            if (v instanceof Number || v instanceof String && isNumber((String) v) && !((String) v).isEmpty()) {
                                total = total.add(num(v));
                            }
                        }
                    }
                } else {
                    pos = save;
                    Object v = or();
                    if (v instanceof Exception) {
                        throw new Failure((Exception) v);
                    }
                    total = total.add(num(v));
                }
            } while (op(","));
            if (!op(")")) {
                throw error();
            }
            return total;
        }

        /**
         * Reads letters, digits and $ only, unlike the names in primary, which also take _ and the
         * dot.
         */
        private String name() {
            int start = pos;
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '$')) {
                pos++;
            }
            return src.substring(start, pos);
        }

        /** Row and column (0-based) of a cell name such as B3 or $B$3; null when it is none. */
        private int[] cell(String name) {
            String n = name.replace("$", "").toUpperCase(Locale.ENGLISH);
            int i = 0;
            int col = 0;
            while (i < n.length() && n.charAt(i) >= 'A' && n.charAt(i) <= 'Z') {
                // Column letters count in base 26 with no zero digit: AB gives 1*26+2 = 28, column
                // 27 (0-based), and B3 gives row 2, column 1.
                col = col * 26 + n.charAt(i++) - 'A' + 1;
            }
            // null when there are no letters, no digits, or anything other than digits after the
            // letters.
            if (i == 0 || i == n.length() || !n.substring(i).chars().allMatch(Character::isDigit)) {
                return null;
            }
            return new int[]{Integer.parseInt(n.substring(i)) - 1, col - 1};
        }

        private String cellName(int row, int col) {
            StringBuilder sb = new StringBuilder();
            // Inverse of cell: for column 27, n = 28 gives B and then A, so with row 2 the name is
            // AB3.
            int n = col + 1;
            while (n > 0) {
                sb.insert(0, (char) ('A' + (n - 1) % 26));
                n = (n - 1) / 26;
            }
            return sb.append(row + 1).toString();
        }

        private String quoted(char q) {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < src.length()) {
                char c = src.charAt(pos++);
                if (c == q) {
                    // A doubled quote inside the text stands for one quote, so 'it''s' gives it's;
                    // a missing closing quote is an error.
                    if (pos < src.length() && src.charAt(pos) == q) {
                        sb.append(q);
                        pos++;
                        continue;
                    }
                    return sb.toString();
                }
                sb.append(c);
            }
            throw error();
        }

        /**
         * Used for lookahead with startsWith; it consumes the whitespace it passes.
         */
        private int skip() {
            blank();
            return pos;
        }

        void blank() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        private boolean op(String o) {
            blank();
            if (src.startsWith(o, pos)) {
                pos += o.length();
                return true;
            }
            return false;
        }

        Failure error() {
            // The message names the whole expression and the 1-based position of the character
            // being read.
            return fail(String.format(ResManager.loadKDString("表达式“%1$s”在第%2$s个字符处无法计算。", "FelCalculateEngine_0", "fi-bcm-business", new Object[0]), src, pos + 1));
        }

        private Failure fail(String msg) {
            return new Failure(new KDBizException(msg));
        }

        private BigDecimal num(Object v) {
            // null and the empty text count as 0, and text is parsed after trimming, so " 12 " is
            // 12; text of only spaces fails.
            if (v == null || "".equals(v)) {
                return BigDecimal.ZERO;
            }
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Number) {
                return new BigDecimal(formatNumberString(v));
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                throw fail(String.format(ResManager.loadKDString("“%s”不是数值。", "FelCalculateEngine_4", "fi-bcm-business", new Object[0]), v));
            }
        }

        private boolean bool(Object v) {
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            // Text "true" or "false" in any case is read as a Boolean; anything else is true when
            // its number is not zero, and non-numeric text fails.
            if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v))) {
                return Boolean.parseBoolean((String) v);
            }
            return num(v).signum() != 0;
        }

        private String text(Object v) {
            return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }

        private int compareValues(Object a, Object b) {
            // Two texts compare by character code, so "10" < "9". Once one side is a number or
            // Boolean, numeric text is compared as a number, so "10" > 9.
            if (a instanceof String && b instanceof String) {
                return ((String) a).compareTo((String) b);
            }
            if (a instanceof Boolean && b instanceof Boolean) {
                return Boolean.compare((Boolean) a, (Boolean) b);
            }
            // If either side is text that is not a number, both sides are compared as text, e.g.
            // "abc" against 5 compares "abc" with "5".
            if ((a instanceof String && !isNumber((String) a)) || (b instanceof String && !isNumber((String) b))) {
                return text(a).compareTo(text(b));
            }
            return num(a).compareTo(num(b));
        }

        /**
         * The empty text counts as a number (0 in num), but text of only spaces does not.
         */
        private boolean isNumber(String s) {
            try {
                new BigDecimal(s.trim());
                return true;
            } catch (NumberFormatException e) {
                return s.isEmpty();
            }
        }
    }
}
