/*
 * Mutable holder that callers fill through setValue, setProperty and setDataTraceFrom;
 * getProperties returns the live map, not a copy.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;

/**
 * A value with its properties (members by dimension number and other fields) and trace.
 */
public class ValueItem implements IValueItem, Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;
    /**
     * One map holds both the members, keyed by dimension number, and any other named fields, so a
     * field named like a dimension number is read as that dimension's member.
     */
    private final Map<String, Object> properties = new HashMap<>(16);
    private DataTraceFrom dataTraceFrom;

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    public String getMembByMappedDimItem(MappedDimItem dim) {
        // Looks the member up by the dimension's number and turns it into text, so a stored 5
        // comes back as "5"; a missing key or a stored null gives null.
        Object member = properties.get(dim.getNumber());
        return member == null ? null : member.toString();
    }
}
