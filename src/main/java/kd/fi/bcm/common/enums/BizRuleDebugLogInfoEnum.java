package kd.fi.bcm.common.enums;

/**
 * Level of a business-rule debug line; LOG lines are what a script wrote with its log call.
 */
public enum BizRuleDebugLogInfoEnum {

    /** 脚本日志 */
    LOG
}
