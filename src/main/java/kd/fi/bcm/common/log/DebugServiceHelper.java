package kd.fi.bcm.common.log;

/**
 * Debug switches of the product, set as JVM system properties:
 * {@code -Dfi.bcm.debug=true} turns on the debug mode (extra tip lines in calculation logs),
 * {@code -Dfi.bcm.debug.invelim=true} the debug mode of elimination generation (entries are
 * generated even when every line is zero). Both are off by default.
 */
public class DebugServiceHelper {

    public static final String DEBUG_MODEL = "fi.bcm.debug";

    public static final String DEBUG_INVELIM = "fi.bcm.debug.invelim";

    private DebugServiceHelper() {
    }

    public static boolean isDebugModel() {
        return Boolean.getBoolean(DEBUG_MODEL);
    }

    public static boolean isDebugInvElim() {
        return Boolean.getBoolean(DEBUG_INVELIM);
    }
}
