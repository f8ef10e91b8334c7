/*
 * Holds one calculated line of an adjustment template: its row and column, organization, formula
 * status, debug text, rule expression and computed value, plus references to the template, its
 * entry, an organization tree node and a spread manager. Apart from cloning, the only logic is the
 * lazily built line id, which CalcLinePool uses as its key for rejecting duplicates.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.adjust.formula.ICalcLine;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class CalcLine implements Cloneable, ICalcLine {

    private static final Log logger = LogFactory.getLog(CalcLine.class);

    private String lineId;
    private Integer row;
    private Integer col;
    private Long orgId;
    private ExpressStatus status;

    private String debugFormula;
    private BigDecimal value;
    private String ruleExpr;

    private IDNumberTreeNode unitOrgTreeNode;

    private CommonAdjustTemplateModel tmp;
    private CommonTemplateEntry entry;

    private SpreadManager spreadManager;

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the template, entry, tree node,
     * spread manager and BigDecimal value, and it also keeps any lineId already cached; if cloning
     * fails, the error is logged and a new empty line is returned instead.
     */
    @Override public CalcLine clone() {
        try {
            return (CalcLine)super.clone();
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            return new CalcLine();
        }
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public ExpressStatus getStatus() {
        return status;
    }

    public void setStatus(ExpressStatus status) {
        this.status = status;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public void setDebugFormula(String debugFormula) {
        this.debugFormula = debugFormula;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public CommonTemplateEntry getEntry() {
        return entry;
    }

    public void setEntry(CommonTemplateEntry entry) {
        this.entry = entry;
    }

    public void setTmp(CommonAdjustTemplateModel tmp) {
        this.tmp = tmp;
    }

    public CommonAdjustTemplateModel getTmp() {
        return tmp;
    }

    public void setUnitOrgTreeNode(IDNumberTreeNode unitOrgTreeNode) {
        this.unitOrgTreeNode = unitOrgTreeNode;
    }

    public IDNumberTreeNode getUnitOrgTreeNode() {
        return unitOrgTreeNode;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getRow() {
        return row;
    }

    /**
     * On first call the id is built from the template number, org id and row joined by "#", then
     * cached; for example number "T01", org 100 and row 3 give "T01#100#3". getTmp() must be
     * non-null at that point, and later changes to org or row leave the cached id unchanged unless
     * setLineId replaces it.
     */
    @Override public String getLineId() {
        if (lineId == null) {
            lineId = getTmp().getNumber() + "#"
                    + getOrgId() + "#"
                    + getRow();
        }
        return lineId;
    }

    @Override public void setLineId(String lineId) {
        this.lineId = lineId;
    }
}
