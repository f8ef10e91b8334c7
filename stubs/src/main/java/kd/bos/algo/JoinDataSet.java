// Stands in for the host platform: two DataSets being joined on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** The fields chosen from either side, each taken from the left when the left has it. */
    public JoinDataSet select(String[] fields) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String f : fields) {
            if (java.util.Arrays.asList(left.getRowMeta().getFieldNames()).contains(alias(f)[0])) {
                l.add(f);
            } else {
                r.add(f);
            }
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
    }

    /** The joined rows: the left fields chosen, then the right ones. */
    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields == null ? lm.getFieldNames() : leftFields;
        String[] rf = rightFields == null ? new String[0] : rightFields;
        Field[] fields = new Field[lf.length + rf.length];
        int[] li = new int[lf.length];
        int[] ri = new int[rf.length];
        for (int i = 0; i < lf.length; i++) {
            String[] na = alias(lf[i]);
            li[i] = lm.getFieldIndex(na[0]);
            fields[i] = new Field(na[1], lm.getFields()[li[i]].sqlType());
        }
        for (int i = 0; i < rf.length; i++) {
            String[] na = alias(rf[i]);
            ri[i] = rm.getFieldIndex(na[0]);
            fields[lf.length + i] = new Field(na[1], rm.getFields()[ri[i]].sqlType());
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (Object[] r : right.rows()) {
                boolean eq = true;
                for (String[] o : on) {
                    Object a = l[lm.getFieldIndex(o[0])];
                    Object b = r[rm.getFieldIndex(o[1])];
                    eq &= a instanceof Number && b instanceof Number ? GroupbyDataSet.compare(a, b) == 0 : Objects.equals(a, b);
                }
                if (eq) {
                    matched = true;
                    rows.add(combine(l, r, li, ri));
                }
            }
            if (!matched && keepLeft) {
                rows.add(combine(l, null, li, ri));
            }
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static Object[] combine(Object[] l, Object[] r, int[] li, int[] ri) {
        Object[] out = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            out[i] = l[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            out[li.length + i] = r == null ? null : r[ri[i]];
        }
        return out;
    }

    private static String[] alias(String f) {
        String[] w = f.trim().split("(?i)\\s+as\\s+");
        return new String[]{w[0].trim(), w.length > 1 ? w[1].trim() : w[0].trim()};
    }
}
