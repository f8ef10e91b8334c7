package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

/**
 * A line of an equity paper template as {@link InvTemplate} carries it.
 */
public class InvSheetEntry implements Serializable {

    private static final long serialVersionUID = 1L;
}
