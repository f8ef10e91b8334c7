package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;

/**
 * A data set joined with the sequence columns it is to be ordered by, the order clauses and the added columns
 * a grouping must keep.
 */
public class OrderResult {

    private final DataSet ds;
    private final String[] order;
    private final String[] groupby;

    public OrderResult(DataSet ds, String[] order, String[] groupby) {
        this.ds = ds;
        this.order = order;
        this.groupby = groupby;
    }

    public DataSet getDs() {
        return ds;
    }

    public String[] getOrder() {
        return order;
    }

    public String[] getGroupby() {
        return groupby;
    }
}
