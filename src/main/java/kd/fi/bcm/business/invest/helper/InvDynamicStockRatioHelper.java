package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Helpers for the dynamic shareholding ratios of organizations.
 */
public class InvDynamicStockRatioHelper {

    private InvDynamicStockRatioHelper() {
    }

    /**
     * The organizations of the highest level number among the given ones, i.e. those deepest in
     * the tree, in the order given: of the common parents of some organizations that is the
     * nearest one. Empty for no organizations.
     */
    public static List<IDNumberTreeNode> findHighLevel(Collection<IDNumberTreeNode> nodes) {
        int level = Integer.MIN_VALUE;
        List<IDNumberTreeNode> out = new ArrayList<>(4);
        for (IDNumberTreeNode node : nodes) {
            if (node.getLevel() > level) {
                level = node.getLevel();
                out.clear();
            }
            if (node.getLevel() == level) {
                out.add(node);
            }
        }
        return out;
    }
}
