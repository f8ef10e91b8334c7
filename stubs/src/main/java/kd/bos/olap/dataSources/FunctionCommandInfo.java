// Stands in for the host platform: a call of a named cube function with its parameters.
package kd.bos.olap.dataSources;

import java.io.Serializable;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String name, PropertyBag parameters) {
        this.name = name;
        this.parameters = parameters == null ? new PropertyBag() : parameters;
    }

    public String getName() {
        return name;
    }

    public PropertyBag getParameters() {
        return parameters;
    }
}
