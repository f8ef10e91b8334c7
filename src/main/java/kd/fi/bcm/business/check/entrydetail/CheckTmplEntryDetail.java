package kd.fi.bcm.business.check.entrydetail;

import java.io.Serializable;

/**
 * One member range set on a check-template line (bcm_checktmplentrydetail): the line's sign (accounttree, company,
 * dim1...dim6, audittrail, or elimcompany, elimdim1... for the elimination dimensions), the member of that sign's
 * tree and its range (RangeEnum value; 10 = the member alone).
 */
public class CheckTmplEntryDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sign;
    private final Long memberTreeId;
    private final String number;
    private final int scope;

    public CheckTmplEntryDetail(String sign, Long memberTreeId, String number, int scope) {
        this.sign = sign;
        this.memberTreeId = memberTreeId;
        this.number = number;
        this.scope = scope;
    }

    public String getSign() {
        return sign;
    }

    public Long getMemberTreeId() {
        return memberTreeId;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }
}
