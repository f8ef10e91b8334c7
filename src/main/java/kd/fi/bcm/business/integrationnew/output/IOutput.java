package kd.fi.bcm.business.integrationnew.output;

/**
 * Writes the result of an integration run to its target.
 */
public interface IOutput {

    void output();
}
