package kd.fi.bcm.business.tree.dimension;

import java.io.Serializable;

/**
 * An org of the tree a batch runs over, by its member id.
 */
public class OrgTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    public OrgTreeNode(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
