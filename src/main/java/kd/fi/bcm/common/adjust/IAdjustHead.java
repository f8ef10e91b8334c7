package kd.fi.bcm.common.adjust;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

/**
 * An adjustment head being built (bcm_rptadjust) with its rows. The common (page) members of the head are given by
 * dimension and apply to every row created afterwards; the spread dimensions are those laid out on the rows.
 */
public interface IAdjustHead {

    /** The head's key, given when it is created. */
    long getId();

    /** The head as the object to save. */
    Object getData();

    /** The number of the head's process (its common Process member); empty when none is set. */
    String getProcess();

    /** The rows made so far, in order; removing a row here drops it from the head. */
    List<IAdjustEntry> getEntrys();

    /** Makes a new row of the group, filled with the head's model, scenario, year, period and common members. */
    IAdjustEntry newEntry(String groupNum);

    /** The head and its rows as the objects to save. */
    Pair<DynamicObject, Collection<DynamicObject>> genDynamic();

    Object get(String property);

    void set(String property, Object value);

    void setName(String name);

    void setDescription(String description);

    void setStatus(RptAdjustStatusEnum status);

    void setLinkcreatetype(AdjustLinkCreateEnum linkCreateType);

    void setBussnesstype(BusinessTypeEnum businessType);

    void setJournaltype(JournalTypeEnum journalType);

    void setBalancetype(BalanceTypeEnum balanceType);

    void setSourceType(ElimRptAdjSourceTypeEnum sourceType);

    /** Sets the head's org, which is also the org it belongs to. */
    void setEntity(Long entityId);

    /** Sets the currency amounts were entered in before conversion (an id, as number or text). */
    void setCvtBeforeCurrency(Object currencyId);

    /** Sets whether the head holds rows in several currencies. */
    void isMultiplecurrency(boolean multipleCurrency);

    /** Adds a common (page) member of the head: every row made afterwards gets it in the dimension's field. */
    void addCommonPageMemberDim(long dimensionId, Long memberId, int seq);

    /** Adds a dimension laid out on the rows. */
    void addSpreadMemberDim(long dimensionId, int seq);
}
