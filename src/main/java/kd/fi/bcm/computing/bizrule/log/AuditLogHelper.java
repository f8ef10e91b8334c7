package kd.fi.bcm.computing.bizrule.log;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Audit trail of the objects rule scripts work through: each one handed to a script is recorded with
 * the arguments it was built with, so what a rule run created can be traced in the log.
 */
public class AuditLogHelper {

    private static final Log LOG = LogFactory.getLog(AuditLogHelper.class);

    private AuditLogHelper() {
    }

    /**
     * Records the creation of target (built with the given argument types and values; both null for the
     * no-argument form) and gives back the object the script works on.
     */
    public static Object proxyWithAuditEvent(Object target, Class<?>[] argTypes, Object[] args) {
        LOG.info("bizrule audit: " + target.getClass().getName() + " created with "
                + (argTypes == null ? "[]" : Arrays.toString(argTypes)) + " " + (args == null ? "[]" : Arrays.toString(args)));
        return target;
    }
}
