package kd.fi.bcm.business.formula.calculate.inv;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvChangeType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * GETINVPER(business case, change type, type, investor, investee, begin date, end date): a shareholding ratio
 * from the investment changes of a share case (bcm_invsharerela), as a fraction (a stored 20 gives 0.2).
 * The business case is a share case number (blank: the model's default case); the change type an investment
 * change type number (None: every type); the dates are yyyy-MM-dd, blank for no bound. The type chooses the
 * ratio: Begin the share ratio after the last change before the begin date, End the share ratio after the
 * last change up to the end date, anything else (blank, Change) the sum of the change ratios of the changes
 * between the two dates.
 */
public class GetInvPerCalculate extends AbstractCalculate<IFormula> {

    protected static final int CASE = 0;
    protected static final int CHANGE_TYPE = 1;
    protected static final int TYPE = 2;
    protected static final int HOLDER = 3;
    protected static final int INVEST = 4;

    private static final String FIELDS = "shareholder.number,investeecompany.number,invchangetype.number,investdate,"
            + "changescale,sharescale,investamount,holderec.number";

    /** The number of parameters. */
    protected int paramCount() {
        return 7;
    }

    /** The position of the begin date; the end date follows it. */
    protected int beginIndex() {
        return 5;
    }

    @Override
    protected void initFormula() {
        String modelNum = _ctx.getCubeNumber();
        for (IFormula f : originalFormulas) {
            if (f.hasException()) {
                continue;
            }
            if (f.getParamList().size() != paramCount()) {
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式“%1$s”需要%2$s个参数，只提供了%3$s个。",
                        "GetInvPerCalculate_0", "fi-bcm-business", new Object[0]), f, paramCount(), f.getParamList().size())));
                continue;
            }
            if (BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), text(f, HOLDER)) == IDNumberTreeNode.NotFoundTreeNode) {
                notFound(f, HOLDER);
            } else if (MemberReader.findEntityMemberByNum(modelNum, text(f, INVEST)) == IDNumberTreeNode.NotFoundTreeNode) {
                notFound(f, INVEST);
            } else if (date(f, beginIndex()) == null || date(f, beginIndex() + 1) == null) {
                notFound(f, date(f, beginIndex()) == null ? beginIndex() : beginIndex() + 1);
            }
        }
    }

    @Override
    protected void execCalculate(List<IFormula> formulas) {
        Map<String, List<IFormula>> byCase = new HashMap<>(4);
        formulas.forEach(f -> byCase.computeIfAbsent(text(f, CASE), k -> new ArrayList<>()).add(f));
        byCase.forEach((caseNum, list) -> {
            Long caseId = findShareCase(caseNum, list);
            if (caseId == null) {
                return;
            }
            Set<String> holders = new HashSet<>(list.size());
            Set<String> invests = new HashSet<>(list.size());
            list.forEach(f -> {
                holders.add(text(f, HOLDER));
                invests.add(text(f, INVEST));
            });
            QFBuilder qf = InvShareRelaService.getIsolationQFilter(_ctx.getModelId(), caseId);
            qf.add("shareholder.number", "in", holders);
            qf.add("investeecompany.number", "in", invests);
            List<DynamicObject> changes = QueryServiceHelper.query("bcm_invsharerela", FIELDS, qf.toArray(), "investdate,id");
            list.forEach(f -> f.setValue(value(f, matching(f, changes))));
        });
    }

    /** The share case named (blank: the model's default case); null, with the formulas failed, when there is none. */
    private Long findShareCase(String caseNum, List<IFormula> formulas) {
        try {
            if (StringUtils.isEmpty(caseNum)) {
                return InvShareCaseHelper.getDefaultCaseBy(_ctx.getModelId()).getId();
            }
            DynamicObject shareCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id",
                    new QFBuilder("model", "=", _ctx.getModelId()).add("number", "=", caseNum).toArray());
            if (shareCase != null) {
                return shareCase.getLong("id");
            }
            formulas.forEach(f -> notFound(f, CASE));
        } catch (RuntimeException e) {
            formulas.forEach(f -> f.setException(e));
        }
        return null;
    }

    /** The changes of the formula's investor, investee and change type, in date order. */
    protected List<DynamicObject> matching(IFormula f, List<DynamicObject> changes) {
        String changeType = text(f, CHANGE_TYPE);
        boolean anyType = StringUtils.isEmpty(changeType) || InvChangeType.None.name().equalsIgnoreCase(changeType);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject c : changes) {
            if (text(f, HOLDER).equals(c.getString("shareholder.number")) && text(f, INVEST).equals(c.getString("investeecompany.number"))
                    && (anyType || changeType.equals(c.getString("invchangetype.number")))) {
                rows.add(c);
            }
        }
        return rows;
    }

    /** The ratio the formula's type asks for from its changes. */
    protected BigDecimal value(IFormula f, List<DynamicObject> changes) {
        Date begin = date(f, beginIndex());
        Date end = date(f, beginIndex() + 1);
        String type = text(f, TYPE).toLowerCase(Locale.ENGLISH);
        BigDecimal result = BigDecimal.ZERO;
        for (DynamicObject c : changes) {
            Date at = c.getDate("investdate");
            if ("begin".equals(type)) {
                if (before(at, begin)) {
                    result = scale(c, "sharescale");
                }
            } else if ("end".equals(type)) {
                if (!after(at, end)) {
                    result = scale(c, "sharescale");
                }
            } else if (!before(at, begin) && !after(at, end)) {
                result = result.add(scale(c, "changescale"));
            }
        }
        return InvestFormulaParseHelper.delTailZero(result.divide(new BigDecimal(100)));
    }

    private static BigDecimal scale(DynamicObject c, String field) {
        BigDecimal v = c.getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v;
    }

    /** Whether the date lies before the begin bound (no date lies before a blank bound). */
    protected static boolean before(Date at, Date bound) {
        return bound.getTime() != Long.MIN_VALUE && (at == null || at.before(bound));
    }

    /** Whether the date lies after the end bound (a blank bound lies after every date). */
    protected static boolean after(Date at, Date bound) {
        return bound.getTime() != Long.MIN_VALUE && at != null && at.after(bound);
    }

    /** The date parameter: Long.MIN_VALUE time for a blank one, null for one that is no yyyy-MM-dd date. */
    protected static Date date(IFormula f, int index) {
        String s = text(f, index);
        if (StringUtils.isEmpty(s)) {
            return new Date(Long.MIN_VALUE);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    protected static String text(IFormula f, int index) {
        return InvestFormulaParseHelper.handelParam(f.getParamList().get(index).getParam());
    }

    protected static void notFound(IFormula f, int index) {
        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("第%s个参数为空或在体系中不存在，请检查。",
                "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), index + 1)));
    }
}
