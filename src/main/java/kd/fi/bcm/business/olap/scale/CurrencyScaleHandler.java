package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Decimal places of amounts. An account may fix its own scale ({@code bcm_accountscale});
 * otherwise a scene sets a scale per currency (its {@code scaleentry}: currency, scale); otherwise
 * amounts keep {@value #DEFAULT_SCALE} places.
 */
public class CurrencyScaleHandler {

    /** The scale of amounts with no scale set. */
    public static final int DEFAULT_SCALE = 2;

    private CurrencyScaleHandler() {
    }

    /** The scale of an amount of the account in the currency and scene. */
    public static Integer getNewCurrencyScale(long modelId, String sceneNum, String currencyNum, String accountNum) {
        Integer accountScale = getAccountScale(modelId).get(accountNum);
        if (accountScale != null) {
            return accountScale;
        }
        return ThreadCache.get(CurrencyScaleHandler.class.getName() + "#scene#" + modelId + "#" + sceneNum + "#" + currencyNum, () -> {
            DynamicObject row = QueryServiceHelper.queryOne("bcm_scenemembertree", "scaleentry.scale as scale",
                    new QFBuilder("model", "=", modelId).and("number", "=", sceneNum)
                            .and("scaleentry.currency.number", "=", currencyNum).toArray());
            return row == null || row.get("scale") == null ? DEFAULT_SCALE : row.getInt("scale");
        });
    }

    /** Account number to scale, for the accounts of the model that fix their own scale. */
    public static Map<String, Integer> getAccountScale(long modelId) {
        return ThreadCache.get(CurrencyScaleHandler.class.getName() + "#account#" + modelId, () -> {
            Map<String, Integer> scales = new HashMap<>(16);
            for (DynamicObject row : QueryServiceHelper.query("bcm_accountscale", "account.number,scale",
                    new QFBuilder("model", "=", modelId).toArray())) {
                scales.put(row.getString("account.number"), row.getInt("scale"));
            }
            return scales;
        });
    }

    /** The value rounded half up to the scale; unchanged when no scale is given. */
    public static BigDecimal handleByScaleEnum(BigDecimal value, Integer scale) {
        if (value == null || scale == null) {
            return value;
        }
        return value.setScale(scale, RoundingMode.HALF_UP);
    }
}
