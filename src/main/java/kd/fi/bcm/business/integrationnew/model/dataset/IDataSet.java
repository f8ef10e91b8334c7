package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * The rows a provider read.
 */
public interface IDataSet<T> extends Iterable<T> {
}
