package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.model.key.CheckTmpl;

/**
 * A reconciliation document whose groups are balanced one at a time by {@link #diffProcess}.
 */
public interface IDiff {

    boolean isSingleDC();

    void setSingleDC(boolean isSingleDC);

    CheckTmpl getTmpl();

    void setDiffMode(int diffMode);

    Long getModelid();

    BigDecimal getDifference();

    void setDifference(BigDecimal difference);

    BigDecimal getDifference2();

    void setDifference2(BigDecimal difference2);

    List<? extends IDiffEntry> getEntries();

    /** Difference mode per group, read by mode 4 (by difference item). */
    void setGroupDiffMap(Map<String, Integer> groupDiffMap);

    /** Difference-item options per group (diffmethod, diffitem, dc...), read by mode 4. */
    void setParamMap(Map<String, Map<String, String>> paramMap);

    /** Works out the document's type from the types of its groups. */
    void dealRecordTypeEnum();

    /**
     * Balances one group.
     *
     * @param groupKey the group
     * @param abSum own-side total of the group
     * @param baSum opposite-side total of the group
     * @param diffMode difference mode (DiffModeEnum value)
     * @param diffMethod distribution method (DiffMethodEnum value)
     */
    void diffProcess(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, int diffMethod);
}
