package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Cartesian products of member lists.
 */
public class CartesianUtil {

    private CartesianUtil() {
    }

    /**
     * Appends to {@code result} every combination that takes one value from each list of
     * {@code dimValue}, from list {@code layer} on, each prefixed by {@code current}; the first
     * list varies slowest. [[a, b], [1, 2]] from layer 0 with an empty prefix gives [a, 1], [a, 2],
     * [b, 1], [b, 2]. An empty list anywhere gives no combination.
     */
    public static void descartes(List<List<String>> dimValue, List<List<String>> result, int layer, List<String> current) {
        if (dimValue == null || dimValue.isEmpty() || layer >= dimValue.size()) {
            return;
        }
        List<String> values = dimValue.get(layer);
        if (values == null) {
            return;
        }
        boolean last = layer == dimValue.size() - 1;
        for (String v : values) {
            List<String> next = new ArrayList<>(current);
            next.add(v);
            if (last) {
                result.add(next);
            } else {
                descartes(dimValue, result, layer + 1, next);
            }
        }
    }
}
