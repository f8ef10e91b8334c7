package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * An org of a merge run with the orgs of the run below it: its default currency (EC) and the currency its data is
 * consolidated in (its parent's currency).
 */
public class OrgNode {

    private final IDNumberTreeNode node;
    private final List<OrgNode> children = new ArrayList<>();

    public OrgNode(long modelId, long orgId) {
        this.node = MemberReader.findEntityMemberById(modelId, orgId);
    }

    public Long getId() {
        return node.getId();
    }

    public String getNumber() {
        return node.getNumber();
    }

    public String getName() {
        return node.getName();
    }

    public boolean isLeaf() {
        return node.isLeaf();
    }

    /** The org's default currency. */
    public String getEC() {
        return node.getCurrency();
    }

    /** The currency the org is consolidated in: its parent's currency, its own when the parent has none. */
    public String getCslCurrency() {
        IDNumberTreeNode parent = node.getParent();
        String pc = parent == null ? null : parent.getCurrency();
        return pc == null || pc.isEmpty() ? getEC() : pc;
    }

    public List<OrgNode> getChildren() {
        return children;
    }

    public void addChild(OrgNode child) {
        children.add(child);
    }
}
