package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * A row of an adjustment being built (bcm_rptadjustdata). Dimension members are set by id; setting the debit or the
 * credit also sets the row's amount (debit - credit).
 */
public interface IAdjustEntry {

    /** The group the row belongs to within its head (e.g. G1). */
    String getGroupNum();

    Object get(String property);

    void set(String property, Object value);

    /** The row as the object to save. */
    DynamicObject genDynamic();

    long getEntity();

    void setEntity(Long entityId);

    void setMerge(Long mergeId);

    long getCurrencyId();

    void setCurrencyId(Long currencyId);

    long getProcessId();

    void setAudittrailId(Long audittrailId);

    void setMyCompanyId(Long myCompanyId);

    void setInternalCompanyId(Long internalCompanyId);

    void setAccountId(Long accountId);

    void setChangeTypeId(Long changeTypeId);

    void setMultigaapId(Long multigaapId);

    void setDataSort(Long dataSortId);

    void setDim1(Long memberId);

    void setDim2(Long memberId);

    void setDim3(Long memberId);

    void setDim4(Long memberId);

    void setDim5(Long memberId);

    void setDim6(Long memberId);

    void setDescription(String description);

    void setEntrySource(EntrySourceEnum entrySource);

    void setDebit(BigDecimal debit);

    void setCredit(BigDecimal credit);
}
