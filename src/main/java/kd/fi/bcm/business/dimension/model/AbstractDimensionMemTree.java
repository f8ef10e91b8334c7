/*
 * Holds one dimension member with its children as an in-memory tree that builders fill through the
 * setters before the nodes are turned into entity rows. The member entity of a node is resolved
 * from its dimension: a DynamicObject is read as is, anything else is taken as an id and the
 * dimension row is queried, and subclasses such as the account node may fix the name instead.
 * searchTree walks a tree parent before children, so when a number repeats the first node met in
 * that order is returned.
 */
package kd.fi.bcm.business.dimension.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 维度成员树节点：一个维度成员及其下级，尚未入库。
 * <p>
 * Every field but the children is a property of the member-tree entity of the same name, because
 * {@link IDimensionComponent#initToDyna()} copies the fields to the entity by name. A node gets its id when it is
 * made, so children can name their parent before anything is saved.
 */
public abstract class AbstractDimensionMemTree implements IDimensionComponent {

    private static final long serialVersionUID = 1L;

    protected long id;
    protected String number;
    protected String name;
    /** 体系 */
    protected DynamicObject model;
    /** 维度：bcm_dimension 的动态对象或 id */
    protected Object dimension;
    /** 上级成员 id，根为 0 */
    protected long parent;
    protected String longnumber;
    protected int level;
    /**
     * A new node counts as a leaf; adding to the children list does not change this flag, so
     * whoever attaches children must clear it.
     */
    protected boolean isleaf = true;
    /** 存储类型：1 标签，2 存储，3 共享，4 永不共享，5 动态计算 */
    protected String storagetype;
    /** 聚合方式：1 加，2 减，3 乘，4 除，5 忽略 */
    protected String aggoprt;
    protected int dseq;
    /**
     * getChildren hands out this live list, so adding to it changes the tree in place.
     */
    protected List<AbstractDimensionMemTree> children = new ArrayList<>(16);

    protected AbstractDimensionMemTree() {
        // Each construction draws a fresh global id; replacing it later through setId does not
        // touch the parent ids already stored in children.
        this.id = GlobalIdUtil.genGlobalLongId();
    }

    protected AbstractDimensionMemTree(DynamicObject model, Object dimension) {
        this();
        this.model = model;
        this.dimension = dimension;
    }

    /**
     * 成员所在的成员树实体：维度的成员模型（membermodel），未设置时取维度编码对应的预置实体。
     */
    @Override
    public String getDynaEntityname() {
        Object dim = dimension;
        if (!(dim instanceof DynamicObject)) {
            // A Number gives its long value, null gives 0 and other values are parsed from their
            // text, so "123" gives 123 and non-numeric text throws NumberFormatException.
            long dimId = dim instanceof Number ? ((Number) dim).longValue() : dim == null ? 0L : Long.parseLong(dim.toString());
            dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,membermodel", new QFilter("id", "=", dimId).toArray());
        }
        // Reached when the lookup by id returns nothing, so callers must expect no entity name.
        if (dim == null) {
            return null;
        }
        DynamicObject d = (DynamicObject) dim;
        // A dimension object passed in may lack the membermodel property, which then counts as
        // unset rather than failing the read.
        String memberModel = d.containsProperty("membermodel") ? d.getString("membermodel") : null;
        // Blank text such as "  " also counts as unset and falls back to the entity the enum maps
        // the dimension number to.
        return memberModel == null || memberModel.trim().isEmpty()
                ? DimEntityNumEnum.getEntieyNumByNumber(d.getString("number")) : memberModel;
    }

    /**
     * 在以 root 为根的树中按编码查找成员（先序），找不到时返回 null。
     */
    protected AbstractDimensionMemTree searchTree(AbstractDimensionMemTree root, String number) {
        if (root == null) {
            return null;
        }
        // A null number never matches, so searching for null visits every node and returns null.
        if (number != null && number.equals(root.getNumber())) {
            return root;
        }
        for (AbstractDimensionMemTree child : root.getChildren()) {
            AbstractDimensionMemTree found = searchTree(child, number);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public DynamicObject getModel() {
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    public Object getDimension() {
        return dimension;
    }

    public void setDimension(Object dimension) {
        this.dimension = dimension;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<AbstractDimensionMemTree> getChildren() {
        return children;
    }

    public void setChildren(List<AbstractDimensionMemTree> children) {
        this.children = children;
    }
}
