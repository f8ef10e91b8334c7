package kd.fi.bcm.business.formula.calculate.inv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * GETINVACT(business case, change type, type, investor, investee, currency, begin date, end date): an
 * investment amount from the investment changes of a share case (bcm_invsharerela), those the investor made in
 * the currency given (its holder currency; blank: any). Begin gives the amount invested before the begin date,
 * End the amount invested up to the end date, any other type the amount of the changes between the two dates.
 * The other parameters are those of {@link GetInvPerCalculate}.
 */
public class GetInvActCalculate extends GetInvPerCalculate {

    private static final int CURRENCY = 5;

    @Override
    protected int paramCount() {
        return 8;
    }

    @Override
    protected int beginIndex() {
        return 6;
    }

    @Override
    protected List<DynamicObject> matching(IFormula f, List<DynamicObject> changes) {
        String currency = text(f, CURRENCY);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject c : super.matching(f, changes)) {
            if (StringUtils.isEmpty(currency) || currency.equals(c.getString("holderec.number"))) {
                rows.add(c);
            }
        }
        return rows;
    }

    @Override
    protected BigDecimal value(IFormula f, List<DynamicObject> changes) {
        Date begin = date(f, beginIndex());
        Date end = date(f, beginIndex() + 1);
        String type = text(f, TYPE).toLowerCase(Locale.ENGLISH);
        BigDecimal result = BigDecimal.ZERO;
        for (DynamicObject c : changes) {
            Date at = c.getDate("investdate");
            boolean counts = "begin".equals(type) ? before(at, begin)
                    : "end".equals(type) ? !after(at, end) : !before(at, begin) && !after(at, end);
            if (counts && c.getBigDecimal("investamount") != null) {
                result = result.add(c.getBigDecimal("investamount"));
            }
        }
        return InvestFormulaParseHelper.delTailZero(result);
    }
}
