/*
 * Holds the header of one relation column or row on an investment sheet: the unit organisation,
 * shareholder and invested company as id/number/name triples, plus relation type and category. It
 * also finds the position of its relation type in a list of relation-type base data.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *
 *Description: 界面,标头信息
 **/
public class InvLimSheetHeadInfo {

    /** 单位组织*/
    private SimpleItem unit;
    /** 关系类型名称 */
    private String relationTypeName ;
    /** 关系类型 */
    private String relationType;
    /** 持股/享有 */
    private String categorized;
    /** 持股单位 */
    private SimpleItem shareholder;
    /** 被投资单位 */
    private SimpleItem investedCompany;

    /**
     * Relation type and category are set only here and are compared in getInvRelationTypeOrder, so
     * they must not be null.
     */
    public InvLimSheetHeadInfo(String relationType, String categorized) {
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    /**
     * 持股单位
     */
    public long getShareholderId(){
        // Throws NullPointerException until setShareholder has been called; the unit and
        // invested-company getters likewise need their setters first.
        return shareholder.id;
    }
    public String getShareholderNumber(){
        return shareholder.number;
    }
    public String getShareholderName(){
        return shareholder.name;
    }
    public void setShareholder(long id ,String number,String name){
        this.shareholder = new SimpleItem(id,number,name);
    }


    /**
     * 单位组织
     */
    public void setUnitOrg(long id,String number,String name){
        this.unit = new SimpleItem(id,number,name);
    }
    public long getUnitOrgId(){
        return this.unit.id;
    }
    public String getUnitOrgNumber(){
        return this.unit.number;
    }
    public String getUnitOrgName(){
        return this.unit.name;
    }

    /**
     * 关系类型名称
     */
    public String getRelationTypeName() {
        return relationTypeName;
    }
    public void setRelationTypeName(String relationTypeName) {
        this.relationTypeName = relationTypeName;
    }


    /**
     * 被投资单位
     */
    public long getInvestedCompanyId(){
        return investedCompany.id;
    }
    public String getInvestedCompanyNumber(){
        return investedCompany.number;
    }
    public String getInvestedCompanyName(){
        return investedCompany.name;
    }
    public void setInvestedCompany(long id ,String number,String name){
        this.investedCompany = new SimpleItem(id,number,name);
    }


    /**
     * 注意: 会反转传入的列表
     * @param relationTypes 基础数据[持股-持股关系类型->]
     * @return 当前关系类型在反转后列表中的下标,未找到时返回0
     */
    public int getInvRelationTypeOrder(List<DynamicObject> relationTypes) {
        int index = 0;
        // Reverses the caller's list in place, so calling twice on the same list restores the
        // original order and gives a different index. For [X, Y, Z] with Y matching, the reversed
        // list is [Z, Y, X] and the result is 1.
        Collections.reverse(relationTypes);
        for (DynamicObject type : relationTypes) {
            String number = type.getString("fbasedataid.number");
            String categorized = type.getString("fbasedataid.categorized");
            if (relationType.equals(number) && this.categorized.equals(categorized)) return index;
            index++;
        }
        // A missing type returns 0, the same value as a match at the first position.
        return 0;
    }

    /**
     * 简单存储实体,用于储存基础数据
     */
    private static class SimpleItem{

        /**
         * Read directly by the outer class through its getters.
         */
        private long id;
        private String number;
        private String name;
        public SimpleItem(long id,String number,String name){
            this.id  = id;
            this.number = number;
            this.name = name;
        }
    }
}
