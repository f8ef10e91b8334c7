package kd.fi.bcm.computing.datasource;

import kd.fi.bcm.computing.Builtin;
import kd.fi.bcm.computing.ComputingContext;

/**
 * The model a rule script runs against, with the context (scope members) of the current run.
 */
public interface IOutline {

    String getModelNum();

    ComputingContext getComputingContext();

    void setComputingContext(ComputingContext computingContext);

    Builtin getBuiltin();
}
