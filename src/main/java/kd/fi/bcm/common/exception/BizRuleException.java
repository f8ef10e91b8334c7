package kd.fi.bcm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A business rule script was called wrongly or cannot be carried out; the message is shown to the
 * user who runs the rule.
 */
public class BizRuleException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public BizRuleException(String message) {
        super(message);
    }

    public BizRuleException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
