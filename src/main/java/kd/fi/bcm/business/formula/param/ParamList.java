package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;

/**
 * The parameters of one formula function, in the order they are written.
 */
public class ParamList extends ArrayList<ParamItem> {

    private static final long serialVersionUID = 1L;
}
