/*
 * Wraps one bcm_rptadjustdata object and reads and writes its fields directly, so every setter
 * changes the very object that genDynamic returns. Member references are written as ids, with a
 * null id stored as 0, and read back from the field's _id value. Setting debit or credit also
 * recomputes summoney as debit minus credit, from the side just given and the side already stored.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * A row of an adjustment being built, over its bcm_rptadjustdata object.
 */
public class AdjustEntryDyn implements IAdjustEntry {

    /**
     * The wrapped row; the head that made it keeps this wrapper among its rows, so changes made
     * here show in the head's built result.
     */
    private final DynamicObject data;

    public AdjustEntryDyn(DynamicObject data) {
        this.data = data;
    }

    @Override
    public String getGroupNum() {
        return data.getString("groupnum");
    }

    @Override
    public Object get(String property) {
        return data.get(property);
    }

    @Override
    public void set(String property, Object value) {
        data.set(property, value);
    }

    /**
     * The wrapped object itself, not a copy.
     */
    @Override
    public DynamicObject genDynamic() {
        return data;
    }

    /**
     * Reads the id from the reference's "<property>_id" value, e.g. refId("entity") reads
     * entity_id, converted to long by IDynamicObjectModel.toLong.
     */
    private long refId(String property) {
        return IDynamicObjectModel.toLong(data.get(property + "_id"));
    }

    /**
     * A null id is written as 0, the empty reference, rather than null.
     */
    private void setRef(String property, Long id) {
        data.set(property, id == null ? 0L : id);
    }

    @Override
    public long getEntity() {
        return refId("entity");
    }

    @Override
    public void setEntity(Long entityId) {
        setRef("entity", entityId);
    }

    @Override
    public void setMerge(Long mergeId) {
        setRef("merge", mergeId);
    }

    @Override
    public long getCurrencyId() {
        return refId("currency");
    }

    @Override
    public void setCurrencyId(Long currencyId) {
        setRef("currency", currencyId);
    }

    @Override
    public long getProcessId() {
        return refId("process");
    }

    @Override
    public void setAudittrailId(Long audittrailId) {
        setRef("audittrail", audittrailId);
    }

    @Override
    public void setMyCompanyId(Long myCompanyId) {
        setRef("mycompany", myCompanyId);
    }

    @Override
    public void setInternalCompanyId(Long internalCompanyId) {
        setRef("internalcompany", internalCompanyId);
    }

    @Override
    public void setAccountId(Long accountId) {
        setRef("account", accountId);
    }

    @Override
    public void setChangeTypeId(Long changeTypeId) {
        setRef("changetype", changeTypeId);
    }

    @Override
    public void setMultigaapId(Long multigaapId) {
        setRef("multigaap", multigaapId);
    }

    @Override
    public void setDataSort(Long dataSortId) {
        setRef("datasort", dataSortId);
    }

    @Override
    public void setDim1(Long memberId) {
        setRef("dim1", memberId);
    }

    @Override
    public void setDim2(Long memberId) {
        setRef("dim2", memberId);
    }

    @Override
    public void setDim3(Long memberId) {
        setRef("dim3", memberId);
    }

    @Override
    public void setDim4(Long memberId) {
        setRef("dim4", memberId);
    }

    @Override
    public void setDim5(Long memberId) {
        setRef("dim5", memberId);
    }

    @Override
    public void setDim6(Long memberId) {
        setRef("dim6", memberId);
    }

    @Override
    public void setDescription(String description) {
        data.set("description", description);
    }

    @Override
    public void setEntrySource(EntrySourceEnum entrySource) {
        // Stored as the enum's value in string form; a null source clears the field.
        data.set("entrysource", entrySource == null ? null : String.valueOf(entrySource.getValue()));
    }

    @Override
    public void setDebit(BigDecimal debit) {
        // A null debit is stored as zero, and handleSummoney also counts null as zero, so debit
        // null with a stored credit of 30 gives summoney -30.
        data.set("debit", debit == null ? BigDecimal.ZERO : debit);
        data.set("summoney", AdjustOperationUtils.handleSummoney(debit, data.getBigDecimal("credit")));
    }

    @Override
    public void setCredit(BigDecimal credit) {
        data.set("credit", credit == null ? BigDecimal.ZERO : credit);
        // Mirror of setDebit: with a stored debit of 100 and credit 40, summoney becomes 60.
        data.set("summoney", AdjustOperationUtils.handleSummoney(data.getBigDecimal("debit"), credit));
    }

    @Override
    public String toString() {
        return "AdjustEntryDyn" + data;
    }
}
