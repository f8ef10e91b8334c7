/*
 * Relation identity stored as a sheet user object: the owning organisation, unit organisation,
 * shareholder, invested company, relation type and category numbers, plus an optional trustee
 * number. equals and hashCode use the same six numbers and leave out the trustee, so these objects
 * can serve as set and map keys for de-duplicating relations. toString joins the six numbers with
 * "->".
 */
package kd.fi.bcm.business.invest.sheet;

import java.io.Serializable;
import java.util.Objects;
import java.util.StringJoiner;

/**
 *
 * Description: 工作表用户对象,投资关系信息
 */
public class InvShareRelationInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 当前所属对象 */
    private String  belongOrgNum;
    /** 当前单位组织 */
    private String  unitOrgNumber;
    /** 持股单位 */
    private String  shareholderNumber;
    /** 被投资单位 */
    private String  investedCompanyNumber;
    /** 受托单位 */
    private String  tempNumber;
    /** 关系类型 */
    private String relationType;
    /** 持股/享有 */
    private String categorized;


    /**
     * Leaves every field null; equals, hashCode and toString still work, because they accept
     * nulls.
     */
    public InvShareRelationInfo(){}

    public InvShareRelationInfo(String belongOrgNum,String unitOrgNumber, String shareholderNumber,
                                  String investedCompanyNumber, String relationType, String categorized){
        // Passes an empty trustee number, which equals ignores anyway.
        this(belongOrgNum,unitOrgNumber, shareholderNumber,investedCompanyNumber,relationType,categorized,"");
    }

    public InvShareRelationInfo(String belongOrgNum,String unitOrgNumber, String shareholderNumber,
                                  String investedCompanyNumber, String relationType, String categorized, String tempNumber){
        this.belongOrgNum           = belongOrgNum;
        this.unitOrgNumber          = unitOrgNumber;
        this.shareholderNumber      = shareholderNumber;
        this.investedCompanyNumber  = investedCompanyNumber;
        this.tempNumber             = tempNumber;
        this.relationType           = relationType;
        this.categorized            = categorized;
    }

    public String getShareholderNumber(){
        return shareholderNumber;
    }
    public String getInvestedCompanyNumber(){
        return investedCompanyNumber;
    }
    public String getTempNumber(){
        return tempNumber;
    }
    public String getUnitOrgNumber(){
        return unitOrgNumber;
    }
    public String getRelationType(){
        return relationType;
    }
    public String getCategorized(){
        return categorized;
    }
    public String getBelongOrgNum() {
        return belongOrgNum;
    }

    /**
     * Uses getClass, so an instance of a subclass never equals an instance of this class. Two
     * infos that differ only in trustee number are equal, so a set keeps just one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InvShareRelationInfo that = (InvShareRelationInfo) o;
        // 受托单位不参与比较
        return Objects.equals(this.belongOrgNum,that.belongOrgNum)  &&
                Objects.equals(this.unitOrgNumber,that.unitOrgNumber) &&
                Objects.equals(this.shareholderNumber,that.shareholderNumber) &&
                Objects.equals(this.investedCompanyNumber,that.investedCompanyNumber) &&
                Objects.equals(this.relationType,that.relationType) &&
                Objects.equals(this.categorized,that.categorized);
    }

    /**
     * The setters change fields used by hashCode, so an instance must not be changed while it is a
     * key in a hash-based set or map.
     */
    public void setBelongOrgNum(String belongOrgNum) {
        this.belongOrgNum = belongOrgNum;
    }

    public void setUnitOrgNumber(String unitOrgNumber) {
        this.unitOrgNumber = unitOrgNumber;
    }

    public void setShareholderNumber(String shareholderNumber) {
        this.shareholderNumber = shareholderNumber;
    }

    public void setInvestedCompanyNumber(String investedCompanyNumber) {
        this.investedCompanyNumber = investedCompanyNumber;
    }

    public void setTempNumber(String tempNumber) {
        this.tempNumber = tempNumber;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects hash alike.
        return Objects.hash(belongOrgNum,unitOrgNumber,shareholderNumber,investedCompanyNumber,relationType,categorized);
    }

    @Override
    public String toString() {
        // A null field shows as "null", for example "g->u->a->b->null->c".
        return new StringJoiner("->")
                .add(belongOrgNum).add(unitOrgNumber).add(shareholderNumber)
                .add(investedCompanyNumber).add(relationType).add(categorized).toString();
    }
}
