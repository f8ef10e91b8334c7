package kd.fi.bcm.business.invest.model;

/**
 * A share case of a model (bcm_invsharecase): a named set of shareholding relations.
 */
public class InvShareCase {

    private final long id;
    private final String number;

    public InvShareCase(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
