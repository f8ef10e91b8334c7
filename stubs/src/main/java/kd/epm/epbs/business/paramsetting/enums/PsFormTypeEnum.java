// Stands in for the base layer: the kind of form that edits a parameter.
package kd.epm.epbs.business.paramsetting.enums;

/**
 * The form that edits a parameter (epbs_preset_param.formtype): the default form of a single value, a common form
 * built from controls, or a custom form of the owning product.
 */
public enum PsFormTypeEnum {
    DEFAULT(0),
    COMMON(1),
    CUSTOM(2);

    private final int index;

    PsFormTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
