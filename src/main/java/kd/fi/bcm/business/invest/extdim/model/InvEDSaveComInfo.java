/*
 * Carries the shared settings for saving extended-dimension data: the model, group and data-model
 * numbers passed to EdComInfo, plus a template number, the column array, fixed dimension values,
 * values to update keyed by Long, and the share-relation fields. The relation fields are not
 * stored separately; their getters and setters read and write one InvShareRelationInfo created
 * empty at construction.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdComInfo;
import kd.fi.bcm.business.invest.sheet.InvShareRelationInfo;

/**
 * 扩展维保存通用的信息
 *
 */
public class InvEDSaveComInfo extends EdComInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Final and created once, so every relation setter writes to this same object.
     */
    private final InvShareRelationInfo edColumn;

    // 扩展维引用模板
    private String templateNumber;

    // 扩展维
    private EDColumn[] cols;

    // 扩展维值得固定维度
    private Map<String, String> fixDim;

    // 扩展维需要更新的数据
    private Map<Long, EDColumn> updateValues;

    /**
     * fixDim and updateValues start as empty maps, while templateNumber and cols stay null until
     * set.
     */
    public InvEDSaveComInfo(String modelNumer, String extGroup, String datamodel) {
        super(modelNumer, extGroup, datamodel);
        this.fixDim = new HashMap<>();
        this.updateValues = new HashMap<>(16);
        this.edColumn = new InvShareRelationInfo();
    }

    public void addfixedDimension(String dim, String value) {
        this.fixDim.put(dim, value);
    }

    /**
     * Replaces the map wholesale, so later addfixedDimension calls write into the caller's map;
     * passing null makes them throw NullPointerException.
     */
    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public Map<String, String> getfixedDimension() {
        return this.fixDim;
    }

    public Map<Long, EDColumn> getUpdateValues() {
        return updateValues;
    }

    /**
     * The given map is stored as is, so the caller and this object share it.
     */
    public void setUpdateValues(Map<Long, EDColumn> updateValues) {
        this.updateValues = updateValues;
    }

    public String getBelongOrg() {
        return this.edColumn.getBelongOrgNum();
    }

    public void setBelongOrg(String belongOrg) {
        this.edColumn.setBelongOrgNum(belongOrg);
    }

    public void setMerge(String merge) {
        this.edColumn.setUnitOrgNumber(merge);
    }

    public String getMerge() {
        return this.edColumn.getUnitOrgNumber();
    }

    public String getSharehold() {
        return this.edColumn.getShareholderNumber();
    }

    public void setSharehold(String sharehold) {
        this.edColumn.setShareholderNumber(sharehold);
    }

    public String getInvestOrg() {
        return this.edColumn.getInvestedCompanyNumber();
    }

    public void setInvestOrg(String investOrg) {
        this.edColumn.setInvestedCompanyNumber(investOrg);
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getRelationType() {
        return edColumn.getRelationType();
    }

    public void setRelationType(String relationType) {
        this.edColumn.setRelationType(relationType);
    }

    public EDColumn[] getCols() {
        return cols;
    }

    public void setCols(EDColumn[] cols) {
        this.cols = cols;
    }

    public String getCategorized() {
        return edColumn.getCategorized();
    }

    public void setCategorized(String categorized) {
        this.edColumn.setCategorized(categorized);
    }

    /**
     * Returns the live relation object, so changes made through it show in getBelongOrg, getMerge
     * and the other relation getters here.
     */
    public InvShareRelationInfo getEdColumn() {
        return edColumn;
    }
}
