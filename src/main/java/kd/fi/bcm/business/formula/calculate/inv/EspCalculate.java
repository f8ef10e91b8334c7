/*
 * Resolves investment-relation ratio formulas by looking up confirmed and minority confirmed
 * shares in the investment relation records. execCalculate collects the scenarios, years, periods
 * and org units named by the formulas and the context, then runs one query. Each returned row is
 * stored in kvMap by putValue under a composite key of relation type, holder type, scenario, year,
 * period, shareholder and investee. Each formula then receives the entry matching its unit and
 * key. initFormula flags formulas whose parameter count is neither 7 nor 8, so each remaining
 * formula reaches execCalculate with one of those two shapes.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class EspCalculate extends AbstractCalculate<EspFormula> {
	/**
	 * Row is an org unit number, or "" for the entry that collects every unit; column is the
	 * composite key built in putValue; value is the ratio as a fraction.
	 */
	final private Table<String, String, BigDecimal> kvMap = HashBasedTable.create();
	private static final String SELECT_FIELDS = "scenario.number, year.number, period.number, invrelatype,shareholder.number , investeecompany.number,equvscale,confirmscale,minconfirmscale,orgunit.number";

	@Override
	protected void execCalculate(List<EspFormula> formulas) {
		// Both builders are reused for every row: FixKeys holds the shared key tail and sb the
		// full key, and each is cleared with setLength(0) after use.
		StringBuilder sb = new StringBuilder(), FixKeys = new StringBuilder();
		Set<String> scenarioNumbers = Sets.newHashSet(), yearNumbers = Sets.newHashSet(),
				periodNumbers = Sets.newHashSet(), unitNumbers = Sets.newHashSet();
		// The context's scenario, year and period are always queried, even when no formula names
		// them.
		scenarioNumbers.add(_ctx.getScenario());
		yearNumbers.add(_ctx.getYear());
		periodNumbers.add(_ctx.getPeriod());
		String orgUnitNumber = (String) _ctx.getProperty("orgUnitNumber");
		if (!StringUtils.isEmpty(orgUnitNumber))
			unitNumbers.add(orgUnitNumber);
		HashMultimap<String, EspFormula> unit2Formulas = HashMultimap.create();
		// A 7-parameter formula uses the context unit, or "" when none is set; an 8-parameter
		// formula carries its unit first, and removing it shifts the rest so indexes 2 to 4 are
		// scenario, year and period in both shapes.
		originalFormulas.forEach(f -> {
			ParamList paramList = f.getParamList();
			if (paramList.size() == 7) {
				unit2Formulas.put(orgUnitNumber == null ? "" : orgUnitNumber, f);
			} else {
				unit2Formulas.put(paramList.remove(0).getParam().toString(), f);
			}
			scenarioNumbers.add(paramList.get(2).toString());
			yearNumbers.add(paramList.get(3).toString());
			periodNumbers.add(paramList.get(4).toString());
		});
		// The keys include "" for 7-parameter formulas when the context has no unit, but the unit
		// filter below is skipped in exactly that case.
		unitNumbers.addAll(unit2Formulas.keySet());
		QFBuilder qf = new QFBuilder().add("model.number", "=", _ctx.getCubeNumber())
				.add("scenario.number", "in", scenarioNumbers).add("year.number", "in", yearNumbers)
				.add("period.number", "in", periodNumbers).add("isdelete", "=", "0");
		// Without a context unit the query is not limited by org unit, so rows for all units come
		// back.
		if (!StringUtils.isEmpty(orgUnitNumber))
			qf.add("orgunit.number", "in", unitNumbers);
		DynamicObjectCollection invColl = QueryServiceHelper.query("bcm_invrelation", SELECT_FIELDS, qf.toArray());
		invColl.forEach(e -> {
			String unitNum = e.getString("orgunit.number");
			// Builds the key tail scenario#year#period#shareholder#investee, which putValue
			// appends after type#holder#.
			FixKeys.append(e.getString("scenario.number"));
			FixKeys.append('#');
			FixKeys.append(e.getString("year.number"));
			FixKeys.append('#');
			FixKeys.append(e.getString("period.number"));
			FixKeys.append('#');
			FixKeys.append(e.getString("shareholder.number"));
			FixKeys.append('#');
			FixKeys.append(e.getString("investeecompany.number"));
			// Indirect, direct and multi relations store two ratios each, minority and same-level
			// relations store only the minority ratio, and any other type the enum recognises
			// stores a defined-scale ratio plus the minority ratio.
			if (e.getString("invrelatype").equals(InvRelaTypeEnum.INDirectRelaType.getType())) {
				putValue(unitNum, FixKeys, sb, InvRelaTypeEnum.INDirectRelaType, HolderTypeEnum.equivalentAdd,
						"confirmscale", e);
				putValue(unitNum, FixKeys, sb, InvRelaTypeEnum.INDirectRelaType, HolderTypeEnum.littleAdd,
						"minconfirmscale", e);
			} else if (e.getString("invrelatype").equals(InvRelaTypeEnum.DirectRelaType.getType())) {
				putValue(unitNum, FixKeys, sb, InvRelaTypeEnum.DirectRelaType, HolderTypeEnum.direct, "confirmscale",
						e);
				putValue(unitNum, FixKeys, sb, InvRelaTypeEnum.DirectRelaType, HolderTypeEnum.little, "minconfirmscale",
						e);
			} else if (e.getString("invrelatype").equals(InvRelaTypeEnum.MultiRelaType.getType())) {
				putValue(unitNum, FixKeys, sb, InvRelaTypeEnum.MultiRelaType, HolderTypeEnum.equivalentMulti,
						"confirmscale", e);
				putValue(unitNum, FixKeys, sb, InvRelaTypeEnum.MultiRelaType, HolderTypeEnum.littleMulti,
						"minconfirmscale", e);
			} else if (e.getString("invrelatype").equals(InvRelaTypeEnum.MinRelaType.getType())
					|| e.getString("invrelatype").equals(InvRelaTypeEnum.SameLevelRelaType.getType())) {
				// A type that findEnumByType does not resolve writes nothing for the row.
				Optional.ofNullable(InvRelaTypeEnum.findEnumByType(e.getString("invrelatype"))).ifPresent(invRelaType -> {
					putValue(unitNum, FixKeys, sb, invRelaType, HolderTypeEnum.little, "minconfirmscale", e);
				});
			} else {
				Optional.ofNullable(InvRelaTypeEnum.findEnumByType(e.getString("invrelatype"))).ifPresent(invRelaType -> {
					putValue(unitNum, FixKeys, sb, invRelaType, HolderTypeEnum.DefindScale, "confirmscale", e);
					putValue(unitNum, FixKeys, sb, invRelaType, HolderTypeEnum.little, "minconfirmscale", e);
				});
			}
			FixKeys.setLength(0);
		});
		// When no row produced the formula's key under its unit, kvMap.get returns null and
		// fillBack receives null.
		unit2Formulas.forEach((unitNum, formula) -> {
			formula.fillBack(kvMap.get(unitNum, formula.getKey()));
		});
	}

	/**
	 * Writes one ratio under the key relaType#holderNumber#fixKeys. For example, confirmscale 60
	 * becomes 60 / 100 = 0.60 before delTailZero; dividing by 100 always terminates, so no
	 * rounding mode is needed.
	 */
	private void putValue(String unitNum, StringBuilder fixKeys, StringBuilder sb, InvRelaTypeEnum relaType,
			HolderTypeEnum numbType, String rateField, DynamicObject e) {
		sb.append(relaType.getType());
		sb.append('#');
		sb.append(numbType.getNumber());
		sb.append('#');
		sb.append(fixKeys);
		BigDecimal value = InvestFormulaParseHelper.delTailZero(e.getBigDecimal(rateField).divide(new BigDecimal(100)));
		kvMap.put(unitNum, sb.toString(), value);
		// The "" row gathers the values of every unit, so when two units share a key the row read
		// last sets the value.
		kvMap.put("", sb.toString(), value);
		sb.setLength(0);
	}

	@Override
	protected void initFormula() {
		originalFormulas.forEach(f -> {
			// Only formulas without an earlier error are checked; the message always reports 7 as
			// the required count, even though 8 is also accepted.
			if (!f.hasException() && f.getParamList().size() != 7 && f.getParamList().size() != 8) {
				f.setException(new InvalidParamException(
						String.format(ResManager.loadKDString("公式“%1$s”需要%2$s个参数，只提供了%3$s个。",
								"EspCalculate_1", "fi-bcm-business", new Object[0]), f, 7, f.getParamList().size())));
			}
		});
	}
}
