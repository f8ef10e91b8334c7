package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Services of the check area (check formulas and their results).
 */
public class ChkCheckServiceHelper {

    /** The keys of the check-ups running now (the host's application cache). */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private ChkCheckServiceHelper() {
    }

    /**
     * The key of a check-up of an organization in a version: model, organization, scene, year and period numbers.
     */
    public static String generateKey(String modelNum, String orgNum, String sceneNum, String yearNum, String periodNum) {
        return String.join("|", "chkcheck", modelNum, orgNum, sceneNum, yearNum, periodNum);
    }

    /** True while a check-up of the key runs. */
    public static boolean isKeyValid(String key) {
        return RUNNING.contains(key);
    }

    /**
     * Puts the formula functions back into an expression that the formula parser took them out of:
     * the parser leaves in the function's place the name the encoder gives its position ("A" for
     * the first, "B" for the second, ...), and each such name is replaced by the function text of
     * that position. For {@code "=A*2+B"} and {@code ["V(x)", "V(y)"]} the result is
     * {@code "=V(x)*2+V(y)"}. Quoted texts, names that are called as functions and names with no
     * function at their position stay as they are.
     *
     * @param formulas the function texts, in the order the parser numbered them
     * @param letterFormula the expression with the encoded names
     */
    public static String fixFormulaIntoLetter(List<String> formulas, String letterFormula) {
        if (letterFormula == null || formulas == null || formulas.isEmpty()) {
            return letterFormula;
        }
        EncoderService encoder = new EncoderService();
        Map<String, String> name2Formula = new HashMap<>(formulas.size());
        for (int i = 0; i < formulas.size(); i++) {
            name2Formula.put(encoder.encode(i), formulas.get(i));
        }
        StringBuilder sb = new StringBuilder(letterFormula.length() + 64);
        int len = letterFormula.length();
        int i = 0;
        while (i < len) {
            char c = letterFormula.charAt(i);
            if (c == '"') {
                int end = ExpressParser.endOfText(letterFormula, i);
                sb.append(letterFormula, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < len && ExpressParser.isNamePart(letterFormula.charAt(j))) {
                    j++;
                }
                String name = letterFormula.substring(i, j);
                int k = j;
                while (k < len && Character.isWhitespace(letterFormula.charAt(k))) {
                    k++;
                }
                boolean called = k < len && letterFormula.charAt(k) == '(';
                String formula = called ? null : name2Formula.get(name);
                sb.append(formula == null ? name : formula);
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Checks the organization of the context: see {@link #check(CalContext, boolean)}. PASS when every enabled check
     * formula of the model passes.
     */
    public static CheckResultenum check(CalContext ctx) {
        return check(ctx, true).containsValue(CheckResultenum.UNPASS) ? CheckResultenum.UNPASS : CheckResultenum.PASS;
    }

    /**
     * Runs the enabled check formulas of the context's model (bcm_chkformulasetting, status enabled) for the
     * organization, scene, year, period and currency of the context: each side is evaluated by the formula engine
     * and the formula passes when the two differ by at most its allowed amount (a side that fails to evaluate fails
     * it). The report of each formula (bcm_chkreport) is written anew, under the process the context's property
     * "process" names, if any. While it runs, the check-up's key is valid.
     *
     * @param detail kept for the callers; the result is always per formula
     * @return the result of each formula by (organization id, formula id)
     */
    public static Map<Pair<Long, Long>, CheckResultenum> check(CalContext ctx, boolean detail) {
        Long orgId = ctx.getOrgId();
        if (orgId == null || ctx.getScenarioId() == null || ctx.getYearId() == null || ctx.getPeriodId() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”或其版本在体系中不存在。", "ChkCheckServiceHelper_0",
                    "fi-bcm-business", new Object[0]), ctx.getOrg()));
        }
        String key = generateKey(ctx.getCubeNumber(), ctx.getOrg(), ctx.getScenario(), ctx.getYear(), ctx.getPeriod());
        if (!RUNNING.add(key)) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”正在进行勾稽检查，请稍后再试。", "ChkCheckServiceHelper_1",
                    "fi-bcm-business", new Object[0]), ctx.getOrg()));
        }
        try {
            Long modelId = ctx.getModelId();
            DynamicObjectCollection formulas = QueryServiceHelper.query("bcm_chkformulasetting",
                    "id,number,leftformula,rightformula,chineseformula,allowamount", new QFilter[]{new QFilter("model", "=", modelId),
                            new QFilter("status", "=", CHKFormulaStatusEnum.enable.getIndex())});
            Long currencyId = ctx.getCurrencyId() == null ? 0L : ctx.getCurrencyId();
            String process = ctx.getProperty(ICalContext.PROCESS);
            QFBuilder old = new QFBuilder("model", "=", modelId);
            old.add("scenario", "=", ctx.getScenarioId());
            old.add("year", "=", ctx.getYearId());
            old.add("period", "=", ctx.getPeriodId());
            old.add("org", "=", orgId);
            old.add("currency", "=", currencyId);
            DeleteServiceHelper.delete("bcm_chkreport", old.toArray());
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            CalculateService service = new CalculateService(ctx);
            Map<Pair<Long, Long>, CheckResultenum> result = new LinkedHashMap<>(formulas.size());
            List<DynamicObject> reports = new ArrayList<>(formulas.size());
            for (DynamicObject f : formulas) {
                Object left = service.calculate(f.getString("leftformula"));
                Object right = service.calculate(f.getString("rightformula"));
                BigDecimal l = toDecimal(left);
                BigDecimal r = toDecimal(right);
                BigDecimal diff = l == null || r == null ? null : l.subtract(r);
                boolean pass = diff != null && diff.abs().compareTo(f.getBigDecimal("allowamount").abs()) <= 0;
                DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_chkreport");
                report.set("id", GlobalIdUtil.genGlobalLongId());
                report.set("model", modelId);
                report.set("scenario", ctx.getScenarioId());
                report.set("year", ctx.getYearId());
                report.set("period", ctx.getPeriodId());
                report.set("org", orgId);
                report.set("orgparent", orgNode.getParent() == null ? 0L : orgNode.getParent().getId());
                report.set("currency", currencyId);
                report.set("process", process == null ? 0L : MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), process).getId());
                report.set("chkformula", f.getLong("id"));
                report.set("chkresulttype", pass ? ChkResultTypeEnum.PASS.getIndex() : ChkResultTypeEnum.UNPASS.getIndex());
                report.set("leftresult", String.valueOf(left));
                report.set("rightresult", String.valueOf(right));
                report.set("calcresultexpr", diff == null ? BigDecimal.ZERO : diff);
                report.set("fulllformula", f.getString("leftformula"));
                report.set("fullrformula", f.getString("rightformula"));
                report.set("chineseformula", f.getString("chineseformula"));
                report.set("resultmap", resultMap(service, f.getString("leftformula"), left, f.getString("rightformula"), right));
                report.set("note", "");
                report.set("checktime", TimeServiceHelper.now());
                reports.add(report);
                result.put(Pair.onePair(orgId, f.getLong("id")), pass ? CheckResultenum.PASS : CheckResultenum.UNPASS);
            }
            SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
            return result;
        } finally {
            RUNNING.remove(key);
        }
    }

    /**
     * The factors of each side as the report list reads them: each V call of a side is a factor Dn with its value;
     * a side without V calls is one factor, D1, its whole value.
     */
    private static String resultMap(CalculateService service, String leftFormula, Object left, String rightFormula, Object right) {
        Map<String, Object> all = new HashMap<>(2);
        all.put("leftResultMap", side(service, "leftformula", leftFormula, left));
        all.put("rightResultMap", side(service, "rightformula", rightFormula, right));
        return JSON.toJSONString(all);
    }

    private static Map<String, Object> side(CalculateService service, String key, String formula, Object whole) {
        Map<String, Object> m = new HashMap<>(4);
        Pair<String, List<IFormula>> factors;
        try {
            factors = new VTFormula(formula).getPair();
        } catch (RuntimeException e) {
            factors = Pair.onePair(formula, new ArrayList<>(0));
        }
        if (factors.p2.isEmpty()) {
            m.put(key, "D1");
            m.put("D1", whole instanceof Exception ? String.valueOf(whole) : whole);
        } else {
            m.put(key, factors.p1);
            for (IFormula f : factors.p2) {
                Object v = service.calculate(f.toString());
                m.put(f.getUUID(), v instanceof Exception ? String.valueOf(v) : v);
            }
        }
        return m;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && !((String) v).isEmpty()) {
            try {
                return new BigDecimal(v.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The dimensions a formula leaves out: the numbers of the dimensions whose short number (the keys of dimNumMap,
     * lower case) no parameter ("short.member") names.
     */
    public static List<String> compareDim(ParamList params, Map<String, String> dimNumMap) {
        Set<String> given = new HashSet<>(8);
        for (ParamItem p : params) {
            String text = p.toString().trim();
            int dot = text.indexOf('.');
            if (dot > 0) {
                given.add(text.substring(0, dot).toLowerCase(Locale.ENGLISH));
            }
        }
        List<String> missing = new ArrayList<>(4);
        dimNumMap.forEach((shortNumber, number) -> {
            if (!given.contains(shortNumber)) {
                missing.add(number);
            }
        });
        return missing;
    }

    /**
     * The id of the context's organization; an organization written "parent_child" is the child.
     */
    public static Long getRealOrgId(ICalContext ctx) {
        String org = ctx.getOrg();
        if (org != null && org.contains("_")) {
            org = org.substring(org.indexOf('_') + 1);
        }
        return MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), org).getId();
    }

    /**
     * The currency a process reads for an organization (the context's when none is given): the organization's own
     * currency; for a process kept in the parent's currency (its number ending in "PC", e.g. the currency member
     * PC), the parent's.
     */
    public static String getCurrency(ICalContext ctx, String processNumber, String orgNumber) {
        String org = orgNumber == null ? ctx.getOrg() : orgNumber;
        if (org != null && org.contains("_")) {
            org = org.substring(org.indexOf('_') + 1);
        }
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), org);
        if (processNumber != null && processNumber.toUpperCase(Locale.ENGLISH).endsWith("PC") && node.getParent() != null) {
            node = node.getParent();
        }
        return node.getCurrency();
    }

    /**
     * A formula text with its X functions made readable: the argument of X('...') is a serialized formula model and
     * is shown as that model's text; other texts stay as they are.
     */
    public static String transferXFromula(String formula) {
        StringBuilder sb = new StringBuilder(formula.length());
        int i = 0;
        while (i < formula.length()) {
            int x = formula.indexOf("X(", i);
            if (x < 0 || x > 0 && ExpressParser.isNamePart(formula.charAt(x - 1)) || x + 2 >= formula.length()
                    || formula.charAt(x + 2) != '"' && formula.charAt(x + 2) != '\'') {
                sb.append(formula, i, x < 0 ? formula.length() : x + 2);
                i = x < 0 ? formula.length() : x + 2;
                continue;
            }
            char q = formula.charAt(x + 2);
            int end = formula.indexOf(q, x + 3);
            if (end < 0) {
                sb.append(formula, i, formula.length());
                break;
            }
            String arg = formula.substring(x + 3, end);
            Object model;
            try {
                model = ObjectSerialUtil.deSerializedBytes(arg);
            } catch (RuntimeException e) {
                model = null;
            }
            sb.append(formula, i, x + 2).append(model == null ? q + arg + q : model.toString());
            i = end + 1;
        }
        return sb.toString();
    }
}
