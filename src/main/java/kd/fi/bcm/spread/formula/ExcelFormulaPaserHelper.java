/*
 * Parses formula text into the Expression tree by recursive descent, and walks that tree. parse
 * makes one instance per formula, holding the text and a cursor that only moves forward. Each
 * precedence level (comparison, concat, additive, term, power, unary) reads its operands from the
 * next tighter level and loops while its own operators follow, so every binary operator groups to
 * the left. primary reads the atoms. Any text the grammar cannot take ends in the same localized
 * business exception.
 */
package kd.fi.bcm.spread.formula;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * Builds the expression tree of a spread formula such as {@code =ROUND(V("Account.A1")*2,2)+B3}: numbers,
 * texts in double or single quotes (a doubled quote is one quote), calls NAME(arg,...), cell references (B3, $B$3),
 * ranges (A1:C3), bare names (TRUE, FALSE), brackets, signs, % and the operators ^ * / + - &amp; = &lt;&gt;
 * &lt; &gt; &lt;= &gt;= with spreadsheet precedence. A leading "=" is skipped.
 */
public class ExcelFormulaPaserHelper {

    /**
     * The formula text with any leading "=" removed; errors raised while parsing show this text.
     */
    private final String src;

    /**
     * Cursor into src: each reading step starts here and leaves it just after what it consumed.
     */
    private int pos;

    private ExcelFormulaPaserHelper(String src) {
        this.src = src;
    }

    /**
     * The tree of the formula; text that is not a formula of this syntax throws.
     */
    public static Expression parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw error(formula);
        }
        String text = formula.trim();
        // Only one "=" is removed, so "==1" leaves "=1", which then fails because no operand can
        // start with "=".
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        ExcelFormulaPaserHelper p = new ExcelFormulaPaserHelper(text);
        Expression e = p.comparison();
        p.skipBlank();
        // The grammar stops at the first character it cannot use, so leftover text such as the ")"
        // in "1+2)" must be rejected here or it would be dropped.
        if (p.pos < p.src.length()) {
            throw error(formula);
        }
        return e;
    }

    /**
     * Visits every node of the tree, a node before its operands and arguments.
     */
    public static void walk(Expression exp, IExpressionHandler handler) {
        if (exp == null) {
            return;
        }
        // The handler sees a node before its children; an area's two cell references and plain
        // non-Expression function arguments are not visited.
        handler.handle(exp);
        if (exp instanceof BinaryOperationExpr) {
            walk(((BinaryOperationExpr) exp).getLeft(), handler);
            walk(((BinaryOperationExpr) exp).getRight(), handler);
        } else if (exp instanceof UnaryOperationExpr) {
            walk(((UnaryOperationExpr) exp).getOperand(), handler);
        } else if (exp instanceof FunctionExpr) {
            for (Object p : ((FunctionExpr) exp).getParameters()) {
                if (p instanceof Expression) {
                    walk((Expression) p, handler);
                }
            }
        }
    }

    private Expression comparison() {
        Expression left = concat();
        while (true) {
            // Two-character operators are tried first: if "<" came before "<=", "1<=2" would be
            // read as "<" followed by an operand starting with "=", which fails.
            String op = nextOp("<=", ">=", "<>", "=", "<", ">");
            if (op == null) {
                return left;
            }
            // Comparisons chain to the left: "1<2=TRUE" becomes (1<2)=TRUE.
            left = new BinaryOperationExpr(op, left, concat());
        }
    }

    private Expression concat() {
        Expression left = additive();
        while (nextOp("&") != null) {
            left = new BinaryOperationExpr("&", left, additive());
        }
        return left;
    }

    private Expression additive() {
        Expression left = term();
        while (true) {
            String op = nextOp("+", "-");
            if (op == null) {
                return left;
            }
            left = new BinaryOperationExpr(op, left, term());
        }
    }

    private Expression term() {
        Expression left = power();
        while (true) {
            String op = nextOp("*", "/");
            if (op == null) {
                return left;
            }
            left = new BinaryOperationExpr(op, left, power());
        }
    }

    private Expression power() {
        // Operands come through unary, so a sign binds tighter than ^: "-2^2" is (-2)^2 and "2^-1"
        // is accepted; "2^3^2" groups as (2^3)^2.
        Expression left = unary();
        while (nextOp("^") != null) {
            left = new BinaryOperationExpr("^", left, unary());
        }
        return left;
    }

    private Expression unary() {
        // Signs nest by recursion ("--3" is -(-3)); % binds tighter than a sign and may repeat:
        // "-5%" is -(5%), "50%%" is (50%)%.
        String op = nextOp("-", "+");
        if (op != null) {
            return new UnaryOperationExpr(op, unary());
        }
        Expression e = primary();
        while (nextOp("%") != null) {
            e = new UnaryOperationExpr("%", e);
        }
        return e;
    }

    private Expression primary() {
        skipBlank();
        if (pos >= src.length()) {
            throw error(src);
        }
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            // Brackets restart at the loosest level and leave no node; output adds brackets back
            // only where precedence needs them.
            Expression e = comparison();
            expect(')');
            return e;
        }
        if (c == '"' || c == '\'') {
            return new StringExpr(text(c));
        }
        // A leading point is allowed (".5" is 0.5); a lone "." fails in number.
        if (Character.isDigit(c) || c == '.') {
            return number();
        }
        if (Character.isLetter(c) || c == '_' || c == '$') {
            int start = pos;
            while (pos < src.length() && isNamePart(src.charAt(pos))) {
                pos++;
            }
            String name = src.substring(start, pos);
            skipBlank();
            // Blanks between a name and "(" are allowed, and a name with "$" is never a call. The
            // call test comes before the reference test, so "LOG10(2)" is a call while a bare
            // "LOG10" is the cell in column LOG, row 10.
            if (pos < src.length() && src.charAt(pos) == '(' && name.indexOf('$') < 0) {
                pos++;
                return call(name);
            }
            ReferenceExpr ref = reference(name);
            if (ref == null) {
                // A name that is not a reference becomes a bare name such as TRUE, unless it holds
                // "$", which only references may use.
                if (name.indexOf('$') >= 0) {
                    throw error(src);
                }
                return new NameExpr(name);
            }
            // Blanks before ":" were already skipped, so "A1 : C3" is a range too; both ends must
            // be references, so "A1:TRUE" and "A1:" fail.
            if (pos < src.length() && src.charAt(pos) == ':') {
                pos++;
                skipBlank();
                int s = pos;
                while (pos < src.length() && isNamePart(src.charAt(pos))) {
                    pos++;
                }
                ReferenceExpr end = reference(src.substring(s, pos));
                if (end == null) {
                    throw error(src);
                }
                // The ends are kept as written; AreaExpr orders rows and columns itself, so
                // "C3:A1" covers the same cells as "A1:C3".
                return new AreaExpr(ref, end);
            }
            return ref;
        }
        throw error(src);
    }

    private FunctionExpr call(String name) {
        FunctionExpr f = new FunctionExpr(name);
        // Arguments go straight into the call's own parameter list.
        List<Object> params = f.getParameters();
        skipBlank();
        // "NAME()" gives a call with no parameters; an empty argument, as in "F(1,,2)" or "F(1,)",
        // fails because each argument must start an operand.
        if (pos < src.length() && src.charAt(pos) == ')') {
            pos++;
            return f;
        }
        while (true) {
            // Each argument is a full expression, so "IF(A1>0,1,2)" has a comparison as its first
            // argument.
            params.add(comparison());
            skipBlank();
            if (pos < src.length() && src.charAt(pos) == ',') {
                pos++;
                continue;
            }
            expect(')');
            return f;
        }
    }

    /** Where the number written from {@code pos} (digits and points, then an optional exponent) ends. */
    public static int numberEnd(String src, int pos) {
        // Any mix of digits and points is taken, so "1.2.3" is consumed whole and then rejected by
        // number.
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
            pos++;
        }
        // An exponent counts only when digits follow its optional sign: "1.5E-3" ends after the 3,
        // while for "2E+" the end falls back to just after the 2, leaving "E+" to the caller.
        if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
            int save = pos++;
            if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                    pos++;
                }
            } else {
                pos = save;
            }
        }
        return pos;
    }

    private Expression number() {
        int start = pos;
        pos = numberEnd(src, pos);
        BigDecimal v;
        try {
            v = new BigDecimal(src.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error(src);
        }
        // Whole numbers written without a point and within int become IntExpr: "1E3" is IntExpr
        // 1000, while "1.0", "2.5" and "3000000000" stay NumberExpr. No lower bound is needed,
        // since a minus sign is never part of the number text.
        if (v.scale() <= 0 && v.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 && src.substring(start, pos).indexOf('.') < 0) {
            return new IntExpr(v.intValueExact());
        }
        return new NumberExpr(v);
    }

    /** A text in the quotes q (double or single) opened at pos, a doubled quote read as one. */
    private String text(char q) {
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote; the loop ends at the first quote of the same kind that is not
        // doubled.
        pos++;
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            if (c == q) {
                // A doubled quote stands for one: 'it''s' reads as it's. Only the opening kind
                // counts, so "it's" keeps its single quote as is.
                if (pos < src.length() && src.charAt(pos) == q) {
                    sb.append(q);
                    pos++;
                    continue;
                }
                return sb.toString();
            }
            sb.append(c);
        }
        throw error(src);
    }

    /** A reference such as B3 or $B$3, or null when the name is not one. */
    private static ReferenceExpr reference(String name) {
        // Upper-cased with a fixed locale, so "b3" reads as B3 whatever the default locale is.
        String s = name.toUpperCase(Locale.ENGLISH);
        int i = 0;
        boolean colRel = true;
        boolean rowRel = true;
        if (i < s.length() && s.charAt(i) == '$') {
            colRel = false;
            i++;
        }
        int colStart = i;
        while (i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
            i++;
        }
        int colEnd = i;
        if (i < s.length() && s.charAt(i) == '$') {
            rowRel = false;
            i++;
        }
        int rowStart = i;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        // A reference needs one to three column letters, then a row number that uses up the rest
        // and does not start with 0. So "A0", "A01", "ABCD1", "TRUE" and "A1B" are not references.
        // The 0 test runs only once a digit is known to be there.
        if (i != s.length() || colEnd == colStart || colEnd - colStart > 3 || rowStart == i || s.charAt(rowStart) == '0') {
            return null;
        }
        int col = 0;
        for (int k = colStart; k < colEnd; k++) {
            // Letters count in base 26 with digits 1 to 26: "AB" is 1*26+2 = 28, stored 0-based as
            // 27; "$B$3" gives row 2, column 1, both absolute.
            col = col * 26 + (s.charAt(k) - 'A' + 1);
        }
        return new ReferenceExpr(Integer.parseInt(s.substring(rowStart)) - 1, col - 1, rowRel, colRel);
    }

    private static boolean isNamePart(char c) {
        // Points and "$" belong to names so that "Account.A1" and "$B$3" are each read as one
        // token.
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    private String nextOp(String... ops) {
        skipBlank();
        for (String op : ops) {
            // The first listed operator that matches is consumed, so callers list longer operators
            // before their prefixes.
            if (src.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(char c) {
        skipBlank();
        if (pos >= src.length() || src.charAt(pos) != c) {
            throw error(src);
        }
        pos++;
    }

    private void skipBlank() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Returns rather than throws, so callers write "throw error(...)"; the formula fills the %s of
     * the localized message.
     */
    private static KDBizException error(String formula) {
        return new KDBizException(String.format(ResManager.loadKDString("公式%s不符合公式语法。", "ExcelFormulaPaserHelper_0",
                "fi-bcm-business", new Object[0]), formula));
    }
}
