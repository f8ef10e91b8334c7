// Stands in for the host platform: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String message, Throwable t) {
                System.err.println("[" + level + "] " + name + ": " + message);
                if (t != null) {
                    System.err.println("    " + t);
                }
            }

            @Override
            public void info(String message) {
                out("INFO", message, null);
            }

            @Override
            public void warn(String message) {
                out("WARN", message, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                out("WARN", message, t);
            }

            // Debug messages are dropped here, and isDebugEnabled always reports false, whereas
            // the platform's logger writes debug output when its configured level allows it.
            @Override
            public void debug(String message) {
            }

            @Override
            public void error(String message) {
                out("ERROR", message, null);
            }

            @Override
            public void error(String message, Throwable t) {
                out("ERROR", message, t);
            }

            @Override
            public void error(Throwable t) {
                out("ERROR", String.valueOf(t.getMessage()), t);
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
