/*
 * Reads a model's financial parameter settings from bcm_configsetting and turns them into
 * switches, texts, field objects, organisation sets and amounts. Every public reader builds on
 * setting(), which loads the first record for a model id and parameter number. value() and view()
 * then shape that record, and ConfigServiceHelper.resolverConfigParam turns a raw value into a
 * boolean. getCfgWithExpOrg additionally expands each organisation range of the record into member
 * numbers through QueryMemberDetailsHelper. Nothing is held between calls except what
 * ConfigServiceHelper's cache keeps for getBool(long, String).
 */
package kd.fi.bcm.business.config;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * 财务参数读取服务：读体系自己的参数设置（bcm_configsetting，模型 0 为全局参数）。
 * <p>
 * A setting's value is its {@code config} text; a composed setting also carries {@code json} (a JSON object whose
 * keys are its fields; the value itself answers to the field names "config" and "params"), entries naming
 * organisations with a range ({@code entryentity}: member, rangevalue) and, for a setting with child parameters,
 * a child config ({@code bcm_adjustbiztypeconfig}) whose entries switch each business type on or off
 * ({@code isshow}). A model without the setting reads as off, blank or empty.
 * {@link CmConfigAdapterService} reads the base layer's parameters instead.
 */
public class ConfigService {

    protected static final String SETTING = "bcm_configsetting";
    protected static final String ORG_ENTITY = "bcm_entitymembertree";
    private static final String CONFIG = "config";
    private static final String PARAMS = "params";

    /**
     * 参数取值：单值为文本，组合值为 JSON 对象，没有时为 null。
     */
    protected Object value(long modelId, String number) {
        // Only the config text is read, so the result is a String or null.
        DynamicObject setting = setting(modelId, number);
        return setting == null ? null : setting.getString(CONFIG);
    }

    /**
     * 参数的开关值：单值本身，组合值的 config（没有时取 params）。
     */
    protected Object switchValue(long modelId, String number) {
        // switchOf passes a plain text value through unchanged and unwraps only a JSONObject.
        return switchOf(value(modelId, number));
    }

    /**
     * 参数的各字段：组合值的 JSON 对象；单值为只有 config、params 两个字段的对象；没有时为空对象。
     */
    protected JSONObject view(long modelId, String number) {
        DynamicObject setting = setting(modelId, number);
        // The true flag makes the object keep field insertion order, so the json fields come first
        // and then config and params.
        JSONObject view = new JSONObject(true);
        if (setting == null) {
            return view;
        }
        String json = setting.getString("json");
        // Text that does not start with "{" after trimming, such as a bare "1", is ignored here
        // rather than parsed.
        if (json != null && json.trim().startsWith("{")) {
            view.putAll(JSON.parseObject(json.trim()));
        }
        // putIfAbsent keeps a config or params field already present in the json and fills the
        // missing ones with the config text.
        view.putIfAbsent(CONFIG, setting.getString(CONFIG));
        view.putIfAbsent(PARAMS, setting.getString(CONFIG));
        return view;
    }

    /**
     * 参数分录中的组织及范围：每项为组织id与范围值。
     */
    protected Set<Pair<Long, Integer>> orgRanges(long modelId, String number) {
        // Keeps entry order and drops a repeated (member, rangevalue) pair.
        Set<Pair<Long, Integer>> ranges = new LinkedHashSet<>();
        DynamicObject setting = setting(modelId, number);
        if (setting != null) {
            setting.getDynamicObjectCollection("entryentity")
                    .forEach(e -> ranges.add(Pair.onePair(e.getLong("member"), e.getInt("rangevalue"))));
        }
        return ranges;
    }

    public boolean getBool(long modelId, String key) {
        // switchValue is handed to ConfigServiceHelper.getCacheOrLoad as the loader for this model
        // and key, and the value it returns is resolved into a boolean.
        return ConfigServiceHelper.resolverConfigParam(
                ConfigServiceHelper.getCacheOrLoad(modelId, key, null, () -> switchValue(modelId, key)));
    }

    /**
     * 参数某一字段的开关值。
     */
    public boolean getBool(Long modelId, String key, String fieldKey) {
        // modelId is unboxed here, so it must not be null; a field missing from the view is
        // resolved from null.
        return ConfigServiceHelper.resolverConfigParam(view(modelId, key).get(fieldKey));
    }

    /**
     * 子参数的开关值：有子配置时取该业务类型分录是否显示，否则取参数的同名字段。
     */
    public boolean getBoolChildParam(Long modelId, String key, String childKey) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", key));
        // Only the first child-config record found is used.
        DynamicObject[] batch = BusinessDataServiceHelper.load(BatchConfigModel.ENTITY, "id,entryentity.businesstypevalue,entryentity.isshow",
                filter.toArray());
        if (batch.length > 0) {
            // When the child config exists it alone decides: without an entry for childKey the
            // answer is false, with no fallback to the parameter's own fields.
            return batch[0].getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(e -> childKey.equals(e.getString("businesstypevalue")) && e.getBoolean("isshow"));
        }
        return getBool(modelId, key, childKey);
    }

    /**
     * 参数的文本值；组合值为其 JSON 文本；没有时为 null。
     */
    public String getString(Long modelId, String key) {
        Object value = value(modelId, key);
        // A non-JSON value is returned through toString, which for the config text is the text
        // itself.
        return value == null ? null : value instanceof JSONObject ? ((JSONObject) value).toJSONString() : value.toString();
    }

    public JSONObject getJSON(long modelId, String key) {
        return view(modelId, key);
    }

    /**
     * 参数的开关值与参数分录中的组织（按范围展开后的编码）。
     */
    public Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key) {
        Set<String> orgNumbers = new LinkedHashSet<>();
        for (Pair<Long, Integer> range : orgRanges(modelId, key)) {
            // A missing or zero range is queried as 10; for example the entry (1001, 0) expands
            // member 1001 with range value 10.
            int rangeValue = range.p2 == null || range.p2 == 0 ? 10 : range.p2;
            // Numbers from several ranges are merged, so an organisation reached twice appears
            // once.
            orgNumbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(ORG_ENTITY, range.p1, null, rangeValue,
                    String.valueOf(modelId), DetailTypeEnum.MEMBERPERM));
        }
        return Pair.onePair(switchValue(modelId, key), orgNumbers);
    }

    /**
     * CM004 提交时检查勾稽结果：是否开启，及不检查的组织编码。
     */
    public Pair<Boolean, Set<String>> getConfigOfCMO04(Long modelId) {
        Pair<Object, Set<String>> cfg = getCfgWithExpOrg(modelId, "CM004");
        // The raw switch is resolved into a boolean here, while the set of organisation numbers is
        // passed through as built.
        return Pair.onePair(ConfigServiceHelper.resolverConfigParam(cfg.p1), cfg.p2);
    }

    /**
     * CM012 期间状态控制下新期间的初始状态是否打开。
     */
    public boolean getCM012InitPeriodStatus(Long modelId) {
        DynamicObject setting = setting(modelId, "CM012");
        // Resolves the json field text, not config, so a setting with an empty json resolves from
        // null.
        return setting != null && ConfigServiceHelper.resolverConfigParam(setting.getString("json"));
    }

    /**
     * 调整分录借贷平衡的容差（参数 adjustBalance），未设置时为 0。
     */
    public BigDecimal getAdjustBalance(Long modelId) {
        String value = getString(modelId, "adjustBalance");
        // " 0.5 " gives 0.5, and blank or missing text gives zero; any other non-numeric text
        // makes the BigDecimal constructor throw NumberFormatException.
        return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }

    /**
     * 调整分录延续方式（参数 adjustContinueType），未设置时为 null。
     */
    public String getAdjustContinueType(Long modelId) {
        return getString(modelId, "adjustContinueType");
    }

    /**
     * 体系的参数设置记录，没有时为 null。
     */
    protected DynamicObject setting(long modelId, String number) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        // Only these fields are loaded, so callers may read only id, number, config, json and the
        // entry's member and rangevalue.
        DynamicObject[] rows = BusinessDataServiceHelper.load(SETTING, "id,number,config,json,entryentity.member,entryentity.rangevalue",
                filter.toArray());
        return rows.length == 0 ? null : rows[0];
    }

    protected static Object switchOf(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // containsKey is tested, so a config field present with a null value yields null
            // rather than falling back to params.
            return json.containsKey(CONFIG) ? json.get(CONFIG) : json.get(PARAMS);
        }
        return value;
    }
}
