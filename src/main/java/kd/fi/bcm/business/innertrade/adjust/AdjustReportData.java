/*
 * Holds one entry to generate as plain mutable state: the setting is fixed at construction, and
 * every other field, the entry amounts list included, stays null until its setter runs, with no
 * checks on what is set. Member values are kept as strings, while the setting's own entries carry
 * member ids next to numbers and types. The nested Entry pairs one setting entry with a debit and
 * a credit amount that both start at zero, so a side never set reads as zero rather than null.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.innertrade.model.IntrRow;

/**
 * One elimination entry to generate from one inner-trade row by one setting: the row, the selling and buying orgs,
 * the row's members of the entry dimensions, and per setting entry the amount taken from the row.
 */
public class AdjustReportData {

    /**
     * Fixed for the life of the object; only the remaining fields change.
     */
    private final AdjustTmplSetting tmplSetting;
    private IntrRow row;
    /**
     * Kept apart from row, whose own id is reachable through getRow().getId(); the two are set
     * independently.
     */
    private Long reportRowId;
    /**
     * Selling and buying orgs are each kept as id and number, set by separate calls, so nothing
     * keeps a pair in step.
     */
    private Long salerOrgId;
    private String salerOrgNumber;
    private Long buyerOrgId;
    private String buyerOrgNumber;
    private String adjname;
    /**
     * Members of the entry dimensions as strings, one per dimension, matching the account,
     * audittrail, dim1 to dim6, datasort, multigaap and changetype groups of
     * AdjustTmplSetting.Entry.
     */
    private String account;
    private String audittrail;
    private String dim1;
    private String dim2;
    private String dim3;
    private String dim4;
    private String dim5;
    private String dim6;
    private String datasort;
    private String multigaap;
    private String changetype;
    /**
     * Stored as passed, not copied, so changes to the caller's list show here; null until
     * setEntries.
     */
    private List<Entry> entries;

    public AdjustReportData(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    public AdjustTmplSetting getTmplSetting() {
        return tmplSetting;
    }

    public IntrRow getRow() {
        return row;
    }

    public void setRow(IntrRow row) {
        this.row = row;
    }

    public Long getReportRowId() {
        return reportRowId;
    }

    public void setReportRowId(Long reportRowId) {
        this.reportRowId = reportRowId;
    }

    public Long getSalerOrgId() {
        return salerOrgId;
    }

    public void setSalerOrgId(Long salerOrgId) {
        this.salerOrgId = salerOrgId;
    }

    public String getSalerOrgNumber() {
        return salerOrgNumber;
    }

    public void setSalerOrgNumber(String salerOrgNumber) {
        this.salerOrgNumber = salerOrgNumber;
    }

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgNumber() {
        return buyerOrgNumber;
    }

    public void setBuyerOrgNumber(String buyerOrgNumber) {
        this.buyerOrgNumber = buyerOrgNumber;
    }

    public String getAdjname() {
        return adjname;
    }

    public void setAdjname(String adjname) {
        this.adjname = adjname;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public String getDim1() {
        return dim1;
    }

    public void setDim1(String dim1) {
        this.dim1 = dim1;
    }

    public String getDim2() {
        return dim2;
    }

    public void setDim2(String dim2) {
        this.dim2 = dim2;
    }

    public String getDim3() {
        return dim3;
    }

    public void setDim3(String dim3) {
        this.dim3 = dim3;
    }

    public String getDim4() {
        return dim4;
    }

    public void setDim4(String dim4) {
        this.dim4 = dim4;
    }

    public String getDim5() {
        return dim5;
    }

    public void setDim5(String dim5) {
        this.dim5 = dim5;
    }

    public String getDim6() {
        return dim6;
    }

    public void setDim6(String dim6) {
        this.dim6 = dim6;
    }

    public String getDatasort() {
        return datasort;
    }

    public void setDatasort(String datasort) {
        this.datasort = datasort;
    }

    public String getMultigaap() {
        return multigaap;
    }

    public void setMultigaap(String multigaap) {
        this.multigaap = multigaap;
    }

    public String getChangetype() {
        return changetype;
    }

    public void setChangetype(String changetype) {
        this.changetype = changetype;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    /** The amount of one setting entry: on its debit or its credit side. */
    public static class Entry {

        /**
         * Fixed link to the setting entry whose amount this object carries.
         */
        private final AdjustTmplSetting.Entry tmplSettingEntry;
        /**
         * Both sides start at zero so sums work on an entry whose side is never set; passing null
         * to a setter replaces the zero with null.
         */
        private BigDecimal debitAmount = BigDecimal.ZERO;
        private BigDecimal creditAmount = BigDecimal.ZERO;

        public Entry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }

        public AdjustTmplSetting.Entry getTmplSettingEntry() {
            return tmplSettingEntry;
        }

        public BigDecimal getDebitAmount() {
            return debitAmount;
        }

        public void setDebitAmount(BigDecimal debitAmount) {
            this.debitAmount = debitAmount;
        }

        public BigDecimal getCreditAmount() {
            return creditAmount;
        }

        public void setCreditAmount(BigDecimal creditAmount) {
            this.creditAmount = creditAmount;
        }
    }
}
