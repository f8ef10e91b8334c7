/*
 * Carries the outcome of a check operation, built only through the three static factories over a
 * private constructor; the fields are final, so a result never changes after creation and a
 * failure always has null data.
 */
package kd.fi.bcm.business.check;

import java.io.Serializable;

/**
 * The outcome of a check operation: success or not, a message for the user and, optionally, data.
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String message;
    private final Object data;

    private CheckResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static CheckResult success(String message) {
        return new CheckResult(true, message, null);
    }

    public static CheckResult success(String message, Object data) {
        return new CheckResult(true, message, data);
    }

    public static CheckResult fail(String message) {
        return new CheckResult(false, message, null);
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        // Example: a failure with message m prints "fail: m"; the data's own text follows after a
        // space only when data is non-null.
        return (success ? "success: " : "fail: ") + message + (data == null ? "" : " " + data);
    }
}
