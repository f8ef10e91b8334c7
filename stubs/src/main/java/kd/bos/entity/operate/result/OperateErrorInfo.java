// Stands in for the host platform: one message of an operation, about one object (its key).
package kd.bos.entity.operate.result;

import java.io.Serializable;

/**
 * Holds one message's key, title, text and level; toString gives title, message and key, such as
 * "T: M (5)".
 */
public class OperateErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object pkValue;
    private String title;
    private String message;
    private String errorLevel;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + ": ") + message + (pkValue == null ? "" : " (" + pkValue + ")");
    }
}
