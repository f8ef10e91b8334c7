package kd.fi.bcm.business.scheme;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * One dimension of a model (a row of {@code bcm_dimension}): its number and short number, its name,
 * the member-tree entity its members live in ({@code membermodel}), the field that holds its member
 * on data rows such as {@code bcm_rptadjustdata} ({@code fieldmapped}), whether it is a system
 * dimension, and its order.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String shortnum;
    private final String membermodel;
    private final String fieldmapped;
    private final boolean issys;
    private final int dseq;

    /** A dimension read from a {@code bcm_dimension} row (id, number, name, shortnumber, membermodel, fieldmapped, issysdimension, dseq). */
    public Dimension(DynamicObject dy) {
        this.id = dy.getLong("id");
        this.number = dy.getString("number");
        this.name = dy.getString("name");
        this.shortnum = dy.getString("shortnumber");
        String mm = dy.containsProperty("membermodel") ? dy.getString("membermodel") : null;
        this.membermodel = mm == null || mm.trim().isEmpty() ? DimEntityNumEnum.getEntieyNumByNumber(number) : mm;
        this.fieldmapped = dy.containsProperty("fieldmapped") ? dy.getString("fieldmapped") : null;
        this.issys = dy.containsProperty("issysdimension") && dy.getBoolean("issysdimension");
        this.dseq = dy.containsProperty("dseq") ? dy.getInt("dseq") : 0;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortnum() {
        return shortnum;
    }

    /** The member-tree entity of the dimension, e.g. {@code bcm_accountmembertree}. */
    public String getMembermodel() {
        return membermodel;
    }

    /** The member-tree entity, the same as {@link #getMembermodel()}. */
    public String getEntity() {
        return membermodel;
    }

    /** The property of a data row that holds this dimension's member, e.g. {@code account}. */
    public String getFieldmapped() {
        return fieldmapped;
    }

    public boolean isIssys() {
        return issys;
    }

    public int getDseq() {
        return dseq;
    }

    @Override
    public String toString() {
        return number;
    }
}
