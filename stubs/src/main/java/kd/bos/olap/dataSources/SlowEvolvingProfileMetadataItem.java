// Stands in for the host platform: how one property of a cube member changes over time.
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class SlowEvolvingProfileMetadataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String propertyName;
    private DateValueSlowEvolvingSetMetadataItem slowEvolvingSet;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public DateValueSlowEvolvingSetMetadataItem getSlowEvolvingSet() {
        return slowEvolvingSet;
    }

    public void setSlowEvolvingSet(DateValueSlowEvolvingSetMetadataItem slowEvolvingSet) {
        this.slowEvolvingSet = slowEvolvingSet;
    }
}
