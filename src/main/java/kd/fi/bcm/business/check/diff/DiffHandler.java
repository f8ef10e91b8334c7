package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Totals used by the difference processing.
 */
public class DiffHandler {

    private DiffHandler() {
    }

    /**
     * Base-currency totals of the lines, own side under true and opposite side under false. A side
     * with no line, and a line with no base-currency amount, count as zero.
     */
    public static Map<Boolean, BigDecimal> calculateOcValue(List<? extends IDiffEntry> entries) {
        Map<Boolean, BigDecimal> result = new HashMap<>(2);
        result.put(Boolean.TRUE, BigDecimal.ZERO);
        result.put(Boolean.FALSE, BigDecimal.ZERO);
        for (IDiffEntry entry : entries) {
            BigDecimal oc = entry.getOCValue();
            if (oc != null) {
                result.merge(entry.isAb(), oc, BigDecimal::add);
            }
        }
        return result;
    }
}
