package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * Calculates the formula cells of a sheet.
 */
public class ReportCalculateHelper {

    private ReportCalculateHelper() {
    }

    /** A formula cell that could not be calculated: its position (e.g. "B3"), formula and error text. */
    public static class ErrorMsg {
        private final String dims;
        private final String formula;
        private final String error;

        public ErrorMsg(String dims, String formula, String error) {
            this.dims = dims;
            this.formula = formula;
            this.error = error;
        }

        public String getDims() {
            return dims;
        }

        public String getFormula() {
            return formula;
        }

        public String getError() {
            return error;
        }

        @Override
        public String toString() {
            return dims + ": " + error;
        }
    }

    /**
     * Calculates each formula cell of the sheet that needCalc accepts with a calculate service of the
     * context, and writes the value into the cell. Cell references in formulas read the values of the
     * referenced cells, formula cells being calculated before the cells that refer to them. A cell whose
     * formula fails keeps its value; its error goes to errorHandle and into the returned list
     * ("B3: message").
     */
    public static List<String> calculateSheet(Sheet sheet, CalContext ctx, Function<Cell, Boolean> needCalc, Consumer<ErrorMsg> errorHandle) {
        CalculateService cs = new CalculateService(ctx);
        Map<String, Cell> formulaCells = new LinkedHashMap<>(16);
        Map<String, ExpressStatus> status = new LinkedHashMap<>(16);
        Map<String, Set<String>> refs = new LinkedHashMap<>(16);
        sheet.iteratorRangeCells(0, sheet.getMaxRowCount() - 1, 0, sheet.getMaxColumnCount() - 1, cell -> {
            if (cell.hasFormula() && Boolean.TRUE.equals(needCalc.apply(cell))) {
                String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                formulaCells.put(pos, cell);
                status.put(pos, cs.addCalculateExpress4Book(cell.getFormula(), pos));
                refs.put(pos, references(cell.getFormula()));
            }
        });
        List<String> errors = new ArrayList<>();
        refs.values().forEach(rs -> rs.stream().filter(r -> !formulaCells.containsKey(r))
                .forEach(r -> cs.getCalculateEngine().getContext().put(r, sheet.getCell(rowOf(r), colOf(r)).getValue())));
        cs.batchCalculate();
        Set<String> done = new HashSet<>(formulaCells.size() * 2);
        boolean progress = true;
        while (done.size() < formulaCells.size() && progress) {
            progress = false;
            for (Map.Entry<String, Cell> e : formulaCells.entrySet()) {
                String pos = e.getKey();
                if (done.contains(pos) || refs.get(pos).stream().anyMatch(r -> formulaCells.containsKey(r) && !done.contains(r) && !r.equals(pos))) {
                    continue;
                }
                refs.get(pos).forEach(r -> cs.getCalculateEngine().getContext().put(r, sheet.getCell(rowOf(r), colOf(r)).getValue()));
                Object v = cs.evalExpress(status.get(pos));
                if (v instanceof Exception) {
                    error(errors, errorHandle, pos, e.getValue().getFormula(), ((Exception) v).getMessage());
                } else {
                    e.getValue().setValue(v);
                }
                done.add(pos);
                progress = true;
            }
        }
        formulaCells.forEach((pos, cell) -> {
            if (!done.contains(pos)) {
                error(errors, errorHandle, pos, cell.getFormula(), "circular reference");
            }
        });
        return errors;
    }

    private static void error(List<String> errors, Consumer<ErrorMsg> handle, String pos, String formula, String msg) {
        ErrorMsg em = new ErrorMsg(pos, formula, msg);
        errors.add(em.toString());
        if (handle != null) {
            handle.accept(em);
        }
    }

    /** The positions of the cells the formula refers to, ranges spread into their cells. */
    private static Set<String> references(String formula) {
        Set<String> refs = new HashSet<>(8);
        try {
            ExcelFormulaPaserHelper.walk(ExcelFormulaPaserHelper.parse(formula), (Expression e) -> {
                if (e instanceof ReferenceExpr) {
                    refs.add(ExcelUtils.xy2Pos(((ReferenceExpr) e).getCol(), ((ReferenceExpr) e).getRow()));
                } else if (e instanceof AreaExpr) {
                    AreaExpr a = (AreaExpr) e;
                    for (int r = a.getStart_row(); r <= a.getEnd_row(); r++) {
                        for (int c = a.getStart_col(); c <= a.getEnd_col(); c++) {
                            refs.add(ExcelUtils.xy2Pos(c, r));
                        }
                    }
                }
            });
        } catch (RuntimeException ex) {
            // the calculate service reports the formula's own parse error
        }
        return refs;
    }

    private static int rowOf(String pos) {
        return ExcelUtils.pos2Point(pos).y;
    }

    private static int colOf(String pos) {
        return ExcelUtils.pos2Point(pos).x;
    }
}
