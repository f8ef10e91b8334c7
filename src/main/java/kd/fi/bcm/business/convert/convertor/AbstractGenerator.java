package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Generates amounts of profit-and-loss accounts of the context's organization, scene, year, period and currency
 * from other amounts, by change type (ChangeType members YTD, CurrentPeriod and Opening). A model without a
 * ChangeType dimension has nothing to generate.
 */
abstract class AbstractGenerator {

    static final String YTD = "YTD";
    static final String CURRENT_PERIOD = "CurrentPeriod";
    static final String OPENING = "Opening";

    protected final GeneratorContext ctx;
    private final String cube;
    private final List<String> crossDims;
    private final int changeTypeIndex;

    AbstractGenerator(GeneratorContext ctx) {
        this.ctx = ctx;
        this.cube = ctx.getModel().number;
        this.crossDims = ConvertUtil.getCrossDims(ctx.getModel().id);
        this.changeTypeIndex = crossDims.indexOf(PresetConstant.CHANGETYPE_DIM);
    }

    /** Writes the generated amounts; false when nothing was generated. */
    public boolean generate() {
        if (changeTypeIndex < 0) {
            return false;
        }
        Map<String, BigDecimal> cells = compute();
        if (cells.isEmpty()) {
            return false;
        }
        Map<String, String> fixed = new LinkedHashMap<>(8);
        fixed.put(PresetConstant.ENTITY_DIM, fix(DimTypesEnum.ENTITY).number);
        fixed.put(PresetConstant.SCENE_DIM, fix(DimTypesEnum.SCENARIO).number);
        fixed.put(PresetConstant.FY_DIM, fix(DimTypesEnum.YEAR).number);
        fixed.put(PresetConstant.PERIOD_DIM, fix(DimTypesEnum.PERIOD).number);
        fixed.put(PresetConstant.CURRENCY_DIM, fix(DimTypesEnum.CURRENCY).number);
        ConvertUtil.saveCells(cube, fixed, crossDims, cells, ctx.isNeedMonitorDataStatus());
        return true;
    }

    /** The amounts to write, by cross-dimension members. */
    protected abstract Map<String, BigDecimal> compute();

    protected SimpleVo fix(DimTypesEnum dim) {
        return ctx.getFixScopeParam().getFixScopeByDimType(dim);
    }

    /** The profit-and-loss cells of a year and period under a change type, keyed without the change type. */
    protected Map<String, BigDecimal> lossCells(String year, String period, String changeType) {
        if (year == null || period == null) {
            return new HashMap<>(0);
        }
        Set<String> accounts = QueryServiceHelper.query("bcm_accountmembertree", "number,accounttype", new QFilter("model", "=", ctx.getModel().id)
                .toArray()).stream().filter(a -> AccountTypeEnum.LOSS == AccountTypeEnum.getEnum(a.getString("accounttype")))
                .map(a -> a.getString("number")).collect(Collectors.toSet());
        Map<String, String[]> filters = new HashMap<>(8);
        filters.put(PresetConstant.ENTITY_DIM, new String[]{fix(DimTypesEnum.ENTITY).number});
        filters.put(PresetConstant.SCENE_DIM, new String[]{fix(DimTypesEnum.SCENARIO).number});
        filters.put(PresetConstant.FY_DIM, new String[]{year});
        filters.put(PresetConstant.PERIOD_DIM, new String[]{period});
        filters.put(PresetConstant.CURRENCY_DIM, new String[]{fix(DimTypesEnum.CURRENCY).number});
        filters.put(PresetConstant.CHANGETYPE_DIM, new String[]{changeType});
        filters.put(PresetConstant.ACCOUNT_DIM, accounts.toArray(new String[0]));
        Map<String, BigDecimal> cells = new LinkedHashMap<>(32);
        ConvertUtil.queryCells(cube, crossDims, filters).forEach((key, value) -> cells.put(withChangeType(key, ""), value));
        return cells;
    }

    /** The key with its change-type member replaced. */
    protected String withChangeType(String key, String changeType) {
        String[] members = key.split("\\|", -1);
        members[changeTypeIndex] = changeType;
        return String.join("|", members);
    }

    /**
     * The year and period numbers offset periods before the context's period, among the leaf periods of the same
     * parent in their order; before the first period they go back into the previous year's last periods when
     * acrossYears, else there is none (nulls).
     */
    protected String[] previousPeriod(int offset, boolean acrossYears) {
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(cube, fix(DimTypesEnum.PERIOD).number);
        List<IDNumberTreeNode> periods = period.getParent().getChildren().stream().filter(IDNumberTreeNode::isLeaf)
                .sorted((a, b) -> Integer.compare(a.getdSeq(), b.getdSeq())).collect(Collectors.toList());
        int index = periods.indexOf(period) - offset;
        if (index >= 0) {
            return new String[]{fix(DimTypesEnum.YEAR).number, periods.get(index).getNumber()};
        }
        if (!acrossYears) {
            return new String[]{null, null};
        }
        List<IDNumberTreeNode> years = MemberReader.findFyMemberByNum(cube, fix(DimTypesEnum.YEAR).number).getParent().getChildren()
                .stream().sorted((a, b) -> a.getNumber().compareTo(b.getNumber())).collect(Collectors.toList());
        int y = years.indexOf(MemberReader.findFyMemberByNum(cube, fix(DimTypesEnum.YEAR).number)) - 1;
        int p = periods.size() + index;
        return y < 0 || p < 0 ? new String[]{null, null} : new String[]{years.get(y).getNumber(), periods.get(p).getNumber()};
    }
}
