/*
 * Member-tree node for accounts whose entity name is fixed to bcm_accountmembertree, so asking for
 * it never looks up the dimension.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 科目成员树节点。
 */
public class AccountMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;

    public AccountMemTree() {
    }

    public AccountMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    @Override
    public String getDynaEntityname() {
        return "bcm_accountmembertree";
    }
}
