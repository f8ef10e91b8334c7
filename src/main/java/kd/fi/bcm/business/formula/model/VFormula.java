package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * V: the value of one cube cell, its members given as "dim.member" parameters (short dimension
 * numbers; the calculator fills those left out and sorts them in the dimensions' order).
 */
public class VFormula extends Formula {

    /**
     * Takes the value of the cell from the query result, keyed as {@link #getKey}; an empty cell gives
     * null.
     */
    @Override
    public void fillBack(Map<String, Object> dimMap) {
        setValue(dimMap.get(getKey()));
    }

    /** The members of the parameters joined with "|", in parameter order. */
    @Override
    public String getKey() {
        StringJoiner sj = new StringJoiner("|");
        getParamList().forEach(p -> {
            String s = p.toString().trim();
            int dot = s.indexOf('.');
            sj.add(dot < 0 ? s : s.substring(dot + 1));
        });
        return sj.toString();
    }

    @Override
    public String getName() {
        return FormulaEnum.V.getCode();
    }

    /**
     * Splits a parameter such as "Account.1001" at its dots into dimension and member parts; a part in
     * square brackets is kept whole, so "AT.[a.b]" gives ["AT", "[a.b]"].
     */
    public static String[] splitDimAndMemb(String param) {
        List<String> parts = new ArrayList<>(4);
        if (param == null) {
            return new String[0];
        }
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (char c : param.trim().toCharArray()) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '.' && depth == 0) {
                parts.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        parts.add(sb.toString());
        return parts.toArray(new String[0]);
    }
}
