package kd.fi.bcm.common;

import java.math.BigDecimal;

import kd.bos.db.DBRoute;

/**
 * Constants shared across the consolidation modules.
 */
public class BCMConstant {

    /** The route of the consolidation tables (t_bcm_*). */
    public static final DBRoute DBROUTE = DBRoute.of("bcm");

    public static final BigDecimal Zero = BigDecimal.ZERO;

    private BCMConstant() {
    }
}
