/*
 * Carries an operation log's operation name: the translatable name text held by the parent bridge,
 * together with an operation key kept as given.
 */
package kd.fi.bcm.common.oplog;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 操作日志的操作名称：可翻译的名称文本，以及操作标识。
 */
public class OpNameMultiLangEnumBridge extends MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    private final String opKey;

    public OpNameMultiLangEnumBridge(String description, String resourceID, String systemType, String opKey) {
        super(description, resourceID, systemType);
        this.opKey = opKey;
    }

    public String getOpKey() {
        return opKey;
    }
}
