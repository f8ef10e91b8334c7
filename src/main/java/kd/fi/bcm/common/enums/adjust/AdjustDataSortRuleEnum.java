package kd.fi.bcm.common.enums.adjust;

/**
 * 调整分录行的排序规则：重排分录行显示序号时按哪种规则排序。
 */
public enum AdjustDataSortRuleEnum {
    /**
     * 按分组号、组内序号排序。
     */
    GROUPSEQ_SORT
}
