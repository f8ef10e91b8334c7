/*
 * Holds one member node for data tracing as a serializable value: a member id, its model and
 * dimension codes, its parent id, a leaf flag and a storage type, all set by the constructor. The
 * four derived getters at the end cache nothing; each call looks the member up again through
 * MemberReader from modelNum, dimNumber and id, and then reads straight from the returned member,
 * so those fields must name a member that exists in the model.
 */
package kd.fi.bcm.business.linkdatatrace;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 穿透节点定义 Q维度脚本节点定义
 */
public class DataTraceNode implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 成员ID
     */
    private Long id;
    /**
     * 模型编码
     */
    private String modelNum;
    /**
     * 子节点编码|启用名称+.+*+子节点编码
     */
    private String number;
    /**
     * 父节点Id
     */
    private Long parent;
    /**
     * 是否叶子 判断出前端需要的值，以Q维度为例,渠道维度
     * 任意Q维成员为true,全值成员为false(同现在的全值判断)
     * 有渠道选渠道就为false,没有选渠道就为true
     */
    private boolean isLeaf;
    /**
     * 存储类型
     */
    private StorageTypeEnum storageType;
    /**
     * 维度编码
     */
    private String dimNumber;

    public DataTraceNode(Long id, String modelNum, String number, Long parent, boolean isLeaf, StorageTypeEnum storageType,String dimNumber) {
        this.id = id;
        this.modelNum = modelNum;
        this.number = number;
        this.parent = parent;
        this.isLeaf = isLeaf;
        this.storageType = storageType;
        this.dimNumber = dimNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * Resolves the dimension's entity number from modelNum and dimNumber, finds the member with
     * this id and returns its parent-son number.
     */
    public String getParentSonNum() {
        return MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNumber), this.id).getParent_SonNumber();
    }

    /**
     * Same lookup as getParentSonNum, returning the id of the member's base tree node.
     */
    public long getBaseNodeId(){
        return MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNumber), this.id).getBaseTreeNode().getId();
    }

    /**
     * Same lookup, returning the member's child nodes as the member holds them.
     */
    public List<IDNumberTreeNode> getIDNodeChildrenList(){
        return MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNumber), this.id).getChildren();
    }

    /**
     * Uses the entity-member lookup by id alone, so dimNumber plays no part in the currency
     * returned.
     */
    public String getCurrency(){
        return MemberReader.findEntityMemberById(modelNum,this.id).getCurrency();
    }
}
