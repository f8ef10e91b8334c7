// Stands in for the host platform: the outcome of an operation on a batch of objects.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String message;
    private int billCount;

    /** Keys of the objects the operation succeeded on. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** Succeeded when no message of level Error was added. */
    public boolean isSuccess() {
        for (OperateErrorInfo info : allErrorInfo) {
            if (info.getErrorLevel() == null || "Error".equals(info.getErrorLevel())) {
                return false;
            }
        }
        return true;
    }

    /** The operation's message; without one, the messages of its errors, one a line. */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo info : allErrorInfo) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(info.getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }
}
