/*
 * Identifies one extended-dimension record by pairing an extend-member number with an
 * InvShareRelationInfo that holds the belonging org, merge org, holding company, invested company,
 * relation type and categorized values. The six relation getters read through to that object, and
 * equals and hashCode combine both parts, so instances can serve as hash keys.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.StringJoiner;

import kd.fi.bcm.business.invest.sheet.InvShareRelationInfo;

/**
 * 扩展维引用或扩展维的唯一键
 */
public class ExtendExtUniqueKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 账号或上其他存放扩展维的表
     */
    private String extendsNumber;

    private InvShareRelationInfo edColumn;

    public ExtendExtUniqueKey(String extendsNumber, String belongOrg, String mergeOrg, String holdCompanyNum,
                              String invCompanyNum, String relationType, String categorized) {
        super();
        this.extendsNumber = extendsNumber;
        this.edColumn = new InvShareRelationInfo(belongOrg, mergeOrg, holdCompanyNum, invCompanyNum, relationType, categorized);
    }

    /**
     * Keeps the given relation object itself, so later changes made to it through other references
     * show in this key's getters, equals and hashCode.
     */
    public ExtendExtUniqueKey(String extendsNumber, InvShareRelationInfo invShareRelationInfo) {
        super();
        this.extendsNumber = extendsNumber;
        this.edColumn = invShareRelationInfo;
    }

    public String getExtendsNumber() {
        return extendsNumber;
    }

    public String getBelongOrg() {
        return edColumn.getBelongOrgNum();
    }

    public String getMergeOrg() {
        return edColumn.getUnitOrgNumber();
    }

    public String getHoldCompanyNum() {
        return edColumn.getShareholderNumber();
    }

    public String getInvCompanyNum() {
        return edColumn.getInvestedCompanyNumber();
    }

    public String getRelationType() {
        return edColumn.getRelationType();
    }

    public String getCategorized() {
        return edColumn.getCategorized();
    }

    /**
     * extendsNumber takes part in hashCode, so changing it after the key sits in a hash set or map
     * strands the entry under its old hash.
     */
    public void setExtendsNumber(String extendsNumber) {
        this.extendsNumber = extendsNumber;
    }

    public InvShareRelationInfo getEdColumn() {
        return edColumn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtendExtUniqueKey that = (ExtendExtUniqueKey) o;
        return Objects.equals(extendsNumber, that.extendsNumber) && Objects.equals(edColumn, that.edColumn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(extendsNumber, edColumn);
    }

    /**
     * Joins the member number and the relation's own text with "->"; a null member prints as null.
     */
    @Override
    public String toString() {
        return new StringJoiner("->").add(extendsNumber).add(edColumn.toString()).toString();
    }
}
