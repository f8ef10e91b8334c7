package kd.fi.bcm.business.vo;

/**
 * A dimension of a budget (EB) model's data set, as the budget service returns it: number, short
 * number and the entity its members live in.
 */
public class EbDimVo {

    /**
     * 维度编码
     */
    private String number;

    /**
     * 维度简码
     */
    private String shortNumber;

    /**
     * 成员实体
     */
    private String memberModel;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }
}
