/*
 * Returns one of two shared config services, chosen by whether the preset parameter entity has any
 * row, and caches that answer in the thread cache.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.config.CmConfigAdapterService;
import kd.fi.bcm.business.config.ConfigService;

/**
 * 财务参数读取服务的入口：基础层有参数设置（epbs_preset_param 有预置参数）时用参数设置适配服务，否则读体系自己的参数设置。
 * 判断在每个请求中做一次。
 */
public class ConfigProxyHelper {

    /**
     * Both services are built once when the class loads, and every caller shares them.
     */
    private static final ConfigService PRODUCT = new ConfigService();
    private static final ConfigService ADAPTER = new CmConfigAdapterService();

    private ConfigProxyHelper() {
    }

    public static ConfigService get() {
        // Later calls on the same thread reuse the cached answer, so the query runs once until the
        // thread cache is cleared.
        boolean baseLayer = ThreadCache.get(ConfigProxyHelper.class.getName() + "#baseLayer",
                () -> QueryServiceHelper.exists("epbs_preset_param", null));
        return baseLayer ? ADAPTER : PRODUCT;
    }
}
