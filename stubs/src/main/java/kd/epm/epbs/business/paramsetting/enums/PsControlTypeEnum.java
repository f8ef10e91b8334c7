// Stands in for the base layer: the kind of a control on a parameter's common form.
package kd.epm.epbs.business.paramsetting.enums;

/**
 * The control that edits a value on a common parameter form.
 */
public enum PsControlTypeEnum {
    TEXT(0),
    CHECKBOX(1),
    COMBO(2);

    private final int index;

    PsControlTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
