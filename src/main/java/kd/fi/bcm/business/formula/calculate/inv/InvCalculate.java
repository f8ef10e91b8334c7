package kd.fi.bcm.business.formula.calculate.inv;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * INV(fetch unit, account, process, currency, scenario, year, period): a cube value of the investee side, the
 * amount the fetch unit (in equity papers the investee) holds on the account in the process and currency; the
 * dimensions the formula does not name are summed. A blank scenario, year or period is the context's, a blank
 * process or currency sums all of them.
 */
public class InvCalculate extends AbstractCalculate<IFormula> {

    private static final String[] DIMS = {DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.ACCOUNT.getNumber(),
            DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()};

    @Override
    protected void initFormula() {
        for (IFormula f : originalFormulas) {
            if (f.hasException()) {
                continue;
            }
            if (f.getParamList().size() != DIMS.length) {
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式“%1$s”需要%2$s个参数，只提供了%3$s个。",
                        "InvCalculate_0", "fi-bcm-business", new Object[0]), f, DIMS.length, f.getParamList().size())));
                continue;
            }
            Map<String, String> members = members(f);
            for (int i = 0; i < DIMS.length; i++) {
                String member = members.get(DIMS[i]);
                if ((i < 2 || member != null) && (StringUtils.isEmpty(member)
                        || MemberReader.findMemberByNumber(_ctx.getCubeNumber(), DIMS[i], member) == IDNumberTreeNode.NotFoundTreeNode)) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("第%s个参数为空或在体系中不存在，请检查。",
                            "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), i + 1)));
                    break;
                }
            }
        }
    }

    @Override
    protected void execCalculate(List<IFormula> formulas) {
        for (IFormula f : formulas) {
            SQLBuilder sql = new SQLBuilder(_ctx.getCubeNumber());
            sql.addSelectField(DimTypesEnum.ENTITY.getNumber());
            members(f).forEach((dim, member) -> {
                if (member != null) {
                    sql.addFilter(dim, member);
                }
            });
            sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            BigDecimal sum = BigDecimal.ZERO;
            for (Object v : rs.asMap().values()) {
                if (v != null) {
                    sum = sum.add(new BigDecimal(v.toString()));
                }
            }
            f.setValue(sum);
        }
    }

    /** The members the formula names by dimension; null for a process or currency that is blank (all). */
    private Map<String, String> members(IFormula f) {
        Map<String, String> members = new LinkedHashMap<>(8);
        String[] defaults = {null, null, null, null, _ctx.getScenario(), _ctx.getYear(), _ctx.getPeriod()};
        for (int i = 0; i < DIMS.length; i++) {
            String member = InvestFormulaParseHelper.handelParam(f.getParamList().get(i).getParam());
            members.put(DIMS[i], StringUtils.isEmpty(member) && i >= 2 ? defaults[i] : member);
        }
        return members;
    }
}
