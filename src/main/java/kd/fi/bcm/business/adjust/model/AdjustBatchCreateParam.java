/*
 * Carries a batch generation's choices as one serializable value: two flags pick the kinds of
 * entries to make, three pick the sources, and two id sets narrow them. Every field is final and
 * set only by the constructor.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What a batch generation of automatic entries makes: eliminations and/or adjustments, from which
 * sources (common papers, equity elimination templates, equity sheet papers), limited to the
 * templates given (none given: every template assigned).
 */
public class AdjustBatchCreateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean createElim;
    private final boolean createAdjust;
    private final boolean commonPaperSelected;
    private final boolean investTempSelected;
    private final boolean invSheetPaperSelected;
    private final Set<Long> commonPaperIds;
    private final Set<Long> investedTemplateIds;

    public AdjustBatchCreateParam(boolean createElim, boolean createAdjust, boolean commonPaperSelected, boolean investTempSelected,
                                  boolean invSheetPaperSelected, Set<Long> commonPaperIds, Set<Long> investedTemplateIds) {
        this.createElim = createElim;
        this.createAdjust = createAdjust;
        this.commonPaperSelected = commonPaperSelected;
        this.investTempSelected = investTempSelected;
        this.invSheetPaperSelected = invSheetPaperSelected;
        // A null set becomes a new empty set, so the getters never return null and a null set
        // reads the same as an empty one. A given set is kept as passed, not copied.
        this.commonPaperIds = commonPaperIds == null ? new HashSet<>() : commonPaperIds;
        this.investedTemplateIds = investedTemplateIds == null ? new HashSet<>() : investedTemplateIds;
    }

    public boolean isCreateElim() {
        return createElim;
    }

    public boolean isCreateAdjust() {
        return createAdjust;
    }

    public boolean isCommonPaperSelected() {
        return commonPaperSelected;
    }

    public boolean isInvestTempSelected() {
        return investTempSelected;
    }

    public boolean isInvSheetPaperSelected() {
        return invSheetPaperSelected;
    }

    /**
     * Returns the held set itself, so changes made through it are seen by every holder of this
     * object.
     */
    public Set<Long> getCommonPaperIds() {
        return commonPaperIds;
    }

    public Set<Long> getInvestedTemplateIds() {
        return investedTemplateIds;
    }
}
