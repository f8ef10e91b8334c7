package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.Member;

/**
 * A common (page) dimension of an adjustment template: the dimension, the member every line of
 * the template takes in it, and its place among the common dimensions.
 */
public class CommDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private Member member;
    private final int seq;

    public CommDimensionEntry(Dimension dimension, Member member, int seq) {
        this.dimension = dimension;
        this.member = member;
        this.seq = seq;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public int getSeq() {
        return seq;
    }
}
