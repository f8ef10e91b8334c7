package kd.fi.bcm.common.log;

import java.io.Serializable;

import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;

/**
 * One line written while a business rule ran: its level and text. The lines of a rule are kept in
 * the thread cache under the rule's id.
 */
public class BizRuleDebugLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BizRuleDebugLogInfoEnum level;
    private final String info;

    public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        this.level = level;
        this.info = info;
    }

    public BizRuleDebugLogInfoEnum getLevel() {
        return level;
    }

    public String getInfo() {
        return info;
    }
}
