package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * A row of extended data read by a rule script.
 */
public class ExtendRow extends EDRow {

    private static final long serialVersionUID = 1L;

    public ExtendRow(EDResultSetMetaData metaData) {
        super(metaData);
    }
}
