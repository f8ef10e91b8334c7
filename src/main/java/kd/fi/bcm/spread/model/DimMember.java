/*
 * Holds a dimension member by id and number, together with the Dimension it belongs to, as a
 * mutable bean that is either built empty and filled by setters or built whole by the
 * three-argument constructor.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * A dimension member as a spread grid names it: id, number and its dimension.
 */
public class DimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    /**
     * Held by reference, so a Dimension passed in by setDefaultScope is the floating line's own
     * object and later changes to it show here too.
     */
    private Dimension dimension;

    public DimMember() {
    }

    public DimMember(long id, String number, Dimension dimension) {
        this.id = id;
        this.number = number;
        this.dimension = dimension;
    }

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

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
}
