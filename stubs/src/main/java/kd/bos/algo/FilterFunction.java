// Stands in for the host platform: a row test for DataSet.filter.
package kd.bos.algo;

public abstract class FilterFunction {

    public abstract boolean test(Row row);
}
