/*
 * Static helpers for investment worksheet formulas. They build period-segmented formulas by
 * chaining "current minus previous" pieces back to the first period, and turn special entity and
 * currency signs into real numbers. They walk parsed expression trees and pass reference, area and
 * function nodes to handlers looked up in InvFormulaRegister. They also fill an InvCalcLine from a
 * cell's header cells and provide small parsing and formatting utilities. The segmented build
 * relies on createSinglePChildFormula changing the line's period fields before each func call, and
 * on a thread-local PFormulaLogInfo log point created and removed around it.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class InvestFormulaParseHelper {

    // >> 客户实施自定义多维引用数据源签名 :
    // 持股实体，实际持股实体
    public static final String HOLDERORG = "$HOLDERORG";
    // 被投资实体，实际被投资实体
    public static final String INVESTORG = "$INVESTORG";
    // 被投资实体本币
    public static final String INVESTORGEC = "$INVESTORGEC";
    // 被投资实体记账本位币
    public static final String INVESTORGPC = "$INVESTORGPC";
    // 持股方实体EC
    public static final String HOLDERORGEC = "$HOLDERORGEC";
    // 持股方实体PC
    public static final String HOLDERORGPC = "$HOLDERORGPC";
    // 合并主体EC
    public static final String COMMONORGEC = "$COMMONORGEC";

    /**
     * Throwing here stops instantiation even through reflection; every member is static.
     */
    private InvestFormulaParseHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 注册公式处理器
     *
     * @param formulaHandler
     * @deprecated 即将废弃
     */
    @Deprecated
    public static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        InvFormulaRegister.registerExternalFormulaHandler(formulaHandler);
    }

    /**
     * 构建分段计算公式
     *
     * @param ctx
     * @param line
     * @param func
     * @return
     */
    public static Pair<String, PFormulaLogInfo> buildWholePChildFormula(InvestFormulaContext ctx, InvCalcLine line, Function<InvCalcLine, Expression> func) {
        // The flag stays on only while the pieces are built; the finally block clears it, so a
        // failing piece does not leave it set.
        line.setHasPFormulaCell(true);
        // 创建日志打点
        PFormulaLogInfo.createLogPoint();
        StringJoiner sectionFormulas = new StringJoiner("+");
        PFormulaLogInfo pFormulaLogInfo;
        try {
            if (line.getRow() != null && line.getCol() != null) {
                // A per-thread counter, keyed by the cell position string from xy2Pos, rises each
                // time the same cell is built, giving the log point an index. It is skipped when
                // row or column is unknown.
                PFormulaLogInfo.setIndex(((AtomicInteger) ThreadCache.get(ExcelUtils.xy2Pos(line.getRow(), line.getCol()), AtomicInteger::new)).incrementAndGet());
            }
            // With no period number in the context, the loop adds nothing and the formula part of
            // the result is an empty string.
            Optional<String> p = Optional.ofNullable(ctx.getPeriodNum());
            // Walks backwards one period at a time. Example with P3 current and P1 first: pieces
            // f(P3)-f(P2), then f(P2)-f(P1), then f(P1) alone, joined as
            // "f(P3)-f(P2)+f(P2)-f(P1)+f(P1)" with no brackets.
            do {
                p.ifPresent(periodNum -> {
                    String childFormula = createSinglePChildFormula(ctx, line, periodNum, func);
                    sectionFormulas.add(childFormula);
                    PFormulaLogInfo.get().addChildFormulaLog(periodNum, childFormula);
                });
                // Exits before p.get() below, which would fail on an empty Optional.
                if (!p.isPresent()) {
                    break;
                }
                // The first period's piece has already been added above, so the walk ends here.
                if (PeriodUtils.isFirstPeriod(ctx.getModelNum(), p.get())) {
                    break;
                } else {
                    // 向前取上一期间，直到期初
                    p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), p.get(), true);
                }
            } while (p.isPresent());
        } finally {
            line.setHasPFormulaCell(false);
            // Removing the log point in finally keeps a failed build from leaving it on the
            // thread; the removed log is returned with the formula.
            pFormulaLogInfo = PFormulaLogInfo.removeLogPoint();
        }
        return Pair.onePair(sectionFormulas.toString(), pFormulaLogInfo);
    }

    /**
     * 拼接公式片段
     *
     * @param line
     * @param periodNum
     * @param func
     */
    private static String createSinglePChildFormula(InvestFormulaContext ctx, InvCalcLine line, String periodNum, Function<InvCalcLine, Expression> func) {
        StringBuilder sectionFormulas = new StringBuilder();
        // func reads both period fields from the line, so they must be set to the current period
        // before the first call.
        line.setLastPeriod4V(periodNum);
        line.setLaspPeriod4Esp(periodNum);
        sectionFormulas.append(func.apply(line).toString());

        // 非期初时减去上一期的值
        Optional<String> lastPeriod;
        if (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), periodNum)) {
            // Reads getLastPeriod4V, which holds periodNum at this point, so this yields the
            // period just before it.
            lastPeriod = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), true);
            // When no earlier period exists, the piece is just the current-period expression.
            if (lastPeriod.isPresent()) {
                sectionFormulas.append("-");
                // Only the V period moves back for the subtracted term; the Esp period stays on
                // the current period.
                line.setLastPeriod4V(lastPeriod.get());
                line.setLaspPeriod4Esp(periodNum);
                sectionFormulas.append(func.apply(line).toString());
            }
        }
        return sectionFormulas.toString();
    }

    /**
     * 通过特殊符号转化实体编码
     *
     * @param shareHolder 持股方编码
     * @param investOrg   被投资企业编码
     * @param orgNum      带特殊符号的编码
     * @return
     */
    public static String getEntityNumBySpecialSign(String shareHolder, String investOrg, String orgNum) {
        // Matching ignores case and accepts forms with and without "$". Any other value, including
        // null, is returned unchanged; for example "holder" gives shareHolder and "ACME01" stays
        // "ACME01".
        if (HOLDERORG.equalsIgnoreCase(orgNum)
                || "HOLDER".equalsIgnoreCase(orgNum)
                || "HOLDERORG".equalsIgnoreCase(orgNum)) {
            return shareHolder;
        } else if (INVESTORG.equalsIgnoreCase(orgNum)
                || "INVESTORG".equalsIgnoreCase(orgNum)) {
            return investOrg;
        } else {// 其他情况
            return orgNum;
        }
    }

    /**
     * 通过特殊符号转化币种
     *
     * @param modelId      模型Id
     * @param scene        报表类型维Id
     * @param fyId         年度Id
     * @param period       期间Id
     * @param unitId       记账主体ID
     * @param specialExpress 币种特殊符号
     * @param line           计算行数据
     * @param relaCslConfigPks 合并关系配置
     * @return
     */
    public static String getCurrencyNumBySpecSign(Long modelId, Long scene, Long fyId, Long period, Long unitId, String specialExpress, InvCalcLine line, List<Long> relaCslConfigPks) {
        // A null sign is returned as null without any lookup.
        if (specialExpress != null) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            // Upper-casing with the ENGLISH locale keeps case mapping independent of the server
            // locale, such as Turkish dotless i. An unrecognised sign reaches default and is
            // returned in its original case.
            switch (specialExpress.toUpperCase(Locale.ENGLISH)) {
                case INVESTORGEC:
                case "INVESTORGEC":
                    // 当前实体的本位币
                    specialExpress = BcmThreadCache.findMemberByNum(modelNum, "Entity", line.getInvest()).getCurrency();
                    break;
                case INVESTORGPC:
                case "INVESTORGPC":
                    // 当前合并下对应的本位币
                    IDNumberTreeNode investNode = InvestServiceHelper.queryEffectiveOrgNodeWithRelaCsls(modelId, scene, fyId, period, unitId, line.getInvest(), relaCslConfigPks).p2;
                    // NotFoundTreeNode is a sentinel compared by identity; reaching it aborts the
                    // calculation with a business exception.
                    if (investNode == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的被投资单位。", "InvestFormulaParseHelper_1",
                                "fi-bcm-business", new Object[0]));
                    }
                    specialExpress = investNode.getParent().getCurrency();
                    break;
                case HOLDERORGEC:
                case "HOLDERORGEC":
                case "HOLDEREC":
                    // 当前实体的本位币
                    specialExpress = BcmThreadCache.findMemberByNum(modelNum, "Entity", line.getHolder()).getCurrency();
                    break;
                case HOLDERORGPC:
                case "HOLDERORGPC":
                    // 当前合并下对应的本位币
                    IDNumberTreeNode holderNode = InvestServiceHelper.queryEffectiveOrgNodeWithRelaCsls(modelId, scene, fyId, period, unitId, line.getHolder(), relaCslConfigPks).p2;
                    if (holderNode == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的投资单位。", "InvestFormulaParseHelper_2",
                                "fi-bcm-business", new Object[0]));
                    }
                    specialExpress = holderNode.getParent().getCurrency();
                    break;
                case COMMONORGEC:
                case "COMMONORGEC":
                    // Unlike the other EC branches, the unit is resolved by id, not number.
                    specialExpress = BcmThreadCache.findNodeById(modelNum, "Entity", line.getUnitId()).getCurrency();
                    break;
                default:
            }

        }
        return specialExpress;
    }

    /**
     * 获取币种
     *
     * @param unitOrgNode 优先级合并主体
     * @param detailOrgNode 投持实体
     * @param bpNum 过程成员编码
     * @param curNum 币种 EC TC PC 等
     * @return
     */
    public static String getTransOrgAndCurbyOrgId(IDNumberTreeNode unitOrgNode, IDNumberTreeNode detailOrgNode, String bpNum, String curNum) {
        // "DC" resolves to "PC" for relation-process members or "RAdj", otherwise "EC". Example:
        // curNum "DC", bpNum "RAdj" gives "PC", which returns unitOrgNode's currency. Any code
        // other than PC or EC, such as "TC", is returned as given.
        if ("DC".equals(curNum)) {
            curNum = OrgRelaProcessMembPool.isRelaProcess(bpNum) || "RAdj".equals(bpNum) ? "PC" : "EC";
        }
        if ("PC".equals(curNum)) {
            return unitOrgNode.getCurrency();
        } else if ("EC".equals(curNum)) {
            return detailOrgNode.getCurrency();
        } else {
            return curNum;
        }
    }

    /**
     * Rebuilds the tree through AdjustFormulaParseHelper.walkExpress, replacing each node with the
     * handler's result. Here every function node goes to the default handler whatever its name,
     * and any other node type is kept as is.
     */
    public static Expression walkFloatExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {
        return AdjustFormulaParseHelper.walkExpress(expression, (expr) -> {
            if (expr instanceof ReferenceExpr) {
                return InvFormulaRegister.getRefHandler().dealFloatFormula(ctx, expr, line);
            } else if (expr instanceof AreaExpr) {
                return InvFormulaRegister.getAreaHandler().dealFloatFormula(ctx, expr, line);
            } else if (expr instanceof FunctionExpr) {
                return InvFormulaRegister.getDefaultHandler().dealFloatFormula(ctx, expr, line);
            }
            return expr;
        });
    }

    /**
     * Reference nodes go to the reference handler, and function nodes to the handler registered
     * under their function name. Area nodes and all other node types are returned unchanged.
     */
    public static Expression walkExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {
        return AdjustFormulaParseHelper.walkExpress(expression, (expr) -> {
            if (expr instanceof ReferenceExpr) {
                expr = InvFormulaRegister.getRefHandler().dealFormula(ctx, expr, line);
            } else if (expr instanceof FunctionExpr) {
                expr = InvFormulaRegister.searchRegisteredHandler(((FunctionExpr) expr).getFuncionName()).dealFormula(ctx, expr, line);
            }
            return expr;
        });
    }

    /**
     * 公式在计算之前调用，用于对公式进行预处理
     */
    public static void walkBeforeCalExpress(ICalContext _ctx, IFormula f, InvCalcLine line) {
        // The handler is chosen by the formula's name, so a function name maps to the same handler
        // here and in walkExpress.
        InvFormulaRegister.searchRegisteredHandler(f.getName()).dealBeforeCalFormula(_ctx, f, line);
    }

    /**
     * 根据当前单元格重置计算行数据
     *
     * @param       modelNum
     * @param       mergeOrgId
     * @param       sheet
     * @param line  运行时环境变量
     * @param cell  当前要执行公式的单元格
     * @param param
     */
    public static void resetInvCalcLine(String modelNum, long mergeOrgId, long executeOrgId, Sheet sheet, InvCalcLine line, Cell cell, InvFormulaParam param) {
        // Clearing first keeps values from the previous cell out when header cells are not found
        // for this one.
        line.clear();
        // Concatenation turns a missing "spreadtype" into the text "null" instead of throwing.
        String spreadFlowType = sheet.getUserObject().get("spreadtype") + "";
        // 按表单缓存表头遍历服务
        InvPaperSheetIteratorService iteratorService = (InvPaperSheetIteratorService) ThreadCache
                .get(sheet.hashCode(), () -> new InvPaperSheetIteratorService(sheet, spreadFlowType));
        iteratorService.findHeadCells(cell.getRow(), cell.getCol(), (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
            // 从表头单元格取持股方、被投资方、合并主体、关系类型和分类
            line.setHolderId((Long) shareholderCell.getUserObject("id", 0L));
            line.setInvestId((Long) investedCell.getUserObject("id", 0L));
            line.setUnitId((Long) orgCell.getUserObject("id", 0L));
            line.setRelationType((String) rltCell.getUserObject().get(InvRelaTypeEnum.class.getSimpleName()));
            line.setCatalog((String) rltCell.getUserObject().get(InvRelationTypeConstant.CatalogEnum.class.getSimpleName()));
        });
        line.setProcess(param.getProcess());
        if (LongUtil.isvalidLong(line.getHolderId())) {
            // The holder number comes from the InternalCompany dimension, while the investee and
            // unit numbers come from Entity.
            line.setHolder(BcmThreadCache.findNodeById(modelNum, "InternalCompany", line.getHolderId()).getNumber());
        }
        if (LongUtil.isvalidLong(line.getInvestId())) {
            line.setInvest(BcmThreadCache.findNodeById(modelNum, "Entity", line.getInvestId()).getNumber());
        }
        // Without a usable unit id from the header, the merge org passed in becomes the unit.
        if (!LongUtil.isvalidLong(line.getUnitId())) {
            line.setUnitId(mergeOrgId);
        }
        // This lookup always runs, so the unit id must resolve to a node in the Entity dimension.
        line.setUnitNum(BcmThreadCache.findNodeById(modelNum, "Entity", line.getUnitId()).getNumber());
        line.setExcuteOrgId(executeOrgId);
    }

    /**
     * Each argument becomes one parameter in order. null becomes an empty string literal, a String
     * becomes a string literal without parsing, and an Expression is added as is. Any other object
     * is turned into text and parsed as a formula.
     */
    public static FunctionExpr createFunctionExpr(String funcName, Object... exprsParms) {
        FunctionExpr functionExpr = new FunctionExpr(funcName);
        for (Object exprsParm : exprsParms) {
            if (exprsParm == null) {
                functionExpr.getParameters().add(new StringExpr(""));
            } else if (exprsParm instanceof String) {
                functionExpr.getParameters().add(new StringExpr(exprsParm.toString()));
            } else if (exprsParm instanceof Expression) {
                functionExpr.getParameters().add(exprsParm);
            } else {
                functionExpr.getParameters().add(parseFormula(exprsParm.toString()));
            }
        }
        return functionExpr;
    }

    public static Expression parseFormula(String formula) {
        Expression expr_Temp = null;
        // Any Throwable from parsing is caught. Instead of throwing, the method returns a
        // StringExpr that holds the formula and the error text, so callers always get an
        // Expression back.
        try {
            expr_Temp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Throwable e) {
            return new StringExpr(String.format(ResManager.loadKDString("公式%1$s解析失败，失败原因：%2$s", "InvestFormulaParseHelper_3",
                    "fi-bcm-business", new Object[0]), formula, ThrowableHelper.toString(e)));
        }
        return expr_Temp;
    }

    /**
     * 处理参数
     *
     * @param p
     * @return
     */
    public static String handelParam(Object p) {
        // null gives "". Otherwise the text is trimmed and every double quote removed, so ' "ABC"
        // ' becomes ABC.
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }

    /**
     * 去掉多余0
     *
     * @param bigDecimal
     * @return
     */
    public static BigDecimal delTailZero(BigDecimal bigDecimal) {
        // The pattern has no grouping and keeps at most 15 fraction digits, with DecimalFormat's
        // default rounding beyond that. ENGLISH symbols make the decimal separator '.', which
        // BigDecimal can parse. Example: 12.500 formats to "12.5" and gives 12.5.
        DecimalFormat decimalFormat = new DecimalFormat("####.###############", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return new BigDecimal(decimalFormat.format(bigDecimal));
    }

    /**
     * 拼接分段计算子解析过程字符串
     *
     * @param pFormulaLogInfoList
     * @return
     */
    public static String plantPFormulaLogInfoString(Collection<PFormulaLogInfo> pFormulaLogInfoList) {
        // The first line is the header text, followed by one line per log entry; an empty
        // collection yields only the header.
        StringJoiner sj = new StringJoiner("\n");
        sj.add(ResManager.loadKDString("分段计算子解析过程 ： ", "InvestFormulaParseHelper_4",
                "fi-bcm-business", new Object[0]));
        for (PFormulaLogInfo pFormulaLogInfo : pFormulaLogInfoList) {
            sj.add(pFormulaLogInfo.toString());
        }
        return sj.toString();
    }
}
