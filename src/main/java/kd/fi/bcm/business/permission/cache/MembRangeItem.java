package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member with a range around it, as member selections store them: the member-tree entity, the
 * member (id, number and long number), the range code ({@link RangeEnum}: 10 the member alone,
 * 90 the member and all of its descendants; any other code is taken as the member alone) and the
 * model. {@link #matchItems} hands every member inside the range to a consumer;
 * {@link #matchItem4Ic} does the same for intercompany members, leaving out those not valid in
 * a version. Ranges over custom property values are not held in this build and are refused.
 */
public class MembRangeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private final long id;
    private final String longNumber;
    private final String number;
    private final int range;
    private final boolean isCustom;
    private final long modelId;

    /** One member inside a range. */
    public static class MatchedItem implements Serializable {

        private static final long serialVersionUID = 1L;

        public final Long id;
        public final String number;
        public final String longNumber;

        MatchedItem(IDNumberTreeNode node) {
            this.id = node.getId();
            this.number = node.getNumber();
            this.longNumber = node.getLongNumber();
        }

        public Long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getLongNumber() {
            return longNumber;
        }
    }

    public MembRangeItem(String entity, long id, String longNumber, String number, int range, boolean isCustom, long modelId) {
        this.entity = entity;
        this.id = id;
        this.longNumber = longNumber;
        this.number = number;
        this.range = range;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    public MembRangeItem(String entity, long id, String number, int range, boolean isCustom, long modelId) {
        this(entity, id, null, number, range, isCustom, modelId);
    }

    public MembRangeItem(String entity, long id, String number, RangeEnum range, boolean isCustom, long modelId) {
        this(entity, id, null, number, range == null ? RangeEnum.VALUE_10.getValue() : range.getValue(), isCustom, modelId);
    }

    /** A key naming this range, e.g. for caching what it matched: prefix, entity, member, range and custom flag. */
    public String genKey(String prefix) {
        return prefix + entity + "_" + modelId + "_" + (id != 0L ? String.valueOf(id) : number) + "_" + range + "_" + isCustom;
    }

    /** Every member inside the range, the member itself first; nothing when the member is not found. */
    public void matchItems(Consumer<MatchedItem> consumer) {
        for (IDNumberTreeNode node : members()) {
            consumer.accept(new MatchedItem(node));
        }
    }

    /**
     * The intercompany members inside the range that are valid in the version of the parameter:
     * members the version marks invalid are left out.
     */
    public void matchItem4Ic(VersionParam param, Consumer<MatchedItem> consumer) {
        Set<Long> invalid = ICVersionServiceHelper.getInvalidIdByParent(param);
        for (IDNumberTreeNode node : members()) {
            if (!invalid.contains(node.getId())) {
                consumer.accept(new MatchedItem(node));
            }
        }
    }

    private List<IDNumberTreeNode> members() {
        String modelNum = MemberReader.findModelNumberById(modelId);
        if (isCustom) {
            return propertyMembers(modelNum);
        }
        IDNumberTreeNode node = id != 0L ? MemberReader.findMemberById(modelNum, entity, id)
                : MemberReader.findMemberByNumber(modelNum, entity, number);
        List<IDNumberTreeNode> out = new ArrayList<>(16);
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return out;
        }
        out.add(node);
        if (range == RangeEnum.VALUE_90.getValue()) {
            out.addAll(node.getAllChildren());
        }
        return out;
    }

    /**
     * For a custom item (id/number name a value of a custom property, bcm_propertyvalue): the members of the tree
     * carrying that value (bcm_memberpropvalue), each with its descendants for range 90.
     */
    private List<IDNumberTreeNode> propertyMembers(String modelNum) {
        QFilter qf = new QFilter("model", "=", modelId).and("membermodel", "=", entity);
        qf.and(id != 0L ? new QFilter("propertyvalue", "=", id) : new QFilter("propertyvalue.number", "=", number));
        List<IDNumberTreeNode> out = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberpropvalue", "memberid", qf.toArray(), "memberid")) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, entity, row.getLong("memberid"));
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                out.add(node);
                if (range == RangeEnum.VALUE_90.getValue()) {
                    out.addAll(node.getAllChildren());
                }
            }
        }
        return out;
    }
}
