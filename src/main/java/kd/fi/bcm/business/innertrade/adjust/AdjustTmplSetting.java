/*
 * A plain mutable holder for one setting head and its entries, filled field by field through
 * setters with no validation, so every object field stays null, linkageType 0 and bn false until
 * set. The entries sit in a Set whose implementation the caller supplies; Entry does not override
 * equals or hashCode, so two entries with the same values are both kept, and order comes from the
 * set or from seq. Each dimension of an entry is carried as three fields, an id, a number and a
 * class type, and isLinkDim on the type tells which of the two readings the dimension uses.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.Set;

/**
 * An elimination-entry setting of an inner-trade template (bcm_adjsetting) as the generation uses it: the head
 * (business type it applies to, journal type, process, catalog, linkage) and its entries, each naming per dimension
 * either a member (type "1") or the trade column the member is read from (type "2"), the debit or credit trade
 * column of its amount, or Bn() for the balancing entry.
 */
public class AdjustTmplSetting {

    /** Class type of a dimension of an entry whose member is read from a trade column. */
    public static final String LINK_DIM = "2";

    /**
     * Identity of the setting record, separate from the ids of its entries.
     */
    private Long id;
    private Long modelId;
    /**
     * Template kept twice, as id and as number, set by separate calls, so nothing keeps the two in
     * step.
     */
    private Long templateId;
    private String templateNumber;
    private Long scenarioId;
    /**
     * Status kept as the raw string; no set of allowed values is checked here.
     */
    private String status;
    /**
     * Number and name of the setting as set; nothing here checks them for uniqueness.
     */
    private String number;
    private String name;
    /**
     * Business type and journal type are kept as strings exactly as set; nothing in this class
     * compares them with a row.
     */
    private String businessType;
    private String journalType;
    private Long processId;
    private String description;
    /**
     * Year, period, merge org and currency are kept on the setting itself, as ids, next to the
     * template identity.
     */
    private Long yearId;
    private Long periodId;
    private Long mergeOrgId;
    private Long currencyId;
    /**
     * Primitive int, so an unset linkage type reads 0 rather than null; the codes it takes are not
     * defined in this class.
     */
    private int linkageType;
    /**
     * Head-level ids for catalog, audit trail, data sort and multigaap, each null until set.
     */
    private Long adjustCatalogId;
    private Long audittrailId;
    private Long datasortId;
    private Long multigaapId;
    /**
     * Kept as passed, not copied: getEntryCol returns the same set, so adding or removing through
     * it changes this setting.
     */
    private Set<Entry> entryCol;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public int getLinkageType() {
        return linkageType;
    }

    /**
     * Takes any int; no range is checked here.
     */
    public void setLinkageType(int linkageType) {
        this.linkageType = linkageType;
    }

    public Long getAdjustCatalogId() {
        return adjustCatalogId;
    }

    public void setAdjustCatalogId(Long adjustCatalogId) {
        this.adjustCatalogId = adjustCatalogId;
    }

    public Long getAudittrailId() {
        return audittrailId;
    }

    public void setAudittrailId(Long audittrailId) {
        this.audittrailId = audittrailId;
    }

    public void setDatasortId(Long datasortId) {
        this.datasortId = datasortId;
    }

    public void setMultigaapId(Long multigaapId) {
        this.multigaapId = multigaapId;
    }

    public Set<Entry> getEntryCol() {
        return entryCol;
    }

    /**
     * Replaces the whole collection; null is accepted and getEntryCol then returns null.
     */
    public void setEntryCol(Set<Entry> entryCol) {
        this.entryCol = entryCol;
    }

    /**
     * One line of the setting: per dimension an id, a number and a class type, plus the org
     * strings, the debit and credit columns, the balancing flag, a set of field ids and a sequence
     * number.
     */
    public static class Entry {

        private Long id;
        /**
         * Account as id, number and class type; isLinkDim(getAccountType()) decides which reading
         * applies, and the same triple repeats for audit trail, dim1 to dim6, data sort, multigaap
         * and change type.
         */
        private Long account;
        private String accountNum;
        private String accountType;
        private Long audittrail;
        private String audittrailNum;
        private String audittrailType;
        /**
         * dim1 to dim6 follow one pattern; AdjustReportData has a string field of the same name
         * for each.
         */
        private Long dim1;
        private String dim1Num;
        private String dim1Type;
        private Long dim2;
        private String dim2Num;
        private String dim2Type;
        private Long dim3;
        private String dim3Num;
        private String dim3Type;
        private Long dim4;
        private String dim4Num;
        private String dim4Type;
        private Long dim5;
        private String dim5Num;
        private String dim5Type;
        private Long dim6;
        private String dim6Num;
        private String dim6Type;
        /**
         * Data sort and multigaap appear both on the head, as ids, and on each entry as full
         * triples; this class does not relate the two.
         */
        private Long datasort;
        private String datasortNum;
        private String datasortType;
        private Long multigaap;
        private String multigaapNum;
        private String multigaapType;
        private Long changetype;
        private String changetypeNum;
        private String changetypeType;
        /**
         * entity, mycompany and opcompany are plain strings, with no id or type beside them,
         * unlike the dimension triples.
         */
        private String entity;
        private String mycompany;
        private String opcompany;
        /**
         * Debit and credit are each a column name string; both may be set or null, and nothing
         * here makes them exclusive.
         */
        private String debit;
        private String credit;
        /**
         * Primitive, so an entry is not the balancing one unless setBn(true) is called.
         */
        private boolean bn;
        /**
         * Set of field ids stored as passed; null, not empty, until set.
         */
        private Set<String> fieldIds;
        /**
         * Boxed, so an entry without a sequence has null here; since entries are kept in a Set,
         * seq is the only order an entry carries itself.
         */
        private Integer seq;

        /** Whether the dimension's member is read from the trade column the entry names. */
        public boolean isLinkDim(String classType) {
            // Constant first, so a null class type gives false rather than a NullPointerException;
            // any type other than exactly "2", such as "1" or " 2", is not a link.
            return LINK_DIM.equals(classType);
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getAccount() {
            return account;
        }

        public void setAccount(Long account) {
            this.account = account;
        }

        public String getAccountNum() {
            return accountNum;
        }

        public void setAccountNum(String accountNum) {
            this.accountNum = accountNum;
        }

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public Long getAudittrail() {
            return audittrail;
        }

        public void setAudittrail(Long audittrail) {
            this.audittrail = audittrail;
        }

        public String getAudittrailNum() {
            return audittrailNum;
        }

        public void setAudittrailNum(String audittrailNum) {
            this.audittrailNum = audittrailNum;
        }

        public String getAudittrailType() {
            return audittrailType;
        }

        public void setAudittrailType(String audittrailType) {
            this.audittrailType = audittrailType;
        }

        public Long getDim1() {
            return dim1;
        }

        public void setDim1(Long dim1) {
            this.dim1 = dim1;
        }

        public String getDim1Num() {
            return dim1Num;
        }

        public void setDim1Num(String dim1Num) {
            this.dim1Num = dim1Num;
        }

        public String getDim1Type() {
            return dim1Type;
        }

        public void setDim1Type(String dim1Type) {
            this.dim1Type = dim1Type;
        }

        public Long getDim2() {
            return dim2;
        }

        public void setDim2(Long dim2) {
            this.dim2 = dim2;
        }

        public String getDim2Num() {
            return dim2Num;
        }

        public void setDim2Num(String dim2Num) {
            this.dim2Num = dim2Num;
        }

        public String getDim2Type() {
            return dim2Type;
        }

        public void setDim2Type(String dim2Type) {
            this.dim2Type = dim2Type;
        }

        public Long getDim3() {
            return dim3;
        }

        public void setDim3(Long dim3) {
            this.dim3 = dim3;
        }

        public String getDim3Num() {
            return dim3Num;
        }

        public void setDim3Num(String dim3Num) {
            this.dim3Num = dim3Num;
        }

        public String getDim3Type() {
            return dim3Type;
        }

        public void setDim3Type(String dim3Type) {
            this.dim3Type = dim3Type;
        }

        public Long getDim4() {
            return dim4;
        }

        public void setDim4(Long dim4) {
            this.dim4 = dim4;
        }

        public String getDim4Num() {
            return dim4Num;
        }

        public void setDim4Num(String dim4Num) {
            this.dim4Num = dim4Num;
        }

        public String getDim4Type() {
            return dim4Type;
        }

        public void setDim4Type(String dim4Type) {
            this.dim4Type = dim4Type;
        }

        public Long getDim5() {
            return dim5;
        }

        public void setDim5(Long dim5) {
            this.dim5 = dim5;
        }

        public String getDim5Num() {
            return dim5Num;
        }

        public void setDim5Num(String dim5Num) {
            this.dim5Num = dim5Num;
        }

        public String getDim5Type() {
            return dim5Type;
        }

        public void setDim5Type(String dim5Type) {
            this.dim5Type = dim5Type;
        }

        public Long getDim6() {
            return dim6;
        }

        public void setDim6(Long dim6) {
            this.dim6 = dim6;
        }

        public String getDim6Num() {
            return dim6Num;
        }

        public void setDim6Num(String dim6Num) {
            this.dim6Num = dim6Num;
        }

        public String getDim6Type() {
            return dim6Type;
        }

        public void setDim6Type(String dim6Type) {
            this.dim6Type = dim6Type;
        }

        public Long getDatasort() {
            return datasort;
        }

        public void setDatasort(Long datasort) {
            this.datasort = datasort;
        }

        public String getDatasortNum() {
            return datasortNum;
        }

        public void setDatasortNum(String datasortNum) {
            this.datasortNum = datasortNum;
        }

        public String getDatasortType() {
            return datasortType;
        }

        public void setDatasortType(String datasortType) {
            this.datasortType = datasortType;
        }

        public Long getMultigaap() {
            return multigaap;
        }

        public void setMultigaap(Long multigaap) {
            this.multigaap = multigaap;
        }

        public String getMultigaapNum() {
            return multigaapNum;
        }

        public void setMultigaapNum(String multigaapNum) {
            this.multigaapNum = multigaapNum;
        }

        public String getMultigaapType() {
            return multigaapType;
        }

        public void setMultigaapType(String multigaapType) {
            this.multigaapType = multigaapType;
        }

        public Long getChangetype() {
            return changetype;
        }

        public void setChangetype(Long changetype) {
            this.changetype = changetype;
        }

        public String getChangetypeNum() {
            return changetypeNum;
        }

        public void setChangetypeNum(String changetypeNum) {
            this.changetypeNum = changetypeNum;
        }

        public String getChangetypeType() {
            return changetypeType;
        }

        public void setChangetypeType(String changetypeType) {
            this.changetypeType = changetypeType;
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public String getMycompany() {
            return mycompany;
        }

        public void setMycompany(String mycompany) {
            this.mycompany = mycompany;
        }

        public String getOpcompany() {
            return opcompany;
        }

        public void setOpcompany(String opcompany) {
            this.opcompany = opcompany;
        }

        public String getDebit() {
            return debit;
        }

        /**
         * Any string is kept as is; no check ties it to a column of the table.
         */
        public void setDebit(String debit) {
            this.debit = debit;
        }

        public String getCredit() {
            return credit;
        }

        public void setCredit(String credit) {
            this.credit = credit;
        }

        public boolean isBn() {
            return bn;
        }

        public void setBn(boolean bn) {
            this.bn = bn;
        }

        public Set<String> getFieldIds() {
            return fieldIds;
        }

        public void setFieldIds(Set<String> fieldIds) {
            this.fieldIds = fieldIds;
        }

        /**
         * May return null; unboxing it to int would then throw.
         */
        public Integer getSeq() {
            return seq;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }
    }
}
