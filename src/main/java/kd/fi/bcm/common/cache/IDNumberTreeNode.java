package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * One member of a dimension tree as {@link MemberReader} reads it: id, number, name, its place in the tree
 * (parent, children, long number, level, leaf), storage and aggregation, and the other properties of its row.
 * A shared member (storage type SHARE) is a second position of its base member ({@code copyfrom}); the base
 * member lists its shared positions. {@link #NotFoundTreeNode} stands for a member that is not there.
 */
public class IDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** All descendants. */
    private static final int RANGE_ALL = 1;
    /** The leaf descendants only. */
    private static final int RANGE_LEAF = 2;

    /** The answer for a member that is not in the tree. */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(0L, "", "", 0L, 0L, "", null);

    private final Long id;
    private final String number;
    private final String name;
    private final Long modelId;
    private final Long dimId;
    private final String entity;
    private final transient DynamicObject data;

    IDNumberTreeNode parent;
    final List<IDNumberTreeNode> children = new ArrayList<>();
    final List<IDNumberTreeNode> shareNodes = new ArrayList<>();
    IDNumberTreeNode baseNode;
    String longNumber = "";
    int level;
    boolean leaf = true;
    StorageTypeEnum storageType = StorageTypeEnum.LABEL;
    String aggOprt = AggOprtEnum.ADD.name;
    int dSeq;
    Long copyfromId = 0L;

    IDNumberTreeNode(Long id, String number, String name, Long modelId, Long dimId, String entity, DynamicObject data) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.modelId = modelId;
        this.dimId = dimId;
        this.entity = entity;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The id of the member's dimension ({@code bcm_dimension}). */
    public Long getDimId() {
        return dimId;
    }

    /** The parent, or null for the root. */
    public IDNumberTreeNode getParent() {
        return parent;
    }

    /** The direct children, in their order. */
    public List<IDNumberTreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public Set<Long> getChildrenIds() {
        Set<Long> ids = new LinkedHashSet<>();
        children.forEach(c -> ids.add(c.getId()));
        return ids;
    }

    /** All descendants, depth first in tree order. */
    public List<IDNumberTreeNode> getAllChildren() {
        return getAllChildren(RANGE_ALL);
    }

    /**
     * The descendants in a range: 1 all of them, 2 the leaves only; any other range gives the direct children.
     */
    public List<IDNumberTreeNode> getAllChildren(int range) {
        if (range != RANGE_ALL && range != RANGE_LEAF) {
            return new ArrayList<>(children);
        }
        List<IDNumberTreeNode> out = new ArrayList<>();
        collect(this, range == RANGE_LEAF, out);
        return out;
    }

    private static void collect(IDNumberTreeNode node, boolean leavesOnly, List<IDNumberTreeNode> out) {
        for (IDNumberTreeNode c : node.children) {
            if (!leavesOnly || c.isLeaf()) {
                out.add(c);
            }
            collect(c, leavesOnly, out);
        }
    }

    public Set<Long> getAllChildrenIds() {
        Set<Long> ids = new LinkedHashSet<>();
        getAllChildren(RANGE_ALL).forEach(c -> ids.add(c.getId()));
        return ids;
    }

    /** The numbers from the root down to this member joined by '!', e.g. "Entity!P1!C1". */
    public String getLongNumber() {
        return longNumber;
    }

    /** The depth, the root being 1. */
    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    /** The operator by which the member adds into its parent ({@link AggOprtEnum#name}). */
    public String getAggOprt() {
        return aggOprt;
    }

    /** The order among the siblings. */
    public int getdSeq() {
        return dSeq;
    }

    /** The base member a shared member copies, 0 for other members. */
    public Long getCopyfromId() {
        return copyfromId;
    }

    public boolean isShare() {
        return storageType == StorageTypeEnum.SHARE;
    }

    /** The shared positions of this member, in tree order; a new list the caller may change. */
    public List<IDNumberTreeNode> getShareNodes() {
        return new ArrayList<>(shareNodes);
    }

    /** The base member of a shared member; the member itself otherwise. */
    public IDNumberTreeNode getBaseTreeNode() {
        return baseNode != null ? baseNode : this;
    }

    /** The parent's number and this number joined by '_', e.g. "P1_C1"; the own number for the root. */
    public String getParent_SonNumber() {
        return parent == null ? number : parent.getNumber() + "_" + number;
    }

    /** The number of the member's currency (an entity member's {@code currency}), or null when it has none. */
    public String getCurrency() {
        long currencyId = refId("currency");
        if (currencyId == 0L) {
            return null;
        }
        IDNumberTreeNode c = MemberReader.findMemberById(modelId, "bcm_currencymembertree", currencyId);
        return c == NotFoundTreeNode ? null : c.getNumber();
    }

    /** A period's last day as month * 100 + day, e.g. 1231. */
    public int getPeriodLastDay() {
        return intProperty("expmonth") * 100 + intProperty("expday");
    }

    /** A fiscal year member's year: the digits of its number, e.g. 2024 for "FY2024"; 0 when it has none. */
    public int getYear() {
        String digits = number.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * A property of the member's row by name; a dotted name follows a reference ({@code cslscheme.number},
     * {@code cslscheme.id}) or a one-to-one part ({@code accountpart.isaccountoffset}). Null when the member's
     * entity has no such property.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) property(data, key.toLowerCase(Locale.ENGLISH));
    }

    private static Object property(DynamicObject d, String key) {
        if (d == null) {
            return null;
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            if ("id".equals(key)) {
                return d.getPkValue();
            }
            return d.containsProperty(key) ? d.get(key) : null;
        }
        String head = key.substring(0, dot);
        String rest = key.substring(dot + 1);
        if (!d.containsProperty(head)) {
            return null;
        }
        boolean entry = d.getDynamicObjectType().getEntryType(head) != null;
        if ("id".equals(rest) && !entry) {
            Object v = d.get(head + "_id");
            return v == null ? 0L : v;
        }
        Object v = d.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            v = rows.isEmpty() ? null : rows.get(0);
        }
        return v instanceof DynamicObject ? property((DynamicObject) v, rest) : null;
    }

    private long refId(String ref) {
        if (data == null || !data.containsProperty(ref)) {
            return 0L;
        }
        Object v = data.get(ref + "_id");
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    private int intProperty(String key) {
        Object v = getProperty(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** The member-tree entity the member belongs to. */
    String getEntity() {
        return entity;
    }

    Long getModelId() {
        return modelId;
    }

    @Override
    public String toString() {
        return entity + ":" + id + ":" + longNumber;
    }
}
