/*
 * Chooses the rate-plan number for a conversion. User-defined plans are grouped by sequence, and
 * each plan's ranges are tested against the context's members. The first plan whose ranges all
 * hold the context's member wins. Otherwise the organisation's own rate schema for the model,
 * scene, year and period is used. A member is taken from the fixed scope when its dimension has a
 * preset type, else from the first member of the matching scope entry.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The rate plan a conversion takes from user-defined rate plans.
 */
public class UserDefinedFormulaConvertor {

    private final ICvtContext ctx;

    public UserDefinedFormulaConvertor(ICvtContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The number of the rate organization of the first plan, by ascending sequence, whose every range
     * (entryentity: dimension, memberid, membbound) holds the context's member of that dimension; without one, the
     * organization's own rate plan number.
     */
    public String getConvertRateNumber(Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter) {
        // The TreeMap orders the groups by ascending sequence key, and within a group plans are
        // tried in list order.
        for (List<DynamicObject> plans : new TreeMap<>(seqUserDefGroupNotFilter).values()) {
            for (DynamicObject plan : plans) {
                if (matches(plan)) {
                    return plan.getDynamicObject("exchangerate").getString("number");
                }
            }
        }
        // Fallback used when no plan matches, including when the map is empty.
        SimpleVo org = fix(DimTypesEnum.ENTITY);
        return ExchangeQueryHelper.getModeRate(new BaseData(ctx.getModel().id, fix(DimTypesEnum.SCENARIO).id, fix(DimTypesEnum.YEAR).id,
                fix(DimTypesEnum.PERIOD).id)).getRateSchema(org.id).getRateSchemaNumber();
    }

    /**
     * A plan without range entries matches every context.
     */
    private boolean matches(DynamicObject plan) {
        for (DynamicObject range : plan.getDynamicObjectCollection("entryentity")) {
            DynamicObject dimension = range.getDynamicObject("dimension");
            Set<String> members = new HashSet<>(16);
            // Collects the member numbers that the range covers from memberid under its bound,
            // within the dimension's member model.
            new MembRangeItem(dimension.getString("membermodel"), range.getLong("memberid"), null,
                    RangeEnum.getRangeByVal(range.getInt("membbound")), false, ctx.getModel().id).matchItems(c -> members.add(c.number));
            // When the context has no member of the dimension, memberOf gives null.
            if (!members.contains(memberOf(dimension.getString("number")))) {
                return false;
            }
        }
        return true;
    }

    private String memberOf(String dimNumber) {
        // Dimensions whose number maps to no preset type get null here and are looked up in the
        // scope instead.
        SimpleVo fixed = fix(DimTypesEnum.getDimTypesEnumByNumber(dimNumber));
        if (fixed != null) {
            return fixed.number;
        }
        for (Pair<String, String[]> scope : ctx.getScope().values()) {
            // Only the first member of a scope entry is tested; an entry with no members is
            // skipped.
            if (dimNumber.equals(scope.p1) && scope.p2.length > 0) {
                return scope.p2[0];
            }
        }
        return null;
    }

    private SimpleVo fix(DimTypesEnum dim) {
        return dim == null ? null : ctx.getFixScopeParam().getFixScopeByDimType(dim);
    }
}
