package kd.fi.bcm.business.extdata.sql.exception;

/**
 * A query of extended data that cannot be run as asked.
 */
public class EDQueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EDQueryException(String message) {
        super(message);
    }
}
