// Stands in for the host platform: error codes for messages.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {

    private ErrorCodeUtils() {
    }

    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("systemError", message);
    }
}
