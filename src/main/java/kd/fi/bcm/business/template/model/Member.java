package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A dimension member a template names, by id.
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
