package kd.fi.bcm.business.integrationnew.provider;

/**
 * Reads the data of an integration run.
 */
public interface IDataProvider<T> {

    T loadData();
}
