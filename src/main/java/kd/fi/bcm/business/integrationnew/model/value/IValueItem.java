package kd.fi.bcm.business.integrationnew.model.value;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;

/**
 * A value an integration run produced: the value, its members and other properties by name, and its trace.
 */
public interface IValueItem {

    Object getValue();

    Object getProperty(String key);

    DataTraceFrom getDataTraceFrom();

    /** The member the value has in a source dimension. */
    String getMembByMappedDimItem(MappedDimItem dim);
}
