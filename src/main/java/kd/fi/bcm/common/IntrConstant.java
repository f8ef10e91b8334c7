package kd.fi.bcm.common;

/**
 * Constants of the inner-trade (intercompany) report data.
 */
public class IntrConstant {

    /** Key of a trade row's data holding the number of the reporting (selling) organization. */
    public static final String FIELD_ORG_NUMBER = "org.number";

    /** Key of a trade row's data holding the number of the counterparty (buying) organization. */
    public static final String FIELD_IC_NUMBER = "ic.number";

    private IntrConstant() {
    }
}
