/*
 * Defines one built-in finance parameter taken from a ConfigEnum value and builds the unsaved
 * records that add it to a model. The first record is a bcm_configsetting row switched off ("0").
 * When the enum lists child configs, a second record built through BatchConfigModel follows it.
 * The static helpers return per-language texts for a parameter's name and description through
 * ResManager. The name comes from the enum when the number matches a built-in parameter, and from
 * the given text otherwise.
 */
package kd.fi.bcm.business.config;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * 内置财务参数的定义：由 {@link ConfigEnum} 而来，升级财务参数时据此新建体系缺少的 bcm_configsetting 记录（参数关闭），
 * 有子参数时同时新建子配置（{@link BatchConfigModel}）。
 */
public class ConfigModel {

    public static final String ENTITY = "bcm_configsetting";
    private static final String MODULE = "fi-bcm-business";

    private final ConfigEnum preset;
    /** The value a new setting starts with: every preset parameter is created switched off. */
    private final boolean config;

    public ConfigModel(ConfigEnum preset) {
        this.preset = preset;
        // Fixed at false, so toDy always writes "0" into the new setting.
        this.config = false;
    }

    public String getNumber() {
        return preset.getNumber();
    }

    /**
     * 新建参数的取值。
     */
    public boolean isConfig() {
        return config;
    }

    /**
     * 是否有按业务类型开关的子参数。
     */
    public boolean hasChildConfig() {
        return !preset.getChildConfigs().isEmpty();
    }

    /**
     * 子配置定义；没有子参数时为 null。
     */
    public BatchConfigModel getBatchConfigModel() {
        // Builds a new BatchConfigModel on each call. Callers must check hasChildConfig first, or
        // handle the null result.
        return hasChildConfig() ? new BatchConfigModel(getNumber(), preset.getChildConfigs()) : null;
    }

    /**
     * 体系下新的参数对象（未保存）：第 0 个为 bcm_configsetting，有子参数时第 1 个为子配置。
     *
     * @param modelId 体系id，0 为全局参数
     */
    public DynamicObject[] toDy(Long modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // A modelId of 0 makes the record a global parameter.
        dy.set("model", modelId);
        dy.set("number", getNumber());
        dy.set("name", preset.getName());
        // The switch is stored as the text "1" or "0", not as a boolean.
        dy.set("config", config ? "1" : "0");
        dy.set("json", "");
        dy.set("description", preset.getName());
        dy.set("isenable", Boolean.TRUE);
        // Needs a current RequestContext to supply the modifying user.
        dy.set("modifier", RequestContext.get().getCurrUserId());
        dy.set("modifytime", new Date());
        if (!hasChildConfig()) {
            return new DynamicObject[]{dy};
        }
        // The second element is the only record that BatchConfigModel.toDy returns, built for the
        // same model id.
        return new DynamicObject[]{dy, getBatchConfigModel().toDy(modelId)[0]};
    }

    /**
     * 参数名称在各语言下的文本：内置参数取其预置名称，其他参数取给定名称。
     *
     * @param name 当前名称
     * @param number 参数编码
     */
    public static Map<Lang, String> getLanguageTranslate(String name, String number) {
        ConfigEnum preset = preset(number);
        // Numbers that match no built-in parameter keep the name passed in.
        String text = preset == null ? name : preset.getName();
        // The resource key joins a fixed prefix and the number, so CM012 looks up
        // "ConfigEnum_CM012".
        return translate(text, "ConfigEnum_" + number);
    }

    /**
     * 参数描述在各语言下的文本；没有描述时为空。
     *
     * @param description 当前描述
     * @param number 参数编码
     */
    public static Map<Lang, String> getLanguageTranslateDesc(String description, String number) {
        // Descriptions use the name key plus "_desc", so CM012 looks up "ConfigEnum_CM012_desc".
        return translate(description, "ConfigEnum_" + number + "_desc");
    }

    private static Map<Lang, String> translate(String text, String key) {
        Map<Lang, String> result = new EnumMap<>(Lang.class);
        // Blank or null text returns an empty map and skips the resource lookup.
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        LocaleString texts = ResManager.getLocaleString(text, key, MODULE);
        for (Lang lang : Lang.values()) {
            // Fills one entry for each Lang constant, keyed by the enum and looked up by its name.
            result.put(lang, texts.getItem(lang.name()));
        }
        return result;
    }

    private static ConfigEnum preset(String number) {
        // Scans every ConfigEnum value in order and returns the first whose number is equal to the
        // given one. An unknown or null number yields null.
        for (ConfigEnum value : ConfigEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }
}
