package kd.fi.bcm.business.invest.changecase;

/**
 * One row of a change case's dimension scope: a member and the range around it (RangeEnum value).
 */
public class DimScope {

    private long memId;
    private int scope;

    public long getMemId() {
        return memId;
    }

    public void setMemId(long memId) {
        this.memId = memId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
