package kd.fi.bcm.business.convert.query;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;

/**
 * Rate plans and rates of organizations (see {@link ModelRate}).
 */
public class ExchangeQueryHelper {

    /**
     * The rate plans of the base data's model, scene, year and period, kept for the current thread.
     */
    public static ModelRate getModeRate(BaseData baseData) {
        return (ModelRate) ThreadCache.get("ExchangeQueryHelper_ModelRate" + baseData, () -> new ModelRate(baseData));
    }

    /**
     * Whether the organization converts automatically: it has a rate plan and the plan says so.
     */
    public static boolean getAutoConvertByOrg(BaseData baseData, SimpleVo org) {
        RateSchema schema = getModeRate(baseData).getRateSchema(org.id);
        return schema != RateSchema.EMPTY_RATE_SCHEMA && schema.isAutoConvert();
    }

    /**
     * Per organization id: whether it converts automatically and the id of its rate organization (0
     * without a plan).
     */
    public static Map<Long, Pair<Boolean, Long>> queryOrgRate(BaseData baseData, Collection<SimpleVo> orgs) {
        ModelRate modelRate = getModeRate(baseData);
        Map<Long, Pair<Boolean, Long>> result = new HashMap<>(orgs.size());
        for (SimpleVo org : orgs) {
            RateSchema schema = modelRate.getRateSchema(org.id);
            result.put(org.id, Pair.onePair(schema != RateSchema.EMPTY_RATE_SCHEMA && schema.isAutoConvert(), schema.getRateOrgId()));
        }
        return result;
    }

    /**
     * The rates the organization converts with from the source to the target currency (numbers).
     */
    public static RateModel getRateData(BaseData baseData, SimpleVo org, String srcCurrency, String tgtCurrency) {
        return getModeRate(baseData).getRateSchema(org.id).getRateModelBySrcTgt(srcCurrency, tgtCurrency);
    }
}
