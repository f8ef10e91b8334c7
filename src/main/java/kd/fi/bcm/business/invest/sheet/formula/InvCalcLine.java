/*
 * Holds the working state of one investment formula evaluation: the cell position, the unit,
 * holder and invested-party identity, the period markers for the V and ESP functions, the result
 * value, error text and several parse flags. Most fields are public, and also have getters and
 * setters, so callers may use either. copy() returns a shallow clone, so objects such as
 * relaModel, entry, relaType and value are shared between copies. clear() resets only the period,
 * position and identity fields, so one instance can be reused for the next cell.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;

import kd.fi.bcm.business.adjust.formula.ICalcLine;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.common.Pair;

/**
 * 公式解析历史对象
 */
public class InvCalcLine implements Cloneable, ICalcLine {

    /**
     * Set to true by InvestDefaultSpreadFormulaValueHandler before it walks a formula taken from
     * the spread sheet.
     */
    public boolean isFromSpread =false;
    /**
     * 当前行号
     */
    public Integer row;
    /**
     * 当前列号
     */
    public Integer col;

    /**
     * 单位id
     */
    public Long unitId;

    /**
     * 执行组织id
     */
    public Long excuteOrgId;
    /**
     * 当前取数过程中的单位编码
     */
    public String unitNum;

    /**
     * 持有方
     */
    public String holder;

    /**
     * 被投方
     */
    public String invest;

    /**
     * 持有方id
     */
    public Long holderId;

    /**
     * 被投方id
     */
    public Long investId;

    /**
     * 目录类型
     */
    public String catalog;

    /**
     * 关系类型
     */
    public String relationType;
    /**
     *公式对应的投资数据规则
     */
    public String ruleExpr;

    /**
     * 取数结果
     */
    public BigDecimal value;

    /**
     * V函数的应用场景的最后一期
     */
    public String lastPeriod4V;
    /**
     * ESP函数的上一期
     */
    public String laspPeriod4Esp;

    /** 计算时单元格所在的行在折算后与spread表格的差值 */
    private Integer offset = 0;

    /** 是否内部解析无效*/
    private boolean hasInvParseErr = false;

    /** 是否包含相对单元格 */
    private boolean hasRelativeCell = false;

    /** 是否包含P函数表达式 */
    private boolean hasPFormulaCell = false;

    private boolean isForceWalkPass = false;

    /**
     * 计算异常信息
     */
    public String errorMsg;

    /**
     * 投资关系录入表体分录id
     */
    public long entryId;

    /**
     * 抵消录入表体分录id
     */
    public Long elimEntryId;

    /**
     * @see ExpressStatus
     */
    public ExpressStatus status;

    /**
     * @see RelaModel
     */
    public RelaModel relaModel;

    /**
     * 当行的投资关系类型 first key是投资日期状态，second key是权益比例状态
     */
    public Pair relaType;

    public InvElimTemplateEntry entry;

    /**
     * 计算过程
     */
    public String process;

    public String debugFormula;


    /**
     * 单位折算是否单独折算
     */
    public boolean isCvtAlone = false;

    /**
     * 币种折算是否成功
     */
    public boolean isCvtSuccess =true;

    /**
     * 排序的序号
     */
    public int seq = 0;

    /**
     *  是否报币种没有找到错误
     */
    public boolean notFoundCurr = false;

    /**
     * Has a setter but no getter here, so readers use the public field directly.
     */
    public boolean hasError =false;

    public long getEntryId() {
        return entryId;
    }

    public ExpressStatus getStatus() {
        return status;
    }

    public RelaModel getRelaModel() {
        return relaModel;
    }

    public Pair getRelaType() {
        return relaType;
    }

    public InvElimTemplateEntry getEntry() {
        return entry;
    }

    public int getSeq() {
        return seq;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean isHasInvParseErr() {
        return hasInvParseErr;
    }

    public void setHasInvParseErr(boolean hasInvParseErr) {
        this.hasInvParseErr = hasInvParseErr;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }
    public void setUnitNum(String unitNum) {
        this.unitNum = unitNum;
    }
    /**
     * Null becomes 0L, so callers get a primitive long and never an unboxing exception; clear()
     * also stores 0L, so an unset unit and a cleared unit read the same.
     */
    public long getUnitId() {
        return this.unitId ==null?0L:unitId;
    }

    public void setExcuteOrgId(Long excuteOrgId) {
        this.excuteOrgId = excuteOrgId;
    }

    public Long getExcuteOrgId() {
        return excuteOrgId;
    }

    /**
     * Null becomes an empty string; clear() stores null, so after clearing, callers still get ""
     * rather than null.
     */
    public String getHolder() {
        return holder ==null?"":holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    /**
     * Same null-to-empty rule as getHolder, which clear() relies on.
     */
    public String getInvest() {
        return invest ==null?"":invest;
    }

    public void setInvest(String invest) {
        this.invest = invest;
    }

    public void setHolderId(Long holderId) {
        this.holderId = holderId;
    }

    public Long getHolderId() {
        return holderId;
    }

    public Long getInvestId() {
        return investId;
    }

    public void setInvestId(Long investId) {
        this.investId = investId;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getLastPeriod4V() {
        return lastPeriod4V;
    }

    public void setLastPeriod4V(String lastPeriod4V) {
        this.lastPeriod4V = lastPeriod4V;
    }

    public String getLaspPeriod4Esp() {
        return laspPeriod4Esp;
    }

    public void setLaspPeriod4Esp(String laspPeriod4Esp) {
        this.laspPeriod4Esp = laspPeriod4Esp;
    }

    /**
     * Never null, because the field starts at 0 and is changed only by incrementOffset and
     * resetOffSet.
     */
    public Integer getOffset() {
        return offset;
    }

    /**
     * Adds one per call, so two calls after a reset give getOffset() == 2.
     */
    public void incrementOffset() {
        offset++;
    }

    public void resetOffSet() {
        this.offset = 0;
    }

    public boolean hasRelativeCell() {
        return hasRelativeCell;
    }

    public void setHasRelativeCell(boolean hasRelativeCell) {
        this.hasRelativeCell = hasRelativeCell;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public boolean isHasPFormulaCell() {
        return hasPFormulaCell;
    }

    public boolean isForceWalkPass() {
        return isForceWalkPass;
    }

    public void setForceWalkPass(boolean forceWalkPass) {
        isForceWalkPass = forceWalkPass;
    }

    public void setHasPFormulaCell(boolean hasPFormulaCell) {
        this.hasPFormulaCell = hasPFormulaCell;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    /**
     * Shallow copy: the primitive and reference fields are copied, but the referenced objects are
     * shared with the source line.
     */
    public InvCalcLine copy() {
        return this.clone();
    }

    /**
     * super.clone succeeds because the class implements Cloneable; the fallback would return a
     * line with only default field values.
     */
    @Override
    protected InvCalcLine clone() {
        try {
            return (InvCalcLine) super.clone();
        } catch (CloneNotSupportedException e) {
            return new InvCalcLine();
        }
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    /**
     * Backs the getLineId and setLineId overrides that ICalcLine requires; clear() does not reset
     * it.
     */
    private String lineId;

    @Override
    public String getLineId() {
        return lineId;
    }

    @Override
    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public boolean isFromSpread() {
        return isFromSpread;
    }

    /**
     * row and col become 0 rather than null, and the ids become 0L; value, errorMsg, status,
     * offset, lineId and the other flags keep their previous values.
     */
    public void clear() {
        setLaspPeriod4Esp(null);
        setLastPeriod4V(null);
        setHasInvParseErr(false);
        setRow(0);
        setCol(0);
        setHolder(null);
        setInvest(null);
        setUnitNum(null);
        setUnitId(0L);
        setHolderId(0L);
        setInvestId(0L);
    }

    public void setFromSpread(boolean fromSpread) {
        isFromSpread = fromSpread;
    }
}
