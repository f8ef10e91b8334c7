/*
 * Expands an investment sheet template so that it has one float line (a row or a column) per
 * investment relation. It writes each relation's head cells, then rewrites every formula in the
 * float and non-float areas into a per-position float formula stored under the cell key "ff".
 * Before each calculation, calculateSpreadManagerFormulas turns those "ff" formulas back into
 * executable cell formulas and runs the sheet calculator, logging errors together with the
 * relation's head cells. All work targets sheet 0 of the book held in the shared ctx. A sheet is
 * processed by resolveSpreadManagerFormulas only after autoFloatFormula or floatSheetFormula has
 * marked it with the NEWDATA key.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class InvestSpreadFormulaHandler {
    /**
     * The values are user-object keys on cells or on the sheet. "fo" keeps the template formula,
     * so later floating passes start from it rather than from an already rewritten formula.
     */
    public static final String ORIGINAL_FORMULA = "fo",/**原始公式*/
    ORIGINAL_VALUE = "vo",/**原始值*/
    FLOAT_FORMULA = "ff",/**解析后浮动公式*/
    OUTAREA_FORMULA = "Of",/**非浮动区原始公式*/
    FORMULA_PROCESS = "fp",/**公式过程*/
    FORMULA_SHOWSTYLE = "fs",/**公式样式*/ELIM_ID = "eid",NEWDATA_2_0 = "NEWDATA_2.0", NEWDATA = "NEWDATA",
    HAS_INV_PARSE_ERR = "hasInvParseErr",USER_FORMULA = "user_formula", CELL_CHANGE_FLAG = "isChanged";

    /**
     * Shared by every method. floatSheetFormula and calculateSpreadManagerFormulas clear it first,
     * but autoFloatFormula only overwrites the fields it sets.
     */
    private final InvestFormulaContext ctx;
    /**
     * Each parse step replaces it, and each read happens within the same step that wrote it.
     */
    private Expression tempExpr;//解析临时表达式
    public InvestSpreadFormulaHandler(InvestFormulaContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 投资单据保存辅助方法
     *
     * @param sm         电子表格
     * @param orgUnitId  合并组织
     * @param relas      投资关系数表头映射信息
     * @param spreadType 浮动类型
     */
    public void autoFloatFormula(SpreadManager sm, Long orgUnitId, List<InvLimSheetHeadInfo> relas, String spreadType) {
        // Sets sheet, float direction, merge org and relations on ctx, records the relation count
        // on the sheet and marks the sheet as new data.
        initInvestFormulaContext(sm, orgUnitId, relas, spreadType);
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
        // Float counts come from the context maximum and the number of relations.
        p.resetFloatCount(ctx.getMaxFloatCount(), ctx.getRelas().size());
        // Inserts maxInvFloatCount() - 1 lines right after the first formula line, so the template
        // line plus the inserted ones make maxInvFloatCount lines. For example, a count of 3
        // inserts two rows (or columns) at formulaStartRow + 1 (or formulaStartCol + 1).
        if (ctx.isFlowRow())
            getEffectiveSheet().insertRangeRows(0, p.endCol(), p.formulaStartRow() + 1, p.maxInvFloatCount() - 1);
        else
            getEffectiveSheet().insertRangeCols(0, p.endRow(), p.formulaStartCol() + 1, p.maxInvFloatCount() - 1);
        p.setEndRow(getEffectiveSheet().getMaxRowCount());//模板的范围被扩大了，这里需要重新赋值
        p.setEndCol(getEffectiveSheet().getMaxColumnCount());
        // Head cells must be written before floating, because the formula walkers work on the
        // sheet as it stands after this step.
        setInvestRelaHead(p);
        InvCalcLine cal = new InvCalcLine();
        int flowcount = 0;
        // The bound is inclusive, so this makes maxExtendFloatCount() + 1 passes. Each pass floats
        // the formula area and then the non-float areas, sharing one InvCalcLine.
        for (; flowcount <= p.maxExtendFloatCount(); flowcount++) {
            floatInsideFormulaArea(p, flowcount, cal);
            floatOutsideFormulaArea(p, flowcount, cal);
        }
    }

    private void initInvestFormulaContext(SpreadManager sm, Long orgUnitId, List<InvLimSheetHeadInfo> relas, String spreadType) {
        ctx.setSheet(sm);
        // Only an exact match with the FLOAT_ROW code selects row mode; any other value, including
        // null, means columns.
        ctx.setFlowRow(kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType));
        ctx.setMergeOrgId(orgUnitId);
        ctx.setRelas(relas);
        // calculateSpreadManagerFormulas skips the sheet when this is 0, and
        // resolveSpreadManagerFormulas uses it as the float count.
        getEffectiveSheet().putUserObject("inv_relation_count", relas.size());
        signNewData();
    }

    private void setInvestRelaHead(PositionInfo p) {
        // Starts at 1, so relation i (counting from 0) lands on line startRow + i + 1 (or startCol
        // + i + 1), one line past the head start.
        int offset = 1;
        for (InvLimSheetHeadInfo headInfo : ctx.getRelas()) {
            updateInvestRelaHead(p.startRow(), p.startCol(), offset, headInfo);
            offset++;
        }
    }

    /**
     * The head cell of the pass's range supplies the template formula or value, and every cell of
     * the range then gets a float formula derived from it.
     */
    private void floatInsideFormulaArea(PositionInfo p, int flowcount, InvCalcLine cal) {
        cal.setHasRelativeCell(false);
        RangeModel rangeModel = p.getFloatFormulaRangeModel(flowcount);
        Cell headCell = getEffectiveSheet().getCell(rangeModel.getY_start(), rangeModel.getX_start(), false);
        // A missing head cell or one inside the fixed head area leaves this pass's range
        // untouched.
        if ((headCell == null) || p.isFixHeadarea(headCell))
            return;
        String formulaStr = getCellOriginalFormula(headCell, ORIGINAL_FORMULA);
        // Storing the formula as "fo" means later passes read the template formula even after the
        // head cell's own formula is rewritten.
        if (StringUtils.isNotEmpty(formulaStr))
            headCell.getUserObject().put(ORIGINAL_FORMULA, formulaStr);
        // getCellOriginalValue returns null whenever "fo" is set, so a formula template never also
        // spreads a value.
        Object value = getCellOriginalValue(headCell, ORIGINAL_VALUE);
        if (value != null)
            headCell.getUserObject().put(ORIGINAL_VALUE, value);
        // Priority per cell: user formula first, then the change flag, then the template formula,
        // then the template value.
        getEffectiveSheet().iteratorRangeCells(rangeModel, true, cell -> {
            cal.setRow(cell.getRow()); //设置插入科目的位置信息
            cal.setCol(cell.getCol());
            // Clearing the old "ff" first keeps user-formula, changed and value cells from
            // carrying a stale float formula.
            cell.removeUserObject(FLOAT_FORMULA);
            if (Objects.nonNull(cell.getUserObject(USER_FORMULA))) {
                Object o = cell.getUserObject().get(USER_FORMULA);
                // A Boolean USER_FORMULA keeps the cell's current formula; a String replaces it.
                String uf = o instanceof Boolean ? cell.getFormula() : (String) o;
                cell.setFormula(uf);
            }
            else if (Objects.nonNull(cell.getUserObject(CELL_CHANGE_FLAG))) {
                cell.setFormula(null);
            }
            else if (StringUtils.isNotEmpty(formulaStr))
                walkFloatFormulaCell(ctx, cal, formulaStr);
            else if (Objects.nonNull(value)) {
                cell.setFormula(null);
                cell.setValue(value);
            }
            // The offset grows by one per visited cell, giving each cell its position within the
            // range.
            cal.incrementOffset();
        });
        // Resets the offset so the next pass counts from 0 again.
        cal.resetOffSet();
    }

    private void floatOutsideFormulaArea(PositionInfo p, int flowcount, InvCalcLine cal) {
        cal.setHasRelativeCell(false);
        RangeModel rangeModel = p.getNoFloatRangeModel(flowcount);
        // Both the main non-float range and the left non-float range are handled, and only cells
        // that hold a formula are changed.
        getEffectiveSheet().iteratorRangeCells(rangeModel, false, tempCell -> excuteNofloatArea(cal, tempCell));
        RangeModel leftRangeModel = p.getNoFloatLeftRangeModel(flowcount);
        getEffectiveSheet().iteratorRangeCells(leftRangeModel, false, tempCell -> excuteNofloatArea(cal, tempCell));
    }

    private void excuteNofloatArea(InvCalcLine cal, Cell tempCell) {
        // Cells without a formula are skipped, so values in non-float areas stay as they are.
        if (tempCell.hasFormula()) {
            String formula = (String) tempCell.getUserObject().get(ORIGINAL_FORMULA);
            // Saves the formula as "fo" on the first visit; later passes then rewrite the same
            // template formula instead of the previous result.
            if (StringUtils.isEmpty(formula)) {
                formula = tempCell.getFormula();
                tempCell.getUserObject().put(ORIGINAL_FORMULA, formula);
            }
            // Marks the line as coming from a fixed cell before the walker runs.
            cal.setHasRelativeCell(true);
            cal.setCol(tempCell.getCol());
            cal.setRow(tempCell.getRow());//需要重置一下这2个行号列号
            walkFloatFormulaCell(ctx, cal, formula);
        }
    }

    /**
     * 对整表进行浮动轴计算
     */
    public void floatSheetFormula(SpreadManager sm, Long orgUnitId, String spreadType, int floatCount) {
        // Unlike autoFloatFormula, nothing is inserted, no head cells are written and no relation
        // count is stored; the float count is supplied by the caller.
        ctx.clear();
        ctx.setSheet(sm);
        ctx.setFlowRow(kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType));
        ctx.setMergeOrgId(orgUnitId);
        signNewData();
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
        p.resetFloatCount(ctx.getMaxFloatCount(), floatCount);
        p.setEndRow(getEffectiveSheet().getMaxRowCount());//模板的范围被扩大了，这里需要重新赋值
        p.setEndCol(getEffectiveSheet().getMaxColumnCount());
        InvCalcLine cal = new InvCalcLine();
        int flowcount = 0;
        for (; flowcount <= p.maxExtendFloatCount(); flowcount++) {
            floatInsideFormulaArea(p, flowcount, cal);
            floatOutsideFormulaArea(p, flowcount, cal);
        }
    }

    /**
     * 追加末尾的公式行或公式列
     *
     * @param floatCount 投资关系数
     */
    public void addEndRowOrCol(int floatCount, int startRow, int startCol) {
        // Inserts one line right after the last float line. For example, startRow 5 with
        // floatCount 3 inserts a row at 8, spanning columns 0 to ctx.getMaxFloatCount().
        if (ctx.isFlowRow())
            getEffectiveSheet().insertRangeRows(0, ctx.getMaxFloatCount(), startRow + floatCount, 1);
        else
            getEffectiveSheet().insertRangeCols(0, ctx.getMaxFloatCount(), startCol + floatCount, 1);
    }

    public void updateInvestRelaHead(int startRow, int startCol, int offset, InvLimSheetHeadInfo headInfo) {
        // The head length comes from the sheet's "dimSetting_V2.0" setting. The last three head
        // positions hold org, shareholder and invested company; with a length of 5 the offsets are
        // 2, 3 and 4.
        int sheetHeadLength = kd.fi.bcm.common.constant.invest.InvestConstant.getSheetHeadLength((String) getEffectiveSheet().getUserObject("dimSetting_V2.0"));
        int investedCompanyOffSet = sheetHeadLength - 1;
        int shareholderOffSet = sheetHeadLength - 2;
        int orgOffSet = sheetHeadLength - 3;
        // In row mode a relation occupies row startRow + offset with its dimensions across
        // columns, and its relation type goes in column startCol. Column mode mirrors this.
        if (ctx.isFlowRow()) {
            dealDimensionCellValue(startRow + offset, startCol + orgOffSet, "Entity", headInfo.getUnitOrgId());
            dealDimensionCellValue(startRow + offset, startCol + shareholderOffSet, "InternalCompany", headInfo.getShareholderId());
            dealDimensionCellValue(startRow + offset, startCol + investedCompanyOffSet, "Entity", headInfo.getInvestedCompanyId());
            signRelationType(startRow + offset, startCol, headInfo);
        } else {
            dealDimensionCellValue(startRow + orgOffSet, startCol + offset, "Entity", headInfo.getUnitOrgId());
            dealDimensionCellValue(startRow + shareholderOffSet, startCol + offset, "InternalCompany", headInfo.getShareholderId());
            dealDimensionCellValue(startRow + investedCompanyOffSet, startCol + offset, "Entity", headInfo.getInvestedCompanyId());
            signRelationType(startRow, startCol + offset, headInfo);
        }
    }

    /**
     * Shows the type name and stores the type and catalog under the enum simple names; the
     * calculation error logger reads them back by the same keys.
     */
    private void signRelationType(int row, int col, InvLimSheetHeadInfo headInfo) {
        Cell cell = getEffectiveSheet().getCell(row, col);
        cell.setValue(headInfo.getRelationTypeName());
        cell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), headInfo.getRelationType());
        cell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(), headInfo.getCategorized());
    }

    /**
     * Parses and rewrites the formula, then stores the result string as "ff". On a parse or walk
     * failure it stores the formatted error message as "ff" instead.
     */
    private void walkFloatFormulaCell(InvestFormulaContext ctx, InvCalcLine cal, String formula) {
        if (StringUtils.isEmpty(formula))
            return;
        Cell cell = getEffectiveSheet().getCell(cal.getRow(), cal.getCol(), true);
        try {
            tempExpr = ExcelFormulaPaserHelper.parse(formula);
            // An empty parse result returns before anything is written, so the cell keeps no "ff".
            if (ObjectUtils.isEmpty(tempExpr))
                return;
            tempExpr = InvestFormulaParseHelper.walkFloatExpress(ctx, tempExpr, cal);
            cal.setRuleExpr(tempExpr.toString());
        }
        catch (Exception e) {
            cal.setRuleExpr(String.format(getErrorMsg(), formula, ThrowableHelper.toString(e)));
        }
        cell.getUserObject().put(FLOAT_FORMULA, cal.getRuleExpr());
    }

    /**
     * 重算整表，错误信息返回
     *
     * @param orgUnitId 合并组织
     * @param sm        电子表格
     * @param param     公式参数
     * @return 计算错误信息
     */
    public List<String> calculateSpreadManagerFormulas(Long orgUnitId, SpreadManager sm, InvFormulaParam param) {
        // Only an explicit count of 0 skips calculation; a missing count lets it proceed.
        Integer count = (Integer) sm.getBook().getSheet(0).getUserObject("inv_relation_count");
        if (count != null && count == 0)
            return Collections.emptyList();
        ctx.clear();
        ctx.setMergeOrgId(orgUnitId);
        ctx.setSheet(sm);
        // Concatenating with "" turns a missing spreadtype into the text "null", which does not
        // match the row code, so such sheets are treated as column mode.
        String spreadFlowType = getEffectiveSheet().getUserObject().get("spreadtype") + "";
        ctx.setFlowRow(kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadFlowType));
        CalContext calContext = new InvestCalContext(ctx.getModelNum(), ctx.queryMergeOrg().getNumber(), ctx.getFyNum(), ctx.getPeriodNum(),
                ctx.getScenariodNum(), ctx.queryMergeOrg().getCurrency());
        calContext.setProperty("cslscheme", ctx.getCslschemeId());
        calContext.setProperty("model", ctx.getModelId());
        calContext.setProperty("modelId", ctx.getModelId());
        calContext.setProperty("yearId", ctx.getFyId());
        calContext.setProperty("periodId", ctx.getPeriodId());
        calContext.setProperty("scenarioId", ctx.getScenarioId());
        calContext.setProperty("orgId", orgUnitId);
        calContext.setProperty("executeOrgId", ctx.getExecuteOrgId());
        calContext.setProperty("orgUnitNumber", MemberReader.findEntityMemberById(ctx.getModelNum(), orgUnitId).getNumber());
        calContext.setProperty("sheet", sm);
        calContext.setProperty("isFlowRow", ctx.isFlowRow());
        // The permission check flag is read from model parameter CM063.
        calContext.setProperty("needCheckPerm", ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM063"));
        calContext.setProperty("InvFormulaParam", param);
        // Must run before calculation, since it writes the executable formulas the calculator
        // reads from the cells.
        resolveSpreadManagerFormulas(ctx,param);//每次计算前都需要重新解析公式
        calContext.setDefaultParamHandle(new InvestDefaultSpreadFormulaValueHandler(calContext, getEffectiveSheet()));
        // 设置扩展数据提供类
        calContext.setExternalDataProvider(new InvestSheetDataProvider(getEffectiveSheet()));
        // The ThreadCache marker exists only while this calculation runs; the finally block
        // removes it even if calculation throws.
        ThreadCache.put("calculateSpreadManagerFormulas", "");
        try {
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sm.getBook().getSheet(0), spreadFlowType);
        // isNeedCalculate filters which cells are calculated. The error callback writes a log only
        // when an InvestFormulaLog is active.
        final List<String> resultList = ReportCalculateHelper.calculateSheet(sm.getBook().getSheet(0), calContext, this::isNeedCalculate, errorMsg -> {
            if (InvestFormulaLog.exist()) {
                // The error position is converted to a point, where y is the row and x the column
                // used to find the head cells.
                Point p = ExcelUtils.pos2Point(errorMsg.getDims());
                iteratorService.findHeadCells(p.y, p.x, (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
                    String holder = null;
                    String invest = null;
                    // Shareholder and invested numbers are looked up only when both head cells
                    // carry an id; otherwise both stay null in the log.
                    if (Objects.nonNull(shareholderCell.getUserObject("id")) && Objects.nonNull(investedCell.getUserObject(("id")))) {
                        holder = BcmThreadCache.findNodeById(ctx.getModelNum(), "InternalCompany", (Long) shareholderCell.getUserObject("id")).getNumber();
                        invest = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", (Long) investedCell.getUserObject("id")).getNumber();
                    }
                    String relaType = (String) rltCell.getUserObject().get(InvRelaTypeEnum.class.getSimpleName());
                    String catalog = (String) rltCell.getUserObject().get(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
                    String accNum = (String) accCell.getUserObject().get("number");
                    InvestFormulaLog.addErrorLog(catalog, relaType, holder, invest, accNum, errorMsg.getDims(), errorMsg.getFormula(), errorMsg.getError());
                });
            }
        });
        return resultList;
        } finally {
            ThreadCache.remove("calculateSpreadManagerFormulas");
        }
    }

    public void resolveSpreadManagerFormulas(InvestFormulaContext ctx, InvFormulaParam param) {
        // Sheets without the NEWDATA mark keep their stored formulas unchanged.
        if (isOldData())
            return;
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
        Integer count = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        p.resetFloatCount(ctx.getMaxFloatCount(), count);
        InvCalcLine line = new InvCalcLine();
        // Walks the whole range of sheet 0 from 0 up to endRow and endCol, skipping the fixed head
        // area and cells with neither "ff" nor a formula.
        ctx.getSheet().getBook().getSheet(0).iteratorRangeCells(0, p.endRow(), 0, p.endCol(), cell -> {
            if (p.isFixHeadarea(cell))
                return;
            String formula = getRealCellFormula(cell, FLOAT_FORMULA);
            if (StringUtils.isEmpty(formula))
                return;
            try {
                // The same line object is reused, so it is reset from each cell's context before
                // walking.
                InvestFormulaParseHelper.resetInvCalcLine(ctx.getModelNum(), ctx.getMergeOrgId(), ctx.getExecuteOrgId(), getEffectiveSheet(), line, cell ,param);
                line.setFromSpread(true);
                line.setRow(cell.getRow());
                line.setCol(cell.getCol());
                tempExpr = ExcelFormulaPaserHelper.parse(formula);
                // A null parse or a plain string expression clears the formula, so the cell is no
                // longer calculated.
                if (tempExpr == null || tempExpr instanceof StringExpr)
                    cell.setFormula(null);
                else {
                    tempExpr = InvestFormulaParseHelper.walkExpress(ctx, tempExpr, line);
                    cell.setFormula(tempExpr.toString());
                    // The show style is kept only for cells marked "PFormulaProcess"; other cells
                    // lose any style left from earlier.
                    if (cell.getUserObject().containsKey("PFormulaProcess"))
                        cell.setUserObject(FORMULA_SHOWSTYLE, tempExpr.castSpecShowStyle());
                    else
                        cell.removeUserObject(FORMULA_SHOWSTYLE);
                    // The flag is only ever set here, never cleared.
                    if (line.isHasInvParseErr())
                        cell.setUserObject(HAS_INV_PARSE_ERR, true);
                }
            }
            catch (Exception e) {
                // On failure the cell's formula becomes the error message text containing its
                // previous formula.
                cell.setFormula(String.format(getErrorMsg(), cell.getFormula(), ThrowableHelper.toString(e)));
            }
        });
    }

    private boolean isOldData() {
        // signNewData stores the key with a null value, so only the key's presence is tested.
        return !ctx.getSheet().getBook().getSheet(0).getUserObject().containsKey(InvestSpreadFormulaHandler.NEWDATA);
    }

    private void signNewData() {
        // The values are null on purpose; readers check only containsKey.
        ctx.getSheet().getBook().getSheet(0).putUserObject(InvestSpreadFormulaHandler.NEWDATA, null);
        ctx.getSheet().getBook().getSheet(0).putUserObject(NEWDATA_2_0, null);
    }

    /**
     * This works as a filter for the calculator but also changes the cell.
     */
    private Boolean isNeedCalculate(Cell cell) {
        Object value = cell.getValue();
        // An empty string value is turned into null.
        if (value instanceof String && StringUtils.isEmpty((String) value))
            cell.setValue(null);
        // If an outside-area formula "Of" was recorded, it is restored before each calculation.
        if (Objects.nonNull(cell.getUserObject(OUTAREA_FORMULA)) && cell.hasFormula())
            cell.setFormula((String) cell.getUserObject(OUTAREA_FORMULA));
        // Cells with no "ff" record their current formula as both "Of" and "ff", so later runs
        // restore and resolve it.
        if (Objects.isNull(cell.getUserObject(FLOAT_FORMULA)) && cell.hasFormula()) {
            cell.setUserObject(OUTAREA_FORMULA, cell.getFormula());
            cell.setUserObject(FLOAT_FORMULA, cell.getFormula());
        }
        // A cell is calculated when it has a formula and its change flag is missing or not "true".
        // For example, "false" is calculated and "true" is skipped.
        return cell.hasFormula() && (!cell.getUserObject().containsKey(CELL_CHANGE_FLAG) || !Boolean.parseBoolean(cell.getUserObject().get(CELL_CHANGE_FLAG).toString()));
    }

    private String getErrorMsg() {
        // Placeholder 1 is the formula and placeholder 2 is the failure cause.
        return ResManager.loadKDString("公式%1$s解析失败,失败原因：%2$s。", "InvestSpreadFormulaHandler_0", "fi-bcm-business", new Object[0]);
    }

    private void dealDimensionCellValue(int r, int c, String dimNum, Long memId) {
        // The member is looked up by id in the entity that belongs to dimension dimNum.
        IDNumberTreeNode memTree = MemberReader.findMemberById(ctx.getModelNum(),
                MemberReader.getEntityNumberByDim(ctx.getModelNum(), dimNum), memId);
        // If the member is not found, the cell is left as it is.
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(memTree)) {
            Cell cell = getEffectiveSheet().getCell(r, c);
            cell.setValue(memTree.getNumber());
            // The stored id, number and name are later read from head cells, for example by the
            // calculation error logger.
            cell.setUserObject("number", memTree.getNumber());
            cell.setUserObject("id", memId);
            cell.setUserObject("name", memTree.getName());
        }
    }

    private Sheet getEffectiveSheet() {
        // Every operation works on the first sheet only.
        return ctx.getSheet().getBook().getSheet(0);
    }

    public static String getCellFormula(Cell cell) {
        return getCellFormula(cell, FLOAT_FORMULA);
    }

    /**
     * Falls back from the user object, to the formula, to the value. Null, empty and zero
     * BigDecimal values give null; other BigDecimals are formatted to two places, so 12.345 gives
     * "12.35".
     */
    public static String getCellFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null)
            formula = cell.getFormula();
        if (formula == null) {
            Object value = cell.getValue();
            if (value == null || StringUtils.isEmpty(value.toString())) {
                // do nothing
            }
            else {
                if (cell.getValue() instanceof BigDecimal) {
                    if (BigDecimal.ZERO.compareTo((BigDecimal) cell.getValue()) != 0)
                        formula = String.format("%.2f", cell.getValue());
                }
                else
                    formula = cell.getValue().toString();
            }
        }
        return formula == null ? null : formula.toString();
    }

    public static String getCellOriginalFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        // A cell with the change flag falls back to its formula only if it also has a user
        // formula.
        if (formula == null)
            if (cell.getUserObject(CELL_CHANGE_FLAG) == null || Objects.nonNull(cell.getUserObject(USER_FORMULA)))
                formula = cell.getFormula();
        return formula == null ? null : formula.toString();
    }

    public static Object getCellOriginalValue(Cell cell, String formulaType) {
        // A cell with a template formula has no template value.
        if (cell.getUserObject(ORIGINAL_FORMULA) != null)
            return null;
        Object value = cell.getUserObject(formulaType);
        if (value == null)
            if (cell.getUserObject(CELL_CHANGE_FLAG) == null || Objects.nonNull(cell.getUserObject(USER_FORMULA)))
                value = cell.getValue();
        return value;
    }

    /**
     * Unlike getCellFormula, this never falls back to the cell's value.
     */
    public static String getRealCellFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null)
            formula = cell.getFormula();
        return formula == null ? null : formula.toString();
    }
}
