package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.DimMember;

/**
 * One member range a floating line may take: the member, the range code
 * ({@link kd.fi.bcm.common.enums.RangeEnum}: 10 the member alone, 90 with all its descendants) and
 * whether the member is a custom-property value rather than a tree member.
 */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DimMember member;
    private int rangeId;
    private boolean custom;

    public DynaMembScopeInfo() {
    }

    public DynaMembScopeInfo(DimMember member, int rangeId, boolean custom) {
        this.member = member;
        this.rangeId = rangeId;
        this.custom = custom;
    }

    public DimMember getMember() {
        return member;
    }

    public void setMember(DimMember member) {
        this.member = member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public void setRangeId(int rangeId) {
        this.rangeId = rangeId;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
