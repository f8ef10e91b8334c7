package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Helpers of adjustment operations on heads (bcm_rptadjust) and rows (bcm_rptadjustdata).
 */
public class AdjustOperationUtils {

    private AdjustOperationUtils() {
    }

    /**
     * A copy of an object as a new object with a new key. With {@code isOrmCopy} the entry rows are copied too
     * (as new rows, keyed when saved); otherwise only the object's own fields are copied and its entries start
     * empty. References are copied as they are (the same referenced object or id).
     */
    public static DynamicObject copyDynamicObject(DynamicObject entry, boolean isOrmCopy) {
        DynamicObject copy = copyValues(entry, isOrmCopy);
        if (copy.containsProperty("id")) {
            copy.set("id", GlobalIdUtil.genGlobalLongId());
        }
        return copy;
    }

    private static DynamicObject copyValues(DynamicObject source, boolean withEntries) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> field : new ArrayList<>(source.values().entrySet())) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                if (withEntries) {
                    DynamicObjectCollection rows = copy.getDynamicObjectCollection(field.getKey());
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        DynamicObject rowCopy = copyValues(row, true);
                        if (rowCopy.containsProperty("id")) {
                            rowCopy.set("id", 0L);
                        }
                        rows.add(rowCopy);
                    }
                }
            } else {
                copy.values().put(field.getKey(), value);
            }
        }
        return copy;
    }

    /**
     * The amount of a row from its debit and credit: debit - credit, an empty side counting as zero.
     */
    public static BigDecimal handleSummoney(BigDecimal debit, BigDecimal credit) {
        BigDecimal d = debit == null ? BigDecimal.ZERO : debit;
        BigDecimal c = credit == null ? BigDecimal.ZERO : credit;
        return d.subtract(c);
    }
}
