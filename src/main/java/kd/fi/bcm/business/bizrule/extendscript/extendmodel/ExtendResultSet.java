package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.math.BigDecimal;

import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * The rows of an extension model a rule script queried, read one after another; values by field or
 * dimension number.
 */
public class ExtendResultSet {

    private final QueryCommand queryCommand;
    private final ExtendsModel extendsModel;
    private final EDResultSet edResultSet;

    public ExtendResultSet(QueryCommand queryCommand, ExtendsModel extendsModel, EDResultSet edResultSet) {
        this.queryCommand = queryCommand;
        this.extendsModel = extendsModel;
        this.edResultSet = edResultSet;
    }

    public QueryCommand getQueryCommand() {
        return queryCommand;
    }

    public ExtendsModel getExtendsModel() {
        return extendsModel;
    }

    public boolean next() {
        return edResultSet.next();
    }

    public void beforeFirst() {
        edResultSet.beforeFirst();
    }

    public EDRow[] getRows() {
        return edResultSet.getRows();
    }

    /** The id of the current row. */
    public long getId() {
        return edResultSet.getRow().getPkId();
    }

    /** The value of a field or dimension of the current row. */
    public Object getValue(String number) {
        return edResultSet.getRow().getOriginalValue(number);
    }

    /** The sum of a numeric field over all rows (rows without a value count as zero). */
    public BigDecimal getColSum(String number) {
        BigDecimal sum = BigDecimal.ZERO;
        for (EDRow row : edResultSet.getRows()) {
            Object value = row.getOriginalValue(number);
            if (value instanceof BigDecimal) {
                sum = sum.add((BigDecimal) value);
            } else if (value instanceof Number) {
                sum = sum.add(new BigDecimal(value.toString()));
            }
        }
        return sum;
    }
}
