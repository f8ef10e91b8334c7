/*
 * Fills dynamic-equity-ratio formulas from bcm_dynamicstockratio records. initFormula groups
 * formulas by merge unit, collects the scenario, year, period, shareholder, investee and
 * change-type numbers they use, and runs one query. It stores the three confirmed scales of each
 * row in kvMap by unit and composite key. execCalculate then validates each formula's change type,
 * shareholder and investee and fills it back from kvMap, so it depends on initFormula having run
 * first on the same instance.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.inv.DEspFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.QFBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * 动态股权计算
 * 
 */
public class DEspCalculate extends AbstractCalculate<DEspFormula> {
    /**
     * Rows are merge-unit numbers, with "" holding values from every unit; columns are keys built
     * by getKey; values are scales already divided by 100.
     */
    private final Table<String, String, BigDecimal> kvMap = HashBasedTable.create();
    /**
     * A multimap, so several formulas can share one unit; a unit and formula pair that is equal to
     * one already present is stored once.
     */
    private final HashMultimap<String, DEspFormula> unit2Formulas = HashMultimap.create();

    private static final String SELECT_FIELDS = "scenario.number, year.number, period.number,merge.number, shareholder.number , investeecompany.number,invchangetype.number,confirmopenscale,confirmchangescale,confirmsharescale";

    @Override
    protected void execCalculate(List<DEspFormula> formulas) {
        Long modelId = _ctx.getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Formulas here already have the seven-parameter layout because initFormula removed any
        // leading unit parameter: index 0 is the change type, 5 the shareholder and 6 the
        // investee.
        unit2Formulas.forEach((unitNum, formula) -> {
            ParamItem changetypeitem = formula.getParamList().get(0);
            if (StringUtils.isEmpty(changetypeitem.toString())) {
                formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式[%s]变更类型不能为空。", "DEspCalculate_1", "fi-bcm-business", new Object[0]),
                        formula)));
                return;
            }
            IDNumberTreeNode shareholderNode = BcmThreadCache.findMemberByNum(modelNumber,
                    DimTypesEnum.INTERCOMPANY.getNumber(), formula.getParamList().get(5).toString());
            if(IDNumberTreeNode.NotFoundTreeNode == shareholderNode){
                // The reported positions 6 and 7 are one-based in that seven-parameter layout.
                formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("第%s个参数为空或在体系中不存在，请检查。", "GetInvPerCalculate_1",
                        "fi-bcm-business", new Object[0]), 6)));
                return;
            }
            IDNumberTreeNode investnode = MemberReader.findEntityMemberByNum(modelNumber,formula.getParamList().get(6).toString());
            if(IDNumberTreeNode.NotFoundTreeNode == investnode){
                formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("第%s个参数为空或在体系中不存在，请检查。", "GetInvPerCalculate_1",
                        "fi-bcm-business", new Object[0]), 7)));
                return;
            }
            // kvMap returns null for a cell with no matching row, and that null is what fillBack
            // receives.
            formula.fillBack(kvMap.get(unitNum, formula.getKey()));
        });
    }

    /**
     * Builds changeType#fetchType#fixKeys. For example, change type C, fetch type ConfirmEndScale
     * and fixKeys S#Y#P#A#B give C#ConfirmEndScale#S#Y#P#A#B.
     */
    @NotNull
    private String getKey(String fixKeys, String changeType, String fetchType) {
        StringBuilder key = new StringBuilder();
        key.append(changeType);
        key.append('#');
        key.append(fetchType);
        key.append('#');
        key.append(fixKeys);
        return key.toString();
    }

    @Override
    protected void initFormula() {
        int size = originalFormulas.size();
        Set<String> icSet = new HashSet<>(size);
        Set<String> investSet = new HashSet<>(size);
        Set<String> changeTypeSet = new HashSet<>(8);
        // Reused across query rows and cleared at the end of each one, so every row's key starts
        // empty.
        StringBuilder fixKeys = new StringBuilder();
        Set<String> scenarioNumbers = Sets.newHashSet();
        Set<String> yearNumbers = Sets.newHashSet();
        Set<String> periodNumbers = Sets.newHashSet();
        Set<String> unitNumbers = Sets.newHashSet();
        // The context's own scenario, year and period are always in the query filters alongside
        // those the formulas name.
        scenarioNumbers.add(_ctx.getScenario());
        yearNumbers.add(_ctx.getYear());
        periodNumbers.add(_ctx.getPeriod());
        String orgUnitNumber = (String) _ctx.getProperty("orgUnitNumber");
        if (!kd.fi.bcm.fel.common.StringUtils.isEmpty(orgUnitNumber)) {
            unitNumbers.add(orgUnitNumber);
        }
        originalFormulas.forEach(s -> {
            ParamList paramList = s.getParamList();
            // A seven-parameter formula targets the current org unit, or "" when none is set.
            // Otherwise its first parameter is the unit and is removed, which shifts the rest into
            // the same seven-parameter layout used below and in execCalculate.
            if (paramList.size() == 7) {// 7个参数，表示当前填报 对象
                unit2Formulas.put(orgUnitNumber == null ? "" : orgUnitNumber, s);
            } else {
                unit2Formulas.put(paramList.remove(0).getParam().toString(), s);
            }
            ParamItem item = paramList.get(0);
            // An empty change type is left out of the filter; execCalculate later rejects such a
            // formula.
            if (!StringUtils.isEmpty(item.toString())) {
                changeTypeSet.add(item.toString());
            }
            scenarioNumbers.add(s.getParamList().get(2).toString());
            yearNumbers.add(s.getParamList().get(3).toString());
            periodNumbers.add(s.getParamList().get(4).toString());
            icSet.add(s.getParamList().get(5).toString());
            investSet.add(s.getParamList().get(6).toString());
        });
        unitNumbers.addAll(unit2Formulas.keySet());
        QFBuilder qf = new QFBuilder().add(new QFilter("model.number", "=", _ctx.getCubeNumber())).add("scenario.number", "in", scenarioNumbers).add("year.number", "in", yearNumbers).add("period.number", "in", periodNumbers);
        // The merge-unit filter applies only when an org unit is set; without one, rows for all
        // units are read.
        if(!StringUtils.isEmpty(orgUnitNumber)){
            qf.add("merge.number", "in", unitNumbers);
        }
        qf.add("status", "=", "0");
        qf.add("level", "=", Integer.valueOf(2));
        qf.add("shareholder.number", "in", icSet);
        qf.add("investeecompany.number", "in", investSet);
        qf.add("invchangetype.number", "in", changeTypeSet);
        DynamicObjectCollection dynamicstockratios = QueryServiceHelper.query("bcm_dynamicstockratio", SELECT_FIELDS, qf.toArray());
        dynamicstockratios.forEach(e -> {
            String unitNum = e.getString("merge.number");
            fixKeys.append(e.getString("scenario.number"));
            fixKeys.append('#');
            fixKeys.append(e.getString("year.number"));
            fixKeys.append('#');
            fixKeys.append(e.getString("period.number"));
            fixKeys.append('#');
            fixKeys.append(e.getString("shareholder.number"));
            fixKeys.append('#');
            fixKeys.append(e.getString("investeecompany.number"));
            String changeType = e.getString("invchangetype.number");
            BigDecimal result = BigDecimal.ZERO;
            // confirmopenscale 设置期初持股比例
            result = e.getBigDecimal("confirmopenscale");
            // Each scale is stored divided by 100, so 35 becomes 0.35, under one key per fetch
            // type.
            putValue(unitNum, getKey(fixKeys.toString(), changeType, InvFetchType.ConfirmBeginScale.name()), InvestFormulaParseHelper.delTailZero(result.divide(new BigDecimal(100))));
            // confirmchangeScale
            result = e.getBigDecimal("confirmchangescale");
            putValue(unitNum, getKey(fixKeys.toString(), changeType, InvFetchType.ConfirmChangeScale.name()), InvestFormulaParseHelper.delTailZero(result.divide(new BigDecimal(100))));
            // confirmsharescale
            result = e.getBigDecimal("confirmsharescale");
            putValue(unitNum, getKey(fixKeys.toString(), changeType, InvFetchType.ConfirmEndScale.name()), InvestFormulaParseHelper.delTailZero(result.divide(new BigDecimal(100))));
            // 最后把fk清空
            fixKeys.setLength(0);
        });
    }

    /**
     * Each value also goes into the "" row, so a formula with no unit finds it there; when several
     * units share a key, the last row read wins in that row.
     */
    private void putValue(String unitNum, String fixKeys, BigDecimal value) {
        kvMap.put(unitNum, fixKeys, value);
        kvMap.put("", fixKeys, value);
    }
}
