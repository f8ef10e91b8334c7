package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.DynUtils;

/**
 * An adjustment entry row ({@code bcm_rptadjustdata}) as the debit-credit balance check sees it:
 * its group number, organization, row type, default-currency flag and amounts.
 */
public class AdjustDataCheckBM implements IAdjustDataModel, Serializable {

    private static final long serialVersionUID = 1L;

    private final String groumnum;
    private final long entity;
    private final String entryrowtype;
    private final boolean defaultcurrency;
    private final BigDecimal debit;
    private final BigDecimal credit;
    private final BigDecimal cvtbeforedebit;
    private final BigDecimal cvtbeforecredit;

    /** Reads the row's groupnum, entity, entryrowtype, isdefaultcurrency, debit, credit, cvtbeforedebit and cvtbeforecredit. */
    public AdjustDataCheckBM(DynamicObject row) {
        this.groumnum = row.getString("groupnum");
        this.entity = DynUtils.getBaseId(row, "entity");
        this.entryrowtype = row.getString("entryrowtype");
        this.defaultcurrency = row.getBoolean("isdefaultcurrency");
        this.debit = row.getBigDecimal("debit");
        this.credit = row.getBigDecimal("credit");
        this.cvtbeforedebit = row.getBigDecimal("cvtbeforedebit");
        this.cvtbeforecredit = row.getBigDecimal("cvtbeforecredit");
    }

    /** The group number of the row, the key of balance type 1. */
    public String getGroumnum() {
        return groumnum;
    }

    /** The organization of the row, the key of the balance types other than 1 and 2. */
    public long getEntity() {
        return entity;
    }

    @Override
    public BigDecimal getDebit() {
        return debit;
    }

    @Override
    public BigDecimal getCredit() {
        return credit;
    }

    @Override
    public BigDecimal getCvtbeforedebit() {
        return cvtbeforedebit;
    }

    @Override
    public BigDecimal getCvtbeforecredit() {
        return cvtbeforecredit;
    }

    @Override
    public String getEntryrowtype() {
        return entryrowtype;
    }

    @Override
    public boolean isdefaultcurrency() {
        return defaultcurrency;
    }
}
