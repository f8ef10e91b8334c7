/*
 * Holds the integer options of one merge or calculation run as nine plain fields with getters and
 * setters; no value is checked and each stays 0 until set. mergeScope and mergeCondition apply to
 * the whole run, while the other seven fields each govern one step (rules, checks or
 * eliminations).
 */
package kd.fi.bcm.business.mergecontrol;

import java.io.Serializable;

/**
 * The options of a merge or calculation: scope 1 is all levels, condition 2 forces execution,
 * a step condition 1 skips the step.
 */
public class MergeCondition implements Serializable {

    /**
     * A fixed id keeps serialized instances readable as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unset it is 0, not the all-levels value 1.
     */
    private int mergeScope;
    /**
     * Unset it is 0, not the forcing value 2.
     */
    private int mergeCondition;
    /**
     * This and the six fields after it are step conditions: at the default 0 the step is not
     * skipped, since 1 is the skip value.
     */
    private int ecRuleCondition;
    private int pcRuleCondition;
    private int interCheckCondition;
    private int intrElimCondition;
    private int commonPaperElimCondition;
    private int invElimCondition;
    private int checkCondition;

    public int getMergeScope() {
        return mergeScope;
    }

    public void setMergeScope(int mergeScope) {
        this.mergeScope = mergeScope;
    }

    public int getMergeCondition() {
        return mergeCondition;
    }

    public void setMergeCondition(int mergeCondition) {
        this.mergeCondition = mergeCondition;
    }

    public int getEcRuleCondition() {
        return ecRuleCondition;
    }

    public void setEcRuleCondition(int ecRuleCondition) {
        this.ecRuleCondition = ecRuleCondition;
    }

    public int getPcRuleCondition() {
        return pcRuleCondition;
    }

    public void setPcRuleCondition(int pcRuleCondition) {
        this.pcRuleCondition = pcRuleCondition;
    }

    public int getInterCheckCondition() {
        return interCheckCondition;
    }

    public void setInterCheckCondition(int interCheckCondition) {
        this.interCheckCondition = interCheckCondition;
    }

    public int getIntrElimCondition() {
        return intrElimCondition;
    }

    public void setIntrElimCondition(int intrElimCondition) {
        this.intrElimCondition = intrElimCondition;
    }

    public int getCommonPaperElimCondition() {
        return commonPaperElimCondition;
    }

    public void setCommonPaperElimCondition(int commonPaperElimCondition) {
        this.commonPaperElimCondition = commonPaperElimCondition;
    }

    public int getInvElimCondition() {
        return invElimCondition;
    }

    public void setInvElimCondition(int invElimCondition) {
        this.invElimCondition = invElimCondition;
    }

    public int getCheckCondition() {
        return checkCondition;
    }

    public void setCheckCondition(int checkCondition) {
        this.checkCondition = checkCondition;
    }
}
