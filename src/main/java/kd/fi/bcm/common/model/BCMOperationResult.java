package kd.fi.bcm.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * The platform's operation result with what the consolidation operations add: the keys that succeeded and a
 * success message per item (e.g. per report).
 */
public class BCMOperationResult extends OperationResult {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> successMsgMap = new LinkedHashMap<>(16);

    /** Records a key the operation succeeded on. */
    public void addSuccessPkId(Object pkId) {
        getSuccessPkIds().add(pkId);
    }

    /** Records the success message of an item; a later message of the same item replaces the earlier one. */
    public void putSuccessMsgMap(String key, String message) {
        successMsgMap.put(key, message);
    }

    public Map<String, String> getSuccessMsgMap() {
        return successMsgMap;
    }
}
