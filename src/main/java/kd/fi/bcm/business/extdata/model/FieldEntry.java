package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

/**
 * A field of an extension model (t_bcm_extmodelfield) by number, whether its values must be unique and whether
 * it must be given.
 */
public class FieldEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final boolean uniqueCheck;
    private final boolean isNecessary;

    public FieldEntry(String number, boolean uniqueCheck, boolean isNecessary) {
        this.number = number;
        this.uniqueCheck = uniqueCheck;
        this.isNecessary = isNecessary;
    }

    /** Whether every row must give a value of the field. */
    public boolean getIsNecessary() {
        return isNecessary;
    }

    public String getNumber() {
        return number;
    }

    public boolean getUniqueCheck() {
        return uniqueCheck;
    }

    // Members below added by helper extdata (callers: EquityBizRuleExtFuncService, ScriptBuiltinExtHelper).
    private ExtField extField;

    public FieldEntry(ExtField extField, boolean uniqueCheck, boolean isNecessary) {
        this(extField.getNumber(), uniqueCheck, isNecessary);
        this.extField = extField;
    }

    /** The extended field of the entry. */
    public ExtField getExtField() {
        return extField;
    }

    /** A property of the entry by name: number, uniquecheck, isnecessary or extfield. */
    public Object get(String name) {
        switch (name) {
            case "number":
                return number;
            case "uniquecheck":
                return uniqueCheck;
            case "isnecessary":
                return isNecessary;
            case "extfield":
                return extField;
            default:
                throw new IllegalArgumentException(name);
        }
    }
}
