package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;

/**
 * One member picked in a multi-select member field: the member and the range taken with it
 * ({@link kd.fi.bcm.common.enums.RangeEnum} value, 10 = the member itself).
 */
public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private int scope;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
