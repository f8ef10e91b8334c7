package kd.fi.bcm.business.integration.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One property of an integration metadata schema ({@code isc_metadata_schema}): its number, label,
 * data type and, for a reference, the schema it refers to. A reference property may carry the
 * properties of the referred schema, numbered "parent.child".
 */
public class IntegrateProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String propNumber;
    private final String propLabel;
    private final String dataType;
    private final String dataSchema;
    private final List<IntegrateProperty> childPropertyList;

    public IntegrateProperty(String propNumber, String propLabel, String dataType, String dataSchema,
                             List<IntegrateProperty> childPropertyList) {
        this.propNumber = propNumber;
        this.propLabel = propLabel;
        this.dataType = dataType;
        this.dataSchema = dataSchema;
        this.childPropertyList = childPropertyList == null ? new ArrayList<>(0) : childPropertyList;
    }

    public String getPropNumber() {
        return propNumber;
    }

    public String getPropLabel() {
        return propLabel;
    }

    /** The properties of the referred schema; empty when there are none. */
    public List<IntegrateProperty> getChildPropertyList() {
        return childPropertyList;
    }
}
