package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The pool of organization-relation process members: the preset processes (members of the Process dimension
 * flagged {@code parentchild}) whose data belongs to a parent-child pair of organizations rather than to one
 * organization, so that their entity member is written as {@code parent_child}.
 */
public class OrgRelaProcessMembPool {

    private static final Set<String> POOL = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "TARPT", "TADJ", "TRpt")));

    private OrgRelaProcessMembPool() {
    }

    /** The process numbers of the pool. */
    public static Set<String> getRelaProcessMembPool() {
        return POOL;
    }

    /** Whether a process number belongs to the pool. */
    public static boolean isRelaProcess(String processNumber) {
        return processNumber != null && POOL.contains(processNumber);
    }
}
