// Stands in for the host platform: the platform's runtime exception.
package kd.bos.exception;

/**
 * Text-only constructors wrap the message in an ErrorCode with an empty code; code-based ones
 * format the code's pattern with the arguments, and the first Throwable argument can serve as
 * cause.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(Throwable cause, String message) {
        super(message, cause);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args), cause(args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    private static String format(ErrorCode code, Object[] args) {
        String m = code == null ? "" : code.getMessage();
        if (m != null && args != null && args.length > 0 && m.contains("%")) {
            return String.format(m, args);
        }
        Throwable t = cause(args);
        return t != null && (m == null || m.isEmpty()) ? String.valueOf(t.getMessage()) : m;
    }

    private static Throwable cause(Object[] args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
