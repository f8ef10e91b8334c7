/*
 * Overrides VCalculate's exchange-rate account hook so that a formula's parameter list names a
 * member for each dimension that dim2member leaves out. Each missing dimension gets a parameter of
 * the form short number, a dot, then a default member. Year, period, scenario and currency take
 * their defaults from the context, and the other dimensions use fixed members. Audit trail, change
 * type, my company, multi-GAAP and data sort are added only if the cube is found to have that
 * dimension.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class ExcRateCalculate extends VCalculate {
	
	@Override
	protected void exchangeRateAccountHandle(Formula f,Map<String, String> dim2member) {
		// Every check lowercases the short number with the English locale and tests it against
		// these keys, so only lowercase keys count as present.
		Set<String> dimKeys = dim2member.keySet();
		if(!dimKeys.contains(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			// Entity falls back to the fixed member RatePreset, not to a context value.
			f.getParamList().add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + "RatePreset"));
		}
		if(!dimKeys.contains(DimTypesEnum.YEAR.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			// Year, period, scenario and currency use context values: a context year of Y1 adds
			// the year short number, a dot and Y1.
			f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + _ctx.getYear()));
		}
		if(!dimKeys.contains(DimTypesEnum.PERIOD.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + _ctx.getPeriod()));
		}
		if(!dimKeys.contains(DimTypesEnum.SCENARIO.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber() + "." + _ctx.getScenario()));
		}
		if(!dimKeys.contains(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + _ctx.getCurrency()));
		}
		// Audit trail and change type are added only when MemberReader reports that dimension on
		// the context's cube.
		if(MemberReader.isExistAuditTrailDimension(_ctx.getCubeNumber()) && !dimKeys.contains(DimTypesEnum.AUDITTRIAL.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATNone"));
		}
		if(MemberReader.isExistChangeTypeDimension(_ctx.getCubeNumber()) && !dimKeys.contains(DimTypesEnum.CHANGETYPE.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.CHANGETYPE.getShortNumber() + "." + "EndingBalance"));
		}
		// My company, multi-GAAP and data sort are detected by looking for the dimension number
		// among dimNumMap's values.
		if(dimNumMap.containsValue(DimTypesEnum.MYCOMPANY.getNumber()) && !dimKeys.contains(DimTypesEnum.MYCOMPANY.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + DimTypesEnum.MYCOMPANY.getShortNumber() + "None"));
		}
		// Intercompany is added whenever it is absent, with no check that the cube has it.
		if(!dimKeys.contains(DimTypesEnum.INTERCOMPANY.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + "ICNone"));
		}
		if(dimNumMap.containsValue(DimTypesEnum.MULTIGAAP.getNumber()) && !dimKeys.contains(DimTypesEnum.MULTIGAAP.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber() + "." + DimTypesEnum.MULTIGAAP.getShortNumber() + "None"));
		}
		if(dimNumMap.containsValue(DimTypesEnum.DATASORT.getNumber()) && !dimKeys.contains(DimTypesEnum.DATASORT.getShortNumber().toLowerCase(Locale.ENGLISH))) { 
			f.getParamList().add(new ParamItem(DimTypesEnum.DATASORT.getShortNumber() + "." + "Actual"));
		}
		// Each missing user-defined dimension u gets u.uNone, keeping u's original case: "D1" gets
		// "D1.D1None".
		userDefinedDim.forEach(u -> {
			if(!dimKeys.contains(u.toLowerCase(Locale.ENGLISH))) { 
				f.getParamList().add(new ParamItem(u + "." + u + "None"));
			}
		});
	}
}
