/*
 * Serializable node for a dimension member carrying its own fields plus a link to its parent and a
 * list of children, so a member tree can be passed on as one object graph.
 */
package kd.fi.bcm.business.disclosure.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension member as the disclosure side hands it out: the member's own data with its parent and children.
 */
public class BCMMemberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private int dSeq;
    private int level;
    private boolean leaf;
    private boolean share;
    /**
     * Parent and children are set separately and nothing keeps them in step; since the parent link
     * is serialized too, serializing any node writes the tree above it as well.
     */
    private BCMMemberTreeNode parent;
    /**
     * Starts empty rather than null, and getChildren returns this live list, so callers add
     * children to it directly.
     */
    private List<BCMMemberTreeNode> children = new ArrayList<>();

    /**
     * Unlike the int and boolean fields, which default to 0 and false, the id stays null until
     * set.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public BCMMemberTreeNode getParent() {
        return parent;
    }

    public void setParent(BCMMemberTreeNode parent) {
        this.parent = parent;
    }

    public List<BCMMemberTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<BCMMemberTreeNode> children) {
        this.children = children;
    }
}
