/*
 * Answers finance-parameter reads per parameter number, either from the base layer's preset
 * setting or from the model's own setting inherited from ConfigService. Each override first calls
 * isPreset and falls back to the parent method when the number is not preset. For a preset number,
 * value fetches the raw base-layer value and view wraps it as a JSON object. orgRanges and the
 * CM012 status then read their fields out of that view, so all of them depend on the same value
 * lookup.
 */
package kd.fi.bcm.business.config;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 财务参数读取服务（参数设置适配）：参数由基础层的参数设置（epbs_preset_param）预置时读基础层的取值，否则读体系自己的
 * 参数设置（见 {@link ConfigService}）。
 * <p>
 * The base layer keeps a single value as text and a composed one as a JSON object: the switch is its "config"
 * (or "params"), its organisations the "entryentity" rows ({@code entity}: organisation id, {@code rangevalue}),
 * and CM012's initial period status its "periodStatus".
 */
public class CmConfigAdapterService extends ConfigService {

    /**
     * 基础层是否预置了该参数。
     */
    protected boolean isPreset(String number) {
        // The answer is kept in ThreadCache under a key made of the class name and the number. The
        // exists query runs only as the supplier, when no value is stored under that key yet.
        return ThreadCache.get(CmConfigAdapterService.class.getName() + "#preset#" + number,
                () -> QueryServiceHelper.exists("epbs_preset_param", new QFilter("number", "=", number).toArray()));
    }

    @Override
    protected Object value(long modelId, String number) {
        if (!isPreset(number)) {
            return super.value(modelId, number);
        }
        // The identity mapper returns the stored value unchanged, whether it is a plain text or a
        // composed JSON object.
        return ParamSettingService.queryParamSetting(modelId, number, value -> value);
    }

    @Override
    protected JSONObject view(long modelId, String number) {
        if (!isPreset(number)) {
            return super.view(modelId, number);
        }
        Object value = value(modelId, number);
        // A composed value already has the view's layout and is returned as it is.
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        // The ordered JSONObject keeps insertion order. A plain value is wrapped under "config",
        // and a null value yields an empty view, so lookups such as "entryentity" return null
        // instead of failing.
        JSONObject view = new JSONObject(true);
        if (value != null) {
            view.put("config", value);
        }
        return view;
    }

    @Override
    protected Set<Pair<Long, Integer>> orgRanges(long modelId, String number) {
        if (!isPreset(number)) {
            return super.orgRanges(modelId, number);
        }
        Set<Pair<Long, Integer>> ranges = new LinkedHashSet<>();
        // A missing "entryentity" gives an empty set. Duplicate rows collapse into one pair, and
        // the LinkedHashSet keeps the order of the rows.
        JSONArray entries = view(modelId, number).getJSONArray("entryentity");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // For example, the row {"entity": 123, "rangevalue": 1} becomes the pair (123, 1).
                // A row without "rangevalue" gives 0 through getIntValue.
                ranges.add(Pair.onePair(LongUtil.toLong(entry.get("entity")), entry.getIntValue("rangevalue")));
            }
        }
        return ranges;
    }

    @Override
    public boolean getBoolChildParam(Long modelId, String key, String childKey) {
        if (!isPreset(key)) {
            return super.getBoolChildParam(modelId, key, childKey);
        }
        // For a preset key the child switch is read through getBool, with the child key, rather
        // than through the parent's child-parameter lookup.
        return getBool(modelId, key, childKey);
    }

    @Override
    public boolean getCM012InitPeriodStatus(Long modelId) {
        if (!isPreset("CM012")) {
            return super.getCM012InitPeriodStatus(modelId);
        }
        // A CM012 view without "periodStatus" passes null to the resolver.
        return ConfigServiceHelper.resolverConfigParam(view(modelId, "CM012").get("periodStatus"));
    }
}
