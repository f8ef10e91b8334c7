/*
 * Carries an operation log description: the translatable template text held by the parent bridge,
 * plus the text arguments that fill it. The static helpers build those argument arrays from
 * strings or from any objects.
 */
package kd.fi.bcm.common.oplog;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 操作日志的操作描述：可翻译的描述模板（String.format 格式），以及填入模板的参数。
 */
public class OPDescMultiLangEnumBridge extends MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    private final String[] args;

    /**
     * @param args 模板参数，可为 null（描述原样使用）
     */
    public OPDescMultiLangEnumBridge(String description, String resourceID, String systemType, String[] args) {
        super(description, resourceID, systemType);
        // The array is stored as given, not copied, so the caller's later changes to it show
        // through here.
        this.args = args;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * 把文本参数收成模板参数数组。
     */
    public static String[] genBridgeArgs(String... args) {
        // Returns the varargs array itself, so a call with no arguments gives an empty array, not
        // null.
        return args;
    }

    /**
     * 把任意参数转成文本参数数组，null 转成 "null"。
     */
    public static String[] genObjectBridgeArgs(Object[] args) {
        if (args == null) {
            return null;
        }
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = String.valueOf(args[i]);
        }
        return result;
    }
}
