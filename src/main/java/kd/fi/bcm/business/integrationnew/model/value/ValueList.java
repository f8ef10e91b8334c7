/*
 * Collects value items in the order they are added; getValueList returns the live list, so items
 * added through it also change what isEmpty reports.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The values an integration run produced, in order.
 */
public class ValueList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IValueItem> valueList = new ArrayList<>(16);

    public void addValue(IValueItem item) {
        valueList.add(item);
    }

    public List<IValueItem> getValueList() {
        return valueList;
    }

    public boolean isEmpty() {
        return valueList.isEmpty();
    }
}
