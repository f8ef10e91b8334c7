package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * Reads extended data for a query.
 */
public interface IExtQueryService {

    /** The rows of the query, their values in the order of the columns of metaData. */
    EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo);

    /** The rows of the query as a data set. */
    DataSet queryNewDataSet(EdQueryComInfo edQueryComInfo);
}
