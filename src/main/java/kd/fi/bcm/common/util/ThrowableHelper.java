package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns throwables and thread stacks into text for logs and messages.
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The full stack trace of the throwable, causes included. */
    public static String toString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String printError(Throwable t) {
        return toString(t);
    }

    /** The stack of the current thread. */
    public static String getThreadTrace() {
        StringBuilder sb = new StringBuilder(Thread.currentThread().getName());
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            sb.append("\n\tat ").append(e);
        }
        return sb.toString();
    }

    /** The deepest cause's class and message, then at most {@code lines} of its stack. */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int lines) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return describe(root, lines, false);
    }

    /** The throwable's class and message, then at most {@code lines} of its stack frames of kd.* code. */
    public static String generatekernelMessageInfo(Throwable t, int lines) {
        return describe(t, lines, true);
    }

    private static String describe(Throwable t, int lines, boolean kernelOnly) {
        StringBuilder sb = new StringBuilder(t.getClass().getName()).append(": ").append(t.getMessage());
        int n = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            if (n >= lines) {
                break;
            }
            if (kernelOnly && !e.getClassName().startsWith("kd.")) {
                continue;
            }
            sb.append("\n\tat ").append(e);
            n++;
        }
        return sb.toString();
    }
}
