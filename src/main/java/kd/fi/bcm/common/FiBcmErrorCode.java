package kd.fi.bcm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the consolidation module with their message templates; the arguments of the exception that
 * carries the code fill the template's placeholders.
 */
public class FiBcmErrorCode {

    private static final Map<String, String> MESSAGES = new HashMap<>(8);

    static {
        MESSAGES.put("fi.bcm.scriptfunctionParameterError", ResManager.loadKDString("函数%1$s的参数%2$s不正确，请检查。",
                "FiBcmErrorCode_0", "fi-bcm-business", new Object[0]));
        MESSAGES.put("fi.bcm.scriptfunctionInternalError", ResManager.loadKDString("函数%s的内部参数只能为true或false。",
                "FiBcmErrorCode_1", "fi-bcm-business", new Object[0]));
        MESSAGES.put("fi.bcm.scriptfunctionSolutionError", ResManager.loadKDString("函数%s指定的方案不存在。",
                "FiBcmErrorCode_2", "fi-bcm-business", new Object[0]));
    }

    private FiBcmErrorCode() {
    }

    /**
     * The error code with its message template; a code without a template carries the code itself as message.
     */
    public static ErrorCode create(String code) {
        return new ErrorCode(code, MESSAGES.getOrDefault(code, code));
    }
}
