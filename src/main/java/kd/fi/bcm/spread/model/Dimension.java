package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * A dimension as a spread grid names it: its number and its unique code, the entity of its member tree
 * (e.g. bcm_entitymembertree).
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String uqCode;

    public Dimension() {
    }

    public Dimension(String number, String uqCode) {
        this.number = number;
        this.uqCode = uqCode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUqCode() {
        return uqCode;
    }

    public void setUqCode(String uqCode) {
        this.uqCode = uqCode;
    }
}
