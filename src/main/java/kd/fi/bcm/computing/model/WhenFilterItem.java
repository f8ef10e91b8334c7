package kd.fi.bcm.computing.model;

import java.util.List;

/**
 * A condition of a rule script on extended data: the extended fields and the values each must take.
 */
public class WhenFilterItem {

    private final String[] fields;
    private final List<String[]> values;

    public WhenFilterItem(String[] fields, List<String[]> values) {
        this.fields = fields;
        this.values = values;
    }

    public String[] getFields() {
        return fields;
    }

    public List<String[]> getValues() {
        return values;
    }
}
