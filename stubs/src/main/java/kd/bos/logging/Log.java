// Stands in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void debug(String message);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    /** The message with each "{}" replaced by the next argument, in order. */
    default void error(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        error(sb.append(format.substring(from)).toString());
    }

    boolean isDebugEnabled();
}
