// Stands in for the base layer: one control of a parameter's common form.
package kd.epm.epbs.business.paramsetting.model;

/**
 * A control of a common parameter form; its type is a {@code PsControlTypeEnum} index.
 */
public class ParamSetControl {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
