package kd.fi.bcm.common.dynamicObjectModel;

/**
 * How adjustment heads and rows are read from the database, and so which {@link IDynamicObjectModel} wraps them.
 */
public enum AdjustLoadTypeEnum {
    /** Flat rows of a DataSet query ({@link DataSetDynamicModel}): fastest, read-only fields. */
    DataSetRow,
    /** Keys queried first, then the whole objects loaded with every field ({@link LoadDynamicModel}). */
    LoadNoFields,
    /** Whole objects loaded with the given fields ({@link LoadDynamicModel}). */
    LoadWithFields,
    /** Objects from the entity cache ({@link LoadFromCacheDynamicModel}). */
    LoadFromCache,
    /** Flat rows of an ORM query ({@link QueryDynamicModel}). */
    Query
}
