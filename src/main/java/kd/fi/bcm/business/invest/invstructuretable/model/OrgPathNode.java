package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * The path of an organization up its tree.
 */
public class OrgPathNode {

    private OrgPathNode() {
    }

    /**
     * Adds the organization and every organization above it, up to the root, to the set and
     * returns the set.
     */
    public static Set<IDNumberTreeNode> initParentOrgsStatic(IDNumberTreeNode orgNode, Set<IDNumberTreeNode> parentOrgs) {
        for (IDNumberTreeNode node = orgNode; node != null && node != IDNumberTreeNode.NotFoundTreeNode; node = node.getParent()) {
            parentOrgs.add(node);
        }
        return parentOrgs;
    }
}
